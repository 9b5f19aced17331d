package com.nortetix.mirror.config.server;

import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.DatabaseDownloadInfo;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.HostedDatabaseOrFolder;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.LicenseInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.ServerStatus;
import com.nortetix.mirror.model.ServerUnavailableException;
import com.nortetix.mirror.model.SetupState;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.SyncAlreadyRunningException;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.security.LoginFailedException;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.sync.NoSuchDatabaseException;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The admin API of one logged-in session, over the context's {@link SyncServer}. {@link LoginHandler} hands one out
 * per login, and {@link InterfaceDelegateServlet} calls its {@link MirrorConfigServer} methods by name. The methods
 * are grouped by the job of the plan they belong to; an action whose job isn't done yet throws
 * UnsupportedOperationException.
 */
public class ConfigServerImpl implements MirrorConfigServer {
    private static final Logger log = Logger.getLogger(ConfigServerImpl.class.getName());

    private final SyncServer syncServer;

    public ConfigServerImpl(SyncServer syncServer) {
        this.syncServer = syncServer;
    }

    /**
     * For an action that comes with a later job, named after the method that calls this.
     */
    private static UnsupportedOperationException notYet(String job) {
        String action = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst().map(StackWalker.StackFrame::getMethodName)).orElse("This action");
        return new UnsupportedOperationException(action + " comes with job " + job + " and is not available yet");
    }

    // P3: discovery

    @Override
    public ServerStatus getServerStatus() {
        return syncServer.getStatus();
    }

    @Override
    public String getContextName() {
        return syncServer.getContextName();
    }

    @Override
    public DeploymentInfo getVersionInfo() {
        return DeploymentInfo.getApplicationInstance();
    }

    @Override
    public Collection<IDatabaseType> getDatabaseTypes() throws RemoteException {
        throw notYet("P3");
    }

    @Override
    public List<DatabaseInfo> getDatabases(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException {
        throw notYet("P3");
    }

    @Override
    public List<String> getSchemas(DatabaseProperties properties) throws RemoteException, MirrorSyncException {
        throw notYet("P3");
    }

    @NotNull
    @Override
    public Collection<String> getTableNames(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        throw notYet("P3");
    }

    @Override
    public TableInfo getTableDetailInfo(DatabaseProperties dbProperties, String tableName) throws RemoteException, MirrorSyncException, NoSuchTableException {
        throw notYet("P3");
    }

    @Override
    public Collection<TableInfo> getTableDetailInfos(DatabaseProperties dbProperties, Collection<String> tableNames) throws RemoteException, MirrorSyncException, NoSuchTableException {
        throw notYet("P3");
    }

    @Override
    public Serializable getDatabaseMetaData(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        throw notYet("P3");
    }

    @Override
    public void cacheDatabaseForProperties(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        throw notYet("P3");
    }

    @Override
    public void testConnectionTo(SqlProperties spokeConnection) throws RemoteException, MirrorSyncException {
        throw notYet("P3");
    }

    @Override
    public HostedDatabaseOrFolder getDbStructure(MirrorConfig credentials, FMServerPropertiesV6 hosts) throws RemoteException, MirrorSyncException {
        throw notYet("P3");
    }

    // P4: configurations

    @Override
    public List<MirrorConfig> getConfigurations() {
        return syncServer.getConfigurations();
    }

    @Override
    public void addConfig(MirrorConfig config, boolean silent) throws RemoteException, IOException, InvalidLicenseException, CanceledException, MirrorSyncException {
        throw notYet("P4");
    }

    @Override
    public void removeConfig(String configName) throws RemoteException, MissingConfigurationException, CanceledException {
        throw notYet("P4");
    }

    @Override
    public MirrorConfig validateSyncConfiguration(MirrorConfig config, @Nullable EnumSet<ValidationParam> params, int expertiseLevel, boolean tryToFix, boolean testHookupFacade, boolean validateSync)
            throws RemoteException, MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException {
        throw notYet("P4");
    }

    @Override
    public void validateAdditionalSolutionAllowed(@Nullable MirrorConfig config) throws RemoteException, IOException, InvalidLicenseException {
        throw notYet("P4");
    }

    @Override
    public void clearConfigurationCaches(MirrorConfig config) throws MirrorSyncException, RemoteException {
        throw notYet("P4");
    }

    @Override
    public SetupState getSetupState(String configName, DatabaseProperties dbProperties, SetupState state, boolean includeSpoke) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        throw notYet("P4");
    }

    @Override
    public boolean isSpokeSchemaNeeded(MirrorConfig config) throws RemoteException {
        throw notYet("P4");
    }

    @Override
    public List<TableConfig> postProcessTableConfiguration(DatabaseProperties dbProperties, MirrorConfig config, List<TableConfig> tableConfigs) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        throw notYet("P4");
    }

    @Override
    public TableConfig duplicateTableConfiguration(DatabaseProperties dbProperties, MirrorConfig config, TableConfig tableConfig) throws RemoteException {
        throw notYet("P4");
    }

    @Override
    public List<TableInfo> duplicateTableInfos(@NotNull DatabaseProperties dbProperties, List<TableInfo> sourceTableInfos) throws RemoteException {
        throw notYet("P4");
    }

    @Override
    public Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(DatabaseProperties dbProperties, List<TableConfig> existingTableConfigurations, Collection<TableInfo> tableInfos, String filterSpokeTableName)
            throws RemoteException, MirrorSyncException {
        throw notYet("P4");
    }

    @Override
    public int runExampleQuery(MirrorConfig config, TableConfig tableConfig, boolean beforeChange, String tableName, String nameSpace, Date modTime) throws RemoteException, MirrorSyncException {
        throw notYet("P4");
    }

    @Override
    public String invalidDataCheck(String configName) throws CanceledException, MissingConfigurationException, MirrorSyncException, InvalidLicenseException, RemoteException {
        throw notYet("P4");
    }

    // P5: schema

    @Override
    public void createDatabase(DatabaseProperties props, String name, String path) throws RemoteException, MirrorSyncException, UnsupportedOperationException {
        throw notYet("P5");
    }

    @Override
    public void createTimestamp(DatabaseProperties dbProperties, String tableName, String fieldName, boolean secondary) throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException {
        throw notYet("P5");
    }

    @Override
    public void createPrimaryKey(DatabaseProperties dbProperties, String tableName, String fieldName, boolean isAutoCreated) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        throw notYet("P5");
    }

    @Override
    public String createTableSQL(DatabaseProperties dbProperties, @Nullable DatabaseProperties spokeDbProperties, List<TableConfig> tableConfigurationES) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        throw notYet("P5");
    }

    @Override
    public void executeSql(DatabaseProperties dbProperties, String sql) throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException {
        throw notYet("P5");
    }

    @Override
    public void enableXmlWebPublishing(String configName, String layoutName, String folderName) throws RemoteException, MirrorSyncException {
        throw notYet("P5");
    }

    // P6: sync control

    @NotNull
    @Override
    public Map<String, Integer> getSchedules() {
        return syncServer.getSchedules();
    }

    @Override
    public void setSchedule(String configName, int minutes) throws RemoteException, MissingConfigurationException {
        throw notYet("P6");
    }

    @Override
    public void removeScheduledSync(String configName) throws RemoteException {
        throw notYet("P6");
    }

    @Override
    public void doSync(@NotNull String configName, InitialSyncMode syncMode, Object auth) throws RemoteException, MissingConfigurationException {
        throw notYet("P6");
    }

    @Override
    public void previewSync(MirrorConfig config) throws RemoteException, SyncAlreadyRunningException {
        throw notYet("P6");
    }

    @Override
    public void pauseAllSync(boolean pausePending) throws RemoteException {
        throw notYet("P6");
    }

    @Override
    public void startAllSync() throws RemoteException {
        throw notYet("P6");
    }

    @Override
    public void cancelCurrentSyncs() throws RemoteException {
        throw notYet("P6");
    }

    // P7: sync data

    @Override
    public void removeSyncData(String configName) throws IOException, MissingConfigurationException, CanceledException {
        throw notYet("P7");
    }

    @Override
    public void removeAuditLog(String configName) throws IOException, MissingConfigurationException, CanceledException {
        throw notYet("P7");
    }

    @Override
    public void rebuildSyncData(MirrorConfig configuration, Date since) throws RemoteException {
        throw notYet("P7");
    }

    @Override
    public void rewindSyncTime(MirrorConfig config, Date until, Collection<String> tableNames) throws RemoteException, MirrorSyncException, CanceledException {
        throw notYet("P7");
    }

    @Override
    public void compactSyncData(String configName) throws RemoteException, IOException, MissingConfigurationException, MirrorSyncException, CanceledException {
        throw notYet("P7");
    }

    @Override
    public void repairSyncData(String configName) throws RemoteException, MirrorSyncException {
        throw notYet("P7");
    }

    // P8: downloads and deployment

    @Override
    public InputStreamInfo downloadDatabases(MirrorConfig configuration) throws RemoteException, IOException, LoginFailedException, ServerUnavailableException, CanceledException, MirrorSyncException {
        throw notYet("P8");
    }

    @Override
    public DatabaseDownloadInfo createDownloadURL(String configName, boolean includeFull, boolean includeClone) throws RemoteException, MissingConfigurationException, CanceledException, FeedbackException {
        throw notYet("P8");
    }

    @Override
    public MirrorConfig revokeDownloadURL(String configName) throws RemoteException, CanceledException, MissingConfigurationException {
        throw notYet("P8");
    }

    @Override
    public boolean isDownloadPasswordRequired() throws RemoteException {
        throw notYet("P8");
    }

    @Override
    public String generateSetupScriptsXml(Integer deploymentNum, Locale locale, String name) throws RemoteException {
        throw notYet("P8");
    }

    @Override
    public void validateFmsAdminCredentials(@NotNull MirrorConfig configuration, String username, String password, @Nullable DatabaseProperties dbProperties)
            throws IOException, LoginFailedException, ServerUnavailableException {
        throw notYet("P8");
    }

    // P9: licence

    @Override
    public LicenseInfo setRegistration(String name, String license) throws RemoteException, InvalidLicenseException {
        throw notYet("P9");
    }

    @Override
    public LicenseInfo getLicenseInfo(boolean activateMissingDevice, boolean activateGoogleLicense) throws RemoteException, IOException {
        throw notYet("P9");
    }

    @Override
    public LicenseInfo removeDevices(List<Integer> deviceIdsToDeAuthorize) throws RemoteException {
        throw notYet("P9");
    }

    // P14: syncs started by URL (TriggerServlet); not part of the admin API

    /**
     * Starts a sync of the configuration for a trigger URL.
     *
     * @param userToken the token of the user the sync runs for, or null
     */
    public Future<SyncResult> triggerSyncFromURL(MirrorConfig config, @Nullable String userToken) throws ServerUnavailableException, InvalidLicenseException {
        throw notYet("P14");
    }

    /**
     * Starts a sync for a trigger URL that names no configuration, but carries a trigger token.
     */
    public Future<SyncResult> triggerSyncFromURL(String trigger, @Nullable String userToken) throws ServerUnavailableException, InvalidLicenseException {
        throw notYet("P14");
    }

    /**
     * Ends the session's use of the server; the session holds nothing that needs releasing yet.
     */
    @Override
    public void close() {
        log.fine("Closed admin API session for context '" + syncServer.getContextName() + "'");
    }
}
