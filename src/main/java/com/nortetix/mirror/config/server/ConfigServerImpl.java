/*
 * Each method turns one admin client call into work on a database or on the shared SyncServer. It
 * translates lower-level failures into the exceptions the API declares, mostly
 * MirrorSyncException, RemoteException or CanceledException. Database work goes through
 * withDatabase, which uses the session's cached connection for the given properties when
 * cacheDatabaseForProperties made one, and otherwise opens a connection for that call alone and
 * closes it. The cache map is the session's only state: schema changes invalidate a database's
 * caches so later reads see new columns, and close ends them all. Configuration, schedule, sync
 * and licence actions go straight to SyncServer, usually after looking the configuration up by
 * name or id.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.core.AppSettings;
import com.nortetix.core.FeedbackException;
import com.nortetix.ddr.model.LayoutBuilder;
import com.nortetix.ddr.model.ScriptBuilder;
import com.nortetix.ddr.model.ScriptTooLargeException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.fmapi.APIDownException;
import com.nortetix.fmapi.AdminClient;
import com.nortetix.fmapi.ChangeDatabaseStatusRequest;
import com.nortetix.fmapi.ConfigureXMLRequest;
import com.nortetix.fmapi.Database;
import com.nortetix.fmapi.ListDatabasesRequest;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.config.server.http.DatabaseDownloadServlet;
import com.nortetix.mirror.config.server.http.FileMakerServerDatabaseV6;
import com.nortetix.mirror.config.server.http.FileMakerServerInfoV6;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseDownloadInfo;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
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
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.mirror.model.dbtypes.DatabaseTypes;
import com.nortetix.security.LoginFailedException;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.sync.NoSuchDatabaseException;
import com.nortetix.sync.SyncDirection;
import com.nortetix.sync.SyncStoreException;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import jakarta.xml.bind.JAXBException;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The admin API of one logged-in session, over the context's {@link SyncServer}. {@link LoginHandler} hands one out
 * per login, and {@link InterfaceDelegateServlet} calls its {@link MirrorConfigServer} methods by name. The methods
 * are grouped by what they work on.
 */
public class ConfigServerImpl implements MirrorConfigServer {
    private static final Logger log = Logger.getLogger(ConfigServerImpl.class.getName());

    /**
     * All configuration, schedule, sync-store and licence work goes to this object; only database
     * discovery and schema actions are done in this class.
     */
    private final SyncServer syncServer;

    public ConfigServerImpl(SyncServer syncServer) {
        this.syncServer = syncServer;
    }

    // Discovery

    /**
     * The databases that cacheDatabaseForProperties connected, by their properties. The other actions on the same
     * properties use them, until close(). Guarded by itself.
     */
    private final Map<DatabaseProperties, CachingDatabase> cachedDatabases = new HashMap<>();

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
        // A new list, so the caller can change it without touching the collection
        // DatabaseTypes.all() returned.
        return new ArrayList<>(DatabaseTypes.all());
    }

    @Override
    public List<DatabaseInfo> getDatabases(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException {
        try {
            // Goes through a server info rather than a connected database, so the session's cache
            // is not used; a DatabaseException keeps its message in the MirrorSyncException.
            return DatabaseFactory.createServerInfo(dbProperties, true).getDatabaseNames();
        } catch (DatabaseException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> getSchemas(DatabaseProperties properties) throws RemoteException, MirrorSyncException {
        try {
            return DatabaseFactory.createServerInfo(properties, true).getSchemaNames();
        } catch (DatabaseException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    @NotNull
    @Override
    public Collection<String> getTableNames(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        // A NoSuchDatabaseException from connecting or listing reaches the caller as it is.
        return withDatabase(dbProperties, MirrorSyncDatabase::getTableNames);
    }

    @Override
    public TableInfo getTableDetailInfo(DatabaseProperties dbProperties, String tableName) throws RemoteException, MirrorSyncException, NoSuchTableException {
        // Asks for a one-name list and returns its only entry; a missing table ends in
        // NoSuchTableException from the plural call.
        return getTableDetailInfos(dbProperties, List.of(tableName)).iterator().next();
    }

    @Override
    public Collection<TableInfo> getTableDetailInfos(DatabaseProperties dbProperties, Collection<String> tableNames) throws RemoteException, MirrorSyncException, NoSuchTableException {
        try {
            return withDatabase(dbProperties, database -> database.getTableDetails(tableNames));
        } catch (NoSuchDatabaseException e) {
            // Unlike getTableNames, this method declares no NoSuchDatabaseException, so it is
            // wrapped.
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    @Override
    public Serializable getDatabaseMetaData(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        return withDatabase(dbProperties, MirrorSyncDatabase::getMetaData);
    }

    /**
     * Connects the database, unless it is connected already, and reads its table names and the details of all its
     * tables, again each time this is called. They are kept until close(), or clearConfigurationCaches for a
     * configuration that uses the database.
     */
    @Override
    public void cacheDatabaseForProperties(DatabaseProperties dbProperties) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        CachingDatabase database;
        // The map is locked only for the lookup; connecting can be slow and runs outside the lock.
        synchronized (cachedDatabases) {
            database = cachedDatabases.get(dbProperties);
        }
        if (database == null) {
            // Two calls for the same properties may both get here; putIfAbsent keeps whichever
            // database was stored first.
            database = new CachingDatabase(connect(dbProperties));
            synchronized (cachedDatabases) {
                CachingDatabase earlier = cachedDatabases.putIfAbsent(dbProperties, database);
                if (earlier != null) {
                    // The losing call closes its own fresh connection and uses the stored one, so
                    // only one connection per properties stays open.
                    database.getDelegate().close();
                    database = earlier;
                }
            }
        } else {
            // A database already cached is re-read rather than reused, so each call of this method
            // shows the database as it is now.
            database.invalidateCaches();
        }
        try {
            // Reading every table's details fills both caches of the CachingDatabase, so later
            // actions on these properties are answered from memory.
            Collection<TableInfo> tables = database.getTableDetails(database.getTableNames());
            log.info("Cached " + tables.size() + " tables of " + dbProperties.getDescription());
        } catch (NoSuchDatabaseException e) {
            // Caught before DatabaseException so that it keeps its own type and is not wrapped.
            throw e;
        } catch (DatabaseException | NoSuchTableException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    /**
     * A database of the cache: it reads its table names, and the details of each table, once, until
     * {@link #invalidateCaches()}. Closing it leaves the database open; close its delegate.
     */
    private static class CachingDatabase extends DatabaseWrapper {
        /**
         * null until the first getTableNames after creation or after invalidateCaches.
         */
        @Nullable
        private List<String> tableNames;
        /**
         * Keyed by table names exactly as callers pass them; the same table named in another case
         * is read and cached separately.
         */
        private final Map<String, TableInfo> tableInfos = new HashMap<>();

        CachingDatabase(MirrorSyncDatabase delegate) {
            super(delegate);
        }

        @NotNull
        @Override
        public synchronized Collection<String> getTableNames() throws DatabaseException {
            if (tableNames == null) {
                // A copy is cached and a copy is returned, so callers cannot change the cache
                // through the list.
                tableNames = new ArrayList<>(super.getTableNames());
            }
            return new ArrayList<>(tableNames);
        }

        @Override
        public synchronized Collection<TableInfo> getTableDetails(Collection<String> whichTables) throws DatabaseException, NoSuchTableException {
            // distinct makes a name asked for twice be read once. For example, with A cached and
            // [A, B, B] asked for, only [B] is read, and the result holds the details of A, B and
            // B.
            List<String> unread = whichTables.stream().filter(name -> !tableInfos.containsKey(name)).distinct().toList();
            if (!unread.isEmpty()) {
                // The details come in the order of the names
                Iterator<TableInfo> read = super.getTableDetails(unread).iterator();
                // Pairs each name with the next detail read; a result shorter than the name list
                // would throw NoSuchElementException here.
                for (String name : unread) {
                    tableInfos.put(name, read.next());
                }
            }
            // Built from the map in the order and with the repeats of whichTables, not of what was
            // just read.
            List<TableInfo> result = new ArrayList<>(whichTables.size());
            for (String name : whichTables) {
                result.add(tableInfos.get(name));
            }
            return result;
        }

        @Override
        public synchronized void invalidateCaches() {
            // Drops both caches of this layer and then whatever the delegate keeps, so the next
            // reads go to the database.
            tableNames = null;
            tableInfos.clear();
            super.invalidateCaches();
        }
    }

    /**
     * An action on a connected database, for {@link #withDatabase}.
     */
    private interface DatabaseAction<T, E extends Exception> {
        /**
         * The type parameter E lets an action throw one checked exception of its own, such as
         * NoSuchTableException, which withDatabase then declares too.
         */
        T run(MirrorSyncDatabase database) throws DatabaseException, MirrorSyncException, E;
    }

    /**
     * Runs the action on the database that cacheDatabaseForProperties connected for these properties, or else on one
     * connected for the action alone and closed after it.
     *
     * @throws MirrorSyncException if the database cannot be reached or the action fails; a NoSuchDatabaseException is
     *                             thrown as it is
     */
    private <T, E extends Exception> T withDatabase(DatabaseProperties dbProperties, DatabaseAction<T, E> action) throws MirrorSyncException, NoSuchDatabaseException, E {
        MirrorSyncDatabase cached;
        synchronized (cachedDatabases) {
            cached = cachedDatabases.get(dbProperties);
        }
        // try-with-resources accepts a null resource and does not close it, so a cached database
        // stays open and only a connection made for this call is closed when the action ends or
        // fails.
        try (MirrorSyncDatabase connected = cached == null ? connect(dbProperties) : null) {
            // Exactly one of the two is non-null: connected is made only when cached is null.
            return action.run(cached == null ? connected : cached);
        } catch (NoSuchDatabaseException e) {
            // Rethrown before the DatabaseException catch so it keeps its own type; a
            // MirrorSyncException or E from the action passes through untouched.
            throw e;
        } catch (DatabaseException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    private static MirrorSyncDatabase connect(DatabaseProperties dbProperties) throws MirrorSyncException, NoSuchDatabaseException {
        try {
            // Each call opens a new connection; withDatabase and cacheDatabaseForProperties decide
            // who closes it.
            return DatabaseFactory.createConnectedDatabase(dbProperties, true);
        } catch (NoSuchDatabaseException e) {
            throw e;
        } catch (DatabaseException e) {
            // The description goes in front of the message so the caller sees which database
            // failed.
            throw new MirrorSyncException("Could not connect to " + dbProperties.getDescription() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the database of the cache's database, or the database itself
     */
    private static MirrorSyncDatabase unwrap(MirrorSyncDatabase database) {
        // Unwraps one level only, which is as deep as the cache wraps.
        return database instanceof DatabaseWrapper wrapper ? wrapper.getDelegate() : database;
    }

    /**
     * @param action what needs a SQL database, for the message
     * @throws UnsupportedOperationException if the database is no SQL database
     */
    private static MirrorSyncSqlDatabase sqlDatabase(MirrorSyncDatabase database, String action) {
        // The cache's wrapper is not itself a SQL database, so the check looks at its delegate;
        // the actions that then change the schema still invalidate the wrapper's caches.
        if (unwrap(database) instanceof MirrorSyncSqlDatabase sqlDatabase) {
            return sqlDatabase;
        }
        throw new UnsupportedOperationException(action + " needs a SQL database; " + database.getDescription() + " is not one");
    }

    private static boolean isFileMaker(DatabaseProperties dbProperties) {
        DatabaseClassification classification = dbProperties.getType().getDatabaseClassification();
        // Both server-hosted and client FileMaker databases count.
        return classification == DatabaseClassification.fmServer || classification == DatabaseClassification.fmClient;
    }

    @Override
    public void testConnectionTo(SqlProperties spokeConnection) throws RemoteException, MirrorSyncException {
        try {
            // The properties are validated before any connection is tried, so incomplete settings
            // fail early with their own message.
            spokeConnection.validate();
        } catch (FeedbackException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
        // A fresh connection, never the cached one, so the test really connects; it is closed when
        // the block ends.
        try (MirrorSyncDatabase database = connect(spokeConnection)) {
            database.validateProperties();
            log.info("Connected to " + spokeConnection.getDescription());
        } catch (NoSuchDatabaseException e) {
            // The API declares no NoSuchDatabaseException here, so a missing database is reported
            // as a failed test.
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    /**
     * Lists the databases of the FileMaker Server of hosts that its account can open, in a folder named after the
     * server. Where hosts has no account, that of the hub of credentials is used, if the hub is a FileMaker database.
     */
    @Override
    public HostedDatabaseOrFolder getDbStructure(MirrorConfig credentials, FMServerPropertiesV6 hosts) throws RemoteException, MirrorSyncException {
        DatabaseProperties server = hosts;
        // The hub server's username and password are borrowed only when hosts has no username,
        // credentials is not null and its hub is a FileMaker database; otherwise hosts is used as
        // it is.
        if (StringUtils.isEmpty(hosts.getUsername()) && credentials != null && credentials.getHubDatabaseProperties() instanceof FileMakerPropertiesV6 hub) {
            server = hosts.cloneWith(hub.getServerProperties().getUsername(), hub.getServerProperties().getPassword());
        }
        // The tree has two levels: a folder for the server and one entry for each database that
        // getDatabases lists.
        HostedDatabaseOrFolder result = new HostedDatabaseOrFolder(hosts.getHostname(), true);
        // Goes through getDatabases, so a failure reaches the caller as MirrorSyncException.
        for (DatabaseInfo database : getDatabases(server)) {
            result.getChildren().add(new HostedDatabaseOrFolder(database.getName(), false));
        }
        return result;
    }

    // Configurations

    @Override
    public List<MirrorConfig> getConfigurations() {
        return syncServer.getConfigurations();
    }

    /**
     * Stores the configuration once it passes {@link MirrorConfig#validate()}; it replaces the configuration with the
     * same id. Its name must be one no other configuration has. A new configuration (one whose id is not stored) must
     * first pass {@link #validateAdditionalSolutionAllowed}.
     *
     * @param silent whether the change is only logged at a finer level
     */
    @Override
    public void addConfig(MirrorConfig config, boolean silent) throws RemoteException, IOException, InvalidLicenseException, CanceledException, MirrorSyncException {
        // A configuration counts as new when no stored one has its id, and only then is the
        // licence checked, so changes to an existing configuration can be saved even when the
        // licence check would fail.
        if (syncServer.getConfigurations().stream().noneMatch(existing -> existing.getId().equals(config.getId()))) {
            validateAdditionalSolutionAllowed(config);
        }
        try {
            // Validation runs after the licence check and before the name check; a failure in any
            // of them leaves the stored configurations as they were.
            config.validate();
        } catch (FeedbackException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
        for (MirrorConfig existing : syncServer.getConfigurations()) {
            // The same name under the same id is the configuration being replaced, so it is
            // allowed, and Objects.equals lets two null names match. For example, saving id 7 as
            // "Orders" fails when id 3 is already named "Orders".
            if (Objects.equals(existing.getName(), config.getName()) && !existing.getId().equals(config.getId())) {
                throw new MirrorSyncException("There is already a configuration named '" + config.getName() + "'.");
            }
        }
        syncServer.addConfiguration(config);
        // silent only lowers the log level; the save itself is the same.
        log.log(silent ? Level.FINE : Level.INFO, "Saved configuration '" + config.getName() + "' (" + config.getId() + ")");
    }

    /**
     * Also removes the configuration's schedule, if it has one.
     */
    @Override
    public void removeConfig(String configName) throws RemoteException, MissingConfigurationException, CanceledException {
        // The lookup runs first, so a name it rejects fails before the schedule or the
        // configuration is removed.
        syncServer.getConfigNamed(configName, true);
        // The schedule is removed before the configuration, under the same name.
        if (syncServer.getSchedules().containsKey(configName)) {
            removeScheduledSync(configName);
        }
        try {
            syncServer.removeConfiguration(configName);
        } catch (IOException e) {
            // The API reports a failed save as RemoteException.
            throw new RemoteException("Could not save the configurations: " + e.getMessage(), e);
        }
        log.info("Removed configuration '" + configName + "'");
    }

    /**
     * Checks, in this order: with {@link ValidationParam#CHECK_LICENSE}, that the licence allows the configuration;
     * with tryToFix, first gives each table without a primary key or modification timestamp the one its database
     * reports, adding one to the database where it has none and can (see {@link #fixTables}); that the configuration
     * can be synced ({@link MirrorConfig#validate()}); with testHookupFacade, that each database's server is right
     * (fixing it with tryToFix), and that the database has the tables and columns of the configuration; with
     * validateSync, that the records of each table can be read.
     *
     * @param expertiseLevel only logged
     * @return a copy of the configuration, with what tryToFix fixed
     */
    @Override
    public MirrorConfig validateSyncConfiguration(MirrorConfig config, @Nullable EnumSet<ValidationParam> params, int expertiseLevel, boolean tryToFix, boolean testHookupFacade, boolean validateSync)
            throws RemoteException, MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException {
        log.info("Validating configuration '" + config.getName() + "' with " + params + ", expertise level " + expertiseLevel + (tryToFix ? ", fixing" : "")
                + (testHookupFacade ? ", checking the databases" : "") + (validateSync ? ", reading the tables" : ""));
        // A null params set means none of the optional checks, the licence check included.
        if (params != null && params.contains(ValidationParam.CHECK_LICENSE)) {
            try {
                validateAdditionalSolutionAllowed(config);
            } catch (IOException e) {
                // An IOException from the licence check is reported like the other validation
                // failures.
                throw new MirrorSyncException("Could not check the licence: " + e.getMessage(), e);
            }
        }
        // Everything tryToFix changes goes into this deep copy; the caller's configuration stays
        // untouched, and the copy is what is returned.
        MirrorConfig result = config.deepClone();
        // Spokes without properties are left out of fixTables and of the database checks.
        List<DatabaseProperties> spokes = result.getSpokesDatabaseProperties().stream().filter(Objects::nonNull).toList();
        if (tryToFix) {
            if (result.getHubDatabaseProperties() != null) {
                // fixTables runs before validate, so keys and timestamps found or added here count
                // when the configuration is validated.
                fixTables(result.getHubDatabaseProperties(), result.getHubTables(), true);
            }
            // All spokes share one list of spoke tables, so a table completed for the first spoke
            // already has its key and timestamp and is skipped for later spokes.
            for (DatabaseProperties spoke : spokes) {
                fixTables(spoke, result.getSpokeTables(), false);
            }
        }
        try {
            result.validate();
        } catch (FeedbackException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
        // The per-database checks only run when one of the two flags asks for them, and each
        // database then does only the parts its flag asks for.
        if (testHookupFacade || validateSync) {
            // The hub is checked before the spokes, and the first failure ends the validation.
            validateDatabase(result, result.getHubDatabaseProperties(), params, true, tryToFix, testHookupFacade, validateSync);
            for (DatabaseProperties spoke : spokes) {
                validateDatabase(result, spoke, params, false, tryToFix, testHookupFacade, validateSync);
            }
        }
        return result;
    }

    /**
     * For validateSyncConfiguration with tryToFix: gives each table that has no primary key, or needs a modification
     * timestamp and has none, the one its database reports. Where the database has none either, and can change
     * its tables, it first adds a key column of generated UUIDs ("uuid") or a modification timestamp ("modified"),
     * with a number after the name if the table has a column of that name.
     */
    private void fixTables(DatabaseProperties dbProperties, List<TableConfig> tables, boolean hub) throws MirrorSyncException, NoSuchDatabaseException {
        try {
            withDatabase(dbProperties, database -> {
                // Columns are added only when the database type supports schema changes and the
                // connected database is a SQL one; otherwise only what the database already
                // reports is taken.
                boolean canAddColumns = dbProperties.getType().isSchemaCreationSupported() && unwrap(database) instanceof MirrorSyncSqlDatabase;
                for (TableConfig table : tables) {
                    boolean needsKey = table.getPrimaryKey1() == null;
                    // Hub tables always need a timestamp; a spoke table synced writeOnlyRelaxed
                    // needs none.
                    boolean needsStamp = table.getModTimeColumn() == null && (hub || table.getSyncDirection() != SyncDirection.writeOnlyRelaxed);
                    // A table that already has both is skipped without reading its details.
                    if (!needsKey && !needsStamp) {
                        continue;
                    }
                    TableInfo info;
                    try {
                        // Read through the database withDatabase handed over, so a cached database
                        // answers from memory unless its caches were invalidated.
                        info = database.getTableDetail(table.getTableName());
                    } catch (NoSuchTableException e) {
                        // A table the database lacks is left as it is, and the other tables are
                        // still completed.
                        log.info("Cannot fix table '" + table.getTableName() + "': " + e.getMessage());
                        continue;
                    }
                    if (canAddColumns && needsKey && info.getPkColumn1().isEmpty()) {
                        // Runs only when the database reports no primary key; a key column already
                        // there is taken as it is.
                        sqlDatabase(database, "Adding a primary key").createPrimaryKey(table.getTableName(), unusedColumnName(info, "uuid"), true);
                        // a key of UUIDs, which the sync copies from side to side
                        table.setUUID(true);
                        // The cache would still describe the table without the new column, so it
                        // is cleared and the table read again.
                        database.invalidateCaches();
                        info = database.getTableDetail(table.getTableName());
                    }
                    if (canAddColumns && needsStamp && info.getModStampColumn().isEmpty()) {
                        sqlDatabase(database, "Adding a timestamp").createTimestamp(table.getTableName(), unusedColumnName(info, "modified"), true);
                        // As for the key, the new timestamp only shows in the details after the
                        // caches are dropped.
                        database.invalidateCaches();
                        info = database.getTableDetail(table.getTableName());
                    }
                    if (needsKey) {
                        // Cloned so the configuration does not share ColumnInfo objects with the
                        // cached details; an empty Optional leaves the key null.
                        table.setPrimaryKey1(info.getPkColumn1().map(ColumnInfo::clone).orElse(null));
                        // The second key column is set as well, so a two-column key is taken
                        // whole, and for a one-column key it becomes null.
                        table.setPrimaryKey2(info.getPkColumn2().map(ColumnInfo::clone).orElse(null));
                    }
                    if (needsStamp) {
                        table.setModTimeColumn(info.getModStampColumn().map(ColumnInfo::clone).orElse(null));
                    }
                    log.info("Table '" + table.getTableName() + "' of " + dbProperties.getDescription() + " now has primary key " + table.getPrimaryKey1()
                            + " and modification timestamp " + table.getModTimeColumn());
                }
                // The action has no result; null fills the type that withDatabase expects.
                return null;
            });
        } catch (NoSuchTableException e) {
            // A NoSuchTableException can only come from reading a table again after a column was
            // added, since the first read catches its own.
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    private static String unusedColumnName(TableInfo table, String name) {
        String result = name;
        // Tries the bare name, then the name with 2, 3 and so on; with "uuid" and "uuid2" taken,
        // the result is "uuid3".
        for (int n = 2; table.getColumnWithName(result, false).isPresent(); n++) {
            result = name + n;
        }
        return result;
    }

    /**
     * For validateSyncConfiguration: the checks of one database of the configuration.
     */
    private void validateDatabase(MirrorConfig config, DatabaseProperties dbProperties, @Nullable EnumSet<ValidationParam> params, boolean hub, boolean tryToFix, boolean testHookupFacade,
            boolean validateSync) throws MirrorSyncException, NoSuchDatabaseException {
        if (testHookupFacade) {
            try {
                // The server is checked before the database is opened, and with tryToFix the check
                // may also repair it.
                DatabaseFactory.createServerInfo(dbProperties, true).checkServer(tryToFix);
            } catch (DatabaseException e) {
                throw new MirrorSyncException(e.getMessage(), e);
            }
        }
        withDatabase(dbProperties, database -> {
            if (testHookupFacade) {
                // The properties are checked before the configuration's tables and columns.
                database.validateProperties();
                database.validateConfiguration(config, params, hub);
            }
            // Only SQL databases can run the example query, so other types skip the read check.
            if (validateSync && unwrap(database) instanceof MirrorSyncSqlDatabase sqlDatabase) {
                for (TableConfig table : hub ? config.getHubTables() : config.getSpokeTables()) {
                    // The query serves as the read check: a table whose records cannot be read
                    // makes it throw, and a null modTime reads all records.
                    sqlDatabase.runExampleQuery(table, null);
                }
            }
            return null;
        });
    }

    /**
     * The licence's key sets no limit on configurations, so a configuration may be added whenever the server's
     * registration passes the licence checks.
     *
     * @throws InvalidLicenseException if it does not, with the reason
     */
    @Override
    public void validateAdditionalSolutionAllowed(@Nullable MirrorConfig config) throws RemoteException, IOException, InvalidLicenseException {
        // The config takes no part in the check; the registration alone decides.
        syncServer.getRegistration().checkLicense();
        log.fine("The licence allows configuration " + (config == null ? "(none named)" : "'" + config.getName() + "'"));
    }

    /**
     * Forgets the table names and table details read for the configuration's hub and spokes.
     */
    @Override
    public void clearConfigurationCaches(MirrorConfig config) throws MirrorSyncException, RemoteException {
        List<DatabaseProperties> databases = new ArrayList<>(config.getSpokesDatabaseProperties());
        // The hub goes in last; a null hub or spoke is skipped below.
        databases.add(config.getHubDatabaseProperties());
        // The lock is held while each cache is cleared, so close cannot close the databases
        // midway.
        synchronized (cachedDatabases) {
            for (DatabaseProperties dbProperties : databases) {
                CachingDatabase database = dbProperties == null ? null : cachedDatabases.get(dbProperties);
                if (database != null) {
                    database.invalidateCaches();
                }
            }
        }
        log.fine("Cleared the caches of configuration '" + config.getName() + "'");
    }

    /**
     * Asks the database how far it is set up. With includeSpoke, and if the configuration is stored, also asks each of
     * its spokes, and sets the state's error message if a spoke lacks a table or column of the configuration.
     */
    @Override
    public SetupState getSetupState(String configName, DatabaseProperties dbProperties, SetupState state, boolean includeSpoke) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        // A null state starts from a new SetupState; this first call asks the database of
        // dbProperties, whichever side it is.
        SetupState result = withDatabase(dbProperties, database -> database.getSetupState(state == null ? new SetupState() : state, configName));
        MirrorConfig config = null;
        if (includeSpoke) {
            try {
                // An unstored configuration cannot be looked up, so its spokes are skipped and
                // only the first answer is returned.
                config = syncServer.getConfigNamed(configName, false);
            } catch (MissingConfigurationException e) {
                log.fine("Configuration '" + configName + "' is not stored, so its spokes are not checked");
            }
        }
        for (DatabaseProperties spoke : config == null ? List.<DatabaseProperties>of() : config.getSpokesDatabaseProperties()) {
            // Effectively final copies for the lambda. Each spoke receives the state the previous
            // call returned, so with two spokes the first state goes to spoke 1 and spoke 1's
            // state goes to spoke 2.
            SetupState hubState = result;
            MirrorConfig spokeConfig = config;
            result = withDatabase(spoke, database -> {
                SetupState spokeState = database.getSetupState(hubState, configName);
                try {
                    // A mismatch is recorded as the state's error message instead of being thrown,
                    // so the state is still returned.
                    database.validateConfiguration(spokeConfig, null, false);
                } catch (MirrorSyncException e) {
                    spokeState.setErrorMessage(e.getMessage());
                }
                return spokeState;
            });
        }
        return result;
    }

    /**
     * @return whether the spoke's tables are configured with their own keys, timestamps and write-back column: if
     * its type configures fields, and it is not a FileMaker copy of the hub
     */
    @Override
    public boolean isSpokeSchemaNeeded(MirrorConfig config) throws RemoteException {
        DatabaseProperties spoke = config.getFirstSpokeProperties();
        // false when the configuration has no spoke properties.
        return spoke != null && spoke.getType().isConfigureFields() && !config.isFileMakerSpokeDuplicateOfHub();
    }

    @Override
    public List<TableConfig> postProcessTableConfiguration(DatabaseProperties dbProperties, MirrorConfig config, List<TableConfig> tableConfigs) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        // A database made for this call alone and closed when the block ends; the session's cache
        // is not used.
        try (MirrorSyncDatabase database = DatabaseFactory.createDatabase(dbProperties, true)) {
            List<TableConfig> result = new ArrayList<>(tableConfigs.size());
            for (TableConfig tableConfig : tableConfigs) {
                // The results come back in the order of tableConfigs.
                result.add(database.postProcessTableConfiguration(config, tableConfig));
            }
            return result;
        }
    }

    @Override
    public TableConfig duplicateTableConfiguration(DatabaseProperties dbProperties, MirrorConfig config, TableConfig tableConfig) throws RemoteException {
        try (MirrorSyncDatabase database = DatabaseFactory.createDatabase(dbProperties, true)) {
            return database.duplicateTableConfig(config, tableConfig);
        }
    }

    @Override
    public List<TableInfo> duplicateTableInfos(@NotNull DatabaseProperties dbProperties, List<TableInfo> sourceTableInfos) throws RemoteException {
        try (MirrorSyncDatabase database = DatabaseFactory.createDatabase(dbProperties, true)) {
            List<TableInfo> result = new ArrayList<>(sourceTableInfos.size());
            for (TableInfo tableInfo : sourceTableInfos) {
                result.add(database.duplicateTableInfo(tableInfo));
            }
            return result;
        }
    }

    /**
     * @param filterSpokeTableName if it names one of the tables, only that table info is looked at. The configuration
     *                             client passes the configuration's name here, which the databases take as the
     *                             configuration name of their own autoDetectForeignKeys.
     */
    @Override
    public Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(DatabaseProperties dbProperties, List<TableConfig> existingTableConfigurations, Collection<TableInfo> tableInfos, String filterSpokeTableName)
            throws RemoteException, MirrorSyncException {
        // Only an exact, case-sensitive match picks a single table, and when no info has that name
        // all are handed on. For example, "Orders" among Orders and Items looks at Orders only,
        // while "Sales" looks at both.
        Collection<TableInfo> named = tableInfos.stream().filter(tableInfo -> tableInfo.getTableName().equals(filterSpokeTableName)).toList();
        Collection<TableInfo> toDetect = named.isEmpty() ? tableInfos : named;
        try {
            // filterSpokeTableName goes to the database unchanged, whichever set was chosen.
            return withDatabase(dbProperties, database -> database.autoDetectForeignKeys(toDetect, existingTableConfigurations, filterSpokeTableName));
        } catch (NoSuchDatabaseException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    /**
     * Counts the records that the table reads, in the hub's database for a hub table, else in the first spoke's.
     *
     * @param beforeChange if true, the configuration's own table named tableName is counted, rather than tableConfig
     * @param nameSpace    not used
     * @param modTime      if not null, only the records modified since then are counted
     */
    @Override
    public int runExampleQuery(MirrorConfig config, TableConfig tableConfig, boolean beforeChange, String tableName, String nameSpace, Date modTime) throws RemoteException, MirrorSyncException {
        boolean hub = config.isHub(tableConfig);
        TableConfig queried;
        try {
            // With beforeChange, the table is looked up by name on the same side as tableConfig; a
            // name that is not there throws IllegalArgumentException, reported as
            // MirrorSyncException.
            queried = !beforeChange ? tableConfig : hub ? config.getHubTableWithName(tableName) : config.getSpokeTableWithName(tableName);
        } catch (IllegalArgumentException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
        // A spoke table is always counted in the first spoke's database, even when the
        // configuration has more spokes.
        DatabaseProperties dbProperties = hub ? config.getHubDatabaseProperties() : config.getFirstSpokeProperties();
        try {
            // A database that is not SQL makes sqlDatabase throw UnsupportedOperationException,
            // which reaches the caller unwrapped.
            return withDatabase(dbProperties, database -> sqlDatabase(database, "An example query").runExampleQuery(queried, modTime));
        } catch (NoSuchDatabaseException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    /**
     * Only on a server whose licence passes its checks, as for {@link #validateAdditionalSolutionAllowed}.
     *
     * @return the messages of the hub's and the spokes' databases about data of the stored configuration's tables
     * that the other side cannot hold, one a line; empty if there are none
     */
    @Override
    public String invalidDataCheck(String configName) throws CanceledException, MissingConfigurationException, MirrorSyncException, InvalidLicenseException, RemoteException {
        // The licence is checked before the configuration is looked up or any database is opened.
        syncServer.getRegistration().checkLicense();
        MirrorConfig config = syncServer.getConfigNamed(configName, true);
        StringBuilder result = new StringBuilder();
        List<DatabaseProperties> databases = new ArrayList<>();
        databases.add(config.getHubDatabaseProperties());
        databases.addAll(config.getSpokesDatabaseProperties());
        for (int n = 0; n < databases.size(); n++) {
            // Index 0 is the hub and gets the hub tables; every spoke gets the same list of spoke
            // tables.
            List<TableConfig> tables = n == 0 ? config.getHubTables() : config.getSpokeTables();
            String message;
            try {
                // The check runs on the delegate of a cached database rather than on its wrapper.
                message = withDatabase(databases.get(n), database -> unwrap(database).invalidDataCheck(tables));
            } catch (NoSuchDatabaseException e) {
                throw new MirrorSyncException(e.getMessage(), e);
            }
            // Databases with no message add nothing, so they leave no blank lines.
            if (!StringUtils.isEmpty(message)) {
                result.append(message).append('\n');
            }
        }
        // trim drops the last newline; with no messages at all the result is the empty string.
        return result.toString().trim();
    }

    // Schema

    /**
     * Creates the database named name (or, if it is empty, the one the properties name) on the SQL server of the
     * properties, logging in with their credentials, which also get all rights on it. FileMaker files cannot be
     * created here.
     *
     * @param path not used for SQL databases
     */
    @Override
    public void createDatabase(DatabaseProperties props, String name, String path) throws RemoteException, MirrorSyncException, UnsupportedOperationException {
        // Checked first, so a FileMaker database gets the message that points to FileMaker Pro.
        if (isFileMaker(props)) {
            throw new UnsupportedOperationException("Databases cannot be created on " + props.getDescription() + "; create the file in FileMaker Pro");
        }
        if (!(props instanceof SqlProperties sqlProperties)) {
            throw new UnsupportedOperationException("Databases cannot be created on " + props.getDescription());
        }
        // An empty name creates the database the properties name; otherwise a copy of the
        // properties names the new one.
        SqlProperties newDatabase = StringUtils.isEmpty(name) ? sqlProperties : sqlProperties.cloneWithDatabase(name);
        // Only a SqlServerInfo can create databases; any other server info is refused like a
        // non-SQL type.
        if (!(DatabaseFactory.createServerInfo(newDatabase, false) instanceof SqlServerInfo serverInfo)) {
            throw new UnsupportedOperationException("Databases cannot be created on " + props.getDescription());
        }
        try {
            // The properties' own username and password are passed, so the account that logs in is
            // also the one that gets rights on the new database.
            serverInfo.newDatabase(newDatabase.getUsername(), newDatabase.getPassword());
        } catch (DatabaseException e) {
            throw new MirrorSyncException("Could not create " + newDatabase.getDescription() + ": " + e.getMessage(), e);
        }
        log.info("Created " + newDatabase.getDescription());
    }

    /**
     * @param secondary true for the creation timestamp, false for the modification timestamp
     */
    @Override
    public void createTimestamp(DatabaseProperties dbProperties, String tableName, String fieldName, boolean secondary) throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException {
        withDatabase(dbProperties, database -> {
            // The third argument is true for a modification timestamp, as fixTables passes it, so
            // secondary is negated: secondary true asks for a creation timestamp.
            sqlDatabase(database, "Adding a timestamp").createTimestamp(tableName, fieldName, !secondary);
            // Cached details would otherwise miss the new column.
            database.invalidateCaches();
            return null;
        });
        log.info("Added " + (secondary ? "creation" : "modification") + " timestamp " + fieldName + " to table " + tableName + " of " + dbProperties.getDescription());
    }

    /**
     * @param isAutoCreated true to add the column, filled with generated UUIDs; false to make an existing column the
     *                      key
     */
    @Override
    public void createPrimaryKey(DatabaseProperties dbProperties, String tableName, String fieldName, boolean isAutoCreated) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        withDatabase(dbProperties, database -> {
            // isAutoCreated is passed through unchanged; the caches are dropped afterwards for the
            // same reason as for timestamps.
            sqlDatabase(database, "Adding a primary key").createPrimaryKey(tableName, fieldName, isAutoCreated);
            database.invalidateCaches();
            return null;
        });
    }

    /**
     * For a FileMaker database, generates the fmxmlsnippet of the tables; their fields are described for the
     * database of spokeDbProperties. For a SQL database, generates the SQL that creates them, from the table
     * configurations as they are.
     */
    @Override
    public String createTableSQL(DatabaseProperties dbProperties, @Nullable DatabaseProperties spokeDbProperties, List<TableConfig> tableConfigurationES) throws RemoteException, MirrorSyncException, NoSuchDatabaseException {
        if (isFileMaker(dbProperties)) {
            try {
                // The FileMaker branch needs no connection, and spokeDbProperties may be null.
                return new FileMakerXmlSchemaGenerator().generateSchema(tableConfigurationES, spokeDbProperties);
            } catch (JAXBException | IOException e) {
                throw new MirrorSyncException("Could not generate the FileMaker tables " + tableConfigurationES + ": " + e.getMessage(), e);
            }
        }
        // The SQL is generated by the database of dbProperties, either the cached one or one
        // connected for this call.
        return withDatabase(dbProperties, database -> sqlDatabase(database, "Generating SQL").createTableSQL(tableConfigurationES));
    }

    /**
     * @param sql statements separated by blank lines
     */
    @Override
    public void executeSql(DatabaseProperties dbProperties, String sql) throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException {
        withDatabase(dbProperties, database -> {
            // What the SQL changed is not known here, so the caches are dropped after every run.
            sqlDatabase(database, "Executing SQL").executeSql(sql);
            database.invalidateCaches();
            return null;
        });
    }

    /**
     * Turns on XML web publishing on the FileMaker Server of the configuration (its hub, or else its first spoke),
     * through the Admin API with the server's admin account (the settings fmsAdminUsername and fmsAdminPassword).
     *
     * @param layoutName not used
     * @param folderName not used
     */
    @Override
    public void enableXmlWebPublishing(String configName, String layoutName, String folderName) throws RemoteException, MirrorSyncException {
        MirrorConfig config;
        try {
            // The API declares no MissingConfigurationException here, so an unknown configuration
            // is reported as MirrorSyncException.
            config = syncServer.getConfigNamed(configName, true);
        } catch (MissingConfigurationException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
        // With null properties the hub is tried first and then the first spoke; a configuration
        // with neither makes this throw IllegalArgumentException, unwrapped.
        FMServerPropertiesV6 server = fileMakerServerOf(config, null);
        // The admin client is closed when the block ends, whether or not the request worked.
        try (AdminClient admin = FileMakerServerInfoV6.createAdminClient(server)) {
            new ConfigureXMLRequest(true).execute(admin).parse();
        } catch (DatabaseException | IOException e) {
            throw new MirrorSyncException("Could not enable XML web publishing on the FileMaker Server at " + server.getHostname() + ": " + e.getMessage(), e);
        }
        log.info("Enabled XML web publishing on the FileMaker Server at " + server.getHostname() + " for configuration '" + configName + "'");
    }

    /**
     * @return the FileMaker Server of the properties, or if they are null, of the configuration's hub or else its
     * first spoke
     * @throws IllegalArgumentException if that is no FileMaker database
     */
    private static FMServerPropertiesV6 fileMakerServerOf(MirrorConfig config, @Nullable DatabaseProperties dbProperties) {
        // Arrays.asList, unlike List.of, accepts the null that a configuration without hub or
        // spoke properties gives, and instanceof is false for null, so such entries are skipped.
        List<DatabaseProperties> candidates = dbProperties != null ? List.of(dbProperties)
                : Arrays.asList(config.getHubDatabaseProperties(), config.getFirstSpokeProperties());
        for (DatabaseProperties each : candidates) {
            if (each instanceof FileMakerPropertiesV6 fileMaker) {
                return fileMaker.getServerProperties();
            }
        }
        throw new IllegalArgumentException("Configuration '" + config.getName() + "' has no FileMaker Server database");
    }

    // Sync control

    @NotNull
    @Override
    public Map<String, Integer> getSchedules() {
        return syncServer.getSchedules();
    }

    @Override
    public void setSchedule(String configName, int minutes) throws RemoteException, MissingConfigurationException {
        try {
            // A failed save of the schedule is reported as RemoteException.
            syncServer.setSchedule(configName, minutes);
        } catch (IOException e) {
            throw new RemoteException("Could not save the schedule of configuration '" + configName + "'", e);
        }
    }

    @Override
    public void removeScheduledSync(String configName) throws RemoteException {
        try {
            syncServer.removeSchedule(configName);
        } catch (IOException e) {
            throw new RemoteException("Could not save the schedules without configuration '" + configName + "'", e);
        }
    }

    /**
     * Runs the sync and waits until it has ended. A failure of the sync is thrown as it is if it is unchecked, else in
     * a NestedException: InitialSyncModeUnspecifiedException when a spoke with records is synced for the first time
     * and no mode was given, SyncAlreadyRunningException, AbortException, DatabaseException. The sync connects with
     * the credentials of the configuration; auth is not used.
     */
    @Override
    public void doSync(@NotNull String configName, InitialSyncMode syncMode, Object auth) throws RemoteException, MissingConfigurationException {
        MirrorConfig config = syncServer.getConfigNamed(configName, true);
        log.info("The administrator syncs configuration '" + configName + "'" + (syncMode == null ? "" : " with initial sync mode " + syncMode));
        try {
            // Blocks this request until the sync ends; only an interrupt of this thread stops the
            // wait early.
            ThreadUtil.getInterruptible(syncServer.startSync(config, syncMode, false));
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up still sees it.
            Thread.currentThread().interrupt();
            throw new RemoteException("Stopped waiting for the sync of configuration '" + configName + "'", e);
        }
    }

    /**
     * Counts what the next sync of the configuration has to look at; the counts go to the server log.
     */
    @Override
    public void previewSync(MirrorConfig config) throws RemoteException, SyncAlreadyRunningException {
        try {
            // DatabaseException and AbortException become RemoteException with the configuration's
            // name, while SyncAlreadyRunningException reaches the caller as it is.
            syncServer.previewSync(config);
        } catch (DatabaseException | AbortException e) {
            throw new RemoteException("Could not preview the sync of configuration '" + config.getName() + "': " + e.getMessage(), e);
        }
    }

    @Override
    public void pauseAllSync(boolean pausePending) throws RemoteException {
        syncServer.pauseAllSyncs(pausePending);
    }

    @Override
    public void startAllSync() throws RemoteException {
        syncServer.startAllSyncs();
    }

    @Override
    public void cancelCurrentSyncs() throws RemoteException {
        syncServer.cancelCurrentSyncs();
    }

    // Sync data

    /**
     * Deletes the configuration's sync store, so that its next sync is an initial sync again; not while it syncs.
     */
    @Override
    public void removeSyncData(String configName) throws IOException, MissingConfigurationException, CanceledException {
        MirrorConfig config = syncServer.getConfigNamed(configName, true);
        // A running sync and a store failure are both reported as IOException with the same
        // message.
        try {
            syncServer.removeSyncData(config);
        } catch (SyncAlreadyRunningException | SyncStoreException e) {
            throw new IOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // canceled keeps the thread's interrupt and turns it into the CanceledException the
            // API declares.
            throw canceled(e);
        }
    }

    /**
     * Deletes the configuration's audit log; its next sync starts a new one. Not while it syncs.
     */
    @Override
    public void removeAuditLog(String configName) throws IOException, MissingConfigurationException, CanceledException {
        MirrorConfig config = syncServer.getConfigNamed(configName, true);
        try {
            syncServer.removeAuditLog(config);
        } catch (SyncAlreadyRunningException e) {
            throw new IOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw canceled(e);
        }
    }

    /**
     * Replaces the sync data of the stored configuration with the id of configuration with sync data built from the
     * records of its hub and its first spoke, those with the same key being the same record, as synced at since; see
     * {@link SyncServer#rebuildSyncData}.
     */
    @Override
    public void rebuildSyncData(MirrorConfig configuration, Date since) throws RemoteException, MissingConfigurationException {
        // The stored configuration with the same id replaces the argument, so only the argument's
        // id matters.
        configuration = syncServer.getConfigById(String.valueOf(configuration.getId()), true);
        try {
            syncServer.rebuildSyncData(configuration, since);
        } catch (SyncAlreadyRunningException | IOException | SyncStoreException e) {
            throw new RemoteException("Could not rebuild the sync data of configuration '" + configuration.getName() + "': " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RemoteException("Stopped rebuilding the sync data of configuration '" + configuration.getName() + "'", e);
        }
        // since may be null, and then the log names no date.
        log.info("Rebuilt the sync data of configuration '" + configuration.getName() + "'" + (since == null ? "" : " as of " + since));
    }

    /**
     * Sets the last sync time of the tables of the stored configuration with the id of config back to until, so that
     * the next sync reads again what changed since then, and removes the audit log's batches after until; see
     * {@link SyncServer#rewindSyncTime}.
     *
     * @param tableNames the names of the hub tables to rewind, or null for all
     */
    @Override
    public void rewindSyncTime(MirrorConfig config, Date until, Collection<String> tableNames) throws RemoteException, MirrorSyncException, CanceledException, MissingConfigurationException {
        // As in rebuildSyncData, only the argument's id is used, and the stored configuration is
        // the one rewound.
        config = syncServer.getConfigById(String.valueOf(config.getId()), true);
        try {
            syncServer.rewindSyncTime(config, until, tableNames);
        } catch (IOException | SyncStoreException e) {
            throw new MirrorSyncException("Could not rewind the sync time of configuration '" + config.getName() + "': " + e.getMessage(), e);
        } catch (InterruptedException e) {
            throw canceled(e);
        }
        log.info("Rewound the sync time of configuration '" + config.getName() + "' to " + until + (tableNames == null ? "" : " for tables " + tableNames));
    }

    @Override
    public void compactSyncData(String configName) throws RemoteException, IOException, MissingConfigurationException, MirrorSyncException, CanceledException {
        MirrorConfig config = syncServer.getConfigNamed(configName, true);
        try {
            syncServer.compactSyncData(config);
        } catch (SyncStoreException e) {
            // A store failure is reported as MirrorSyncException with the configuration's name; an
            // interrupt becomes CanceledException below.
            throw new MirrorSyncException("Could not compact the sync data of configuration '" + configName + "': " + e.getMessage(), e);
        } catch (InterruptedException e) {
            throw canceled(e);
        }
    }

    @Override
    public void repairSyncData(String configName) throws RemoteException, MirrorSyncException {
        try {
            // The lookup is inside the try, so a missing configuration is reported as
            // MirrorSyncException too.
            syncServer.repairSyncData(syncServer.getConfigNamed(configName, true));
        } catch (MissingConfigurationException | IOException | SyncStoreException e) {
            throw new MirrorSyncException("Could not repair the sync data of configuration '" + configName + "': " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Here an interrupt becomes RemoteException, as this method declares no
            // CanceledException.
            Thread.currentThread().interrupt();
            throw new RemoteException("Stopped repairing the sync data of configuration '" + configName + "'", e);
        }
    }

    /**
     * For an action that was interrupted; the thread keeps its interrupt.
     */
    private static CanceledException canceled(InterruptedException e) {
        // The flag is set before the exception is built, so callers that only throw the result
        // still leave the thread interrupted.
        Thread.currentThread().interrupt();
        return new CanceledException("The action was interrupted", e);
    }

    // Downloads and deployment

    /**
     * Copies the hosted file of the configuration's FileMaker Server database (its hub, or else its first spoke):
     * the worker script first notes the download time in it (prepForDownload) and, where the configuration does not
     * share its hub credentials with the clients, keeps the configuration's password token in it (setPasswordToken), so
     * that the copy syncs with the hub's credentials (see {@link SyncServer#getCredentialsForToken}); then the file is
     * paused on the server while it is copied, through the Admin API with the server's admin account (the settings
     * fmsAdminUsername and fmsAdminPassword). The file is read from the folder the server reports, so this server must
     * run on the machine of the FileMaker Server.
     *
     * @return the copy; its file is deleted when the stream is closed
     * @throws MirrorSyncException if the configuration has no FileMaker Server database, the server does not host the
     *                             file, or it cannot be read here
     */
    @Override
    public InputStreamInfo downloadDatabases(MirrorConfig configuration) throws RemoteException, IOException, LoginFailedException, ServerUnavailableException, CanceledException, MirrorSyncException {
        FMServerPropertiesV6 server;
        try {
            // Turned into MirrorSyncException with a message that says why there is nothing to
            // download.
            server = fileMakerServerOf(configuration, null);
        } catch (IllegalArgumentException e) {
            throw new MirrorSyncException(e.getMessage() + ", so it has no database to download", e);
        }
        try (AdminClient admin = FileMakerServerInfoV6.createAdminClient(server)) {
            Database hosted = null;
            // Names are compared ignoring case, and the loop does not stop at a match, so with
            // several matches the last one is used.
            for (Database each : new ListDatabasesRequest().execute(admin).parse()) {
                if (each.getDatabaseName().equalsIgnoreCase(server.getDatabase())) {
                    hosted = each;
                }
            }
            if (hosted == null) {
                throw new MirrorSyncException("The FileMaker Server at " + server.getHostname() + " does not host a file named '" + server.getDatabase() + "'");
            }
            File file = hosted.getFile();
            // The path is the one the server reports, so it is only readable when this process
            // runs where the FileMaker Server keeps its files.
            if (!file.canRead()) {
                throw new MirrorSyncException("The hosted file " + file + " cannot be read here; a database can only be downloaded from a sync server on the "
                        + "machine of its FileMaker Server");
            }
            // The file is prepared, and given the token, before it is paused and copied, so the
            // copy carries both.
            try (MirrorSyncDatabase database = DatabaseFactory.createDatabase(server, false)) {
                database.prepForDownload(null);
                // Only for a configuration that does not share its hub credentials, and only when
                // the database is a FileMakerServerDatabaseV6.
                if (!configuration.isUseHubCredentials() && database instanceof FileMakerServerDatabaseV6 fileMaker) {
                    fileMaker.setPasswordToken(syncServer.getOrCreatePasswordToken(configuration));
                }
            }
            // A temp file in the app's temp folder, whose name ends with the hosted file's name.
            File copy = File.createTempFile("download", "-" + hosted.getFilename(), AppSettings.getSharedInstance().getTempDir());
            try {
                // get() waits until the server has paused the file, so the copy starts only on a
                // paused file.
                new ChangeDatabaseStatusRequest(hosted.getId(), ChangeDatabaseStatusRequest.Status.PAUSED, null, false).execute(admin).parse().get();
                try {
                    Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    new ChangeDatabaseStatusRequest(hosted.getId(), ChangeDatabaseStatusRequest.Status.RESUMED, null, false).execute(admin).parse().get();
                }
                // The length is taken before the stream is opened, for the InputStreamInfo.
                long length = copy.length();
                // DELETE_ON_CLOSE removes the temp file once the caller closes the stream.
                InputStream in = Files.newInputStream(copy.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
                log.info("Copied " + file + " (" + length + " bytes) for a download of configuration '" + configuration.getName() + "'");
                return new InputStreamInfo(in, hosted.getFilename(), length, "application/octet-stream", System.currentTimeMillis());
            } catch (IOException | ExecutionException | InterruptedException | RuntimeException e) {
                Files.deleteIfExists(copy.toPath());
                throw e;
            }
        } catch (com.nortetix.fmapi.InvalidCredentialsException e) {
            // Handled before the general IOException catch, so a refused login is reported as
            // LoginFailedException and not as an unreachable server.
            throw new LoginFailedException("The FileMaker Server at " + server.getHostname() + " refused the admin account of the settings fmsAdminUsername and fmsAdminPassword");
        } catch (IOException e) {
            // unavailable returns ServerUnavailableException for an unreachable server and
            // rethrows any other IOException.
            throw unavailable(server, e);
        } catch (DatabaseException | ExecutionException e) {
            throw new MirrorSyncException("Could not copy '" + server.getDatabase() + "' from the FileMaker Server at " + server.getHostname() + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            throw canceled(e);
        }
    }

    /**
     * Gives the configuration a new password for full copies (includeFull) and for offline clones (includeClone),
     * kept with it until revokeDownloadURL, and makes the URL that carries them:
     * {@code <sync server>/download/<configuration id>?full=...&clone=...} (see {@link DatabaseDownloadServlet}), on
     * the address clients outside the network use.
     *
     * @throws FeedbackException if the configuration has no address of the sync server
     */
    @Override
    public DatabaseDownloadInfo createDownloadURL(String configName, boolean includeFull, boolean includeClone) throws RemoteException, MissingConfigurationException, CanceledException, FeedbackException {
        // The deep copy is changed and then stored whole with addConfiguration.
        MirrorConfig config = syncServer.getConfigNamed(configName, true).deepClone();
        String syncUrl;
        try {
            // getSyncUrl throws IllegalStateException when the configuration has no address for
            // the sync server, and that becomes the FeedbackException the API declares.
            syncUrl = config.getSyncUrl(syncServer.getContextName(), false).toExternalForm();
        } catch (IllegalStateException e) {
            throw new FeedbackException("Configuration '" + configName + "' needs the address of the sync server before it can have a download URL. " + e.getMessage(), e);
        }
        // The last seven characters, "v6/sync" in a sync URL, are cut off, and the download path
        // and id are added. For example, ".../ctx/v6/sync" with id 12 gives ".../ctx/" + PATH +
        // "12".
        StringBuilder url = new StringBuilder(syncUrl.substring(0, syncUrl.length() - "v6/sync".length())).append(DatabaseDownloadServlet.PATH).append(config.getId());
        // The first parameter starts with '?' and any after it with '&', so with both flags the
        // URL ends in "?full=<uuid>&clone=<uuid>".
        char delimiter = '?';
        if (includeFull) {
            String password = UUID.randomUUID().toString();
            // Added to the passwords already kept, so earlier URLs keep working until
            // revokeDownloadURL.
            config.getFullDownloadUuids().add(password);
            url.append(delimiter).append("full=").append(password);
            delimiter = '&';
        }
        if (includeClone) {
            String password = UUID.randomUUID().toString();
            config.getCloneDownloadUuids().add(password);
            url.append(delimiter).append("clone=").append(password);
        }
        try {
            syncServer.addConfiguration(config);
        } catch (IOException e) {
            throw new RemoteException("Could not save the download password of configuration '" + configName + "'", e);
        }
        log.info("Created a download URL for configuration '" + configName + "'" + (includeFull ? " with a new full download password" : "")
                + (includeClone ? " with a new clone download password" : ""));
        // The returned info carries the changed copy, its new passwords included.
        return new DatabaseDownloadInfo(url.toString(), config);
    }

    /**
     * Makes all download passwords of the configuration invalid, so that its download URLs no longer download.
     */
    @Override
    public MirrorConfig revokeDownloadURL(String configName) throws RemoteException, CanceledException, MissingConfigurationException {
        MirrorConfig config = syncServer.getConfigNamed(configName, true).deepClone();
        // Counted before clearing, only for the log.
        int revoked = config.getFullDownloadUuids().size() + config.getCloneDownloadUuids().size();
        config.getFullDownloadUuids().clear();
        config.getCloneDownloadUuids().clear();
        try {
            // The copy without passwords replaces the stored configuration and is also what is
            // returned.
            syncServer.addConfiguration(config);
        } catch (IOException e) {
            throw new RemoteException("Could not save configuration '" + configName + "' without its download passwords", e);
        }
        log.info("Revoked the " + revoked + " download passwords of configuration '" + configName + "'");
        return config;
    }

    /**
     * @return true: a full copy is only sent for a download URL with a full download password
     * ({@link DatabaseDownloadServlet})
     */
    @Override
    public boolean isDownloadPasswordRequired() throws RemoteException {
        return true;
    }

    /** The FileMaker version the setup scripts are written for; ScriptBuilder writes the same format for any version after 12. */
    private static final int SETUP_SCRIPTS_FILEMAKER_VERSION = 19;

    /**
     * What a developer pastes into the hosted file so that a copy downloaded for deployment deploymentNum can be set
     * up, in one fmxmlsnippet: the layout objects (LayoutBuilder) for a layout named "MirrorSync setup", a note and
     * the web viewers "request" and "response" that talk to the sync server; and in the script folder "MirrorSync
     * setup" (ScriptBuilder) the script "MirrorSync setup &lt;name&gt;", which sets $$MIRRORSYNC_DEPLOYMENT to the
     * deployment number and, when name is a configuration with the address of the sync server, $$MIRRORSYNC_URL to
     * its sync URL, and goes to that layout.
     *
     * @param locale for the wrapping of the script's comment; null for the server's
     * @param name   the name of the configuration
     */
    @Override
    public String generateSetupScriptsXml(Integer deploymentNum, Locale locale, String name) throws RemoteException {
        String syncUrl = null;
        try {
            // A missing configuration or missing address only leaves the URL out of the script;
            // the scripts are still generated.
            syncUrl = syncServer.getConfigNamed(name, false).getSyncUrl(syncServer.getContextName(), false).toExternalForm();
        } catch (MissingConfigurationException | IllegalStateException e) {
            log.fine("The setup scripts for '" + name + "' have no sync URL: " + e.getMessage());
        }
        String layoutName = "MirrorSync setup";
        ScriptBuilder scripts = new ScriptBuilder(SETUP_SCRIPTS_FILEMAKER_VERSION, locale == null ? Locale.getDefault() : locale) {};
        scripts.groupBegin("MirrorSync setup");
        scripts.scriptBegin("MirrorSync setup " + name, false);
        scripts.commentMultiline("Sets up a copy of this file that was downloaded for deployment " + deploymentNum + " of '" + name
                + "'. Run it once, when the copy is first opened.");
        // The deployment number goes in as a bare number, while the URL goes through calcLiteral
        // so it is set as text.
        scripts.setVariable("$$MIRRORSYNC_DEPLOYMENT", String.valueOf(deploymentNum));
        if (syncUrl != null) {
            scripts.setVariable("$$MIRRORSYNC_URL", scripts.calcLiteral(syncUrl));
        }
        // The script ends on the layout whose objects are built below, under the same name.
        scripts.goToLayout(layoutName);
        LayoutBuilder layout = new LayoutBuilder();
        layout.text(new Rectangle(20, 20, 480, 16), "These web viewers are used for communicating with the MirrorSync server. Don't change them");
        // Web viewer addresses are calculations: "request" starts on a quoted about:blank and
        // "response" on the value of $$MIRRORSYNC_URL.
        layout.webViewer(new Rectangle(20, 50, 64, 64), "\"about:blank\"", null).setName("request");
        layout.webViewer(new Rectangle(100, 50, 64, 64), "$$MIRRORSYNC_URL", null).setName("response");
        try {
            // Closing the group can fail as well, so it is inside the try with the XML writing.
            scripts.groupEnd();
            // Each builder writes a whole fmxmlsnippet; their contents are joined into one, with
            // the layout objects first and the script group after them.
            return "<fmxmlsnippet type=\"FMObjectList\">" + snippetContent(layout.toXml()) + snippetContent(scripts.toXml()) + "</fmxmlsnippet>";
        } catch (ScriptTooLargeException | JAXBException | IOException e) {
            throw new RemoteException("Could not generate the setup scripts for '" + name + "'", e);
        }
    }

    /**
     * @return what is inside the fmxmlsnippet element of a builder's XML
     */
    private static String snippetContent(String snippet) {
        String start = "<fmxmlsnippet type=\"FMObjectList\">";
        String end = "</fmxmlsnippet>";
        // For example, "<fmxmlsnippet type=\"FMObjectList\"><X/></fmxmlsnippet>" gives "<X/>";
        // anything else throws, with at most 200 characters of it in the message.
        if (!snippet.startsWith(start) || !snippet.endsWith(end)) {
            throw new IllegalStateException("Not an fmxmlsnippet: " + StringUtils.truncate(snippet, 200));
        }
        return snippet.substring(start.length(), snippet.length() - end.length());
    }

    /**
     * Logs in to the Admin API of the FileMaker Server of dbProperties, or if they are null, of the configuration's
     * hub or else its first spoke, with the username and password.
     *
     * @throws LoginFailedException       if the server refuses them
     * @throws ServerUnavailableException if the Admin API cannot be reached
     */
    @Override
    public void validateFmsAdminCredentials(@NotNull MirrorConfig configuration, String username, String password, @Nullable DatabaseProperties dbProperties)
            throws IOException, LoginFailedException, ServerUnavailableException {
        FMServerPropertiesV6 server = fileMakerServerOf(configuration, dbProperties);
        // Logs in with the username and password given, not with the fmsAdminUsername and
        // fmsAdminPassword settings that the other Admin API actions use.
        try (AdminClient admin = new AdminClient(username, password, FileMakerServerDatabaseV6.getHttpAddress(server))) {
            // Certificate checks are off only when the server's properties ignore SSL warnings,
            // and the setting has to come before login.
            admin.setSslValidation(!server.isIgnoreSslWarnings());
            // Success means only that no exception was thrown; the client is closed when the block
            // ends.
            admin.login();
        } catch (com.nortetix.fmapi.InvalidCredentialsException e) {
            throw new LoginFailedException("The FileMaker Server at " + server.getHostname() + " refused the admin username '" + username + "' or its password");
        } catch (IOException e) {
            throw unavailable(server, e);
        }
        log.info("The admin credentials of '" + username + "' are valid on the FileMaker Server at " + server.getHostname());
    }

    /**
     * @return a ServerUnavailableException if e tells that the Admin API of the server cannot be reached, itself or
     * in the failure it wraps (fmapi wraps that of sending a request)
     * @throws IOException e, if it tells something else
     */
    private static ServerUnavailableException unavailable(FMServerPropertiesV6 server, IOException e) throws IOException {
        // Looks at e and its direct cause only, and a null cause matches none of the types; an
        // IOException wrapping a ConnectException counts as unreachable.
        for (Throwable each : Arrays.asList(e, e.getCause())) {
            if (each instanceof APIDownException || each instanceof ConnectException || each instanceof UnknownHostException || each instanceof SocketTimeoutException) {
                return new ServerUnavailableException("The Admin API of the FileMaker Server at " + server.getHostname() + " cannot be reached: " + e.getMessage(), e);
            }
        }
        // Any other failure is rethrown as it is, so callers write "throw unavailable(...)" and
        // get either outcome.
        throw e;
    }

    // Licence

    /**
     * Makes the name and licence key this server's registration once they pass the licence checks, and saves it.
     *
     * @return the licence, as getLicenseInfo tells it
     * @throws InvalidLicenseException if they do not pass; the registration stays as it was
     */
    @Override
    public LicenseInfo setRegistration(String name, String license) throws RemoteException, InvalidLicenseException {
        try {
            // InvalidLicenseException reaches the caller as it is; only a failed save becomes
            // RemoteException.
            syncServer.setRegistration(name, license);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        }
        return licenseInfo();
    }

    /**
     * The licence, the registered devices and the size of the sync data and audit logs; for a server whose
     * registration does not pass the licence checks, with the reason as its error.
     *
     * @param activateMissingDevice not used: activating needs the licence server, which this server does not contact
     * @param activateGoogleLicense not used, likewise
     */
    @Override
    public LicenseInfo getLicenseInfo(boolean activateMissingDevice, boolean activateGoogleLicense) throws RemoteException, IOException {
        // Its IOException reaches the caller, unlike licenseInfo, which wraps it.
        return syncServer.getLicenseInfo();
    }

    /**
     * Forgets the devices, so that they no longer count against the licence.
     *
     * @return the licence, as getLicenseInfo tells it
     */
    @Override
    public LicenseInfo removeDevices(List<Integer> deviceIdsToDeAuthorize) throws RemoteException {
        try {
            syncServer.removeDevices(deviceIdsToDeAuthorize);
        } catch (IOException e) {
            throw new RemoteException("Could not save the devices: " + e.getMessage(), e);
        }
        // Read after the removal, so the answer shows the devices that remain.
        return licenseInfo();
    }

    /**
     * Shared by the methods whose API declares no IOException.
     */
    private LicenseInfo licenseInfo() throws RemoteException {
        try {
            return syncServer.getLicenseInfo();
        } catch (IOException e) {
            throw new RemoteException("Could not measure the sync data and audit logs: " + e.getMessage(), e);
        }
    }

    // Syncs started by URL (TriggerServlet); not part of the admin API

    /**
     * Starts a sync of the configuration for a trigger URL, as the administrator's doSync does, for the user of the
     * token: a FileMaker Server worker script gets it as $$MIRRORSYNC_USERTOKEN.
     *
     * @param userToken the token of the user the sync runs for, or null
     */
    public Future<SyncResult> triggerSyncFromURL(MirrorConfig config, @Nullable String userToken) throws ServerUnavailableException, InvalidLicenseException {
        // A deep copy is synced, so the sync works on a configuration of its own.
        MirrorConfig syncConfig = config.deepClone();
        UserInfo userInfo = new UserInfo();
        // A random id ties the log line and the thread name to this one sync.
        userInfo.syncStartId = UUID.randomUUID().toString();
        userInfo.usertoken = userToken;
        log.info("A trigger URL starts a sync of configuration '" + config.getName() + "' (" + userInfo.syncStartId + ")");
        // Both databases are made here for the sync; the session's cache is not used.
        MirrorSyncDatabase hubDatabase = DatabaseFactory.createDatabase(syncConfig.getHubDatabaseProperties(), false);
        MirrorSyncDatabase spokeDatabase = DatabaseFactory.createDatabase(syncConfig.getFirstSpokeProperties(), false);
        // Each triggered sync gets a thread of its own, named after the configuration and the sync
        // id.
        ExecutorService executor = Executors.newSingleThreadExecutor(new MyThreadFactory("Triggered sync of '" + config.getName() + "' " + userInfo.syncStartId));
        CompletableFuture<SyncResult> result = syncServer.triggerSync(syncConfig, executor, false, null, null, hubDatabase, spokeDatabase, null,
                SyncServer.initialSyncModeFor(syncConfig, null), null, null, false, null, userInfo, new SyncStatus(), false, true);
        // The executor is shut down when the sync completes, whether it failed or not, so its
        // thread ends.
        result.whenComplete((syncResult, failure) -> executor.shutdown());
        return result;
    }

    /**
     * Starts a sync for a trigger URL that names no configuration, but carries a trigger token: the id of a
     * configuration.
     *
     * @return the sync; for a token of no configuration, a sync that failed with MissingConfigurationException
     */
    public Future<SyncResult> triggerSyncFromURL(String trigger, @Nullable String userToken) throws ServerUnavailableException, InvalidLicenseException {
        MirrorConfig config;
        try {
            // A trigger that matches no configuration is answered with a failed future instead of
            // an exception, so callers handle both outcomes through the future.
            config = syncServer.getConfigById(trigger, false);
        } catch (MissingConfigurationException e) {
            log.warning("A trigger URL named '" + trigger + "', which is neither the name nor the trigger token of a configuration");
            return CompletableFuture.failedFuture(new MissingConfigurationException("There is no configuration named '" + trigger + "', nor one with that trigger token"));
        }
        return triggerSyncFromURL(config, userToken);
    }

    /**
     * Ends the session's use of the server, closing the databases it cached.
     */
    @Override
    public void close() {
        synchronized (cachedDatabases) {
            // Each delegate is closed directly, then the map is emptied so that a later call of
            // the session connects anew.
            cachedDatabases.values().forEach(database -> database.getDelegate().close());
            cachedDatabases.clear();
        }
        log.fine("Closed admin API session for context '" + syncServer.getContextName() + "'");
    }
}
