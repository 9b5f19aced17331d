/*
 * Keeps one server's sync configurations, schedules, devices, password tokens, recovery flags and
 * status in memory; they are loaded from JSON files in a data folder at construction and written
 * back whole after each change. It also runs syncs between a hub database and a spoke database. A
 * sync passes through triggerSync, which refuses it or registers it in runningSyncs, then runSync
 * on its executor thread, which connects both databases, builds a NodeConfiguration and runs a
 * MirrorSyncEngine, and finally finishSync, which reports, closes and deregisters. Work on a
 * configuration's sync store or audit log goes through maintain, which shares that registry and
 * the maintainedConfigs set, so it never overlaps a sync of that configuration. The object's own
 * monitor guards the maps and sets and pauseLock guards the pause flags, and schedules fire only
 * once start has been called on an instance from createInstance.
 */
package com.nortetix.mirror.config.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nortetix.core.AppSettings;
import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.core.FeedbackException;
import com.nortetix.data.Credentials;
import com.nortetix.data.MultiMap;
import com.nortetix.license.client.DefaultLicenseDecryptor;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.mirror.MirrorSyncContextListener;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.LicenseInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.ServerStatus;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.SyncAlreadyRunningException;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.ConflictResolver;
import com.nortetix.sync.Database;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.HsqlSyncJoin;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.NodeGroup;
import com.nortetix.sync.OperationsSummary;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.SyncState;
import com.nortetix.sync.SyncStoreException;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;
import com.nortetix.util.PropertiesHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sync server of one web app context. It keeps the configurations, their schedules, the devices that sync and
 * the server's status as JSON files in the data dir ({@code SyncData4_<context>}), and runs the syncs.
 * <p>
 * The files are written with {@link MirrorConfig#jsonConfigMapper}: {@value #CONFIGURATIONS_FILE} (the list of
 * configurations), {@value #SCHEDULES_FILE} (configuration name to minutes), {@value #DEVICES_FILE} (the devices
 * by the identifier they report), {@value #PASSWORD_TOKENS_FILE} (the password token handed out for each configuration,
 * by its id) and {@value #STATUS_FILE} (the {@link ServerStatus}). Each configuration's audit
 * log lives in a folder of its own in the data dir, see {@link #auditLogDirFor(MirrorConfig)}, and so does its sync
 * store, see {@link #syncStoreDirFor(MirrorConfig)}. {@value #RECOVERY_FILE} lists the databases whose last sync did
 * not finish.
 * <p>
 * A sync runs on a thread of its own through a {@link MirrorSyncEngine}; the schedules start syncs of their own, and
 * the syncs that run can be listed, paused and canceled.
 */
public class SyncServer {
    /**
     * The server log: every message here and, through flushAdminLog, every record an admin log
     * held ends up in it.
     */
    private static final Logger log = Logger.getLogger(SyncServer.class.getName());

    /**
     * The names of the JSON files; read and save resolve them in dataDir, and save writes each one
     * through a sibling with .tmp appended before moving it into place.
     */
    static final String CONFIGURATIONS_FILE = "configurations.json";
    static final String SCHEDULES_FILE = "schedules.json";
    static final String DEVICES_FILE = "devices.json";
    static final String PASSWORD_TOKENS_FILE = "passwordTokens.json";
    static final String STATUS_FILE = "status.json";
    static final String RECOVERY_FILE = "recovery.json";
    /** The registered-to name and licence key, as {@link MirrorSyncRegistration} saves them. */
    static final String LICENSE_FILE = "license.properties";
    /** The name of a sync store's files: mirrorsync.script, mirrorsync.data, ... */
    static final String SYNC_STORE_NAME = "mirrorsync";
    /** How long cancelCurrentSyncs waits for the canceled syncs to stop. */
    private static final long CANCEL_WAIT_MILLIS = 60_000L;

    /**
     * Set by createInstance and cleared by shutdown only while it still points at the server being
     * shut down, so an older server's shutdown never clears a newer instance; volatile so other
     * threads see the write without a lock.
     */
    private static volatile SyncServer instance;

    /**
     * Syncs started by FileMaker clients, by the syncStartId the client sent, so that a second request of the same
     * sync joins the running one. Callers synchronize on the map.
     */
    public static final Map<String, CompletableFuture<SyncResult>> syncStartIdToTask = new HashMap<>();

    /**
     * Names the server's threads and log messages, and is handed to each ServerSideResolver a sync
     * builds.
     */
    private final String contextName;
    /**
     * The root of everything the server writes: the JSON files, each configuration's sync store
     * folder and each audit log folder.
     */
    private final File dataDir;

    /** The configurations by id, in the order they were added. Guarded by this. */
    private final Map<UUID, MirrorConfig> configurations = new LinkedHashMap<>();
    /** Sync interval in minutes by configuration name. Guarded by this. */
    private final Map<String, Integer> schedules = new LinkedHashMap<>();
    /** The devices by the unique identifier they report. Guarded by this. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** The password token handed out for each configuration, by configuration id. Guarded by this. */
    private final Map<UUID, String> passwordTokens = new LinkedHashMap<>();
    /**
     * One object for the server's lifetime, loaded from status.json or new; getStatus fills in the
     * running syncs, and finishSync records the last finished sync and writes the object back.
     */
    private final ServerStatus status;
    /** The syncs that were started and have not ended, in the order they were started. */
    private final List<RunningSync> runningSyncs = new CopyOnWriteArrayList<>();
    /**
     * The identifiers of the databases whose last sync did not finish; their next sync runs in recovery mode for
     * them. Guarded by this.
     */
    private final Set<String> recoveryDatabaseIds = new LinkedHashSet<>();
    /** The sync store of each configuration, opened at its first sync. Guarded by this. */
    private final Map<UUID, HsqlJoinStore> syncStores = new HashMap<>();
    /** Starts the scheduled syncs; null before start and after shutdown. Guarded by this. */
    @Nullable
    private ScheduledExecutorService scheduler;
    /** The scheduled runs by configuration name. Guarded by this. */
    private final Map<String, ScheduledFuture<?>> scheduledRuns = new HashMap<>();
    /**
     * A monitor of its own, so that awaitStartAllowed can wait for a pause to end without holding
     * the server's lock, which every synchronized method needs. triggerSync takes this lock while
     * it holds the server's, and no method takes them the other way round.
     */
    private final Object pauseLock = new Object();
    /** Whether no sync may start. Guarded by pauseLock. */
    private boolean paused;
    /** Whether the syncs that were asked for but have not started yet wait until the pause ends. Guarded by pauseLock. */
    private boolean pausePending;
    /** The registration of this server, read from {@value #LICENSE_FILE}. */
    private final MirrorSyncRegistration registration = new MirrorSyncRegistration();
    /**
     * The license.properties file in dataDir; registration is loaded from it in the constructor
     * and written to it by setRegistration.
     */
    private final PropertiesHolder licenseSettings;
    /** The configurations whose sync data or audit log is being worked on; their syncs may not start. Guarded by this. */
    private final Set<UUID> maintainedConfigs = new LinkedHashSet<>();

    /**
     * A missing file yields null from read and leaves its collection empty, so a new data dir
     * starts with nothing. A file that exists but can't be parsed throws, and no server is made.
     * If the list holds two configurations with one id, the later one is kept, because both are
     * put under the same key.
     */
    private SyncServer(String contextName, File dataDir) throws IOException {
        this.contextName = contextName;
        this.dataDir = dataDir;
        List<MirrorConfig> storedConfigs = read(CONFIGURATIONS_FILE, new TypeReference<List<MirrorConfig>>() {});
        if (storedConfigs != null) {
            storedConfigs.forEach(config -> configurations.put(config.getId(), config));
        }
        Map<String, Integer> storedSchedules = read(SCHEDULES_FILE, new TypeReference<Map<String, Integer>>() {});
        if (storedSchedules != null) {
            schedules.putAll(storedSchedules);
        }
        Map<String, Device> storedDevices = read(DEVICES_FILE, new TypeReference<Map<String, Device>>() {});
        if (storedDevices != null) {
            devices.putAll(storedDevices);
        }
        Map<UUID, String> storedTokens = read(PASSWORD_TOKENS_FILE, new TypeReference<Map<UUID, String>>() {});
        if (storedTokens != null) {
            passwordTokens.putAll(storedTokens);
        }
        ServerStatus storedStatus = read(STATUS_FILE, new TypeReference<ServerStatus>() {});
        status = storedStatus == null ? new ServerStatus() : storedStatus;
        Set<String> storedRecoveryIds = read(RECOVERY_FILE, new TypeReference<Set<String>>() {});
        if (storedRecoveryIds != null) {
            recoveryDatabaseIds.addAll(storedRecoveryIds);
        }
        licenseSettings = new PropertiesHolder(new File(dataDir, LICENSE_FILE));
        registration.load(licenseSettings);
        log.info("Read " + configurations.size() + " configurations, " + schedules.size() + " schedules and " + devices.size() + " devices from " + dataDir);
    }

    /**
     * Creates the context's sync server from what is stored in its data dir; it replaces any earlier instance.
     *
     * @throws IOException if a stored file cannot be read
     */
    public static SyncServer createInstance(String contextName, File dataDir) throws IOException {
        // The server is fully built before the field is set, so getInstance never sees one half
        // read; its schedules fire only after start.
        instance = new SyncServer(contextName, dataDir);
        return instance;
    }

    /**
     * @throws IllegalStateException if there is no sync server, because the context did not start one or shut it down
     */
    @NotNull
    public static SyncServer getInstance() {
        // Read once into a local, so the null check and the returned value come from the same
        // write even if shutdown clears the field meanwhile.
        SyncServer result = instance;
        if (result == null) {
            throw new IllegalStateException("The sync server is not running");
        }
        return result;
    }

    /**
     * Puts the server into service. Scheduled syncs start from here when the schedules run.
     */
    public void start() {
        // The scheduler exists only from here until shutdown. Calls to setSchedule before this
        // only stored their interval, and each stored schedule gets its runs now. One thread
        // serves all schedules, so the scheduled starts of different configurations run one after
        // another.
        synchronized (this) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new MyThreadFactory("Sync schedules (" + contextName + ")", true));
            schedules.forEach(this::scheduleRuns);
        }
        log.info("Sync server for context '" + contextName + "' started with data dir " + dataDir);
    }

    /**
     * Cancels the running syncs, closes the sync stores and audit logs and writes the status. The server can't be
     * used afterwards.
     */
    public void shutdown() {
        log.info("Shutting down sync server for context '" + contextName + "'");
        synchronized (this) {
            // The scheduler goes first, so no scheduled sync starts while the running ones are
            // canceled; once it is null, scheduleRuns only stores intervals.
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
        }
        // Waits at most 10 seconds in all for the running syncs to end, far less than the minute
        // cancelCurrentSyncs allows.
        cancelSyncs(10_000L);
        // The map is static, so its entries would outlive this server unless they are canceled and
        // cleared here.
        synchronized (syncStartIdToTask) {
            syncStartIdToTask.values().forEach(task -> task.cancel(true));
            syncStartIdToTask.clear();
        }
        // The stores are closed only after the syncs were canceled and waited for, because a
        // running sync works in its configuration's store.
        synchronized (this) {
            syncStores.values().forEach(HsqlJoinStore::close);
            syncStores.clear();
        }
        AuditLogService.stopAll();
        try {
            synchronized (this) {
                // A failed save is logged and not thrown, so the instance is still cleared below.
                save(STATUS_FILE, status);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save the server status: " + e.getMessage(), e);
        }
        if (instance == this) {
            instance = null;
        }
    }

    public String getContextName() {
        return contextName;
    }

    /**
     * @return the status, with each sync that runs now and what it is doing
     */
    public ServerStatus getStatus() {
        // The registry is a copy-on-write list, so it is iterated without the server's lock.
        // engine is read once into a local because runSync sets it to null when the engine ends;
        // an empty engine status keeps the text set last.
        Map<String, SyncStatus> running = new LinkedHashMap<>();
        for (RunningSync each : runningSyncs) {
            Engine engine = each.engine;
            if (engine != null) {
                String current = engine.getCurrentStatus();
                if (!StringUtils.isEmpty(current)) {
                    each.syncStatus.setText(current);
                }
            }
            // Keyed by description, so two syncs with the same description show as one entry, the
            // one registered later.
            running.put(each.description, each.syncStatus);
        }
        status.setRunningSyncs(running);
        return status;
    }

    /**
     * @return the configurations, in the order they were added
     */
    public synchronized List<MirrorConfig> getConfigurations() {
        // A copy, so callers can iterate it while configurations are added or removed.
        return new ArrayList<>(configurations.values());
    }

    /**
     * @param logMissing whether a missing configuration is worth a warning in the log; false where the name may
     *                   be something else, as a trigger URL's token may be
     * @throws MissingConfigurationException if there is no configuration with this name
     */
    @NotNull
    public synchronized MirrorConfig getConfigNamed(String name, boolean logMissing) throws MissingConfigurationException {
        // A linear scan in insertion order; if two configurations share a name, the one added
        // first is returned.
        for (MirrorConfig config : configurations.values()) {
            if (Objects.equals(config.getName(), name)) {
                return config;
            }
        }
        throw missing("There is no configuration named '" + name + "'", logMissing);
    }

    /**
     * @param id         the configuration's id as text
     * @param logMissing whether a missing configuration is worth a warning in the log
     * @throws MissingConfigurationException if there is no configuration with this id
     */
    @NotNull
    public synchronized MirrorConfig getConfigById(String id, boolean logMissing) throws MissingConfigurationException {
        MirrorConfig result;
        try {
            // A null or malformed id makes UUID.fromString throw, and that becomes the missing
            // case, so any unusable id ends in MissingConfigurationException.
            result = configurations.get(UUID.fromString(id));
        } catch (IllegalArgumentException | NullPointerException e) {
            result = null;
        }
        if (result == null) {
            throw missing("There is no configuration with id '" + id + "'", logMissing);
        }
        return result;
    }

    /**
     * Stores the configuration, in place of the one with the same id if there is one, and saves the configurations.
     *
     * @throws IOException if the configurations cannot be saved; the stored ones are left as they were
     */
    public synchronized void addConfiguration(MirrorConfig config) throws IOException {
        // The change is made on a copy and saved before the live map is touched, so a failed save
        // leaves memory and file as they were. Putting an id that is already there keeps its
        // position in the LinkedHashMap, so a replaced configuration stays in its place in the
        // order.
        Map<UUID, MirrorConfig> updated = new LinkedHashMap<>(configurations);
        updated.put(config.getId(), config);
        save(CONFIGURATIONS_FILE, new ArrayList<>(updated.values()));
        configurations.put(config.getId(), config);
    }

    /**
     * Removes the configuration with this name and saves the configurations.
     *
     * @throws MissingConfigurationException if there is no configuration with this name
     * @throws IOException if the configurations cannot be saved; the stored ones are left as they were
     */
    public synchronized void removeConfiguration(String name) throws MissingConfigurationException, IOException {
        // Throws before anything changes if the name is unknown. Only the configuration is
        // removed; its schedule, password token, sync store and audit log folder are left as they
        // are.
        MirrorConfig config = getConfigNamed(name, true);
        Map<UUID, MirrorConfig> updated = new LinkedHashMap<>(configurations);
        updated.remove(config.getId());
        save(CONFIGURATIONS_FILE, new ArrayList<>(updated.values()));
        configurations.remove(config.getId());
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw missing(...) and the
     * compiler sees the method end there.
     */
    private static MissingConfigurationException missing(String message, boolean logMissing) {
        if (logMissing) {
            log.warning(message);
        }
        return new MissingConfigurationException(message);
    }

    /**
     * @return sync interval in minutes by configuration name
     */
    public synchronized Map<String, Integer> getSchedules() {
        return new LinkedHashMap<>(schedules);
    }

    /**
     * Sets how often the configuration is synced, and starts its scheduled syncs: the first one after that many
     * minutes, then one every that many minutes. A scheduled sync is skipped while syncs are paused or while the
     * configuration's previous sync still runs.
     *
     * @throws MissingConfigurationException if there is no configuration with this name
     * @throws IOException if the schedules cannot be saved
     * @throws IllegalArgumentException if minutes is not positive; nothing is stored then
     */
    public synchronized void setSchedule(String configName, int minutes) throws MissingConfigurationException, IOException {
        // The lookup only checks that the configuration exists, because schedules are keyed by
        // name. Zero or negative minutes are refused before anything is stored;
        // scheduleAtFixedRate rejects a period that is not positive.
        getConfigNamed(configName, true);
        if (minutes <= 0) {
            throw new IllegalArgumentException("Configuration '" + configName + "' cannot be synced every " + minutes + " minutes; the interval must be at least 1 minute");
        }
        schedules.put(configName, minutes);
        scheduleRuns(configName, minutes);
        save(SCHEDULES_FILE, schedules);
        log.info("Configuration '" + configName + "' is synced every " + minutes + " minutes");
    }

    /**
     * Stops the scheduled syncs of the configuration; one that runs now goes on.
     *
     * @throws IOException if the schedules cannot be saved
     */
    public synchronized void removeSchedule(String configName) throws IOException {
        // cancel(false) lets a run that is starting a sync right now finish; no later run happens.
        ScheduledFuture<?> scheduled = scheduledRuns.remove(configName);
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        // Saved only if a schedule was there, so removing an unknown name writes nothing.
        if (schedules.remove(configName) != null) {
            save(SCHEDULES_FILE, schedules);
            log.info("Configuration '" + configName + "' is no longer synced on a schedule");
        }
    }

    /**
     * Guarded by this.
     */
    private void scheduleRuns(String configName, int minutes) {
        // An earlier run of the configuration is canceled first, so a new interval replaces the
        // schedule instead of adding a second one. Before start, or after shutdown, the scheduler
        // is null and only the interval in schedules remains, for start to pick up. With 15
        // minutes, the first sync starts 15 minutes from now and then every 15 minutes.
        ScheduledFuture<?> earlier = scheduledRuns.remove(configName);
        if (earlier != null) {
            earlier.cancel(false);
        }
        if (scheduler != null) {
            scheduledRuns.put(configName, scheduler.scheduleAtFixedRate(() -> runScheduledSync(configName), minutes, minutes, TimeUnit.MINUTES));
        }
    }

    /**
     * Starts the scheduled sync of the configuration. Nothing may be thrown from here, or the schedule would stop.
     */
    private void runScheduledSync(String configName) {
        // A run that throws ends the repeats of scheduleAtFixedRate, so everything is caught and
        // logged. A refused sync doesn't throw here, because startSync returns a failed future and
        // triggerSync logs the refusal.
        try {
            if (isPaused()) {
                log.info("Syncs are paused; the scheduled sync of configuration '" + configName + "' is skipped");
                return;
            }
            log.info("Starting the scheduled sync of configuration '" + configName + "'");
            // A configuration removed since it was scheduled makes getConfigNamed throw into the
            // catch, so the schedule goes on firing and logging.
            startSync(getConfigNamed(configName, true), null, true);
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not start the scheduled sync of configuration '" + configName + "': " + e.getMessage(), e);
        }
    }

    /**
     * Syncs the hub of the configuration with its first spoke, on a thread of its own, as the administrator or a
     * schedule asks for it.
     *
     * @param initialSyncMode how the records of a spoke are matched with those of the hub on its first sync; null for
     *                        what the configuration implies, see {@link #initialSyncModeFor}
     * @param scheduled       whether a schedule starts the sync
     * @return the sync; it fails with SyncAlreadyRunningException if the configuration's sync runs already, and with
     * AbortException if syncs are paused
     */
    public CompletableFuture<SyncResult> startSync(MirrorConfig config, @Nullable InitialSyncMode initialSyncMode, boolean scheduled) {
        // The sync works on a deep copy, so edits to the configuration while it runs do not reach
        // it.
        MirrorConfig syncConfig = config.deepClone();
        UserInfo userInfo = new UserInfo();
        // Each administrator or scheduled sync gets a random syncStartId, so it is kept in
        // syncStartIdToTask while it runs, like a client sync.
        userInfo.syncStartId = UUID.randomUUID().toString();
        userInfo.autoSync = scheduled;
        MirrorSyncDatabase hubDatabase = DatabaseFactory.createDatabase(syncConfig.getHubDatabaseProperties(), false);
        MirrorSyncDatabase spokeDatabase = DatabaseFactory.createDatabase(syncConfig.getFirstSpokeProperties(), false);
        // An executor of its own for each sync, shut down once the future completes; shutdown lets
        // a task it has accepted run to its end.
        ExecutorService executor = Executors.newSingleThreadExecutor(new MyThreadFactory("Sync of '" + config.getName() + "' " + userInfo.syncStartId));
        // No device, client name, conflict resolver override, admin log, old inserts or timeout;
        // not low-memory and not recovery mode, and the databases are closed at the end because
        // this method made them.
        CompletableFuture<SyncResult> result = triggerSync(syncConfig, executor, scheduled, null, null, hubDatabase, spokeDatabase, null,
                initialSyncModeFor(syncConfig, initialSyncMode), null, null, false, null, userInfo, new SyncStatus(), false, true);
        result.whenComplete((syncResult, failure) -> executor.shutdown());
        return result;
    }

    /**
     * @return the mode asked for; else spokeIsDuplicate when the spoke is a FileMaker copy of a FileMaker Server hub,
     * whose records are the same record when their primary keys are; else null, so that only an empty spoke can be
     * joined without the administrator choosing a mode
     */
    @Nullable
    static InitialSyncMode initialSyncModeFor(MirrorConfig config, @Nullable InitialSyncMode requested) {
        if (requested != null) {
            return requested;
        }
        // Only the configuration's own flag selects spokeIsDuplicate; without a requested mode,
        // every other configuration gets null.
        return config.isFileMakerSpokeDuplicateOfHub() ? InitialSyncMode.spokeIsDuplicate : null;
    }

    /**
     * Starts a sync of a hub database with a spoke database on the executor. The sync connects both databases,
     * makes a node for each table of the configuration, runs the engine with the configuration's sync store and
     * audit log, and tells both databases how it ended. The configuration's schedule, pause and cancel apply to
     * it, and it is listed in the status while it runs. A sync with a syncStartId is kept in
     * {@link #syncStartIdToTask} while it runs.
     *
     * @param config                   the configuration, which the caller does not change anymore
     * @param scheduled                whether a schedule starts the sync
     * @param deviceId                 the device of a FileMaker client spoke, or null
     * @param deviceDescription        the name of the client that syncs, or null
     * @param conflictResolverOverride resolves the conflicts instead of the configuration's conflict strategies
     * @param initialSyncMode          how the records of a spoke are matched with those of the hub on its first sync;
     *                                 null if only an empty spoke may be joined
     * @param adminLog                 the log of what the administrator needs to know, or null for one of the sync's own
     * @param oldInsertsByTableName    the results of the client's inserts that the client did not receive, by table
     * @param lowMem                   whether the engine keeps as little in memory as it can
     * @param databaseTimeout          the time in milliseconds the engine waits for a database, or null for its default
     * @param syncStatus               updated while the sync runs; when it ends, it tells how
     * @param recoveryMode             whether both databases are synced in recovery mode, reading again the changes
     *                                 since their last successful sync
     * @param closeDatabasesWhenDone   whether the sync closes both databases when it ends
     * @return the sync; it fails with SyncAlreadyRunningException if a server-to-server configuration's sync runs
     * already, and with AbortException if syncs are paused
     */
    public CompletableFuture<SyncResult> triggerSync(@NotNull MirrorConfig config, @NotNull ExecutorService executor, boolean scheduled,
            @Nullable Integer deviceId, @Nullable String deviceDescription, @NotNull MirrorSyncDatabase hubDatabase,
            @NotNull MirrorSyncDatabase spokeDatabase, @Nullable ConflictResolver conflictResolverOverride,
            @Nullable InitialSyncMode initialSyncMode, @Nullable Logger adminLog, @Nullable MultiMap<String, ?> oldInsertsByTableName,
            boolean lowMem, @Nullable Long databaseTimeout, @NotNull UserInfo userInfo, @NotNull SyncStatus syncStatus,
            boolean recoveryMode, boolean closeDatabasesWhenDone) {
        // For example, configuration Orders with client Sales Pad on device 3 gives 'Orders' with
        // Sales Pad (device 3), while a server sync gives just 'Orders'.
        String description = "'" + config.getName() + "'" + (deviceDescription == null ? "" : " with " + deviceDescription)
                + (deviceId == null ? "" : " (device " + deviceId + ")");
        RunningSync running = new RunningSync(config, description, syncStatus);
        Exception refusal = null;
        // The checks and the registration happen under one lock, so two triggers of the same
        // server-to-server configuration can't both find no running sync. Pause is checked first,
        // then maintenance, then a running sync; a configuration that isn't server-to-server may
        // have several syncs at once.
        synchronized (this) {
            if (isPaused()) {
                refusal = new AbortException("Syncs are paused on this server, so the sync of " + description + " was not started", false);
            } else if (maintainedConfigs.contains(config.getId())) {
                refusal = new SyncAlreadyRunningException("The sync data of configuration '" + config.getName() + "' is being worked on, so "
                        + (scheduled ? "the scheduled sync is skipped" : "a sync cannot start now"));
            } else if (config.isServerToServer() && runningSyncOf(config) != null) {
                refusal = new SyncAlreadyRunningException("The sync of configuration '" + config.getName() + "' runs already; "
                        + (scheduled ? "the scheduled sync is skipped" : "another one cannot start"));
            } else {
                runningSyncs.add(running);
            }
        }
        // No thread will run finishSync for a refused sync, so the databases are closed here when
        // the caller handed over that duty; the refusal goes back as a failed future, not as a
        // thrown exception.
        if (refusal != null) {
            log.info(refusal.getMessage());
            if (closeDatabasesWhenDone) {
                hubDatabase.close();
                spokeDatabase.close();
            }
            return CompletableFuture.failedFuture(refusal);
        }
        if (oldInsertsByTableName != null) {
            log.info("The client of " + description + " did not receive the results of its inserts into " + oldInsertsByTableName.keySet());
        }
        syncStatus.setText("Waiting to start");
        CompletableFuture<SyncResult> result;
        try {
            result = ThreadUtil.supplyAsync(() -> {
                // Checked exceptions are wrapped in CompletionException, so the future fails with
                // them as the cause.
                try {
                    return runSync(running, hubDatabase, spokeDatabase, conflictResolverOverride, initialSyncMode, adminLog, lowMem,
                            databaseTimeout, userInfo, recoveryMode, closeDatabasesWhenDone);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }, executor);
        } catch (RejectedExecutionException e) {
            // An executor that refuses the task leaves nothing to deregister the sync, so it is
            // removed here; otherwise it would stay listed and block later syncs of a
            // server-to-server configuration.
            runningSyncs.remove(running);
            throw e;
        }
        // Set only after submission, so cancelSyncs may find it null for a moment; it then sets
        // canceled, which runSync checks before opening anything.
        running.future = result;
        // A sync canceled before its thread ran it never starts; its end is settled here
        result.whenComplete((syncResult, failure) -> {
            // started decides who cleans up: whichever of runSync and this handler sets it first.
            // If runSync began, finishSync cleans up and this handler does nothing.
            if (failure instanceof CancellationException && running.started.compareAndSet(false, true)) {
                running.syncStatus.setText("The sync of " + description + " was canceled before it started");
                if (closeDatabasesWhenDone) {
                    hubDatabase.close();
                    spokeDatabase.close();
                }
                runningSyncs.remove(running);
                running.ended.complete(null);
            }
        });
        String syncStartId = userInfo.syncStartId;
        // The entry stays until ended completes, that is until finishSync or the cancel handler
        // has deregistered the sync, not merely until the future completes. remove(key, value)
        // leaves a newer future under the same id alone.
        if (!StringUtils.isEmpty(syncStartId)) {
            synchronized (syncStartIdToTask) {
                syncStartIdToTask.put(syncStartId, result);
            }
            running.ended.whenComplete((ignored, failure) -> {
                synchronized (syncStartIdToTask) {
                    syncStartIdToTask.remove(syncStartId, result);
                }
            });
        }
        return result;
    }

    /**
     * Runs on the sync's thread.
     */
    private SyncResult runSync(RunningSync running, MirrorSyncDatabase hubDatabase, MirrorSyncDatabase spokeDatabase,
            @Nullable ConflictResolver conflictResolverOverride, @Nullable InitialSyncMode initialSyncMode, @Nullable Logger adminLog,
            boolean lowMem, @Nullable Long databaseTimeout, UserInfo userInfo, boolean recoveryMode, boolean closeDatabasesWhenDone) throws Exception {
        // Loses only when the future was canceled before this thread ran it and the handler in
        // triggerSync has settled it; nothing is opened then, and finishSync is not called.
        if (!running.started.compareAndSet(false, true)) {
            throw new CancellationException("The sync of " + running.description + " was canceled before it started");
        }
        MirrorConfig config = running.config;
        // A held admin log of the sync's own unless the caller passed one; finishSync flushes it
        // to the server log.
        Logger syncAdminLog = adminLog == null ? createAdminLog(config) : adminLog;
        // The summary collects what the sync did; its text, and its warnings if any, become the
        // message of the SyncResult.
        OperationsSummary summary = new OperationsSummary(config.getName(), false, System.currentTimeMillis(), userInfo.syncStartId);
        summary.setHubDatabase(hubDatabase);
        summary.setSpokeDatabases(List.of(spokeDatabase));
        NodeConfiguration nodeConfig = null;
        SyncResult result = null;
        Throwable failure = null;
        try {
            // cancelSyncs may set canceled before the future exists. Checking it inside the try
            // means finishSync still runs and closes the databases.
            if (running.canceled) {
                throw new CancellationException("The sync of " + running.description + " was canceled before it started");
            }
            // Blocks while a pause holds pending syncs; the sync stays listed meanwhile with the
            // text Waiting to start.
            awaitStartAllowed();
            try {
                // A configuration that fails validation ends the sync as an AbortException
                // carrying the validation's message.
                config.validate();
            } catch (FeedbackException e) {
                throw new AbortException(e.getMessage(), false, e);
            }
            running.syncStatus.setText("Connecting to the databases");
            // The spoke first: a FileMaker client spoke asks its user for the hub's credentials when the configuration
            // does not share them, and sets them on the hub's properties before the hub connects
            spokeDatabase.establishConnection(config, false, hubDatabase, userInfo, summary, true);
            hubDatabase.establishConnection(config, true, null, userInfo, summary, true);
            nodeConfig = createNodeConfiguration(config, hubDatabase, spokeDatabase, syncAdminLog);
            // An override, if given, replaces the resolver built from the configuration's conflict
            // strategies.
            nodeConfig.setConflictResolver(conflictResolverOverride != null ? conflictResolverOverride : new ServerSideResolver(config, contextName, this));
            nodeConfig.setInitialSyncMode(initialSyncMode);
            nodeConfig.setSyncStartId(userInfo.syncStartId);
            // In recovery mode both databases are marked, so the engine reads again the changes
            // since their last successful sync.
            if (recoveryMode) {
                nodeConfig.addRecoveryDatabase(hubDatabase);
                nodeConfig.addRecoveryDatabase(spokeDatabase);
            }
            // One hub node and all spoke nodes of each group are collected, so willSync tells each
            // database exactly its own nodes.
            List<Node> hubNodes = new ArrayList<>();
            List<Node> spokeNodes = new ArrayList<>();
            for (NodeGroup group : nodeConfig.getNodeGroups()) {
                hubNodes.add(group.getHubNode());
                spokeNodes.addAll(group.getSpokeNodes());
            }
            hubDatabase.willSync(nodeConfig, hubNodes, true, running.syncStatus);
            spokeDatabase.willSync(nodeConfig, spokeNodes, false, running.syncStatus);
            MirrorSyncEngine engine = new MirrorSyncEngine(nodeConfig, config, this, summary, auditLogFor(config),
                    "Sync " + userInfo.syncStartId + " of " + running.description);
            engine.setSyncDescription(running.description);
            engine.setLowMem(lowMem);
            engine.setDatabaseTimeout(databaseTimeout);
            // Published so getStatus can show the engine's current status; cleared in finally
            // before the engine is closed.
            running.engine = engine;
            // Taken before doSync, so the success time recorded is when this sync began and the
            // complete time is when it ended. Both are set only when doSync returned without
            // throwing.
            long syncStart = System.currentTimeMillis();
            try {
                engine.doSync();
            } finally {
                running.engine = null;
                engine.close();
            }
            for (MirrorSyncDatabase each : List.of(hubDatabase, spokeDatabase)) {
                each.setLastSyncSuccess(syncStart);
                each.setLastSyncComplete(System.currentTimeMillis());
            }
            // The warning summary, when there are warnings, follows the summary after two
            // StringUtils.CR separators.
            String message = summary.getSummary();
            if (summary.getWarningCount() > 0) {
                message += StringUtils.CR + StringUtils.CR + summary.getWarningSummary();
            }
            result = new SyncResult(message, summary);
            return result;
        } catch (Exception | Error e) {
            // Catching Error too means finishSync learns of every failure; the throwable is
            // rethrown unchanged, and on success finally hands finishSync the result instead.
            failure = e;
            throw e;
        } finally {
            finishSync(running, nodeConfig, result, failure, hubDatabase, spokeDatabase, syncAdminLog, closeDatabasesWhenDone);
        }
    }

    /**
     * A group for each pair of hub and spoke table, with the direction of the spoke table, and each group after the
     * groups its hub table refers to.
     */
    private NodeConfiguration createNodeConfiguration(MirrorConfig config, MirrorSyncDatabase hubDatabase, MirrorSyncDatabase spokeDatabase,
            Logger adminLog) throws Exception {
        // Hub and spoke tables are paired by index, so both lists must be equally long and in the
        // same order; a shorter spoke list throws IndexOutOfBoundsException. Each node is
        // connected as it is made, and each group is named after its hub table.
        NodeConfiguration result = new NodeConfiguration(hubDatabase, config.getId(), getSyncStore(config), adminLog, MirrorSyncContextListener.auditLogger);
        Map<String, NodeGroup> groupsByHubTable = new LinkedHashMap<>();
        for (int n = 0; n < config.getHubTables().size(); n++) {
            TableConfig hubTable = config.getHubTables().get(n);
            TableConfig spokeTable = config.getSpokeTables().get(n);
            Node hubNode = hubDatabase.createConnectedNode(config, hubTable);
            Node spokeNode = spokeDatabase.createConnectedNode(config, spokeTable);
            groupsByHubTable.put(hubTable.getTableName(), result.addGroup(hubTable.getTableName(), hubNode, spokeNode));
            // Both directions come from the spoke table's settings, asked once for the hub side
            // and once for the spoke side.
            result.setSyncDirection(hubNode, config.getSyncDirectionAdjusted(spokeTable, true));
            result.setSyncDirection(spokeNode, config.getSyncDirectionAdjusted(spokeTable, false));
        }
        // A second pass, after every group exists, so a foreign key may point at a table listed
        // later. Null keys, keys to a table outside the configuration and keys to their own table
        // are skipped. For example, a table Lines with a key to Orders makes the Lines group
        // depend on the Orders group.
        for (TableConfig hubTable : config.getHubTables()) {
            for (ForeignKeyInfo foreignKey : hubTable.getForeignKeys()) {
                NodeGroup parent = foreignKey == null ? null : groupsByHubTable.get(foreignKey.getToTable());
                NodeGroup dependent = groupsByHubTable.get(hubTable.getTableName());
                if (parent != null && parent != dependent) {
                    result.addDependency(dependent, parent);
                }
            }
        }
        return result;
    }

    /**
     * @return the configuration's audit log, or null if audit logging is turned off or the log cannot be opened
     */
    @Nullable
    private AuditLogService auditLogFor(MirrorConfig config) {
        // The setting defaults to true; any other value, in any case, turns audit logging off, as
        // Boolean.parseBoolean reads it.
        if (!Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("enableAuditLogging", "true"))) {
            return null;
        }
        // A closed log counts as one that could not be opened, so the sync runs without an audit
        // log instead of failing.
        AuditLogService result = getAuditLogServiceFor(config, true);
        if (result == null || result.isClosed()) {
            log.warning("The audit log of configuration '" + config.getName() + "' could not be opened; this sync is not recorded in it");
            return null;
        }
        return result;
    }

    /**
     * Tells the databases how the sync ended, closes what the sync opened, logs the outcome and keeps it as the
     * last finished sync's status.
     */
    private void finishSync(RunningSync running, @Nullable NodeConfiguration nodeConfig, @Nullable SyncResult result, @Nullable Throwable failure,
            MirrorSyncDatabase hubDatabase, MirrorSyncDatabase spokeDatabase, Logger adminLog, boolean closeDatabasesWhenDone) {
        // Cleared so that the cleanup can wait; set again at the end
        boolean interrupted = Thread.interrupted();
        // Peels off CompletionException and ExecutionException wrappers to report the real cause:
        // a CompletionException around an ExecutionException around an SQLException ends at the
        // SQLException. A wrapper without a cause stops the loop where it is.
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String text;
        // A result means success even if a cancel came too late to stop the sync. Without one,
        // canceled is checked before the failure, so a cancellation isn't reported as an error. A
        // cause without a message is shown by its toString.
        if (result != null) {
            text = result.message();
        } else if (running.canceled) {
            text = "The sync of " + running.description + " was canceled";
        } else {
            String message = cause == null ? null : cause.getLocalizedMessage();
            text = "The sync of " + running.description + " failed: " + (message == null ? String.valueOf(cause) : message);
        }
        running.syncStatus.setText(text);
        // Each database is told on its own; one that throws is logged and the other is still told.
        // Both get the failure as thrown, not the unwrapped cause.
        for (MirrorSyncDatabase each : List.of(hubDatabase, spokeDatabase)) {
            try {
                each.syncDidFinish(result, failure, nodeConfig, each.getDatabaseVersion(), running.syncStatus, null);
            } catch (Exception | Error e) {
                log.log(Level.WARNING, "Could not tell " + each.getDescription() + " that the sync of " + running.description + " ended", e);
            }
        }
        // Closed after syncDidFinish, which may still use the connections.
        if (closeDatabasesWhenDone) {
            hubDatabase.close();
            spokeDatabase.close();
        }
        // Success and cancellation are logged at INFO, and other failures at WARNING with their
        // cause; then the held records go to the server log.
        if (result != null) {
            adminLog.info("Sync finished. " + text);
        } else {
            adminLog.log(running.canceled ? Level.INFO : Level.WARNING, text, cause);
        }
        flushAdminLog(adminLog, running.config);
        // The last finished status is set and saved under the lock, so concurrent finishes do not
        // interleave their writes of status.json.
        synchronized (this) {
            status.setLastFinishedSyncStatus(running.syncStatus);
            try {
                save(STATUS_FILE, status);
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not save the server status: " + e.getMessage(), e);
            }
        }
        // Deregistered last, after the databases are closed and the status saved, so anyone
        // waiting on ended, such as cancelSyncs or the syncStartIdToTask cleanup, sees a sync that
        // is fully over.
        runningSyncs.remove(running);
        running.ended.complete(null);
        // Puts back the flag cleared at the top, so the executor thread still sees the interrupt.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the sync of the configuration that was started and has not ended, or null
     */
    @Nullable
    private RunningSync runningSyncOf(MirrorConfig config) {
        // Compares ids, not objects, so a sync running on any copy with the same id counts.
        // triggerSync, maintain and previewSync call it under the server's lock, so the answer
        // holds until they register.
        for (RunningSync each : runningSyncs) {
            if (each.config.getId().equals(config.getId())) {
                return each;
            }
        }
        return null;
    }

    /**
     * The store that keeps which records of the hub and the spokes of the configuration belong together, and when
     * they were last synced; mirrorsync.* in {@link #syncStoreDirFor(MirrorConfig)}.
     */
    synchronized HsqlJoinStore getSyncStore(MirrorConfig config) {
        // Opened on first use and kept until closeSyncStore or shutdown. The folder is made first,
        // and one that can't be made throws SyncStoreException. Synchronized, so two syncs that
        // start at once share one store.
        HsqlJoinStore result = syncStores.get(config.getId());
        if (result == null) {
            File dir = syncStoreDirFor(config);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new SyncStoreException("Could not create the folder of the sync store, " + dir);
            }
            result = new HsqlJoinStore(dir, SYNC_STORE_NAME);
            syncStores.put(config.getId(), result);
        }
        return result;
    }

    /**
     * The folder of the configuration's sync store: its id, in the data dir.
     */
    File syncStoreDirFor(MirrorConfig config) {
        // Named by the id alone, so a renamed configuration keeps its sync store.
        return new File(dataDir, config.getId().toString());
    }

    // Sync data maintenance

    /**
     * Work on a configuration's sync data or audit log, for {@link #maintain}.
     */
    private interface Maintenance {
        void run() throws Exception;
    }

    /**
     * Does the work while no sync of the configuration runs, and keeps its syncs from starting meanwhile; the work is
     * listed in the status like a sync.
     *
     * @param what what is done, for the status, e.g. "compacting the sync data"
     * @throws SyncAlreadyRunningException if a sync of the configuration runs, or other work on its sync data
     * @throws IOException                 if the work fails; an unchecked failure is thrown as it is
     */
    private void maintain(MirrorConfig config, String what, Maintenance work) throws SyncAlreadyRunningException, IOException, InterruptedException {
        // The work is registered like a sync, so triggerSync and runningSyncOf see it, and started
        // is set so it counts as begun. cancelSyncs waits on its ended like on any other.
        RunningSync running = new RunningSync(config, "'" + config.getName() + "' (" + what + ")", new SyncStatus());
        synchronized (this) {
            // Refused if a sync, preview or other work on the configuration is registered. The
            // check and the marking happen under one lock, so two such calls can't both pass.
            if (maintainedConfigs.contains(config.getId()) || runningSyncOf(config) != null) {
                throw new SyncAlreadyRunningException("Configuration '" + config.getName() + "' is syncing, or its sync data is being worked on; "
                        + what + " cannot start now");
            }
            maintainedConfigs.add(config.getId());
            running.started.set(true);
            runningSyncs.add(running);
        }
        // For example, compacting the sync data shows as Compacting the sync data.
        running.syncStatus.setText(Character.toUpperCase(what.charAt(0)) + what.substring(1));
        try {
            work.run();
        } catch (IOException | InterruptedException | RuntimeException e) {
            // IOException, InterruptedException and unchecked exceptions pass through as they are;
            // any other checked exception, such as an SQLException from the work, is wrapped in an
            // IOException with its message.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // The mark is removed first, then the registration, and ended completes last, so a
            // waiting cancelSyncs returns only once syncs of the configuration may start again.
            synchronized (this) {
                maintainedConfigs.remove(config.getId());
            }
            runningSyncs.remove(running);
            running.ended.complete(null);
        }
    }

    /**
     * Deletes the configuration's sync store, so that its next sync is an initial sync again. The ids issued to its
     * client databases are kept in the store, so they are forgotten too.
     */
    public void removeSyncData(MirrorConfig config) throws SyncAlreadyRunningException, IOException, InterruptedException {
        maintain(config, "removing the sync data", () -> {
            // The store is shut down before its folder is deleted, so HSQLDB has released its
            // files.
            shutDownSyncStore(config);
            AuditLogService.deleteRecursive(syncStoreDirFor(config).toPath());
            log.info("Removed the sync data of configuration '" + config.getName() + "'");
        });
    }

    /**
     * Deletes the configuration's audit log; its next sync starts a new one.
     */
    public void removeAuditLog(MirrorConfig config) throws SyncAlreadyRunningException, IOException, InterruptedException {
        maintain(config, "removing the audit log", () -> {
            // closeAndDelete returns false while the log is still in use. That becomes an
            // IOException, and maintain releases the configuration all the same.
            if (!AuditLogService.closeAndDelete(auditLogDirFor(config))) {
                throw new IOException("The audit log of configuration '" + config.getName() + "' is still busy, so it was not removed; try again later");
            }
            log.info("Removed the audit log of configuration '" + config.getName() + "'");
        });
    }

    /**
     * Sets the time of the last sync of the configuration's tables back to until, so that its next sync reads again
     * what changed on both sides since then; the records it synced since then are synced again as changed on both
     * sides (see {@link HsqlJoinStore#rewindLastSyncTimetamp}). The batches of the audit log after until go too.
     *
     * @param until      null to forget the tables' sync data, so that they are synced as if for the first time
     * @param tableNames the names of the hub tables to rewind, or null for all
     */
    public void rewindSyncTime(MirrorConfig config, @Nullable Date until, @Nullable Collection<String> tableNames)
            throws SyncAlreadyRunningException, IOException, InterruptedException {
        maintain(config, "rewinding the sync time", () -> {
            // The sync store is rewound before the audit log, so if the audit log part fails, the
            // store stays rewound.
            getSyncStore(config).rewindLastSyncTimetamp(until, tableNames);
            // With until null only the sync store is touched. A configuration without an audit log
            // folder doesn't get one made by opening the log here.
            if (until != null && auditLogDirFor(config).isDirectory()) {
                AuditLogService auditLog = getAuditLogServiceFor(config, true);
                if (auditLog != null && !auditLog.isClosed()) {
                    // The rewind runs through invokeNow with the audit log's own connection.
                    int removed = auditLog.invokeNow(openLog -> rewindAuditLog(openLog.getConnection(), until, tableNames));
                    log.info("Removed " + removed + " batches after " + until + " from the audit log of configuration '" + config.getName() + "'");
                }
            }
        });
    }

    /**
     * Removes the values written after until from the audit log, of the tables named or of all, and the batches
     * left empty; the latest value left of each column of a record is its current value again.
     *
     * @return the number of batches removed
     */
    private static int rewindAuditLog(Connection connection, Date until, @Nullable Collection<String> tableNames) throws SQLException {
        // Without table names the clause is empty, and the values of every column after until go.
        // With names A and B it ends in tbl.name IN (?, ?), and those two take parameters 2 and 3
        // after the timestamp in 1.
        String tableColumns = tableNames == null ? "" : " AND colId IN (SELECT col.id FROM col JOIN tbl ON col.tableId = tbl.id WHERE tbl.name IN ("
                + String.join(", ", Collections.nCopies(tableNames.size(), "?")) + "))";
        // The four statements form one transaction: all commit, or on an SQLException or unchecked
        // exception none do. The connection's previous auto-commit setting is restored either way.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM value WHERE batchId IN (SELECT id FROM batch WHERE timestamp > ?)"
                    + tableColumns)) {
                delete.setTimestamp(1, new Timestamp(until.getTime()));
                int n = 1;
                // n starts at 1 because parameter 1 is the timestamp, so the first name goes into
                // 2.
                for (String tableName : tableNames == null ? List.<String>of() : tableNames) {
                    delete.setString(++n, tableName);
                }
                delete.executeUpdate();
            }
            // The affected joins of a batch are dropped only when no value of that batch is left,
            // so a batch that kept values of other tables keeps its joins.
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM affectedJoins WHERE batchId IN (SELECT id FROM batch WHERE timestamp > ?)"
                    + " AND NOT EXISTS (SELECT 1 FROM value WHERE value.batchId = affectedJoins.batchId)")) {
                delete.setTimestamp(1, new Timestamp(until.getTime()));
                delete.executeUpdate();
            }
            int removed;
            // The same rule for the batches themselves; the count of this delete is what the
            // method returns.
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM batch WHERE timestamp > ? AND NOT EXISTS (SELECT 1 FROM value WHERE value.batchId = batch.id)")) {
                delete.setTimestamp(1, new Timestamp(until.getTime()));
                removed = delete.executeUpdate();
            }
            try (Statement statement = connection.createStatement()) {
                // Restores the current flag. Each column of each record (colId with syncId) whose
                // current value was deleted gets its value from the highest batch left made
                // current. For example, values in batches 4, 7 and 9, where the current one in 9
                // was deleted, leave the one in 7 current.
                statement.executeUpdate("UPDATE value v SET \"CURRENT\" = TRUE WHERE NOT EXISTS (SELECT 1 FROM value c WHERE c.colId = v.colId AND c.syncId = v.syncId"
                        + " AND c.\"CURRENT\" = TRUE) AND v.batchId = (SELECT MAX(o.batchId) FROM value o WHERE o.colId = v.colId AND o.syncId = v.syncId)");
            }
            connection.commit();
            return removed;
        } catch (SQLException | RuntimeException e) {
            // rollback undoes all four statements before the exception goes on.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Rewrites the configuration's sync store without the space that deleted rows left in it (CHECKPOINT DEFRAG).
     */
    public void compactSyncData(MirrorConfig config) throws SyncAlreadyRunningException, IOException, InterruptedException {
        maintain(config, "compacting the sync data", () -> {
            // The cached store is closed first, because the defrag needs the database to itself;
            // getSyncStore opens it again at the next sync.
            closeSyncStore(config);
            File dir = syncStoreDirFor(config);
            // A configuration that never synced has no store files and nothing to compact.
            if (!hasSyncStore(dir)) {
                log.info("Configuration '" + config.getName() + "' has no sync data to compact");
                return;
            }
            long before = sizeOf(dir);
            String description = "Compact the sync data of '" + config.getName() + "'";
            // A connection is opened just to shut the database down with CHECKPOINT DEFRAG, which
            // rewrites its files.
            HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(dir, SYNC_STORE_NAME, description), HsqlJoinStore.ShutdownMode.checkpointDefrag,
                    description, null);
            // Both sizes are sums over every file in the folder, taken before and after the
            // defrag.
            log.info("Compacted the sync data of configuration '" + config.getName() + "' from " + before + " to " + sizeOf(dir) + " bytes");
        });
    }

    /**
     * Repairs the configuration's sync store: opens it in recovery mode and shuts it down, which writes its files
     * anew; if that fails, rebuilds it from its logs ({@link HsqlJoinStore#rebuildHsqlDatabaseFromLogs}), keeping the
     * damaged folder beside it.
     */
    public void repairSyncData(MirrorConfig config) throws SyncAlreadyRunningException, IOException, InterruptedException {
        maintain(config, "repairing the sync data", () -> {
            File dir = syncStoreDirFor(config);
            try {
                // A damaged store may not even open to be shut down; that is logged, and the
                // repair goes on, because that is the case it exists for.
                shutDownSyncStore(config);
            } catch (SyncStoreException e) {
                log.log(Level.WARNING, "Could not open the sync data of configuration '" + config.getName() + "' to shut it down; repairing it", e);
            }
            if (!hasSyncStore(dir)) {
                log.info("Configuration '" + config.getName() + "' has no sync data to repair");
                return;
            }
            try {
                // First recovery mode is tried; an SQLException from it falls back to rebuilding
                // from the logs, and a failure of that leaves through maintain.
                HsqlJoinStore.repairHsqldb(new File(dir, SYNC_STORE_NAME).getAbsolutePath());
            } catch (SQLException e) {
                log.log(Level.WARNING, "Could not repair the sync data of configuration '" + config.getName() + "' in recovery mode; rebuilding it from its logs", e);
                try (DebugTimer timer = new DebugTimer("Rebuild the sync data of '" + config.getName() + "' from its logs")) {
                    HsqlJoinStore.rebuildHsqlDatabaseFromLogs(dir, null, SYNC_STORE_NAME, timer);
                }
            }
            log.info("Repaired the sync data of configuration '" + config.getName() + "'");
        });
    }

    /**
     * Builds the configuration's sync data anew from the records of its hub and its first spoke: the old sync data
     * is removed, and the records with the same key on both sides are recorded as synced at since (see
     * {@link Engine#rebuildSyncData(long)}), so that the next sync reads what changed on either side after since.
     *
     * @param since when the two sides were last the same, or null to read all records again at the next sync
     * @throws IOException if the setting disableSyncDataRebuild is true, or the rebuild fails
     */
    public void rebuildSyncData(MirrorConfig config, @Nullable Date since) throws SyncAlreadyRunningException, IOException, InterruptedException {
        // An unset setting parses as false, so rebuilding is allowed unless the setting is true.
        // The check comes before maintain, so a refused rebuild never marks the configuration.
        if (Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("disableSyncDataRebuild"))) {
            throw new IOException("Rebuilding sync data is turned off on this server (setting disableSyncDataRebuild)");
        }
        // The rebuild and its registration use a deep copy, so the configuration can't change
        // while the rebuild runs.
        MirrorConfig rebuildConfig = config.deepClone();
        maintain(rebuildConfig, "rebuilding the sync data", () -> {
            // The old store goes before the rebuild, so createNodeConfiguration's call to
            // getSyncStore opens a fresh, empty one.
            shutDownSyncStore(rebuildConfig);
            AuditLogService.deleteRecursive(syncStoreDirFor(rebuildConfig).toPath());
            MirrorSyncDatabase hubDatabase = DatabaseFactory.createDatabase(rebuildConfig.getHubDatabaseProperties(), false);
            MirrorSyncDatabase spokeDatabase = DatabaseFactory.createDatabase(rebuildConfig.getFirstSpokeProperties(), false);
            Logger adminLog = createAdminLog(rebuildConfig);
            try {
                UserInfo userInfo = new UserInfo();
                // The hub connects first. No summary is passed and the last argument is false, as
                // in previewSync, where runSync passes its summary and true.
                hubDatabase.establishConnection(rebuildConfig, true, null, userInfo, null, false);
                spokeDatabase.establishConnection(rebuildConfig, false, hubDatabase, userInfo, null, false);
                NodeConfiguration nodeConfig = createNodeConfiguration(rebuildConfig, hubDatabase, spokeDatabase, adminLog);
                nodeConfig.setInitialSyncMode(InitialSyncMode.rebuildSyncData);
                OperationsSummary summary = new OperationsSummary(rebuildConfig.getName(), false, System.currentTimeMillis(), null);
                MirrorSyncEngine engine = new MirrorSyncEngine(nodeConfig, rebuildConfig, this, summary, null, "Rebuild of the sync data of '" + config.getName() + "'");
                try {
                    // -1 stands for no time, so with since null the next sync reads every record
                    // again.
                    engine.rebuildSyncData(since == null ? -1L : since.getTime());
                } finally {
                    engine.close();
                }
                // The rebuilt joins count as synced, so the next sync is no initial sync
                for (HsqlSyncJoin join : nodeConfig.getAllSyncJoins()) {
                    join.setInitialSync(false);
                }
                // The joins are written before maintain releases the configuration, so the next
                // sync finds them.
                nodeConfig.getSyncJoinStore().save(true);
                adminLog.info("Rebuilt the sync data" + (since == null ? "" : "; the next sync reads the changes since " + since));
            } finally {
                // Whatever happened, the held admin records reach the server log and both
                // databases close.
                flushAdminLog(adminLog, rebuildConfig);
                hubDatabase.close();
                spokeDatabase.close();
            }
        });
    }

    /**
     * Closes the configuration's sync store if it is open, and shuts its HSQL database down, so that its files can be
     * replaced or deleted; the store opens again when it is next used.
     */
    private void shutDownSyncStore(MirrorConfig config) {
        // Used before a store's files are deleted or rebuilt; compactSyncData only closes, since
        // it opens its own connection afterwards.
        closeSyncStore(config);
        File dir = syncStoreDirFor(config);
        if (hasSyncStore(dir)) {
            // Closing the last connection leaves the database open in HSQLDB; SHUTDOWN closes it
            String description = "Shut down the sync store of '" + config.getName() + "'";
            HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(dir, SYNC_STORE_NAME, description), HsqlJoinStore.ShutdownMode.shutdown, description, null);
        }
    }

    private void closeSyncStore(MirrorConfig config) {
        HsqlJoinStore store;
        synchronized (this) {
            // Removed under the lock but closed outside it, so a slow close does not hold up the
            // other synchronized methods; getSyncStore opens a new store when it is next needed.
            store = syncStores.remove(config.getId());
        }
        if (store != null) {
            store.close();
        }
    }

    private static boolean hasSyncStore(File dir) {
        // Either file marks an HSQLDB database in the folder; a folder that has neither counts as
        // holding no store.
        return new File(dir, SYNC_STORE_NAME + ".properties").exists() || new File(dir, SYNC_STORE_NAME + ".script").exists();
    }

    /**
     * @return the size of the files in the folder and its subfolders; 0 if it does not exist
     */
    private static long sizeOf(File dir) throws IOException {
        if (!dir.exists()) {
            return 0;
        }
        // Files.walk goes through every file below the folder without following symbolic links;
        // only regular files are counted, so folders add nothing.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        }
    }

    // Pause and cancel

    /**
     * Stops syncs from starting until {@link #startAllSyncs()}: syncs asked for meanwhile are refused, and the
     * scheduled ones skipped. The syncs that run go on.
     *
     * @param pausePending whether the syncs that were asked for before but have not started yet wait too
     */
    public void pauseAllSyncs(boolean pausePending) {
        // Both flags are set together under pauseLock. Without pausePending, syncs already past
        // triggerSync but not yet in awaitStartAllowed still run.
        synchronized (pauseLock) {
            paused = true;
            this.pausePending = pausePending;
        }
        log.info("Syncs are paused" + (pausePending ? ", the ones waiting to start too" : ""));
    }

    /**
     * Ends a pause: syncs may start again, and those that waited start now.
     */
    public void startAllSyncs() {
        synchronized (pauseLock) {
            paused = false;
            pausePending = false;
            // Wakes every sync thread waiting in awaitStartAllowed; each rechecks the flags and
            // goes on.
            pauseLock.notifyAll();
        }
        log.info("Syncs may start again");
    }

    public boolean isPaused() {
        synchronized (pauseLock) {
            return paused;
        }
    }

    /**
     * Waits while syncs are paused with their pending syncs.
     */
    private void awaitStartAllowed() throws InterruptedException {
        synchronized (pauseLock) {
            // A loop, so a spurious wake-up, or a new pause before the thread runs, sends it back
            // to waiting; a pause without pausePending never blocks here.
            while (paused && pausePending) {
                pauseLock.wait();
            }
        }
    }

    /**
     * Cancels every sync that runs or waits to start, and waits until they have stopped. A sync stops at the next
     * point where the engine checks for it; one waiting for a database stops once the database answers.
     */
    public void cancelCurrentSyncs() {
        cancelSyncs(CANCEL_WAIT_MILLIS);
    }

    private void cancelSyncs(long waitMillis) {
        // A snapshot: syncs registered after it are not canceled. Each is flagged before its
        // future is canceled, so a sync whose future is still null, or whose thread has not begun,
        // stops at its check of canceled.
        List<RunningSync> canceled = new ArrayList<>(runningSyncs);
        for (RunningSync each : canceled) {
            log.info("Canceling the sync of " + each.description);
            each.canceled = true;
            CompletableFuture<SyncResult> future = each.future;
            if (future != null) {
                // cancel(true) fails the future with CancellationException; a sync whose thread
                // never began is then settled by the handler in triggerSync.
                future.cancel(true);
            }
        }
        // One deadline for all, so the whole wait stays within waitMillis. With 60 seconds and
        // three syncs, a first one that takes 50 seconds to end leaves 10 seconds for the other
        // two.
        long deadline = System.currentTimeMillis() + waitMillis;
        for (RunningSync each : canceled) {
            try {
                // Math.max keeps the timeout at zero once the deadline has passed, so the
                // remaining syncs are checked but not waited for.
                each.ended.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                log.warning("The sync of " + each.description + " has not stopped " + waitMillis / 1000 + " seconds after it was canceled");
            } catch (InterruptedException e) {
                // An interrupt stops the waiting, keeps the flag set for the caller and leaves the
                // rest unchecked; those syncs stay canceled.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // ended never fails
            }
        }
    }

    /**
     * A sync that was started and has not ended.
     */
    private static final class RunningSync {
        /**
         * The configuration the sync runs with, usually a copy; runningSyncOf matches it by id.
         */
        final MirrorConfig config;
        /** The configuration's name, and the client's for a client sync. */
        final String description;
        /**
         * Shared with the caller, who sees the texts that triggerSync, runSync and finishSync set
         * on it.
         */
        final SyncStatus syncStatus;
        /** Set by the one who begins the sync, or settles a sync canceled before it began. */
        final AtomicBoolean started = new AtomicBoolean();
        /**
         * Completed when the sync is deregistered, by finishSync, by the cancel handler in
         * triggerSync or by maintain; only ever with null, never exceptionally.
         */
        final CompletableFuture<Void> ended = new CompletableFuture<>();
        /**
         * The sync's future; null for maintenance and previews, and for a sync until triggerSync
         * has submitted it.
         */
        volatile CompletableFuture<SyncResult> future;
        /** The engine while it syncs. */
        volatile Engine engine;
        /**
         * Set by cancelSyncs; read by runSync before anything is opened, and by finishSync to tell
         * a cancel from a failure.
         */
        volatile boolean canceled;

        RunningSync(MirrorConfig config, String description, SyncStatus syncStatus) {
            this.config = config;
            this.description = description;
            this.syncStatus = syncStatus;
        }
    }

    // Recovery

    synchronized boolean isFlaggedForRecovery(Database database) {
        // Looked up by the identifier the database reports.
        return recoveryDatabaseIds.contains(database.getDatabaseIdentifier());
    }

    /**
     * Remembers that the database's last sync did not finish, until a sync of it does.
     */
    synchronized void flagForRecovery(Database database) {
        // A database without an identifier can't be flagged. add returns false for one already
        // flagged, so recovery.json is written only when the set changed.
        if (database.getDatabaseIdentifier() != null && recoveryDatabaseIds.add(database.getDatabaseIdentifier())) {
            saveRecoveryDatabaseIds();
        }
    }

    synchronized void clearRecoveryFlags(Collection<Database> databases) {
        boolean changed = false;
        for (Database each : databases) {
            // Records whether any removal happened, so recovery.json is written at most once per
            // call.
            changed |= recoveryDatabaseIds.remove(each.getDatabaseIdentifier());
        }
        if (changed) {
            saveRecoveryDatabaseIds();
        }
    }

    /**
     * Guarded by this.
     */
    private void saveRecoveryDatabaseIds() {
        // A failed save is logged and not thrown, so the sync that changed the flags goes on;
        // memory keeps the change.
        try {
            save(RECOVERY_FILE, recoveryDatabaseIds);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save the databases that need recovery: " + e.getMessage(), e);
        }
    }

    // Preview

    /**
     * Counts, table by table, the records changed on the hub and on the first spoke since the configuration's last
     * sync: what its next sync has to look at. For a table pair that was never synced it counts all records. Nothing
     * is written.
     *
     * @return a line for the configuration and one for each table pair
     * @throws SyncAlreadyRunningException if the configuration's sync runs
     */
    public String previewSync(MirrorConfig config) throws SyncAlreadyRunningException, DatabaseException, AbortException {
        // The preview works on a deep copy and registers like a sync, so maintenance, and a sync
        // of a server-to-server configuration, are refused while it counts. A pause does not stop
        // a preview.
        MirrorConfig previewConfig = config.deepClone();
        RunningSync running = new RunningSync(previewConfig, "'" + config.getName() + "' (preview)", new SyncStatus());
        synchronized (this) {
            if (runningSyncOf(previewConfig) != null) {
                throw new SyncAlreadyRunningException("The sync of configuration '" + config.getName() + "' runs; it cannot be previewed now");
            }
            running.started.set(true);
            runningSyncs.add(running);
        }
        MirrorSyncDatabase hubDatabase = DatabaseFactory.createDatabase(previewConfig.getHubDatabaseProperties(), false);
        MirrorSyncDatabase spokeDatabase = DatabaseFactory.createDatabase(previewConfig.getFirstSpokeProperties(), false);
        Logger adminLog = createAdminLog(previewConfig);
        try {
            running.syncStatus.setText("Counting the changed records");
            // Both sides connect with UserInfo objects of their own and no summary.
            hubDatabase.establishConnection(previewConfig, true, null, new UserInfo(), null, false);
            spokeDatabase.establishConnection(previewConfig, false, hubDatabase, new UserInfo(), null, false);
            NodeConfiguration nodeConfig = createNodeConfiguration(previewConfig, hubDatabase, spokeDatabase, adminLog);
            StringBuilder result = new StringBuilder("Preview of the next sync of configuration '" + config.getName() + "':");
            try {
                // Counted in the order the groups sync, and only against the first spoke of each
                // group.
                for (NodeGroup group : nodeConfig.getNodeGroupsInSyncOrder()) {
                    Node hubNode = group.getHubNode();
                    Node spokeNode = group.getSpokeNodes().get(0);
                    // A join exists only if the pair has synced before; with none, or with a last
                    // timestamp of -1, the pair counts as a first sync.
                    HsqlSyncJoin join = nodeConfig.getSyncJoinStore().getExistingSyncJoinFor(hubNode, spokeNode, nodeConfig);
                    HsqlSyncJoin.LastSyncInfo lastSync = join == null ? null : join.getLastSyncTimestamp();
                    result.append(StringUtils.CR).append(group.getIdentifier()).append(": ");
                    if (lastSync == null || lastSync.lastTimestamp == -1L) {
                        result.append("first sync; the hub has ").append(countChanges(hubNode, null, true, -1L, null)).append(" records, the spoke ")
                                .append(countChanges(spokeNode, null, false, -1L, null));
                    } else {
                        result.append("added or changed since the last sync at ").append(new Date(lastSync.lastTimestamp)).append(": ")
                                .append(countChanges(hubNode, join, true, lastSync.lastTimestamp, lastSync.lastHubToken)).append(" records on the hub, ")
                                .append(countChanges(spokeNode, join, false, lastSync.lastTimestamp, lastSync.lastSpokeToken)).append(" on the spoke");
                    }
                }
            } finally {
                // The join store is saved even when counting fails.
                nodeConfig.getSyncJoinStore().save(true);
            }
            adminLog.info(result.toString());
            return result.toString();
        } catch (DatabaseException | AbortException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Could not preview the sync of configuration '" + config.getName() + "': " + e.getMessage(), e);
        } finally {
            flushAdminLog(adminLog, previewConfig);
            hubDatabase.close();
            spokeDatabase.close();
            // Leaves the registry whatever happened, so syncs and maintenance of the configuration
            // can start again.
            runningSyncs.remove(running);
        }
    }

    /**
     * @param join the join whose records are left out when they are as the last sync left them, or null
     * @return the number of records of the node modified since the time, but for those the last sync wrote
     */
    private static int countChanges(Node node, @Nullable HsqlSyncJoin join, boolean hub, long since, @Nullable String syncToken)
            throws DatabaseException, AbortException {
        SyncObjectStream stream = node.getModificationsSince(since, syncToken, true, false, true);
        try {
            int result = 0;
            while (stream.hasNext()) {
                SyncObject object = stream.next();
                // A record counts unless the join holds its state from the last sync with the same
                // etag, meaning the last sync wrote it and nothing changed it since; without a
                // join every record counts.
                SyncState synced = join == null ? null : join.getSyncStateForNodeId(object.getNodeID(), hub);
                if (synced == null || !Objects.equals(synced.getEtag(), object.getEtag())) {
                    result++;
                }
            }
            return result;
        } finally {
            // The stream is closed even when counting throws.
            stream.close();
        }
    }

    // Database ids of client databases

    /**
     * Issues a new id to a client database of the configuration, and records it in the configuration's sync store.
     *
     * @param deviceId            the device the database is on, or null
     * @param clone               whether the database is a clone, with no records of its own yet
     * @param initialSyncOnServer whether the database's first sync changes the server's database
     * @param emailAddress        the address of the user a downloaded database is for, or null
     * @param previousDatabaseId  the id the database had before, or null
     * @throws DatabaseException if the sync store cannot be written
     */
    public NewDatabaseInfo createNewDatabaseId(MirrorConfig config, @Nullable String clientName, @Nullable Integer deviceId, boolean clone,
            boolean initialSyncOnServer, @Nullable String emailAddress, @Nullable String msRecordCreationDate, @Nullable String previousDatabaseId)
            throws DatabaseException {
        try {
            // Without a connection, the work runs on the sync store's worker thread; the value it
            // returns is the generated id.
            long id = onSyncStore(config, null, connection -> {
                // The table is made in the store the first time it is needed; IF NOT EXISTS makes
                // later calls do nothing.
                createDatabaseIdTable(connection);
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO DatabaseId (configId, clientName, deviceId, clone, "
                        + "initialSyncOnServer, emailAddress, msRecordCreationDate, previousDatabaseId, creationTimestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    // ++n numbers the nine parameters 1 to 9 in the order of the column list.
                    int n = 0;
                    insert.setString(++n, config.getId().toString());
                    insert.setString(++n, clientName);
                    // setObject, so a null deviceId is stored as NULL.
                    insert.setObject(++n, deviceId);
                    insert.setBoolean(++n, clone);
                    insert.setBoolean(++n, initialSyncOnServer);
                    insert.setString(++n, emailAddress);
                    insert.setString(++n, msRecordCreationDate);
                    insert.setString(++n, previousDatabaseId);
                    insert.setLong(++n, System.currentTimeMillis());
                    insert.executeUpdate();
                    try (ResultSet keys = insert.getGeneratedKeys()) {
                        keys.next();
                        return keys.getLong(1);
                    }
                } finally {
                    // The commit runs in finally, after the id has been read or the insert has
                    // thrown.
                    connection.commit();
                }
            });
            log.info("Issued database id " + id + " to " + clientName + " in configuration '" + config.getName() + "'"
                    + (previousDatabaseId == null ? "" : "; its id was " + previousDatabaseId));
            return new NewDatabaseInfo(id);
        } catch (SQLException | SyncStoreException e) {
            // Both SQL failures and store failures reach the caller as a DatabaseException naming
            // the client and the configuration.
            throw new DatabaseException("Could not issue a database id to " + clientName + " in configuration '" + config.getName() + "': " + e.getMessage(), e);
        }
    }

    /**
     * @param connection a connection to the configuration's sync store to use, or null to use the store's own
     * @return whether this server issued the id to a database of the configuration
     */
    public boolean isDatabaseIdValid(@Nullable Connection connection, MirrorConfig config, @Nullable String databaseId) throws SQLException {
        long id;
        try {
            // A null id becomes the text null, which fails to parse, so null and any text that
            // isn't a whole number give false without touching the store.
            id = Long.parseLong(String.valueOf(databaseId));
        } catch (NumberFormatException e) {
            return false;
        }
        return onSyncStore(config, connection, c -> {
            createDatabaseIdTable(c);
            // The id and the configuration must both match for the id to count.
            try (PreparedStatement query = c.prepareStatement("SELECT COUNT(*) FROM DatabaseId WHERE databaseId = ? AND configId = ?")) {
                query.setLong(1, id);
                query.setString(2, config.getId().toString());
                try (ResultSet rs = query.executeQuery()) {
                    rs.next();
                    return rs.getInt(1) > 0;
                }
            } finally {
                c.commit();
            }
        });
    }

    private static void createDatabaseIdTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE CACHED TABLE IF NOT EXISTS DatabaseId (databaseId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                    + "configId CHAR(36) NOT NULL, clientName VARCHAR(256), deviceId INT, clone BOOLEAN NOT NULL, initialSyncOnServer BOOLEAN NOT NULL, "
                    + "emailAddress VARCHAR(256), msRecordCreationDate VARCHAR(64), previousDatabaseId VARCHAR(64), creationTimestamp BIGINT NOT NULL)");
        }
    }

    private interface StoreWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs the work with the given connection, or else on the worker thread of the configuration's sync store, to
     * which its connection belongs.
     */
    private <T> T onSyncStore(MirrorConfig config, @Nullable Connection connection, StoreWork<T> work) throws SQLException {
        // A caller that already holds a store connection runs the work on its own thread with it.
        if (connection != null) {
            return work.run(connection);
        }
        HsqlJoinStore store = getSyncStore(config);
        try {
            // The work runs on the store's worker thread while this thread waits for it through
            // ThreadUtil.getUninterruptible. An ExecutionException goes through
            // rethrowTypeSafeException, with SQLException as the declared type.
            return ThreadUtil.getUninterruptible(store.callOnWorkerThread(() -> work.run(store.getConnection())));
        } catch (ExecutionException e) {
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true, SQLException.class);
        }
    }

    /**
     * Looks up the device by the identifier it reports, or registers it under the next free id. A device that
     * comes back with another name, type or address keeps its id; its record is updated.
     *
     * @param deviceType "FileMaker Go" or "FileMaker Pro"
     * @throws LicenseExceededException if the licence allows no more devices
     * @throws IOException if the devices cannot be saved
     */
    public synchronized Integer getOrCreateDeviceId(String clientName, String deviceType, String ipAddress, @NotNull String uniqueIdentifier) throws LicenseExceededException, IOException {
        // The licence limit is checked only for an identifier not seen before, so known devices go
        // on syncing once the limit is reached.
        Device existing = devices.get(uniqueIdentifier);
        if (existing == null) {
            checkDeviceLimit(clientName);
        }
        // A new device gets the highest id in use plus one: with ids 1, 2 and 5 it gets 6, and the
        // first device gets 1. An id freed by removeDevices comes back if it was the highest.
        int id = existing != null ? existing.getId() : devices.values().stream().mapToInt(Device::getId).max().orElse(0) + 1;
        Device device = new Device(id, clientName, deviceType, ipAddress, uniqueIdentifier);
        // The record is replaced and devices.json written only if the new record differs from the
        // stored one by equals, so a device that syncs unchanged writes nothing.
        if (!device.equals(existing)) {
            devices.put(uniqueIdentifier, device);
            save(DEVICES_FILE, devices);
            log.info(existing == null ? "Registered new device " + device : "Updated device " + device);
        }
        return id;
    }

    /**
     * The FileMaker Server admin username, from the {@code fmsAdminUsername} setting.
     */
    @Nullable
    public String getFmsUsername(FMServerPropertiesV6 properties) {
        // Read anew on each call, so a changed setting applies to the next call.
        return AppSettings.getSharedInstance().getProperty("fmsAdminUsername");
    }

    /**
     * The FileMaker Server admin password, from the {@code fmsAdminPassword} setting.
     */
    @Nullable
    public String getFmsAdminPassword(FMServerPropertiesV6 properties) {
        return AppSettings.getSharedInstance().getProperty("fmsAdminPassword");
    }

    /**
     * The password token of the configuration, made when it is first asked for. A FileMaker file that holds it (a
     * copy downloaded from the hosted file it was handed on to) sends it instead of asking its user for the hub's
     * credentials, see {@link #getCredentialsForToken}.
     */
    public synchronized String getOrCreatePasswordToken(MirrorConfig config) throws IOException {
        // A random UUID, saved at once so it survives restarts; every later call for the
        // configuration returns the same token.
        String token = passwordTokens.get(config.getId());
        if (token == null) {
            token = UUID.randomUUID().toString();
            passwordTokens.put(config.getId(), token);
            save(PASSWORD_TOKENS_FILE, passwordTokens);
            log.info("Made a password token for configuration '" + config.getName() + "'");
        }
        return token;
    }

    /**
     * The credentials of the configuration's hub, for the password token that was handed out for the configuration.
     *
     * @return null for any other token, or if the hub has no credentials
     */
    @Nullable
    public synchronized Credentials getCredentialsForToken(MirrorConfig config, String passwordToken) throws IOException {
        // The hub's user name and password are handed out only for the exact token stored for this
        // configuration, and only when the hub is an SQL database.
        if (passwordToken.equals(passwordTokens.get(config.getId())) && config.getHubDatabaseProperties() instanceof SqlProperties hub) {
            return new Credentials(hub.getUsername(), hub.getPassword());
        }
        log.warning("The password token a client sent is not the one of configuration '" + config.getName() + "'");
        return null;
    }

    // Licence

    /**
     * The major version of MirrorSync the licence is for.
     *
     * @throws InvalidLicenseException if the server's registration does not pass the licence checks
     */
    public int getLicenseMajorVersion() throws InvalidLicenseException {
        // getLicense(true) throws for a registration that fails the checks; the version comes from
        // the licence it returns.
        return registration.getLicense(true).getVersion();
    }

    public MirrorSyncRegistration getRegistration() {
        return registration;
    }

    /**
     * Checks the registered-to name and licence key and, if they pass, makes them this server's registration and
     * saves it in {@value #LICENSE_FILE}.
     *
     * @throws InvalidLicenseException if they do not pass; the registration stays as it was
     * @throws IOException             if the registration cannot be saved
     */
    public void setRegistration(@Nullable String registeredTo, @Nullable String licenseKey) throws InvalidLicenseException, IOException {
        // register throws before anything is saved, so a registration that fails the checks never
        // reaches the file.
        registration.register(registeredTo, licenseKey);
        try {
            registration.save(licenseSettings);
        } catch (BackingStoreException e) {
            // The BackingStoreException becomes an IOException naming the file.
            throw new IOException("Could not save the registration in " + licenseSettings.getFile() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The licence as the configuration client shows it, with the registered devices and the size of the sync data
     * and audit logs of all configurations; for a registration that does not pass the checks, the licence's error.
     */
    public LicenseInfo getLicenseInfo() throws IOException {
        List<Device> registeredDevices;
        List<MirrorConfig> configs;
        // Devices and configurations are copied under the lock; the licence checks and the folder
        // walks that follow run without it.
        synchronized (this) {
            registeredDevices = new ArrayList<>(devices.values());
            configs = new ArrayList<>(configurations.values());
        }
        LicenseInfo result;
        try {
            License license = registration.getLicense(true);
            Short maxDevices = maxDevicesOf(license);
            // For example, a limit of 10 with 4 devices gives 4 of the 10 devices the licence
            // allows are registered.
            String deviceMessage = maxDevices == null ? registeredDevices.size() + " devices are registered; the licence does not limit them"
                    : registeredDevices.size() + " of the " + maxDevices + " devices the licence allows are registered";
            // No limit is passed on as Integer.MAX_VALUE.
            result = new LicenseInfo(registeredDevices, deviceMessage, registration.getLicenseInfo(license, license.getExpirationDate()),
                    license.getEncryptedKey(), license.getRegisteredTo(), license.getVariant() == License.DEMO_VARIANT,
                    maxDevices == null ? Integer.MAX_VALUE : maxDevices, Integer.MAX_VALUE, license.getMaxReleaseDate(), license.getOrderID());
        } catch (InvalidLicenseException e) {
            // A registration that fails still gets an answer: the devices and the licence's error,
            // with the sizes added below.
            result = new LicenseInfo(registeredDevices, e);
        }
        long syncDataSize = 0;
        long auditLogSize = 0;
        // The sizes add up over every configuration's sync store folder and audit log folder; a
        // missing folder adds 0.
        for (MirrorConfig each : configs) {
            syncDataSize += sizeOf(syncStoreDirFor(each));
            auditLogSize += sizeOf(auditLogDirFor(each));
        }
        result.setSyncDataSize(syncDataSize);
        result.setAuditLogSize(auditLogSize);
        return result;
    }

    /**
     * @return the number of devices the licence's key allows, or null if it sets no limit
     */
    @Nullable
    private static Short maxDevicesOf(License license) throws InvalidLicenseException {
        // The limit is read from the licence's encrypted key.
        return new DefaultLicenseDecryptor(license.getEncryptedKey()).getMaxDevices();
    }

    /**
     * A device new to the server needs a licence that passes its checks, and counts against the device limit of the
     * licence's key, if it sets one. Guarded by this.
     *
     * @throws LicenseExceededException if there is no such licence (with its error), or the registered devices use
     *                                  up the limit
     */
    private void checkDeviceLimit(String clientName) throws LicenseExceededException {
        License license;
        Short maxDevices;
        try {
            // Checked again for every new device, so a registration that stops passing stops new
            // devices at once.
            license = registration.getLicense(true);
            // A null licence sets no limit here.
            maxDevices = license == null ? null : maxDevicesOf(license);
        } catch (InvalidLicenseException e) {
            // Without a licence that passes, the server allows no devices
            throw new LicenseExceededException(e.getMessage(), e.getLicense());
        }
        // Every registered device counts: with a limit of 5 and 5 registered, a sixth identifier
        // is refused, while the five go on syncing.
        if (maxDevices != null && devices.size() >= maxDevices) {
            throw new LicenseExceededException("The licence allows " + maxDevices + " devices, and that many are registered already, so '" + clientName
                    + "' cannot sync. Remove a device in the configuration client, or get a licence for more devices.", license);
        }
    }

    /**
     * Forgets the devices with these ids, so that they no longer count against the licence; one that syncs again is
     * registered anew.
     *
     * @throws IOException if the devices cannot be saved
     */
    public synchronized void removeDevices(Collection<Integer> deviceIds) throws IOException {
        // Copy, save, then apply, as in addConfiguration, so a failed save changes nothing. Ids
        // that match no device are ignored, and if none match nothing is written.
        List<Device> removed = devices.values().stream().filter(device -> deviceIds.contains(device.getId())).toList();
        if (!removed.isEmpty()) {
            Map<String, Device> updated = new LinkedHashMap<>(devices);
            updated.values().removeAll(removed);
            save(DEVICES_FILE, updated);
            devices.values().removeAll(removed);
            log.info("Removed devices " + removed);
        }
    }

    /**
     * @param createIfNecessary whether to open the audit log if it isn't open
     * @return the configuration's audit log; null if it isn't open and createIfNecessary is false
     */
    @Nullable
    public AuditLogService getAuditLogServiceFor(MirrorConfig config, boolean createIfNecessary) {
        // The audit log is found, or opened when createIfNecessary is true, by its folder.
        return AuditLogService.get(config, auditLogDirFor(config), createIfNecessary);
    }

    /**
     * The folder of the configuration's audit log: "MirrorConfig{id=...,name=...}" in the data dir.
     */
    File auditLogDirFor(MirrorConfig config) {
        // The folder name includes the configuration's name, so a renamed configuration looks for
        // its audit log in another folder.
        return new File(dataDir, "MirrorConfig{id=" + config.getId() + ",name=" + config.getName() + "}");
    }

    /**
     * The result of uploading a new version of a database to FileMaker Server.
     */
    public static class DatabaseUploadResult {
    }

    /**
     * The id issued to a client database by {@link #createNewDatabaseId}.
     */
    public static class NewDatabaseInfo {
        public final long databaseId;

        NewDatabaseInfo(long databaseId) {
            this.databaseId = databaseId;
        }
    }

    /**
     * A logger for what the administrator of a configuration needs to know about one sync attempt. Its records
     * are held until {@link #flushAdminLog(Logger, MirrorConfig)} writes them to the server log together.
     */
    public static Logger createAdminLog(@Nullable MirrorConfig config) {
        // An anonymous logger with parent handlers turned off sends its records only to the
        // holding handler, so nothing reaches the server log until flushAdminLog.
        Logger adminLog = Logger.getAnonymousLogger();
        adminLog.setUseParentHandlers(false);
        adminLog.addHandler(new AdminLogHandler());
        return adminLog;
    }

    /**
     * Writes the records held by an admin log to the server log, each marked with the configuration's name, and
     * empties it.
     */
    public static void flushAdminLog(Logger adminLog, @Nullable MirrorConfig config) {
        // The prefix is written into each record's message before the record is logged again
        // through the server log. takeRecords empties the handler, so each record is flushed once.
        String prefix = "Configuration '" + (config == null ? "(unknown)" : config.getName()) + "': ";
        for (Handler handler : adminLog.getHandlers()) {
            if (handler instanceof AdminLogHandler adminLogHandler) {
                for (LogRecord record : adminLogHandler.takeRecords()) {
                    record.setMessage(prefix + record.getMessage());
                    log.log(record);
                }
            }
        }
    }

    /**
     * Holds the records of an admin log until it is flushed.
     */
    private static class AdminLogHandler extends Handler {
        /**
         * Guarded by the handler's monitor, because publish may be called from any thread that
         * logs to the admin log.
         */
        private final List<LogRecord> records = new ArrayList<>();

        @Override
        public synchronized void publish(LogRecord record) {
            records.add(record);
        }

        /**
         * Copies and clears in one synchronized step, so a record published meanwhile lands in
         * this batch or the next, and is never lost between them.
         */
        synchronized List<LogRecord> takeRecords() {
            List<LogRecord> result = new ArrayList<>(records);
            records.clear();
            return result;
        }

        /**
         * Nothing to flush or release: the records stay in memory until takeRecords hands them
         * out.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    @Nullable
    private <T> T read(String fileName, TypeReference<T> type) throws IOException {
        File file = new File(dataDir, fileName);
        return file.exists() ? MirrorConfig.jsonConfigMapper.readValue(file, type) : null;
    }

    /**
     * Writes the value to a temporary file first, so that a crash leaves the previous file whole.
     */
    private void save(String fileName, Object value) throws IOException {
        // A crash during the write damages only the .tmp file. The move then replaces the old file
        // in one step, with ATOMIC_MOVE asking the file system to do it atomically.
        File temp = new File(dataDir, fileName + ".tmp");
        MirrorConfig.jsonConfigMapper.writerWithDefaultPrettyPrinter().writeValue(temp, value);
        Files.move(temp.toPath(), new File(dataDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
