/*
 * Gives a FileMakerServerDatabase or a FileMakerGoDatabase the server-level services it needs,
 * taking the JDBC or the Data API route according to the JDBC flag of the properties. Over JDBC it
 * loads FileMaker's driver and connects to the internal address when one is set. Over HTTP it
 * builds DataClient objects against the address from getHttpAddress, either short-lived ones or
 * one tied to a sync session. The server's major version is asked for once and kept in a volatile
 * field for later callers.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.fmapi.DataClient;
import com.nortetix.fmapi.GetDatabaseNamesRequest;
import com.nortetix.fmapi.ProductInfo;
import com.nortetix.fmapi.ProductInfoRequest;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.SqlServerInfo;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.MissingDriverException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.util.UrlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The FileMaker Server of a configuration before version 6 (and the hosted file that FileMaker Pro/Go clients of
 * such a configuration are copies of). A file set to use JDBC is read through FileMaker's xDBC driver; otherwise
 * the server is reached over HTTP, through its Data API.
 */
public class FileMakerServerInfo extends SqlServerInfo {
    private static final Logger log = Logger.getLogger(FileMakerServerInfo.class.getName());
    /**
     * Loaded by name before each connection, so a missing driver shows up as
     * MissingDriverException rather than as a failed connection.
     */
    static final String JDBC_DRIVER = "com.filemaker.jdbc.Driver";

    /** The major version of FileMaker Server, once it has been asked. */
    private volatile int fmVersion = -1;

    public FileMakerServerInfo(SqlProperties properties) {
        super(properties);
    }

    @Override
    public SqlProperties getProperties() {
        return super.getProperties();
    }

    private boolean isJdbc() {
        // Only FMServerProperties carries the JDBC flag; every other SqlProperties type is treated
        // as HTTP.
        return getProperties() instanceof FMServerProperties && ((FMServerProperties) getProperties()).isJdbc();
    }

    @Override
    public Connection openConnection(boolean withDatabase) throws DatabaseException {
        // false puts no file name in the URL.
        return openConnection(withDatabase ? getProperties().getDatabase() : null);
    }

    @Override
    public Connection openConnectionNoDatabase() throws DatabaseException {
        // The cast selects the private String overload rather than this method.
        return openConnection((String) null);
    }

    private Connection openConnection(String dbName) throws DatabaseException {
        try {
            Class.forName(JDBC_DRIVER);
        } catch (ClassNotFoundException e) {
            throw new MissingDriverException("The FileMaker JDBC driver is not installed, so " + getProperties().getDescription() + " cannot be reached over JDBC", e);
        }
        // FileMaker's xDBC listener, on the address the sync server sees the database server at
        String url = "jdbc:filemaker://" + getHostAddressForProperties(getProperties()) + "/" + (dbName == null ? "" : dbName);
        Properties connectionProps = new Properties();
        // A null user name or password is sent as empty text, because Properties rejects null
        // values.
        connectionProps.setProperty("user", getProperties().getUsername() == null ? "" : getProperties().getUsername());
        connectionProps.setProperty("password", getProperties().getPassword() == null ? "" : getProperties().getPassword());
        try {
            return DriverManager.getConnection(url, connectionProps);
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not connect to " + url, e);
            throw new DatabaseException("Could not connect to " + getProperties().getDescription() + " over JDBC: " + e.getMessage(), e);
        }
    }

    /**
     * @return the address of the database server as the sync server reaches it: the internal address set for
     * JDBC, or else the hostname
     */
    public String getHostAddressForProperties(SqlProperties properties) {
        // The internal address applies only to FMServerProperties; when it is empty, the hostname
        // is used.
        if (properties instanceof FMServerProperties && !StringUtils.isEmpty(((FMServerProperties) properties).getDbServerInternalIp())) {
            return ((FMServerProperties) properties).getDbServerInternalIp();
        }
        return properties.getHostname();
    }

    /**
     * Lists the hosted files: over JDBC as catalogs, otherwise through the Data API.
     */
    @Override
    public List<DatabaseInfo> getDatabaseNames() throws DatabaseException {
        if (isJdbc()) {
            return super.getDatabaseNames();
        }
        // This client has no session ID and is closed by the try once the names have been read.
        try (DataClient client = createDataClient(null)) {
            return new GetDatabaseNamesRequest().execute(client).parse().stream().map(DatabaseInfo::new).collect(Collectors.toList());
        } catch (IOException e) {
            throw new DatabaseException("Could not list the databases on " + getProperties().getHostname() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the major version of FileMaker Server, e.g. 19, from the JDBC driver's product version or from the
     * Data API's product info
     * @throws IllegalStateException if the server cannot be asked
     */
    public int getFmVersion() {
        // Only -1 triggers a lookup; a failed lookup leaves -1, so the next call asks again.
        if (fmVersion == -1) {
            if (isJdbc()) {
                try (Connection connection = openConnection(true)) {
                    String version = connection.getMetaData().getDatabaseProductVersion();
                    fmVersion = Integer.parseInt(version.trim().split("\\D+")[0]);
                } catch (DatabaseException | SQLException | NumberFormatException e) {
                    throw new IllegalStateException("Could not read the version of " + getProperties().getDescription() + ": " + e.getMessage(), e);
                }
            } else {
                try (DataClient client = createDataClient(null)) {
                    ProductInfo productInfo = new ProductInfoRequest().execute(client).parse();
                    // FMS17 .. FMS19_6
                    fmVersion = Integer.parseInt(productInfo.getVersionMajor().name().substring(3, 5));
                } catch (IOException e) {
                    throw new IllegalStateException("Could not read the version of " + getProperties().getDescription() + ": " + e.getMessage(), e);
                }
            }
        }
        return fmVersion;
    }

    /**
     * @param sessionId the sync session the client belongs to, shown by the server with its Data API session
     */
    DataClient createDataClient(String sessionId) {
        // Every client uses the configured file, user name and password; only the session ID
        // differs.
        return new DataClient(getProperties().getDatabase(), getProperties().getUsername(), getProperties().getPassword(), getHttpAddress(), sessionId);
    }

    /**
     * @return the web address of the server, e.g. {@code https://fms.example.com/}; a hostname that is a URL keeps
     * its protocol and port
     */
    String getHttpAddress() {
        String hostname = getProperties().getHostname();
        URL url = UrlUtil.convertToURL(hostname, true);
        boolean customProtocol = hostname.toLowerCase().startsWith("http://") || hostname.toLowerCase().startsWith("https://");
        try {
            return new URL(customProtocol ? url.getProtocol() : (getProperties().isSsl() ? "https" : "http"), url.getHost(), url.getPort(), "/").toExternalForm();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a valid server address: " + hostname, e);
        }
    }

    @Override
    public void newDatabase(String databaseName, String defaultCharset) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Databases cannot be created on FileMaker Server");
    }

    @Override
    public MirrorSyncDatabase createDatabase() {
        // The Go check comes first; any other properties are cast to FMServerProperties, which
        // throws ClassCastException for any other type.
        if (getProperties() instanceof FileMakerGoProperties) {
            return new FileMakerGoDatabase(getProperties());
        }
        return new FileMakerServerDatabase((FMServerProperties) getProperties());
    }
}
