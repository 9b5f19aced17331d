/*
 * The JDBC entry point for jdbc:fmxml URLs. connect splits the URL into scheme, host, port and
 * database name, then hands them with the account properties to FmConnection. DriverManager picks
 * a driver through acceptsURL, and connect returns null for other URLs so that other registered
 * drivers get their turn. getPropertyInfo reports only the user and password properties.
 */
package com.nortetix.fmpjdbc;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for FileMaker Server's XML publishing. URLs have the form
 * {@code jdbc:fmxml://host[:port]/database[?ssl=true]}; the "user" and "password" properties are
 * the FileMaker account, which needs the fmxml extended privilege. Loading the class registers the
 * driver.
 */
public class Driver implements java.sql.Driver {
    static final String URL_PREFIX = "jdbc:fmxml:";
    static final int MAJOR_VERSION = 1;
    static final int MINOR_VERSION = 0;

    static {
        // Registering in the static block makes the driver available as soon as the class loads. A
        // failure aborts class initialization.
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    /**
     * @return null if the URL is not for this driver
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(url.substring("jdbc:".length()));
        } catch (URISyntaxException e) {
            throw new SQLException("Invalid URL " + url + "; expected " + URL_PREFIX + "//host[:port]/database", "08001", e);
        }
        String path = uri.getPath();
        if (uri.getHost() == null || path == null || path.length() < 2) {
            throw new SQLException("Invalid URL " + url + "; expected " + URL_PREFIX + "//host[:port]/database", "08001");
        }
        // The query is searched as plain text. A query containing "ssl=true" selects https, and
        // anything else, or no query, selects http.
        boolean ssl = uri.getQuery() != null && uri.getQuery().contains("ssl=true");
        // getPort gives -1 when the URL names no port, and it is passed on as is. info must not be
        // null; an absent user or password property arrives as null.
        return new FmConnection(url, ssl ? "https" : "http", uri.getHost(), uri.getPort(), path.substring(1), info.getProperty("user"), info.getProperty("password"));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Ignores the URL and echoes the values already in info, which must not be null. A
        // property not set there is reported with a null value.
        DriverPropertyInfo user = new DriverPropertyInfo("user", info.getProperty("user"));
        user.description = "FileMaker account name";
        DriverPropertyInfo password = new DriverPropertyInfo("password", info.getProperty("password"));
        password.description = "FileMaker account password";
        return new DriverPropertyInfo[] {user, password};
    }

    @Override
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.nortetix.fmpjdbc");
    }
}
