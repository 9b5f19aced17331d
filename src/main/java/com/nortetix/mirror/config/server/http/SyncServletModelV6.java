/*
 * Holds the per-session state of one client-initiated HTTP sync. readInitialRequest must run
 * first: it resolves and validates the named configuration, builds the client database wrapper,
 * records session attributes, assigns a device ID for client-classified databases and, when
 * needed, a new database identifier. startSync then either joins a task already registered under
 * the request's syncStartId or triggers a new one on its own worker pool, and in both cases
 * forwards failures to the client database. Later requests reach the database through the
 * delegating methods, two of which throw IllegalStateException while db is still null. cancel and
 * close tear down the task, worker pool and session cache entry, with db and syncTask guarded by
 * this object's monitor.
 */
package com.nortetix.mirror.config.server.http;

import com.google.common.cache.Cache;
import com.nortetix.core.FeedbackException;
import com.nortetix.data.MultiMap;
import com.nortetix.exception.CanceledException;
import com.nortetix.exception.NestedException;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.SyncResult;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.InitialSyncModeUnspecifiedException;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import jakarta.servlet.http.HttpSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SyncServletModelV6
{
    private static final @NonNls Logger log = Logger.getLogger(SyncServletModelV6.class.getName());
    /**
     * Set in readInitialRequest from deepClone of the configuration looked up by name; startSync
     * reads the hub settings from it.
     */
    private MirrorConfig config;
    private final SyncServer syncServer;
    /**
     * Progress object created once per model and handed to triggerSync.
     */
    private final SyncStatus syncStatus = new SyncStatus();
    /**
     * Given at construction; copied into the initial request and the HTTP session, and used as the
     * key that close removes from the session cache.
     */
    private final String syncSessionId;
    /**
     * Null until readInitialRequest; incrementRequests and cancel tolerate that, notifyWaitingNode
     * and getMessageForClient reject it.
     */
    private FileMakerDatabaseV6 db;
    /**
     * Either the task this model triggered or one found under the same syncStartId in
     * SyncServer.syncStartIdToTask; cancel waits on it, fails it and cancels it.
     */
    private CompletableFuture<SyncResult> syncTask;
    /**
     * Only set when this model triggers the sync; cancel shuts it down with interrupts, close
     * without.
     */
    private ExecutorService syncWorker;
    private InitialRequest initialRequest;
    /**
     * Stays null unless the database is classified as fmClient.
     */
    private Integer deviceId;
    private String deviceName;

    /**
     * Forwards traffic counters under the monitor; calls made before readInitialRequest are
     * dropped.
     */
    public void incrementRequests(int requestLength, int responseLength, boolean retry) {
        synchronized (this) {
            if (db != null) {
                db.incrementRequests(requestLength, responseLength, retry);
            }
        }
    }

    public SyncServletModelV6(SyncServer syncServer, String sessionId, long syncStartTime) {
        this.syncServer = syncServer;
        syncSessionId = sessionId;
        log.log(Level.CONFIG, "Created new SyncServletModelV6, sessionId=" + sessionId + " at " + new Date(syncStartTime));
    }

    public InitialRequest getInitialRequest() {
        return initialRequest;
    }

    /**
     * Must run before startSync. Any exception other than MissingConfigurationException is also
     * written to an admin log for the configuration and flushed before being rethrown.
     */
    public void readInitialRequest(InitialRequest initialRequest, long requestReceivedTime, HttpSession httpSession)
        throws LicenseExceededException, MissingConfigurationException, CanceledException {
        try {
            this.initialRequest = initialRequest;
            this.initialRequest.sessionId = syncSessionId;
            config = syncServer.getConfigNamed(initialRequest.configurationName, true);
            config = config.deepClone();
            try {
                // Validation feedback is rewrapped as an AbortException carrying the same message.
                config.validate();
            } catch (FeedbackException e) {
                throw new AbortException(e.getMessage(), false, e);
            }
            final HttpSyncHelperV6.DbDownloadDateInfo dbDownloadDateInfo;
            // The schema-mapped flag affects how the download date is read; createDatabase passes
            // the chosen date to the database through getDateToUse.
            dbDownloadDateInfo = HttpSyncHelperV6.readDbDownloadDate(initialRequest, config.isSchemaMapped());
            db = createDatabase(config, dbDownloadDateInfo, initialRequest, httpSession, requestReceivedTime);
            log.info("Starting HTTP session " + httpSession.getId());
            // Copies client details onto the HTTP session as named attributes, including the sync
            // session ID that ties the session back to this model.
            httpSession.setAttribute("userName", initialRequest.clientName);
            httpSession.setAttribute("databaseId", initialRequest.databaseId);
            httpSession.setAttribute("machineName", initialRequest.machineName);
            httpSession.setAttribute("pingTime", initialRequest.pingTime);
            httpSession.setAttribute("platform", initialRequest.platform);
            httpSession.setAttribute("accountName", initialRequest.username);
            httpSession.setAttribute("clientVersion", initialRequest.version);
            httpSession.setAttribute("syncSessionId", syncSessionId);
            final String configName = config.getName();
            httpSession.setAttribute("configurationName", configName);
            // A platform value of "3" selects one device type label; any other value, including
            // null, selects the other. The label is stored with the device record.
            final String deviceType = "3".equals(initialRequest.platform) ? "FileMaker Go" : "FileMaker Pro";
            final Integer tempDeviceId;
            if (db.getProperties().getType().getDatabaseClassification() == DatabaseClassification.fmClient) {
                try {
                    // One specific device identifier is rejected with an upgrade message that
                    // quotes the last space-separated token of the application version.
                    if ("8D05FB2A7CDC7D29F52C251CC4D9C17F".equals(initialRequest.deviceId)) {
                        String vers = initialRequest.applicationVersion;
                        vers = vers.substring(vers.lastIndexOf(' ') + 1);
                        throw new Exception("MirrorSync is not compatible with this version of FileMaker Go (" + vers
                            + ") running on iOS 7 or later. Please update to the most recent version of FileMaker Go (12.0.8 or later) and try again.");
                    } else if (initialRequest.deviceId == null || initialRequest.deviceId.length() <= 15) {
                        throw new AbortException(
                            "There is no device ID in this request; be sure you have copied the latest MirrorSync worker script into your solution.", false);
                    }
                    final String uniqueIdentifier = initialRequest.deviceId;
                    tempDeviceId = syncServer.getOrCreateDeviceId(initialRequest.clientName, deviceType, initialRequest.clientIpAddress, uniqueIdentifier);
                } catch (LicenseExceededException e) {
                    throw e;
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not create deviceId for initial request " + initialRequest, e);
                    throw new AbortException(e.getMessage(), false, e);
                }
            } else {
                tempDeviceId = null;
            }
            deviceId = tempDeviceId;
            deviceName = initialRequest.clientName;
            if (db.isUseForSync()) {
                try {
                    // A new identifier is issued when the client has none, or when a hub
                    // database's identifier is not recognized. Because && binds tighter than ||,
                    // the validity check only applies to hubs.
                    if (StringUtils.isEmpty(db.getDatabaseIdentifier()) || db.isHub() && !syncServer.isDatabaseIdValid(null, config, db.getDatabaseIdentifier())) {
                        log.info("Initial sync from new client with deviceId: " + initialRequest.deviceId + " / clientName: " + initialRequest.clientName);
                        // A download date of -1 marks the request as a clone when the new
                        // identifier is created.
                        final boolean clone = db.getDbDownloadDate() == -1L;
                        try {
                            final SyncServer.NewDatabaseInfo newDatabaseId = syncServer.createNewDatabaseId(config, initialRequest.clientName, deviceId, clone,
                                db.isInitialSyncOnServer(), null, initialRequest.msRecordCreationDate, db.getDatabaseIdentifier());
                            db.setDatabaseIdentifier(String.valueOf(newDatabaseId.databaseId));
                        } catch (DatabaseException e) {
                            throw new AbortException("Unable to create a new databaseId, this indicates a problem reading or writing the sync data", false, e);
                        }
                        // Clearing the carried insert results means startSync builds no old-insert
                        // map for the freshly issued identifier.
                        initialRequest.lastInsertResult = null;
                        initialRequest.lastInsertTable = null;
                    } else {
                        log.config("Syncing with existing client with token " + db.getDatabaseIdentifier());
                    }
                } catch (SQLException e) {
                    log.log(Level.WARNING, "Could not determine whether hub database ID " + db.getDatabaseIdentifier() + " is valid; will proceed as if it is.", e);
                }
            }
        } catch (MissingConfigurationException e) {
            throw e;
        } catch (Exception e) {
            final Logger adminLog = SyncServer.createAdminLog(config);
            adminLog.log(Level.SEVERE, e.getLocalizedMessage(), e);
            SyncServer.flushAdminLog(adminLog, config);
            throw e;
        }
    }

    /**
     * Requires readInitialRequest to have run. The whole lookup-or-trigger sequence runs while
     * holding the lock on SyncServer.syncStartIdToTask.
     */
    public void startSync() throws AbortException {
        log.info("Starting new sync thread and reading initial request");
        final InitialRequest initReq = initialRequest;
        // When the database takes part in sync, an empty syncStartId or the literal text "null" is
        // refused, since it is the key used to find a running task.
        if (db.isUseForSync() && (StringUtils.isEmpty(initReq.syncStartId) || initReq.syncStartId.equals("null"))) {
            throw new IllegalStateException("Initial request syncStartId is empty");
        }
        synchronized (SyncServer.syncStartIdToTask) {
            // A task already registered under this syncStartId is joined rather than started a
            // second time.
            syncTask = SyncServer.syncStartIdToTask.get(initReq.syncStartId);
            if (syncTask == null) {
                log.info("Triggering sync from FileMaker Pro/Go v6 client");
                final UserInfo userInfo = new UserInfo();
                userInfo.username = initReq.username;
                userInfo.usertoken = initReq.usertoken;
                userInfo.syncStartId = initReq.syncStartId;
                userInfo.scriptName = initReq.scriptName;
                MirrorSyncDatabase hubDatabase;
                synchronized (this) {
                    log.info("Entered synchronized block for startSyncThread()");
                    if (initReq.version == null) {
                        throw new IllegalArgumentException("No version attribute was provided with the request. " + "Be sure to paste the newest MirrorSync 6 Worker script into your solution.");
                    }
                    // Without hub credentials and with SQL hub properties, the hub is opened with
                    // the client's username via cloneWith. Otherwise the configured hub properties
                    // are used as they are and must not be null.
                    if (!config.isUseHubCredentials() && config.getHubDatabaseProperties() instanceof SqlProperties) {
                        final SqlProperties sqlHubProperties = (SqlProperties)config.getHubDatabaseProperties();
                        hubDatabase = DatabaseFactory.createDatabase(sqlHubProperties.cloneWith(initReq.username, "TemporaryPassword"), false);
                    } else {
                        if (config.getHubDatabaseProperties() == null) {
                            throw new IllegalStateException("This configuration is misconfigured; there are no hub database proeprties set");
                        }
                        hubDatabase = DatabaseFactory.createDatabase(config.getHubDatabaseProperties(), false);
                    }
                }
                final InitialSyncMode initialSyncMode = null;
                MultiMap<String, OperationResponse> oldInsertsByTableName = null;
                // Rebuilds the client's last batch of insert responses under the single
                // lastInsertTable, dropping any that lack newKey or etag. For example, three
                // responses where one has no etag give a list of two under that table name.
                if (initReq.lastInsertResult != null && initReq.lastInsertResult.size() > 0) {
                    oldInsertsByTableName = new MultiMap<>();
                    final List<OperationResponse> oldInserts = new ArrayList<>(initReq.lastInsertResult.size());
                    for (OperationResponse response : initReq.lastInsertResult) {
                        if (response.newKey == null || response.etag == null) {
                            // Not a valid insert response
                            log.finer("Received non-insert response, discarding: " + response);
                        } else {
                            oldInserts.add(response);
                        }
                    }
                    oldInsertsByTableName.put(initReq.lastInsertTable, oldInserts);
                }
                // Thread.interrupted clears the flag while checking it, so a cancel that arrived
                // during setup aborts here, before any worker pool is created.
                if (Thread.interrupted()) {
                    throw new AbortException("Sync thread was canceled before the actual sync process was triggered.", true);
                }
                final String deviceDescription = initReq.clientName;
                // A fresh cached pool for each triggered sync, with threads named after the
                // syncStartId.
                syncWorker = Executors.newCachedThreadPool(new MyThreadFactory("SyncWorker " + userInfo.syncStartId));
                synchronized (this) {
                    syncTask = syncServer.triggerSync(config, syncWorker, false, deviceId, deviceDescription, hubDatabase, db, db.getConflictResolverOverride(),
                        initialSyncMode, null, oldInsertsByTableName, false, null, userInfo, syncStatus, false, true);
                    // CompletionException and NestedException are unwrapped one level, and the
                    // cause is sent to the client database.
                    syncTask.whenComplete((syncResult, e) -> {
                        if (e != null) {
                            db.sendErrorMessageToDatabase(e instanceof CompletionException | e instanceof NestedException ? e.getCause() : e);
                        }
                    });
                }
            } else {
                log.config("This SyncServletModel did not initiate the sync");
                // Joining models register the same error forwarding, so every model attached to
                // the shared task tells its own client database about a failure.
                syncTask.whenComplete((syncResult, e) -> {
                    if (e != null) {
                        db.sendErrorMessageToDatabase(e instanceof CompletionException | e instanceof NestedException ? e.getCause() : e);
                    }
                });
            }
        }
    }

    /**
     * Rejects configurations whose first spoke does not use client-type properties. It then wraps
     * the first spoke in a database whose close also closes this model, so the session cache entry
     * and worker pool are released together with the database.
     */
    protected @NotNull FileMakerDatabaseV6 createDatabase(MirrorConfig mainConfig, HttpSyncHelperV6.DbDownloadDateInfo dbDownloadDateInfo,
        InitialRequest initReq, HttpSession httpSession, long requestReceivedTime) throws AbortException {
        if (!(mainConfig.getFirstSpokeProperties() instanceof FileMakerGoPropertiesV6)) {
            throw new AbortException(
                "This sync is configured as a server-to-server sync, but a sync is being initiated from a client device (FileMaker Pro or Go). " +
                    "This can also happen if there is a long delay between when MirrorSync initiates a server-to-server sync and when the server " +
                    "responds. For server-to-server syncs, trigger the sync from the MirrorSync configuration client. If this is intended to " +
                    "be a client-to-server sync, then either delete the configuration and re-create it (if it's new) or contact " +
                    "support@vendor.example for help restoring the configuration (if the configuration was not newly created).", false);
        }
        final FileMakerGoDatabaseV6 result = new FileMakerGoDatabaseV6((FileMakerGoPropertiesV6)mainConfig.getSpokesDatabaseProperties().get(0)) {
            @Override
            public void close() {
                SyncServletModelV6.this.close();
                super.close();
            }
        };
        // Hands over the download date chosen by readDbDownloadDate.
        result.setInitialRequest(initReq, mainConfig, httpSession, requestReceivedTime, dbDownloadDateInfo.getDateToUse());
        return result;
    }

    @Override
    public @NonNls String toString() {
        return "SyncServletModel{" + "sessionId='" + syncSessionId + '\'' + ", initialRequest=" + initialRequest + '}';
    }

    /**
     * Delivers a client POST to the waiting database; before readInitialRequest this throws
     * IllegalStateException.
     */
    public void notifyWaitingNode(ClientRequestPayload dataFromClient) throws UnexpectedPOSTException {
        if (db == null) {
            throw new IllegalStateException("Database has not been set yet for " + this);
        } else {
            db.notifyWaitingNode(dataFromClient);
        }
    }

    @NotNull
    synchronized FileMakerDatabaseV6.ClientMode getCurrentMode() {
        return db.getCurrentMode();
    }

    Integer getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void cancel(FileMakerDatabaseV6.CancelReason cancelReason, @Nullable Throwable abortException) {
        // A waitTime of -1 cancels without waiting for the task to finish.
        cancel(-1, cancelReason, abortException);
    }

    /**
     * The database is cancelled first, then the worker pool is interrupted so the task can end. A
     * waitTime below zero skips waiting, zero waits with no time limit, and a positive value waits
     * that many milliseconds and only logs on timeout.
     */
    public void cancel(int waitTime, FileMakerDatabaseV6.CancelReason cancelReason, @Nullable Throwable abortException) {
        synchronized (this) {
            try {
                if (db != null) {
                    db.cancel(waitTime, cancelReason, abortException);
                }
                if (syncTask == null) {
                    log.info("There is no syncTask on which to call cancel()");
                } else {
                    if (syncWorker != null) {
                        log.info("SyncServletModeV6.cancel: Shutting down and interrupting syncWorker");
                        syncWorker.shutdownNow();
                    }
                    if (waitTime >= 0) {
                        if (waitTime == 0) {
                            log.info("Waiting for syncTask to cancel...");
                            ThreadUtil.getInterruptible(syncTask, InitialSyncModeUnspecifiedException.class, CanceledException.class, DatabaseException.class);
                        } else {
                            try {
                                log.info("Waiting " + waitTime + " milliseconds for syncTask to cancel...");
                                syncTask.get(waitTime, TimeUnit.MILLISECONDS);
                            } catch (TimeoutException e) {
                                log.log(Level.WARNING, "syncThread is still alive after waiting " + waitTime + " milliseconds.", e);
                            }
                        }
                    }
                    log.info("Canceling syncTask future");
                    // When a reason is given, the future is first completed with it, so waiters
                    // see that exception rather than a plain cancellation. cancel(true) then has
                    // no effect, because the future is already complete.
                    if (abortException != null) {
                        log.log(Level.WARNING, "Sync was canceled for database " + getDatabase(), abortException);
                        syncTask.completeExceptionally(abortException);
                    }
                    syncTask.cancel(true);
                }
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Thread was interrupted while waiting for cancelation to complete", e);
            } catch (ExecutionException | CanceledException | InitialSyncModeUnspecifiedException | DatabaseException e) {
                log.log(Level.WARNING, "Sync task exited with error. This should have already been previously logged", e);
            }
        }
    }

    /**
     * Long-poll for messages to the client, delegated to the database; throws
     * IllegalStateException before readInitialRequest.
     */
    public List<MessageToClient> getMessageForClient(int timeout, TimeUnit timeUnit, String queryString, String sequenceText,
        boolean validateSequence, Object overrideValue) throws InterruptedException {
        if (db == null) {
            throw new IllegalStateException("Database has not been set yet for " + this);
        } else {
            return db.getMessageForClient(timeout, timeUnit, queryString, sequenceText, validateSequence, overrideValue);
        }
    }

    public FileMakerDatabaseV6 getDatabase() {
        return db;
    }

    /**
     * Reached through the database's close override. Removes this session from the shared cache
     * and runs cleanUp so pending removals take effect. The worker pool is shut down without
     * interrupting running tasks, unlike cancel.
     */
    void close() {
        final Cache<String, SyncServletModelV6> map = SyncServletHelperV6.modelsBySessionId;
        map.invalidate(syncSessionId);
        final long remainingSyncs = map.size();
        log.info("After an explicit close, there are " + remainingSyncs + " syncs still running. Session ID: " + syncSessionId);
        map.cleanUp();
        if (syncWorker != null) {
            syncWorker.shutdown();
        }
    }
}
