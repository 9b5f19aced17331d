package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.security.LoginFailedException;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.sync.NoSuchDatabaseException;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MirrorConfigServer extends Remote, AutoCloseable {

    /**
     * Gets the current machine status.
     *
     * @return current machine status.
     * @throws RemoteException       when the RMI exception occurs.
     * @throws MirrorSyncException when the status cannot be determined
     */
    ServerStatus getServerStatus() throws RemoteException, MirrorSyncException;

    /**
     * Gets a list of the databases available on the machine.
     *
     * @param dbProperties has connection properties
     * @return list of available databases
     * @throws RemoteException       when the RMI exception occurs.
     * @throws MirrorSyncException when database cache lookup failed
     */
    List<DatabaseInfo> getDatabases(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException;

    /**
     * Gets the list of schemas found in the database.
     *
     * @param properties has connection properties
     * @return list of database schemas
     * @throws RemoteException       If a remote communication issue occurs.
     * @throws MirrorSyncException when database cache lookup failed
     */
    List<String> getSchemas(DatabaseProperties properties) throws RemoteException, MirrorSyncException;

    /**
     * Gets the list of tables found in the database.
     *
     * @param dbProperties has the connection properties to use.
     * @return list of table names
     * @throws RemoteException       when the RMI exception occurs.
     * @throws MirrorSyncException when database cache lookup failed
     * @throws NoSuchDatabaseException if a database could not be found for the given properties
     */
    @NotNull Collection<String> getTableNames(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

    /**
     * Gets the table found in the database that matches the provided name.
     *
     * @param dbProperties has the connection properties to use.
     * @param tableName    is the table name
     * @return the matching table.
     * @throws RemoteException       when the RMI exception occurs.
     * @throws MirrorSyncException when database cache lookup failed
     * @throws NoSuchTableException if the table could not be found
     */
    TableInfo getTableDetailInfo(DatabaseProperties dbProperties, String tableName)
            throws RemoteException, MirrorSyncException, NoSuchTableException;

    /**
     * Like {@link #getTableDetailInfo(DatabaseProperties, String)}, but takes a collection of table names.
     *
     * @param dbProperties has connection properties
     * @param tableNames   is the table names
     * @return collection of table detailed info
     * @throws RemoteException       when the RMI exception occurs.
     * @throws MirrorSyncException when database cache lookup failed
     * @throws NoSuchTableException if a table could not be found
     */
    Collection<TableInfo> getTableDetailInfos(DatabaseProperties dbProperties, Collection<String> tableNames)
            throws RemoteException, MirrorSyncException, NoSuchTableException;

    /**
     * Adds a new configuration.
     *
     * @param config    configuration including table config
     * @param silent    whether the configuration change is made silently
     * @throws RemoteException       when the RMI exception occurs.
     * @throws IOException           when the configuration cannot be saved.
     * @throws InvalidLicenseException when the license does not allow the configuration.
     * @throws CanceledException     when the current call is canceled.
     * @throws MirrorSyncException when database cache lookup failed
     */
    void addConfig(MirrorConfig config, boolean silent)
            throws RemoteException, IOException, InvalidLicenseException, CanceledException, MirrorSyncException;

    /**
     * Deletes a configuration.
     *
     * @param configName is the configuration name
     * @throws RemoteException        when the RMI exception occurs.
     * @throws MissingConfigurationException thrown if the configuration does not exist
     * @throws CanceledException      when the current call is canceled.
     */
    void removeConfig(String configName)
            throws RemoteException, MissingConfigurationException, CanceledException;

    /**
     * Removes the synced data for the given configuration.
     *
     * @param configName name of the configuration that will have its synced data removed
     * @throws IOException                   when an issue occurs removing the synced data
     * @throws MissingConfigurationException in the case the configuration no longer exists on the server
     * @throws CanceledException             when the current call is canceled.
     */
    @SuppressWarnings("unused")
    void removeSyncData(String configName)
            throws IOException, MissingConfigurationException, CanceledException;

    /**
     * Removes the audit logs for the given configuration.
     *
     * @param configName name of the configuration that will have its audit log removed
     * @throws IOException                   when an issue occurs removing the audit log
     * @throws MissingConfigurationException in the case the configuration no longer exists on the server.
     * @throws CanceledException             when the current call is canceled.
     */
    @SuppressWarnings("unused")
    void removeAuditLog(String configName)
            throws IOException, MissingConfigurationException, CanceledException;

    /**
     * Clears the server-side cached meta-data for the given configuration
     *
     * @param config is the configuration whose caches are cleared.
     * @throws MirrorSyncException if database cache lookup failed
     * @throws RemoteException when an RMI error occurs.
     */
    void clearConfigurationCaches(MirrorConfig config) throws MirrorSyncException, RemoteException;

    /**
     * Gets mapping of configuration name to sync schedule in minutes.
     *
     * @return mapping of the configuration name to sync schedule in minutes
     * @throws RemoteException when an RMI error occurs.
     */
    @NotNull
    Map<String, Integer> getSchedules() throws RemoteException;

    /**
     * Sets the sync schedule for a configuration
     *
     * @param configName is the name of a configuration which must exist on the server.
     * @param minutes    is the schedule interval specified in minutes.
     * @throws RemoteException        when an RMI error occurs.
     * @throws MissingConfigurationException in the case of modifying the sync schedule for a non-existent config
     */
    void setSchedule(String configName, int minutes) throws RemoteException, MissingConfigurationException;

    /**
     * Removes a configuration from the server schedule.
     *
     * @param configName is the name of the configuration to remove from the schedule.
     * @throws RemoteException when an RMI error occurs.
     */
    void removeScheduledSync(String configName) throws RemoteException;

    /**
     * Previews what a sync will do without doing it.
     *
     * @param config has the sync configuration.
     * @throws SyncAlreadyRunningException when the sync is already running.
     * @throws RemoteException             when the RMI exception occurs.
     */
    void previewSync(MirrorConfig config) throws RemoteException, SyncAlreadyRunningException;

    /**
     * Runs a sync cycle immediately.
     *
     * @param configName    is the name of the configuration to sync.
     * @param syncMode      indicates if an initial sync should be performed first.
     * @param auth          represents the authorization payload
     * @throws RemoteException        when an RMI error occurs.
     * @throws MissingConfigurationException in the case of attempting to sync using a non-existent config
     */
    void doSync(@NotNull String configName, InitialSyncMode syncMode, Object auth) throws RemoteException, MissingConfigurationException;

    /**
     * Pauses all syncs.
     *
     * @param pausePending whether pending syncs are paused too
     * @throws RemoteException When the operation fails
     */
    void pauseAllSync(boolean pausePending) throws RemoteException;

    /**
     * Starts all syncs.
     *
     * @throws RemoteException When the operation fails
     */
    void startAllSync() throws RemoteException;

    /**
     * Cancels the currently running syncs.
     */
    void cancelCurrentSyncs() throws RemoteException;

    /**
     * Creates a database on the source
     *
     * @param props database properties for creating the database
     * @param name   of database to be created
     * @param path   is the path for the database file
     * @throws RemoteException               when the RMI exception occurs.
     * @throws MirrorSyncException         when database cache lookup failed
     * @throws UnsupportedOperationException when the underlying data source does not support creating databases
     */
    void createDatabase(DatabaseProperties props, String name, String path) throws RemoteException, MirrorSyncException, UnsupportedOperationException;

    /**
     * Creates a timestamp column on the source
     *
     * @param dbProperties has connection properties
     * @param tableName    is the table name
     * @param fieldName    is the field name
     * @param secondary    indicates whether this is the secondary time stamp field.
     * @throws RemoteException               when the RMI exception occurs.
     * @throws MirrorSyncException         when database cache lookup failed
     * @throws UnsupportedOperationException when timestamp creation is unsupported
     * @throws NoSuchDatabaseException       if a database could not be found for the given properties
     */
    void createTimestamp(DatabaseProperties dbProperties, String tableName, String fieldName, boolean secondary)
            throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException;

    /**
     * Creates a primary key on the given table
     *
     * @param dbProperties  properties for the database to create the key in
     * @param tableName     existing table
     * @param fieldName     name of the field to use as the primary key.
     * @param isAutoCreated if the key should be auto-created
     * @throws RemoteException       when the RMI exception occurs.
     * @throws MirrorSyncException when database cache lookup failed
     * @throws NoSuchDatabaseException if a database could not be found for the given properties
     */
    void createPrimaryKey(DatabaseProperties dbProperties, String tableName, String fieldName, boolean isAutoCreated)
            throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

    /**
     * Generates a sql statement to create a table
     *
     * @param dbProperties          connection information
     * @param spokeDbProperties     properties of the spoke database to use in generating the field defs, or null.
     * @param tableConfigurationES  List of table configuration
     * @return  The SQL that creates all of the given tables.
     * @throws RemoteException when RMI exceptions occurs.
     * @throws NoSuchDatabaseException if a database could not be found for the given properties
     */
    String createTableSQL(DatabaseProperties dbProperties, @Nullable DatabaseProperties spokeDbProperties, List<TableConfig> tableConfigurationES)
            throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

    /**
     * Executes the provided sql with the given database properties.
     *
     * @param dbProperties connection information
     * @param sql          to be executed
     * @throws RemoteException               when RMI exceptions occurs.
     * @throws MirrorSyncException         when database cache lookup failed
     * @throws UnsupportedOperationException when the underlying data source does not support the operation
     * @throws NoSuchDatabaseException       if a database could not be found for the given properties
     */
    void executeSql(DatabaseProperties dbProperties, String sql) throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException;

    /**
     * Determine how much of the configuration is currently setup.
     *
     * @param configName     name of the configuration to evaluate.
     * @param dbProperties   properties of the database in question
     * @param state          state of the current config setup
     * @param includeSpoke   is whether to validate spoke schema
     * @return  A SetupState object describing which sections are set up.
     * @throws RemoteException       when the RMI exception occurs.
     * @throws MirrorSyncException when database cache lookup failed
     * @throws NoSuchDatabaseException when the database cannot be found
     */
    SetupState getSetupState(String configName,
                             DatabaseProperties dbProperties,
                             SetupState state,
                             boolean includeSpoke)
            throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

    /**
     * Analyzes the validity of the given configuration.
     *
     * @param config   is the configuration to be validated.
     * @param params   what to validate
     * @param expertiseLevel the user level expertise
     * @param tryToFix attempts to correct the found issues.
     * @param testHookupFacade        is whether to check the SQL database is present and available.
     * @param validateSync        is whether to verify a sync can be performed.
     * @return  A possibly modified configuration with errors corrected, if any were found.
     * @throws RemoteException               when the RMI exception occurs.
     * @throws NoSuchDatabaseException       if a database could not be found for given properties
     * @throws MirrorSyncException         when database cache lookup failed
     * @throws InvalidLicenseException if the configuration exceeds the current license limitations.
     */
    MirrorConfig validateSyncConfiguration(MirrorConfig config, @Nullable EnumSet<ValidationParam> params, int expertiseLevel, boolean tryToFix, boolean testHookupFacade, boolean validateSync)
            throws RemoteException, MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException;

    /**
     * Downloads a local copy of a hosted database.
     *
     * @param configuration used to determine the database to download.
     * @return a stream containing the exported database.
     * @throws RemoteException             when the RMI exception occurs.
     * @throws IOException                 when an I/O problem occurs.
     * @throws LoginFailedException        when the login fails
     * @throws ServerUnavailableException  when the server is unavailable
     * @throws CanceledException           when the current call is canceled.
     * @throws MirrorSyncException       when database cache lookup failed
     */
    InputStreamInfo downloadDatabases(MirrorConfig configuration)
            throws RemoteException, IOException, LoginFailedException, ServerUnavailableException, CanceledException, MirrorSyncException;

    /**
     * Creates a download URL for the given configuration, optionally generating new full and clone download
     * passwords.
     *
     * @param configName     name of the configuration.
     * @param includeFull    generates a new full download password and returns a URL with the password included.
     * @param includeClone   generates a new offline clone password and returns a URL with the password included.
     * @return the DatabaseDownloadInfo holding the download URL and updated fields
     * @throws MissingConfigurationException         when the configuration does not exist
     * @throws CanceledException if the operation was canceled.
     */
    DatabaseDownloadInfo createDownloadURL(String configName, boolean includeFull, boolean includeClone)
            throws RemoteException, MissingConfigurationException, CanceledException, FeedbackException;

    /**
     * Validates FMS admin credentials during solution setup.
     *
     * @param configuration   may be a partially created {@link MirrorConfig}
     * @param username        FMS admin username.
     * @param password        FMS admin password.
     * @param dbProperties    database properties, or null
     * @throws IOException                 when an I/O problem occurs.
     * @throws LoginFailedException        when the login fails
     * @throws ServerUnavailableException  when the server is unavailable
     */
    void validateFmsAdminCredentials(@NotNull MirrorConfig configuration,
                                     String username, String password, @Nullable DatabaseProperties dbProperties)
            throws IOException, LoginFailedException, ServerUnavailableException;

    /**
     * Revokes the existing download passwords for the given configuration.
     *
     * @param configName     name of the configuration to revoke the password.
     * @return the updated Mirror configuration
     * @throws RemoteException When an RMI exception occurs
     * @throws MissingConfigurationException thrown if the configuration does not exist
     * @throws CanceledException if the operation was canceled.
     */
    MirrorConfig revokeDownloadURL(String configName) throws RemoteException, CanceledException, MissingConfigurationException;

    /**
     * Provides access to a meta data object for the given database.
     *
     * @param dbProperties has connection and other necessary properties
     * @return a database meta-data object for the given database.
     * @throws RemoteException  when an RMI exception occurs.
     * @throws MirrorSyncException if the meta data could not be retrieved.
     * @throws NoSuchDatabaseException if a database could not be found for the given properties
     */
    Serializable getDatabaseMetaData(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

    /**
     * Causes database contents to be cached on the server
     *
     * @param dbProperties properties of the database to be cached
     * @throws RemoteException   when an RMI exception occurs.
     * @throws MirrorSyncException if the database schema could not be retrieved.
     * @throws NoSuchDatabaseException if a database could not be found for the given properties
     */
    void cacheDatabaseForProperties(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

    /**
     * Gets mirror configuration list
     *
     * @return mirror configuration list
     * @throws RemoteException when an RMI error occurs
     */
    List<MirrorConfig> getConfigurations() throws RemoteException;

    /**
     * Sets the registration information for MirrorServer
     *
     * @param name    is the registered-to name.
     * @param license is the product license
     * @return licenseInfo object describing the license.
     * @throws RemoteException         when an RMI error occurs
     * @throws InvalidLicenseException if the specified license is not valid
     */
    LicenseInfo setRegistration(String name, String license) throws RemoteException, InvalidLicenseException;

    /**
     * Gets license information for MirrorServer
     *
     * @param activateMissingDevice is whether to activate current device if needed
     * @param activateGoogleLicense is whether to use Google License Service
     * @return a LicenseInfo object holding the customer name and license information
     * @throws RemoteException when an RMI error occurs
     * @throws IOException when an I/O error occurs
     */
    LicenseInfo getLicenseInfo(boolean activateMissingDevice, boolean activateGoogleLicense) throws RemoteException, IOException;

    /**
     * Removes devices from the license
     *
     * @param deviceIdsToDeAuthorize are the ids of the devices to remove.
     * @return a LicenseInfo object
     * @throws RemoteException when an RMI error occurs
     */
    LicenseInfo removeDevices(List<Integer> deviceIdsToDeAuthorize) throws RemoteException;

    /**
     * Validates whether a new configuration can be added.  Throws an {@link InvalidLicenseException} exception
     * if adding a new configuration is not permitted.
     *
     * @param config the configuration to be added, or null
     * @throws RemoteException when an RMI error occurs
     * @throws InvalidLicenseException if the license does not permit another configuration.
     * @throws IOException when an I/O error occurs
     */
    void validateAdditionalSolutionAllowed(@Nullable MirrorConfig config) throws RemoteException, IOException, InvalidLicenseException;

    /**
     * Gets database structure for the provided params.
     *
     * @param credentials is for credentialing
     * @param hosts   are properties needed to construct the database or server.
     * @throws RemoteException   if an RMI error occurs
     * @throws MirrorSyncException if an error occurs with the remote server
     * @return a recursive structure of host and databases.
     */
    HostedDatabaseOrFolder getDbStructure(MirrorConfig credentials, FMServerPropertiesV6 hosts) throws RemoteException, MirrorSyncException;

    /**
     * Gets the db types supported by this machine.
     *
     * @return a list of db types supported
     * @throws RemoteException when an RMI exception occurs
     */
    Collection<IDatabaseType> getDatabaseTypes() throws RemoteException;

    /**
     * Tests connection to the given {@link SqlProperties} instance.
     *
     * @param spokeConnection connection to be tested
     * @throws RemoteException      when an RMI exception occurs
     * @throws MirrorSyncException if spoke connection fail
     */
    void testConnectionTo(SqlProperties spokeConnection) throws RemoteException, MirrorSyncException;

    /**
     * Auto-detects the most likely foreign key candidates.
     *
     * @param dbProperties           is the spoke database settings
     * @param existingTableConfigurations are existing table configurations.
     * @param tableInfos             contains a collection of all table on the sync database
     * @param filterSpokeTableName   find foreign keys for just this spoke table name or if null all spoke tables.
     * @throws RemoteException   if an RMI error occurs
     * @throws MirrorSyncException if detection fails
     * @return a mapping from spoke table name to suggested foreign keys
     */
    Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(final DatabaseProperties dbProperties,
                                                           final List<TableConfig> existingTableConfigurations,
                                                           final Collection<TableInfo> tableInfos,
                                                           String filterSpokeTableName)
            throws RemoteException, MirrorSyncException;

    /**
     * Gets the name of this manager.
     *
     * @return the name of the sync manager as a string
     */
    String getContextName() throws RemoteException;

    /**
     * Creates a new sync data directory from scratch for the given configuration.
     *
     * @param configuration the configuration whose sync data is rebuilt
     * @param since         date to limit how far back in time we will look for changes
     * @throws RemoteException when an RMI exception occurs
     * @throws MissingConfigurationException if no configuration with its id is stored
     */
    void rebuildSyncData(MirrorConfig configuration, Date since) throws RemoteException, MissingConfigurationException;

    /**
     * Gets the version of this API in a {@link DeploymentInfo} instance.
     *
     * @throws RemoteException when the RMI exception occurs.
     */
    DeploymentInfo getVersionInfo() throws RemoteException;

    /**
     * Tells if download password is required for the user to copy full DB.
     *
     * @throws RemoteException when the RMI exception occurs.
     */
    boolean isDownloadPasswordRequired() throws RemoteException;

    /**
     * Generates a setup script xml that can be used to setup a download bundle.
     *
     * @param deploymentNum the deployment number.
     * @param locale        for locale specific text
     * @param name          the name to use
     * @return an xml string containing configuration info
     * @throws RemoteException when an RMI exception occurs.
     */
    String generateSetupScriptsXml(Integer deploymentNum, Locale locale, String name) throws RemoteException;

    /**
     * Attempts to limit sync data and audit log entries to the prior time.
     *
     * @param config      the configuration to operate on
     * @param until       the time to limit the sync data and audit log to.
     * @param tableNames  if provided, only table names in this collection will be operated on.
     * @throws RemoteException    thrown when an RMI exception occurs.
     * @throws MirrorSyncException if the operation failed.
     * @throws CanceledException  when the current call is canceled.
     * @throws MissingConfigurationException if no configuration with its id is stored
     */
    void rewindSyncTime(MirrorConfig config, Date until, Collection<String> tableNames) throws RemoteException, MirrorSyncException, CanceledException, MissingConfigurationException;

    /**
     * Indicates whether a spoke schema is required.
     *
     * @param config used to determine the sync database type
     * @return true if spoke schema is required.
     * @throws RemoteException when an RMI exception occurs.
     */
    boolean isSpokeSchemaNeeded(MirrorConfig config) throws RemoteException;

    /**
     * Runs a simple example query.
     *
     * @param config      which contains the properties for connecting and executing the example query
     * @param tableConfig which has the table config that potentially changed
     * @param beforeChange indicates if the query is run for the table configuration before the editor started.
     * @param tableName   is the table name
     * @param nameSpace   is the name space
     * @param modTime     is the modification time used by the example query
     * @return the example query result
     * @throws RemoteException when an RMI exception occurs.
     */
    int runExampleQuery(MirrorConfig config, TableConfig tableConfig, boolean beforeChange, String tableName, String nameSpace, @SuppressWarnings("unused") Date modTime) throws RemoteException, MirrorSyncException;

    /**
     * Compacts the specified configuration's sync data.
     *
     * @param configName specifies which configuration's sync data will be compacted
     * @throws RemoteException when an RMI exception occurs
     * @throws IOException when an I/O exception occurs
     * @throws MissingConfigurationException when the given configuration could not be found
     * @throws MirrorSyncException when a data compaction exception occurs
     * @throws CanceledException when user cancels
     */
    void compactSyncData(String configName) throws RemoteException, IOException, MissingConfigurationException, MirrorSyncException, CanceledException;

    /**
     * Repairs a specific configuration's sync data.
     *
     * @param configName specifies which configuration's sync data will be repaired
     * @throws RemoteException when an RMI exception occurs
     * @throws MirrorSyncException when the repair fails
     */
    @SuppressWarnings("JavadocReference")
    void repairSyncData(String configName) throws RemoteException, MirrorSyncException;

    /**
     * Duplicates a table configuration
     *
     * @param dbProperties an instance describing a database connection
     * @param config       the mirror configuration
     * @param tableConfig  the table configuration to duplicate
     * @return a new table configuration duplicate of the provided table configuration
     * @throws RemoteException when the server encounters an RMI exception
     */
    @SuppressWarnings("unused")
    TableConfig duplicateTableConfiguration(DatabaseProperties dbProperties, MirrorConfig config, TableConfig tableConfig)
            throws RemoteException;

    /**
     * Duplicates a list of {@link TableInfo} instances for the given database connection.
     *
     * @param dbProperties    connection properties for the desired database
     * @param sourceTableInfos source table info instances to duplicate
     * @return a list of new table info instances duplicating the originals
     * @throws RemoteException when a general communication error occurs
     */
    @SuppressWarnings("unused")
    List<TableInfo> duplicateTableInfos(@NotNull DatabaseProperties dbProperties, List<TableInfo> sourceTableInfos)
            throws RemoteException;

    /**
     * Invoke after the user creates his or her table configuration set.
     *
     * @param dbProperties has the credentials and properties to login to the database
     * @param config       has the entire mirror configuration
     * @param tableConfigs the table configurations to process
     * @return the processed table configurations
     * @throws RemoteException when the operation fails
     */
    List<TableConfig> postProcessTableConfiguration(DatabaseProperties dbProperties, MirrorConfig config, List<TableConfig> tableConfigs)
            throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

    /**
     * Enables XML web publishing for the given {@link MirrorConfig configuration}.
     *
     * @param configName             name of the configuration for which we're enabling XML web publishing
     * @param layoutName             the layout name
     * @param folderName             the folder name
     * @throws RemoteException       when the server encounters an RMI exception
     * @throws MirrorSyncException in case of issues with the configuration on the hub
     */
    void enableXmlWebPublishing(String configName, String layoutName, String folderName)
            throws RemoteException, MirrorSyncException;

    /**
     * Performs invalid data checks.
     * @param configName name of the configuration to use.
     * @return A potentially empty string.
     * @throws CanceledException when the current call is canceled
     * @throws MissingConfigurationException when the configuration is no longer valid.
     * @throws InvalidLicenseException if the license is not valid for the configuration.
     * @throws MirrorSyncException when the check fails
     * @throws RemoteException on RMI communication error
     */
    String invalidDataCheck(String configName) throws CanceledException, MissingConfigurationException, MirrorSyncException, InvalidLicenseException, RemoteException;

    /**
     * Cleans up resources used by the server.
     *
     * @throws RemoteException when the RMI exception occurs.
     */
    @Override
    void close() throws RemoteException;
}
