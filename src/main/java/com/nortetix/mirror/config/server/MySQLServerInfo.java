/*
 * Opens JDBC connections to a MySQL server from the stored SqlProperties, and can create a
 * database and grant a user access to it through an admin login. openConnection(boolean) and
 * openConnectionNoDatabase both go through the one-name overload, which supplies the stored
 * credentials. The three-argument overload does the real work: it loads the driver, builds the URL
 * and driver properties, and picks a server timezone. It retries once when the timezone is
 * ambiguous and turns each SQLException into a DatabaseException or one of its subtypes.
 * newDatabase calls that overload directly with admin credentials and no database name.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.core.AppSettings;
import com.nortetix.database.JDBCHelper;
import com.nortetix.db.MySQLSchemaGenerator;
import com.nortetix.mirror.model.MissingDriverException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DatabaseNotRunningException;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Surfaces information about the MySQL server.
 */
public class MySQLServerInfo extends SqlServerInfo {
	/**
	 * Shared by all instances; records the chosen timezone, connection timing and database
	 * creation.
	 */
	private static final Logger log = Logger.getLogger(MySQLServerInfo.class.getName());

	public MySQLServerInfo(SqlProperties mySQLProperties) {
		super(mySQLProperties);
	}

	@Override
	public Connection openConnection(boolean setup) throws DatabaseException {
		// The setup flag is not consulted; the configured database name, which may be null,
		// decides the URL path.
		@Nullable String dbName = getProperties().getDatabase();
		return openConnection(dbName);
	}

	protected Connection openConnection(@Nullable final String dbName) throws DatabaseException {
		
		String username = getProperties().getUsername();
		// A null password becomes "", because Properties.setProperty, like Hashtable.put, throws
		// NullPointerException on a null value.
		String password = getProperties().getPassword() == null? "" : getProperties().getPassword();
		
		return openConnection(dbName, username, password);
	}

	protected Connection openConnection(@Nullable final String dbName, String username, String password) throws DatabaseException {
		// Taken before the driver load, so the logged duration also covers driver loading and any
		// timezone retry.
		long startTime = System.currentTimeMillis();
		try {
			// Loading the class by name registers the driver with DriverManager; if the class is
			// absent, the failure surfaces as MissingDriverException.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			throw new MissingDriverException("JDBC driver not loaded for properties: " + getProperties().getClass(), e);
		}

		Connection connection = null;

		String dbTemp = dbName;
		if (dbName == null)
			dbTemp = "";
		
		try {
			String url = "jdbc:mysql://" + getProperties().getHostname();
			// The port is added only when the override is non-empty; otherwise the driver's
			// default port applies.
			if (!StringUtils.isEmpty(getProperties().getPortNumberOverride()))
				url += ":" + getProperties().getPortNumberOverride();
			url += "/" + dbTemp;
			Properties connectionProps = new Properties();
			connectionProps.setProperty("user", username);
			connectionProps.setProperty("password", password);

			connectionProps.setProperty("zeroDateTimeBehavior", "CONVERT_TO_NULL");

			connectionProps.setProperty("useLegacyDatetimeCode", "false");
			// Batched statements may be sent as combined multi-row statements, and one execute
			// call may carry several semicolon-separated statements.
			connectionProps.setProperty("rewriteBatchedStatements", "true");
			connectionProps.setProperty("allowMultiQueries", "true");

			// Use the timezone from the settings, or else the default timezone of the computer.
			@Nullable String mysqlTimezoneOverride = AppSettings.getSharedInstance().getProperty("mysqlTimezone");
			// An absent setting falls back to the JVM's default zone ID, so only an explicitly
			// empty setting leaves serverTimezone unset.
			if (mysqlTimezoneOverride == null) 
				mysqlTimezoneOverride = TimeZone.getDefault().getID();

			if (!StringUtils.isEmpty(mysqlTimezoneOverride)) {
				log.log(Level.INFO, "Setting serverTimezone to " + mysqlTimezoneOverride + " in " + this);
				connectionProps.setProperty("serverTimezone", mysqlTimezoneOverride);
			}
			
			// If the server's timezone is ambiguous, retry once with a specific timezone.
		try {
			// Only an error whose message mentions more than one timezone is retried; any other
			// SQLException is rethrown to the outer catch, and so is a failure of the single
			// retry.
			connection = DriverManager.getConnection(url, connectionProps);
		} catch (java.sql.SQLException e){
			String message = e.getMessage();
			if (message.contains("represents more than one timezone")) {
				String timeZone;
				if (message.contains("timezone value 'CET'")) {
					log.info("Overriding CET timezone to Europe/Berlin");
					timeZone = "Europe/Berlin";
				} else if (message.contains("timezone value 'EST'")) {
					log.info("Overriding EST timezone to America/New_York");
					timeZone = "America/New_York";
				} else if (message.contains("timezone value 'BST'")) {
					timeZone = "Europe/London";
				} else {
					log.warning("Multiple timezone error; just using the first listed value: " + e.getMessage());
					// take the first timezone from the comma-separated list in the error message
					String markerString = "maps to are: ";
					// If the message ends "maps to are: X, Y", mark1 lands just past the marker
					// and mark2 at the first comma, so "X" is chosen.
					int mark1 = message.indexOf(markerString) + markerString.length();
					int mark2 = message.indexOf(',', mark1);
					timeZone = message.substring(mark1, mark2);
				}
				log.info("Overriding timezone to " + timeZone);
				// Overwrites the serverTimezone set above in the same Properties, so the retry
				// differs from the first attempt only in its zone.
				connectionProps.setProperty("serverTimezone", timeZone);
				connection = DriverManager.getConnection(url, connectionProps);
			} else
				throw e;
		}

			long duration = System.currentTimeMillis() - startTime;
			log.info("Opened MySQL connection to " + url + " in " + duration
					+ " milliseconds with username " + username + "; JDBC driver version " + connection.getMetaData().getDriverVersion());
		} catch (SQLException e) {
			// The checks run in order, so a null or empty hostname is reported as an invalid
			// address whatever the actual cause. Next, a cause reading "Connection refused" in any
			// case becomes DatabaseNotRunningException; everything else is wrapped as is.
			if (getProperties().getHostname() == null	|| getProperties().getHostname().length() == 0
					|| (e.getCause() != null && e.getCause() instanceof UnknownHostException))
				throw new DatabaseException("'" + getProperties().getHostname() + "' is not a valid network address.");
			else if (e.getCause() != null && e.getCause().getMessage() != null
					&& e.getCause().getMessage().equalsIgnoreCase("Connection refused")) {
				throw new DatabaseNotRunningException("MySQL database is not running at "	+ getProperties().getHostname());
			} else
				throw new DatabaseException(e);
		}
		// Never null here, since every failed path above throws.
		return connection;
	}

	@Override
	public Connection openConnectionNoDatabase() throws DatabaseException {
		// The cast selects the String overload, so the URL carries no database name.
		return openConnection((String)null);
	}

	@Override
	public void newDatabase(String adminUsername, String adminPassword)	throws DatabaseException, UnsupportedOperationException {
		// Opened without a database because the target may not exist yet; try-with-resources
		// closes the admin connection on every path.
		try (Connection adminConnection = openConnection(null, adminUsername, adminPassword);) {
			MySQLSchemaGenerator mysqlSchema = new MySQLSchemaGenerator();
			log.log(Level.INFO, "Creating database " + getProperties().getDatabase() + " in " + this);
			JDBCHelper jdbcHelper = new JDBCHelper(adminConnection);

			jdbcHelper.executeUpdate(mysqlSchema.createDatabaseSql(getProperties().getDatabase()));

			// Allow access from anywhere unless the server is on this machine.
			String connectHost;
			if ("127.0.0.1".equals(getProperties().getHostname())	|| "localhost".equals(getProperties().getHostname()))
				connectHost = "localhost";
			else
				connectHost = "%";
			// A username such as ab'c becomes 'ab''c'.
			String userString = "'" + escapeSqlLiteral(getProperties().getUsername()) + "'";
			String userAndHost = userString + "@'" + connectHost + "'";

			String identifiedByClause = " IDENTIFIED BY '" + escapeSqlLiteral(getProperties().getPassword() == null ? "" : getProperties().getPassword()) + "'";

			// Backticks in the database name are doubled, so a`b becomes `a``b`.
			String grantStatementNetwork = "GRANT ALL ON `" + getProperties().getDatabase().replace("`", "``") + "`.* TO " + userAndHost;

			// With driver version 8 and newer, the user is created separately before the grant.
			if (adminConnection.getMetaData().getDriverMajorVersion() >= 8) {
				// The admin account is never created here. Another user is created only when no
				// mysql.user row has that name, whatever its host.
				if (!getProperties().getUsername().equalsIgnoreCase(adminUsername)) {
					final String userCountSql = "SELECT COUNT(*) FROM mysql.user WHERE USER=?";
					// The name is bound as a query parameter, not concatenated into the SQL.
					int existingUserCount = jdbcHelper.executeQuerySingleInt(userCountSql, getProperties().getUsername());
					if (existingUserCount == 0) {
						jdbcHelper.executeUpdate("CREATE USER " + userAndHost + identifiedByClause);
					}
				}
				// Runs for both new and pre-existing users; in this branch an existing user's
				// password is left as it was.
				jdbcHelper.executeUpdate(grantStatementNetwork);
			} else
				jdbcHelper.executeUpdate(grantStatementNetwork + identifiedByClause);
		} catch (SQLException e) {
			// Statements already run before the failure, such as CREATE DATABASE, are not undone
			// here.
			throw new DatabaseException(e);
		}
	}

	/** Doubles single quotes so the value can be placed inside a quoted SQL string literal. */
	@Nullable
	private static String escapeSqlLiteral(@Nullable String value) {
		// Null comes back as null rather than as an empty string.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public MirrorSyncDatabase createDatabase() {
		// The new MySQLDatabase receives the same properties object.
		return new MySQLDatabase(getProperties());
	}
}
