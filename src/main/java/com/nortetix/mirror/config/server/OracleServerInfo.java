/*
 * Opens JDBC connections to an Oracle server over the thin driver, building the URL from the
 * stored hostname, a port that defaults to 1521 and an optional database name. Both public open
 * methods go through one private method, which loads the driver, sets driver options and the
 * stored credentials, and maps a refused connection to DatabaseNotRunningException. Creating a
 * database is refused, and createDatabase wraps the same properties in an OracleDatabase.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.MissingDriverException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DatabaseNotRunningException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class OracleServerInfo extends SqlServerInfo {
	private static final Logger log = Logger.getLogger(OracleServerInfo.class.getName());

	public OracleServerInfo(SqlProperties properties) {
		super(properties);
	}

	@Override
	public Connection openConnection(boolean setup) throws DatabaseException {
		// The setup flag is ignored; the configured name decides the URL path.
		@Nullable String dbName = getProperties().getDatabase();
		return openConnection(dbName);
	}

	@Override
	public Connection openConnectionNoDatabase() throws DatabaseException {
		// With a null name the URL ends at the port.
		return openConnection((String)null);
	}

	private Connection openConnection(@Nullable final String dbName) throws DatabaseException {
		long startTime = System.currentTimeMillis();

		try {
			Class.forName("oracle.jdbc.OracleDriver");
		} catch (ClassNotFoundException e) {
			// Logged before the throw, so the missing driver is recorded even if the caller
			// discards the exception.
			log.log(Level.WARNING, "Could not create database: " + e.toString(), e);
			throw new MissingDriverException("JDBC driver not loaded for properties: " + getProperties().getClass(), e);
		}

		Connection connection = null;

		try {
			// Hostname "orahost", no override and name "svc" give
			// "jdbc:oracle:thin:@orahost:1521/svc".
			String url = "jdbc:oracle:thin:@" + getProperties().getHostname();
			String portNumber = "1521";
			// The override is checked only for null, not for an empty value.
			if (getProperties().getPortNumberOverride() != null) {
				portNumber = getProperties().getPortNumberOverride();
			}
			url += ":" + portNumber;
			if (dbName != null) {
				url += "/" + dbName;
			}
			Properties connectionProps = new Properties();
			connectionProps.setProperty("user", getProperties().getUsername());
			connectionProps.setProperty("password", getProperties().getPassword());
			connectionProps.setProperty("oracle.jdbc.J2EE13Compliant", "true");
			// Limits how long the driver waits to open the network connection.
			connectionProps.setProperty("oracle.net.CONNECT_TIMEOUT", "10000");
			connectionProps.setProperty("useFetchSizeWithLongColumn", "true");
			connection = DriverManager.getConnection(url, connectionProps);
			long duration = System.currentTimeMillis() - startTime;
			log.info("Opened Oracle connection to " + url + " in " + duration + " milliseconds; JDBC driver version " + connection.getMetaData().getDriverVersion());
		} catch (SQLException e) {
			// Only a cause message of "Connection refused" in any case is singled out; unknown
			// hosts and login failures are all wrapped as plain DatabaseException.
			if (e.getCause() != null && e.getCause().getMessage() != null
					&& e.getCause().getMessage().equalsIgnoreCase("Connection refused")) {
				throw new DatabaseNotRunningException("Oracle database is not running at " + getProperties().getHostname());
			} else {
				throw new DatabaseException(e);
			}
		}
		return connection;
	}

	@Override
	public void newDatabase(String adminUsername, String adminPassword) throws UnsupportedOperationException {
		// Always throws, whatever the credentials.
		throw new UnsupportedOperationException("Databases cannot be created on Oracle; create the user and schema with Oracle's own tools.");
	}

	@Override
	public MirrorSyncDatabase createDatabase() {
		// OracleDatabase builds its own OracleServerInfo from these same properties.
		return new OracleDatabase(getProperties());
	}
}
