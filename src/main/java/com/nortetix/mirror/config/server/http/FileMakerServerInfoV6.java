/*
 * Answers server-level questions about a FileMaker server reached over HTTP: it lists the hosted
 * databases, checks that a login works, and builds the database object that matches the configured
 * properties. Both getDatabaseNames and checkServer open a DataClient and try their request once.
 * On an IOException they call checkVersion, which builds an AdminClient from the admin
 * credentials, switches the Data API on and confirms it is enabled before the request is retried.
 * If that repair fails, the caller gets the first error, wrapped in a DatabaseException.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.fmapi.APIDisabledException;
import com.nortetix.fmapi.APIDownException;
import com.nortetix.fmapi.AdminClient;
import com.nortetix.fmapi.ConfigureDataAPIRequest;
import com.nortetix.fmapi.DataAPIException;
import com.nortetix.fmapi.DataApiSettings;
import com.nortetix.fmapi.DataClient;
import com.nortetix.fmapi.ExecuteResult;
import com.nortetix.fmapi.GetDataAPISettingsRequest;
import com.nortetix.fmapi.GetDatabaseNamesRequest;
import com.nortetix.fmapi.ProductInfoRequest;
import com.nortetix.fmapi.UnsupportedFileMakerVersionException;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.ServerInfo;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.jetbrains.annotations.Nullable;

public class FileMakerServerInfoV6 extends ServerInfo {
    private static final Logger log = Logger.getLogger(FileMakerServerInfoV6.class.getName());
    private final FileMakerPropertiesV6 properties;

    public FileMakerServerInfoV6(FileMakerPropertiesV6 properties) {
        this.properties = properties;
    }

    @Override
    public List<DatabaseInfo> getDatabaseNames() throws DatabaseException {
        GetDatabaseNamesRequest getDatabases = new GetDatabaseNamesRequest();
        // The DataClient is closed by try-with-resources on every path, including the retry inside
        // the catch, and null is passed as its session id.
        try (DataClient client = createDataClient(properties.getServerProperties(), null)) {
            try {
                Collection<String> dbNames = getDatabases.execute(client).parse();
                return dbNames.stream().map(DatabaseInfo::new).collect(Collectors.toList());
            } catch (IOException e) {
                /* Try to enable the Data API, then retry the request */
                try {
                    // attemptToFix is always true here, so checkVersion tries to enable the Data
                    // API for up to 20 seconds; any failure in that attempt is swallowed below, so
                    // the caller sees the IOException from the first request.
                    boolean enabled = checkVersion(client, true, properties.getServerProperties());
                    if (enabled) {
                        Collection<String> dbNames = getDatabases.execute(client).parse();
                        return dbNames.stream().map(DatabaseInfo::new).collect(Collectors.toList());
                    }
                } catch (IOException | DatabaseException e1) {
                    /* Throw the original error */
                }
                // Reached when checkVersion returned false or threw; rethrowing e hands it to the
                // outer catches, which wrap it.
                throw e;
            }
        } catch (UnsupportedFileMakerVersionException e) {
            throw new DatabaseException(e);
        } catch (DataAPIException e) {
            // The URL carried by the DataAPIException is put into the message so the failing
            // server address is visible.
            throw new DatabaseException("Could not retrieve list of databases from " + e.getUrl() + ". Error message: " + e.getLocalizedMessage(), e);
        } catch (IOException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public void checkServer(boolean attemptToFix) throws DatabaseException {
        try (DataClient client = createDataClient(properties.getServerProperties(), null)) {
            try {
                client.login();
            } catch (IOException e) {
                // With attemptToFix false, checkVersion returns false without contacting the
                // server, so the login failure is rethrown unchanged.
                if (checkVersion(client, attemptToFix, properties.getServerProperties())) {
                    client.login();
                } else {
                    throw e;
                }
            }
        } catch (IOException ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Returns true only after a request to enable the Data API has been sent through the Admin API
     * and the settings read back report it enabled; with attemptToFix false it does nothing and
     * returns false.
     */
    static boolean checkVersion(DataClient client, boolean attemptToFix, FMServerPropertiesV6 properties) throws IOException, DatabaseException {
        try {
            boolean result = false;
            if (attemptToFix) {
                // The deadline is 20 000 ms from now; a disabled or down API is retried until it
                // passes.
                long retryUntil = System.currentTimeMillis() + (20 * 1000);
                // Each pass opens and closes a fresh AdminClient; the loop ends only through break
                // on success or a thrown exception.
                while (true) {
                    try (AdminClient adminClient = createAdminClient(properties)) {
                        adminClient.setSslValidation(!properties.isIgnoreSslWarnings());

                        try {
                            // Product info is fetched over the data client first, so a disabled or
                            // down error from it takes the same retry branch as a failure from the
                            // admin calls.
                            new ProductInfoRequest().execute(client).parse();
                            new ConfigureDataAPIRequest(true).execute(adminClient).parse();

                            ExecuteResult<DataApiSettings> dataApiSettingsExecuteResult = new GetDataAPISettingsRequest().execute(adminClient);
                            DataApiSettings dataApiSettings = dataApiSettingsExecuteResult.parse();
                            // The settings are read back after the enable request, so a request
                            // that succeeded without taking effect is still treated as disabled
                            // and retried.
                            if (!dataApiSettings.enabled) {
                                throw new APIDisabledException("Data API is disabled", dataApiSettingsExecuteResult.getConnection().getURL(), -1, -1, null);
                            }
                            result = true;
                            break;
                        } catch (APIDisabledException | APIDownException e) {
                            // Example: failures 5 s and 12 s after the start are retried; a
                            // failure at 21 s rethrows that disabled or down exception.
                            if (System.currentTimeMillis() >= retryUntil) {
                                throw e;
                            }
                            log.warning("Data API is disabled; will attempt to enable: " + e.getMessage());
                            try {
                                // If this re-enable attempt fails, the loop ends at once with an
                                // IOException whose cause is the disabled or down error.
                                new ConfigureDataAPIRequest(true).execute(adminClient).parse();
                                log.info("Data API re-enabling appeared to work.");
                                /* Retry the original, client request */
                            } catch (Throwable t) {
                                log.log(Level.WARNING, "Attempted to re-enable Data API, but an exception occurred", t);
                                throw new IOException("The Data API is disabled. While attempting to automatically re-enable it, a different error occurred: " + t, e);
                            }
                        }
                    }
                }
            }
            return result;
        } catch (SSLHandshakeException e) {
            // An SSL handshake failure from any of these requests becomes a DatabaseException with
            // advice on the certificate hostname and the ignore-SSL option.
            throw new DatabaseException(e.getLocalizedMessage() + "\nYou should use the hostname included in the SSL certificate, or you can check the box to ignore SSL warnings if you understand the risks.", e);
        }
    }

    /**
     * Reads the admin username and password through SyncServer; both must be non-empty, otherwise
     * a DatabaseException is thrown and no client is built.
     */
    public static AdminClient createAdminClient(FMServerPropertiesV6 properties) throws DatabaseException {
        String username = SyncServer.getInstance().getFmsUsername(properties);
        String password = SyncServer.getInstance().getFmsAdminPassword(properties);
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            AdminClient adminClient = new AdminClient(username, password, FileMakerServerDatabaseV6.getHttpAddress(properties));
            adminClient.setSslValidation(!properties.isIgnoreSslWarnings());
            return adminClient;
        }
        throw new DatabaseException("Cannot access the FileMaker Server Admin API because no admin username / password was provided.");
    }

    @Override
    public List<String> getSchemaNames() {
        // Schemas play no part here, so the list is always empty.
        return Collections.emptyList();
    }

    /**
     * Builds a DataClient for the configured database and account at the server's HTTP address;
     * SSL validation is off only when SSL warnings are set to be ignored.
     */
    static DataClient createDataClient(FMServerPropertiesV6 properties, @Nullable String sessionId) {
        DataClient client = new DataClient(properties.getDatabase(), properties.getUsername(), properties.getPassword(),
                FileMakerServerDatabaseV6.getHttpAddress(properties), sessionId);
        client.setSslValidation(!properties.isIgnoreSslWarnings());
        return client;
    }

    @Override
    public MirrorSyncDatabase createDatabase() {
        // Go properties produce a FileMakerGoDatabaseV6; any other properties object is cast to
        // FMServerPropertiesV6, so a different type fails with ClassCastException.
        return (properties instanceof FileMakerGoPropertiesV6) ? new FileMakerGoDatabaseV6((FileMakerGoPropertiesV6) properties) : new FileMakerServerDatabaseV6((FMServerPropertiesV6) properties);
    }
}
