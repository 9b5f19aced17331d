/*
 * Opens JDBC connections to a Microsoft SQL Server and creates the configured database on it.
 * Every connect loads the driver class and builds a sqlserver URL from the host, optional port and
 * optional database name. An IPv6 literal host needs the property form of the URL, and a missing
 * username switches on integrated security. The first successful connection records the driver's
 * identifier quote string. newDatabase works through a separate admin connection, and if a step
 * after creation fails it tries to drop the new database before rethrowing. createDatabase returns
 * an MSSQLServerDatabase built from the same properties.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.db.MSSQLSchemaGenerator;
import com.nortetix.mirror.model.MissingDriverException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Information about a MS SQL database server.
 */
public class MSSQLServerInfo extends SqlServerInfo {

    private static final Logger log = Logger.getLogger(MSSQLServerInfo.class.getName());

    //set during first connect
    private String identifierQuote;

    public MSSQLServerInfo(final SqlProperties mssqlProperties) {
        super(mssqlProperties);
    }

    @Override
    public Connection openConnection(boolean setup) throws DatabaseException {
        final String dbName = getProperties().getDatabase();
        // The setup flag is not used; a configured database name is always included in the URL.
        return openConnection(dbName);
    }

    private Connection openConnection(@Nullable String dbName) throws DatabaseException {
        final long startTime = System.currentTimeMillis();
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (final ClassNotFoundException e) {
            throw new MissingDriverException("JDBC driver not loaded for properties: " + getProperties().getClass());
        }
        // A null name becomes empty, which leaves out the databaseName property so the login's
        // default database is used.
        if (dbName == null) {
            dbName = "";
        }
        try {
            boolean isIpv6;
            try {
                // A host counts as IPv6 only if it contains a colon and resolves as an address; a
                // resolution failure falls back to the plain host form.
                isIpv6 = getProperties().getHostname().contains(":") && Inet6Address.getByName(getProperties().getHostname()) != null;
            } catch (UnknownHostException e) {
                isIpv6 = false;
            }
            String url = null;
            if (isIpv6) {
                // An IPv6 literal cannot go in the host position because its colons would read as
                // a port separator, so it is passed as the serverName property instead.
                url = "jdbc:sqlserver://" + ";" + "serverName" + "=" + getProperties().getHostname();
            } else {
                url = "jdbc:sqlserver://" + getProperties().getHostname();
            }
            if (getProperties().getPortNumberOverride() != null) {
                url += (isIpv6 ? ";portNumber=" : ":") + getProperties().getPortNumberOverride();
            }
            url += "".equals(dbName) ? "" : (";" + "databaseName" + "=" + dbName);
            if (StringUtils.isEmpty(getProperties().getUsername())) {
                // With no username, the driver is told to use integrated authentication rather
                // than a SQL login; the empty credentials are still passed along.
                url += ";IntegratedSecurity=true";
            }
            final Connection result = DriverManager.getConnection(url, getProperties().getUsername(), getProperties().getPassword());
            if (identifierQuote == null) {
                // Only the first connection's quote string is kept; later connections do not
                // overwrite it.
                identifierQuote = result.getMetaData().getIdentifierQuoteString();
            }
            final long duration = System.currentTimeMillis() - startTime;
            log.info("Opened MSSQL connection to " + url + " in " + duration + " milliseconds; JDBC driver version " + result.getMetaData().getDriverVersion());
            return result;
        } catch (final SQLException e) {
            // A refused socket is reported as the database not running at the host; every other
            // SQL failure is wrapped as it stands.
            if (e.getCause() != null && "Connection refused".equalsIgnoreCase(e.getCause().getMessage())) {
                throw new DatabaseException("MSSQL database is not running at " + getProperties().getHostname(), e);
            } else {
                throw new DatabaseException(e);
            }
        }
    }

    @Override
    public Connection openConnectionNoDatabase() throws DatabaseException {
        // Connects with no databaseName, as needed before the configured database exists.
        return openConnection(null);
    }

    @Override
    public void newDatabase(final String adminUsername, final String adminPassword) throws DatabaseException, UnsupportedOperationException {
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (final ClassNotFoundException e) {
            throw new MissingDriverException("JDBC driver not loaded for properties: " + getProperties().getClass(), e);
        }

        try {
            // Connects to the server with the admin credentials and no database selected, because
            // the target database does not exist yet.
            final Connection adminConnection = DriverManager.getConnection("jdbc:sqlserver://" + getProperties().getHostname() + ((getProperties().getPortNumberOverride() == null) ? "" : (":" + getProperties().getPortNumberOverride())), adminUsername, adminPassword);
            final MSSQLSchemaGenerator mssqlSchema = new MSSQLSchemaGenerator();
            final Statement stmt = adminConnection.createStatement();
            try {
                //1: Create database (not allowed inside a user transaction)
                final String sql = mssqlSchema.createDatabaseSql(getProperties().getDatabase());
                log.info("Database creation SQL: " + sql);
                stmt.executeUpdate(sql);
                adminConnection.setAutoCommit(false); //We need a transaction so that we can rollback if this fails
                //2: Grant user privileges
                if (!adminUsername.equals(getProperties().getUsername())) {
                    final String privsSql = "USE [" + getProperties().getDatabase() + "]; CREATE USER [" + getProperties().getUsername() + "]; ALTER ROLE [db_owner] ADD MEMBER [" + getProperties().getUsername() + "]";
                    stmt.executeUpdate(privsSql);
                }
                //3: Commit
                adminConnection.commit();
            } catch (final SQLException e) {
                // Auto-commit is still on only if CREATE DATABASE itself failed, leaving nothing
                // to undo. Once it is off, the database exists and is dropped again so that a
                // retry can create it.
                if (!adminConnection.getAutoCommit()) {
                    adminConnection.rollback();
                    adminConnection.setAutoCommit(true);
                    //Now drop the database we created
                    try {
                        // A failed drop is swallowed so that the original SQLException is the one
                        // rethrown.
                        stmt.executeUpdate("USE master; DROP DATABASE " + "["+ getProperties().getDatabase() + "]");
                    } catch (final SQLException e1) {
                        //ignore
                    }
                }
                throw e;
            }
            finally {
                // Runs on both success and failure, restoring auto-commit before closing the
                // statement and the admin connection.
                adminConnection.setAutoCommit(true);
                stmt.close();
                adminConnection.close();
            }
        } catch (final SQLException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public MirrorSyncDatabase createDatabase() {
        // Shares this object's SqlProperties, so the database object sees the same host, schema
        // and credentials.
        return new MSSQLServerDatabase(getProperties());
    }
}
