/*
 * Opens JDBC connections for a sync database described only by a driver class name, a URL and
 * optional credentials. openConnection loads the driver if one is named and passes the username
 * and password as the standard user and password connection properties. It wraps any SQLException
 * as a DatabaseException, and the no-database variant simply delegates to it. Creating databases
 * and timestamp columns is refused with UnsupportedOperationException. createDatabase returns a
 * database whose connections come back through this object.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.MissingDriverException;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A database reached through the JDBC driver and URL its properties name. The URL names the
 * database, so there is no connection without one, and databases are not created through it.
 */
public class CustomJDBCServerInfo extends SqlServerInfo {
    private static final Logger log = Logger.getLogger(CustomJDBCServerInfo.class.getName());

    public CustomJDBCServerInfo(CustomJDBCProperties properties) {
        super(properties);
    }

    @Override
    protected CustomJDBCProperties getProperties() {
        // The cast holds because the only constructor takes CustomJDBCProperties.
        return (CustomJDBCProperties) super.getProperties();
    }

    /**
     * Loads the driver class, if the properties name one, and connects to the URL with the
     * username and password of the properties.
     */
    @Override
    public Connection openConnection(boolean withDatabase) throws DatabaseException {
        final String driverClassName = getProperties().getDriverClassName();
        // Without a driver class name, DriverManager must find the driver on its own, for example
        // through the service loader of a JDBC 4 driver. withDatabase is not consulted because the
        // URL alone decides the database.
        if (!StringUtils.isEmpty(driverClassName)) {
            try {
                // Loading the class runs its static initializer, which is how a self-registering
                // driver makes itself known to DriverManager.
                Class.forName(driverClassName);
            } catch (ClassNotFoundException e) {
                throw new MissingDriverException("The JDBC driver " + driverClassName + " is not installed", e);
            }
        }
        final Properties connectionProps = new Properties();
        // A null username or password leaves that property out of the connection properties rather
        // than setting it.
        if (getProperties().getUsername() != null) {
            connectionProps.setProperty("user", getProperties().getUsername());
        }
        if (getProperties().getPassword() != null) {
            connectionProps.setProperty("password", getProperties().getPassword());
        }
        try {
            final Connection result = DriverManager.getConnection(getProperties().getJdbcUrl(), connectionProps);
            log.info("Opened JDBC connection to " + getProperties().getJdbcUrl() + " with username " + getProperties().getUsername());
            return result;
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public Connection openConnectionNoDatabase() throws DatabaseException {
        return openConnection(false);
    }

    @Override
    public void newDatabase(String databaseName, String defaultCharset) throws DatabaseException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Databases cannot be created through a custom JDBC connection; create '" + databaseName + "' with the database's own tools.");
    }

    /**
     * @return a database that opens its connections through this server info. Whether the
     * driver's times carry their time zone is not known, so it is taken as not time zone aware.
     */
    @Override
    public MirrorSyncDatabase createDatabase() {
        return new MirrorSyncSqlDatabase(getProperties()) {
            @Override
            public SqlServerInfo getServerInfo() {
                // Returning the enclosing instance makes this database open its connections
                // through openConnection above.
                return CustomJDBCServerInfo.this;
            }

            @Override
            public boolean isTimeZoneAware() {
                return false;
            }

            @Override
            public void createTimestamp(String tableName, String columnName, boolean modification) {
                throw new UnsupportedOperationException("Timestamps cannot be added through a custom JDBC connection; add column '" + columnName + "' to table '" + tableName + "' with the database's own tools.");
            }
        };
    }
}
