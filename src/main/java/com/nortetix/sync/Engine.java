package com.nortetix.sync;
import com.nortetix.core.AppSettings;
import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.AggregatorLong;
import com.nortetix.data.IteratorComparator;
import com.nortetix.data.IteratorComparatorDissimilar;
import com.nortetix.data.MultiMap;
import com.nortetix.data.tuple.Pair;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.misc.infrastructure.MemUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.Bool;
import com.nortetix.shared.CollectionUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the main class for the sync engine. It uses the base database configuration of an instance of
 * {@link NodeConfiguration}.
 * <p>
 * Core class for syncing database records. Executes the changes, calling the
 * various callbacks at appropriate times.
 * <p>
 * This class contains most of the implementation of the
 * synchronization logic. It is responsible for reading data from
 * the various joins, and deciding what action to take.
 */
public abstract class Engine {

    public static Object debugObject;

    private static final Logger log = Logger.getLogger(Engine.class.getName());

    /**
     * Holds the synchronization metadata for all tables in the current configuration.
     */
    private final HsqlJoinStore syncJoinStore;

    /**
     * Contains configuration data for the sync.
     */
    private final NodeConfiguration mainConfiguration;

    /**
     * This field is the source of temporary negative sync IDs, counting down from -1.
     */
    private final AtomicInteger temporarySyncIds = new AtomicInteger(-1);
    /**
     * Collects the failures that ended a write: database exceptions, aborts, and runtime
     * exceptions raised while a write result was being processed.
     */
    private final List<Exception> fatalWriteExceptions = new LinkedList<>();
    /**
     * A node with no entry here is never scanned for deletions.
     */
    private final Map<Node, AccessibleCount> allAccessibleCounts;
    /**
     * The HSQL sync joins that are currently connected.
     */
    private final Set<HsqlSyncJoin> connectedJoins = new LinkedHashSet<>();

    /**
     * The sync start id taken from the node configuration.
     */
    @Nullable
    private final String syncStartId;

    private final Logger auditLogger;

    /**
     * The field is volatile so a change made through setLowMem is visible to other threads.
     */
    private volatile boolean lowMem = false;

    private Long databaseTimeout = null;

    private Long syncStartTimestamp = null;

    private AbortException abortException;

    private DebugTimer syncTimer;

    private long startTime;
    private SyncRun currentSync;
    private int additionalSyncCount = 0;

    Map<Integer, HsqlSyncJoin> hubPresyncJoins = null;

    // selects the smaller write batch size
    private volatile boolean isProgressModelRequested = false;

    private ExecutorService readWorker;

    /**
     * Runs both the event-data loading and the write task. This thread blocks on it for the first
     * and watches the second for inactivity.
     */
    private ExecutorService writeWorker;

    private ExecutorService deletionScanTasks;

    private String syncDescription = "";

    /**
     * May be null, and every use checks for that.
     */
    private OperationsSummary operationSummary = null;


    // The "prog_" variables hold the progress state of the current sync. They are guarded by prog_Lock and are
    // exposed to callers through getCurrentStatus() and getProgressModel().

    /**
     * Interval in milliseconds used to schedule the next tickle.
     */
    private static final int tickleFrequency = 5 * 60 * 1000;
    /**
     * Connections are refreshed at most every five minutes (300,000 ms), and only when this method
     * happens to be called. The next deadline is measured from when the refresh finishes.
     */
    private long nextTickle = System.currentTimeMillis() + tickleFrequency;


    private final Object prog_Lock = new Object();
    private BoundedRangeModel prog_RangeModel = null;
    private Long prog_WriteStartTimestamp = null;
    private String prog_CurrentStatus = "";
    // the maximum progress for the CURRENT NODEGROUP
    private Integer prog_maxForGroup = null;
    // number of completed operations for all PREVIOUS NODEGROUPS
    private int prog_finishedPreviousGroups = 0;
    private byte[] emergencyBuffer;
    private boolean showProgress = true;
    private final AtomicInteger prog_maxForGroupEstimate = new AtomicInteger(0);
    private final AtomicInteger prog_finishedForGroup = new AtomicInteger(0);
    private Long nextProgUpdate = null;

    public Engine(NodeConfiguration nodeConfig) throws SyncStoreException {
        super();

        syncJoinStore = nodeConfig.getSyncJoinStore();
        auditLogger = nodeConfig.getAuditLogger();

        this.mainConfiguration = nodeConfig;
        // The configuration is validated and the store is checked for writability at construction,
        // so a bad setup fails here rather than at the first sync.
        nodeConfig.validate();
        syncJoinStore.validateWritability();

        allAccessibleCounts = new ConcurrentHashMap<>(64);

        syncStartId = nodeConfig.getSyncStartId();
    }

    public void setOperationSummary(OperationsSummary operationSummary) {
        this.operationSummary = operationSummary;
    }

    protected void setCurrentStatus(final String bundleKey, Object[] objects, final boolean shouldLog) {
        synchronized (prog_Lock) {
            if (shouldLog) {
                // Single quotes are doubled because MessageFormat treats a lone apostrophe as the
                // start of a quoted section, which would print the text literally and hide any {n}
                // placeholders after it. The log line always uses the US bundle so logs read the
                // same on every machine.
                String logMessage = MessageFormat.format(
                        getStringOrBundleKey(resourceBundle_en, bundleKey).replace("'", "''"),
                        objects);
                // Append the write speed at most every 5 seconds once writing has started
                if (prog_WriteStartTimestamp != null
                        && (nextProgUpdate == null || System.currentTimeMillis() > nextProgUpdate)
                ) {
                    logMessage = logMessage + "\n" + getWriteSpeedMessage(true);
                    // This throttles the speed line in the log to at most once every 5,000 ms.
                    nextProgUpdate = System.currentTimeMillis() + 5000;
                }
                log.info(logMessage);
            }
            // The status shown to callers uses the default-locale bundle, unlike the log message
            // above, which uses the US bundle.
            prog_CurrentStatus = MessageFormat.format(getStringOrBundleKey(resourceBundle, bundleKey).replace("'", "''"), objects);
        }
    }

    public void setSyncDescription(String syncDescription) {
        this.syncDescription = syncDescription;
    }

    public String getSyncDescription() {
        return syncDescription;
    }

    public void close() throws InterruptedException {

        // The non-short-circuit | checks all three executors. If any one is null, none of them is
        // shut down.
        final boolean executorsNeverCreated = readWorker == null | writeWorker == null | deletionScanTasks == null;
        if (executorsNeverCreated) {
            // We never executed a sync, never created the Executors, therefore can't shut it down
            log.info("Executors were never created; will skip shutdown");
            return;
        }
        readWorker.shutdownNow();
        writeWorker.shutdownNow();
        deletionScanTasks.shutdownNow();

        // The && chain stops waiting once one executor times out, since shutdownNow was already
        // sent to all three. The worst-case wait is 3 × 120 s = 360 s.
        boolean didComplete = readWorker.awaitTermination(120, TimeUnit.SECONDS);
        didComplete = didComplete && writeWorker.awaitTermination(120, TimeUnit.SECONDS);
        didComplete = didComplete && deletionScanTasks.awaitTermination(120, TimeUnit.SECONDS);

        if (didComplete) {
            log.info("Engine closed cleanly; executors closed within time limit");
        }
        else {
            log.warning("Engine closed, but executors did not complete within time limit");
        }
    }

    protected NodeConfiguration getNodeConfiguration() {
        return mainConfiguration;
    }

    private String getStringOrBundleKey(final ResourceBundle whichBundle, final String bundleKey) {
        // A missing key falls back to the key text itself and logs a warning on every lookup.
        if (whichBundle.containsKey(bundleKey)) {
            return whichBundle.getString(bundleKey);
        }
        else {
            log.log(Level.WARNING, "No bundle definition for " + bundleKey);
            return bundleKey;
        }
    }

    private String getWriteSpeedMessage(final boolean forceEnglish) {
        synchronized (prog_Lock) {
            final Locale locale = forceEnglish ? Locale.US : Locale.getDefault();
            // Requires prog_WriteStartTimestamp to be non-null, because it is unboxed here. The
            // elapsed time is at least 1 ms, so the division below never divides by zero.
            final int timeSinceWriteStarted = (int) Math.max(1, System.currentTimeMillis() - prog_WriteStartTimestamp);
            final int finishedRecords = prog_finishedForGroup.get() + prog_finishedPreviousGroups;
            // For example, 1,500 records finished in 3,000 ms gives 1000 × 1500 / 3000 = 500.00
            // ops per second.
            final float opsPerSecond = 1000f * finishedRecords / timeSinceWriteStarted;

            final DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            final NumberFormat opsPerSecondFormat = NumberFormat.getNumberInstance(locale);
            opsPerSecondFormat.setMinimumFractionDigits(2);
            opsPerSecondFormat.setMaximumFractionDigits(2);
            final NumberFormat opsCompletedFormat = NumberFormat.getIntegerInstance(locale);

            final String timeString = timeFormat.format(new Date(prog_WriteStartTimestamp));
            final String opsCompleteString = opsCompletedFormat.format(finishedRecords);
            final String opsPerSecondString = opsPerSecondFormat.format(opsPerSecond);

            if (forceEnglish) {
                // ResourceBundle.getString throws MissingResourceException if the key is absent.
                // Unlike getStringOrBundleKey, there is no fallback to the key here.
                return MessageFormat.format(resourceBundle_en.getString("status.writeSpeedMessage").replace("'", "''"), timeString, opsCompleteString, opsPerSecondString);
            }
            else {
                return MessageFormat.format(resourceBundle.getString("status.writeSpeedMessage").replace("'", "''"), timeString, opsCompleteString, opsPerSecondString);
            }
        }
    }

    public final String getCurrentStatus() {
        synchronized (prog_Lock) {
            String result = prog_CurrentStatus;
            // The write speed is appended only while a sync is current and writing has started,
            // since getWriteSpeedMessage needs the start timestamp.
            if (currentSync != null && prog_WriteStartTimestamp != null) result += "\n" + getWriteSpeedMessage(false);
            return result;
        }
    }

    public void setLowMem(boolean lowMem) {
        log.info("lowMem set to " + lowMem);
        this.lowMem = lowMem;
    }

    public Long getDatabaseTimeout() {
        return databaseTimeout;
    }

    public static boolean isPresyncLockAvailable() {
        // This only probes the lock and releases it at once, so the answer may be stale by the
        // time the caller acts. A ReentrantLock also succeeds for a thread that already holds it,
        // so that thread always gets true.
        if (presyncLock.tryLock()) {
            presyncLock.unlock();
            return true;
        }
        return false;
    }

    public void setDatabaseTimeout(@Nullable Long databaseTimeout) {
        this.databaseTimeout = databaseTimeout;
    }

    /**
     * <p>Returns a bounded range model reflecting the progress of the current sync. The maximum and value are
     * refreshed from the current progress state on each call.</p>
     * <p>This model can be used in conjunction with UI components like {@link javax.swing.JProgressBar} or
     * {@link javax.swing.JSlider} to track the progress of the sync in a graphical way. </p>
     * <p>The syncing status text can be retrieved using {@link #getCurrentStatus()}. </p>
     *
     * @return A bounded range model that can be used as a progress, or {@code null} if the maximum is zero.
     */
    public final BoundedRangeModel getProgressModel() {
        synchronized (prog_Lock) {

            // The flag is set even when this call returns null.
            isProgressModelRequested = true;

            // The exact maximum is preferred over the running estimate, and earlier groups are
            // added to both the maximum and the value. For example, with 200 done in previous
            // groups, an estimate of 50 and 10 finished, the maximum is 250 and the value is 210.
            Integer max = prog_maxForGroup;
            if (max == null) max = prog_maxForGroupEstimate.intValue();
            max += prog_finishedPreviousGroups;
            // The model is dropped when there is nothing to track. A later call with a non-zero
            // maximum creates a fresh model, so a component still bound to the old one stops
            // updating.
            if (max == 0) {
                // Nothing to track yet, so there is no progress model
                prog_RangeModel = null;
            }
            else {
                // The same model instance is reused across calls so a bound progress bar sees each
                // update. DefaultBoundedRangeModel clamps a value above the maximum.
                if (prog_RangeModel == null) prog_RangeModel = new DefaultBoundedRangeModel();
                prog_RangeModel.setMaximum(max);
                int newValue = prog_finishedForGroup.get() + prog_finishedPreviousGroups;
                prog_RangeModel.setValue(newValue);
            }

        }
        return prog_RangeModel;
    }

    /**
     * Holds a sync lock together with a description of the sync that holds it.
     * syncDescription is set only after the lock is acquired and is read by a sync that fails to
     * get it.
     */
    private static class SyncLockInfo {
        Lock lockObject;
        String syncDescription;

        private SyncLockInfo(final Lock lockObject) {
            this.lockObject = lockObject;
        }
    }

    public void doSync() throws AbortException, InitialSyncModeUnspecifiedException, DatabaseException {
        // Detailed timing is enabled only by the com.nortetix.devmode system property.
        // Try-with-resources closes the timer even when the sync throws.
        boolean detailedDebugTimer = Boolean.parseBoolean(System.getProperty("com.nortetix.devmode", "false"));
        try (DebugTimer dt = new DebugTimer("Initial sync setup", detailedDebugTimer, Level.CONFIG)) {
            doSync(dt);
        }
    }

    /**
     * Per-node record counts. The count may be null, and filtered records whether the node hides
     * some records.
     * count is the filtered total and may be null. getSyncObjects uses these totals only when
     * count and unfilteredCount are both non-null.
     */
    private static class AccessibleCount {
        /**
         * Null means the count is unknown, and no deletion scan can run.
         */
        @Nullable
        Long count;
        Long unfilteredCount;
        boolean filtered;


        public AccessibleCount(@Nullable Long count, boolean filtered, Long unfilteredCount) {
            this.count = count;
            this.filtered = filtered;
            this.unfilteredCount = unfilteredCount;
        }

        @Override
        public String toString() {
            // The output leaves out unfilteredCount.
            return "AccessibleCount{" +
                    "count=" + count +
                    ", filtered=" + filtered +
                    '}';
        }
    }

    /**
     * Returns every {@link HubCorrection} held for the given spoke. The default implementation returns an empty list.
     *
     * @param spoke The spoke whose corrections are requested
     * @return The hub corrections held for this spoke; the default implementation is empty.
     */
    @NotNull
    protected Collection<HubCorrection> hubCorrectionsFrom(@NotNull final NodeReference spoke) {
        return Collections.emptyList();
    }

    /**
     * Notification that an offered {@link HubCorrection} was judged. The default implementation does nothing.
     *
     * @param spoke The spoke the correction was offered for
     * @param offered The correction that was offered to this spoke
     * @param outcome The outcome for this correction
     */
    protected void hubCorrectionDone(@NotNull final NodeReference spoke, @NotNull final HubCorrection offered,
                                             @NotNull final HubCorrectionOutcome outcome) {
    }

    /**
     * The result given to hubCorrectionDone for each offered hub record. NOT_YET is used wherever
     * the record is tried again next sync. NOT_CORRECTABLE is used where there is nothing to
     * correct or the write was refused.
     */
    public enum HubCorrectionOutcome {
        CORRECTED,
        NOT_CORRECTABLE,
        NOT_YET
    }

    /**
     * A correction held on the hub: the sync id it relates to and the affected field names.
     */
    public record HubCorrection(long syncId, @NotNull Set<String> fields) {
    }

    /**
     * Counts per hub table are updated from several threads, so every access is synchronized. With
     * armed 5 and rewritten 3, toString reports 2 as not written.
     */
    static class ForeignKeyTally {
        private int armed;
        private int rewritten;

        synchronized void countArmed() {
            armed++;
        }

        synchronized void countRewritten() {
            rewritten++;
        }

        @Override
        public synchronized String toString() {
            // Operations not written are armed minus rewritten. For example, 10 armed and 7
            // rewritten gives 3 not written.
            return armed + " operations had an unresolved foreign key (" + rewritten + " re-written on the second pass, " + (armed - rewritten) + " not written)";
        }
    }

    /**
     * Identifies a correction by node and sync id.
     * Equality uses node and syncId, so a second request for the same pair finds the first one.
     * Equality covers both the node and the syncId, so the same syncId in two nodes gives two
     * separate keys.
     */
    private record CorrectionKey(Node node, long syncId) {
    }

    /**
     * A correction request for a damaged node and sync id, collecting the node ids of its counterparts.
     */
    private static final class CorrectionRequest {
        final NodeReference damagedNode;
        final long syncId;
        final Object ownData;
        // counterpartNodeId keyed by counterpartRef; the first id recorded for a counterpart is kept
        private final Map<NodeReference, String> counterpartNodeIds = new LinkedHashMap<>();

        CorrectionRequest(final NodeReference damagedNode, final long syncId, final Object ownData) {
            this.damagedNode = damagedNode;
            this.syncId = syncId;
            this.ownData = ownData;
        }

        /**
         * Synchronized because notes may arrive from several threads at once, as the concurrent
         * maps in SyncRun allow.
         */
        synchronized void addCounterpart(final NodeReference nodeRef, final String nodeId) {
            counterpartNodeIds.putIfAbsent(nodeRef, nodeId);
        }

        synchronized Map<NodeReference, String> counterparts() {
            // This returns a copy taken under the lock, in insertion order, so callers can iterate
            // without holding the lock.
            return new LinkedHashMap<>(counterpartNodeIds);
        }
    }

    /**
     * Sentinel value marking a field write that is to be skipped.
     * Sentinel compared by identity (==), never by equals. A data-array entry that is this object
     * means the field is not written. Batches holding it are refused with an IllegalStateException
     * when the node's database does not allow skipping fields.
     */
    public static final Object SKIP_FIELD_WRITE = new Object() {
        @Override
        public String toString() {
            return "SKIP_FIELD_WRITE";
        }
    };

    /**
     * The lock is static, so it is shared by every Engine instance in the JVM.
     */
    private static final Lock presyncLock = new ReentrantLock();

    /**
     * Sync lock information keyed by name.
     */
    private static final Map<String, SyncLockInfo> syncJoinLocks = new HashMap<>();

    /**
     * ONE_DAY is 86,400,000 ms and TEN_MINUTES is 600,000 ms. The L suffixes keep the arithmetic
     * in long.
     */
    private static final long ONE_DAY = 1000L * 60L * 60L * 24L;
    private static final long TEN_MINUTES = 1000L * 60L * 10L;


    @SuppressWarnings("WeakerAccess")
    public static final String DELETION_SCANNING_AUTO = "auto";
    @SuppressWarnings("WeakerAccess")
    public static final String DELETION_SCANNING_NEVER = "never";
    @SuppressWarnings("WeakerAccess")
    public static final String DELETION_SCANNING_SPOKETOHUB = "spokeToHub";
    @SuppressWarnings("WeakerAccess")
    public static final String DELETION_SCANNING_ALWAYS = "always";


    private volatile boolean syncFinished = false;

    /**
     * The default-locale bundle is resolved once at class load, so a later Locale.setDefault does
     * not change it.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.sync.sync");
    private static final ResourceBundle resourceBundle_en = ResourceBundle.getBundle("com.nortetix.sync.sync", Locale.US);

	/**
	 * Prepares joins that are in initial sync, then repeats SyncRuns until no further run is
	 * requested. Saves the join store and stops the worker pools on exit.
	 */
	public void doSync(DebugTimer dt) throws AbortException, InitialSyncModeUnspecifiedException, DatabaseException {

		syncTimer = dt;
		startTime = System.currentTimeMillis();
		log.info("Engine.doSync() on thread " + Thread.currentThread().getName());

		try {
			memoryCheck("Sync entry point", Level.INFO);
			syncJoinStore.preSyncValidate();
			// The Engine can run doSync more than once, so errors and counts from a previous sync
			// are cleared first.
			fatalWriteExceptions.clear();
			allAccessibleCounts.clear();
			// The presync fills the hub counts cleared above, so it is run again on each doSync.
			hubPresyncJoins = null;
			this.readWorker = Executors.newCachedThreadPool(new MyThreadFactory("Read tasks (" + syncDescription + ")", true));
			this.writeWorker = Executors.newCachedThreadPool(new MyThreadFactory("Write tasks (" + syncDescription + ")", true));
			this.deletionScanTasks = Executors.newCachedThreadPool(new MyThreadFactory("Scan database for deletions (" + syncDescription + ")"));

			syncTimer.markTime("Save syncJoinStore prior to sync");
			// The store is saved before any join is changed.
			syncJoinStore.save(true);

			syncTimer.markTime("Creating writeExecutor");

			syncTimer.markTime("Establish node group dependencies");

			List<NodeGroup> nodeGroupsInSyncOrder = mainConfiguration.getNodeGroupsInSyncOrder();

			// verify that an initial sync mode is set on appropriate joins
			syncTimer.markTime("Checking to see if initial sync mode " + mainConfiguration.getInitialSyncMode() + " is valid");
			throwInitialSyncExceptionIfNeeded(mainConfiguration);

			try {
				syncTimer.markTime("Check initial sync status");

				final MultiMap<NodeReference, Operation> initialSyncOperations = new MultiMap<>();

				boolean didObtainPresyncLock = false;

				try {
					// prepare each syncstate
					for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {
						for (HsqlSyncJoin syncJoin : mainConfiguration.getJoinsForGroup(eachGroup)) {
							final Database spokeDatabase = syncJoin.getSpokeNodeRef().getNode().getDatabase();
							syncJoin.setDbDownloadDate(spokeDatabase.getDbDownloadDate());

							if (syncJoin.isInitialSync()) {
								log.info("== Initial sync for " + syncJoin + " ==");

								if (! didObtainPresyncLock) {
									// The lock is static, so only one Engine in the JVM sets up
									// initial sync at a time. tryLock is tried first so the
									// warning is logged only when another engine holds it;
									// lockInterruptibly lets a cancel abort the wait.
									if (! presyncLock.tryLock()) {
										log.warning("presyncLock is in use; waiting until it becomes available...");
										try {
											presyncLock.lockInterruptibly();
											log.info("presyncLock obtained; proceeding");
										} catch (InterruptedException e) {
											throw new AbortException("Sync was canceled while waiting to obtain presyncLock", true, e);
										}
									}
								}
								// Set only after the lock is held, so if the wait is interrupted
								// the finally block does not unlock a lock it never took. The lock
								// is taken at most once per doSync, however many joins are in
								// initial sync.
								didObtainPresyncLock = true;

								tickleDatabaseConnections();

								boolean isSpokeEmpty = syncJoin.getSpokeNodeRef().isEmpty();

								if (isSpokeEmpty) {
									log.info("Spoke is empty; don't set up initial sync data for " + syncJoin);
									// An empty spoke needs no initial sync data; -1 marks the join
									// as having no download date.
									syncJoin.setDbDownloadDate(- 1L);
								} else {
									if (operationSummary != null) {
										operationSummary.setInitialSync(true);
									}

									final Node hubNode = syncJoin.getHubNodeRef().getNode();
									Node targetNode = syncJoin.getSpokeNodeRef().getNode();
									InitialSyncMode initialSyncMode = (syncJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords) ?
										InitialSyncMode.rebuildSyncData :
											syncJoin.getInitialSyncMode();

									if (initialSyncMode == InitialSyncMode.spokeIsDuplicate) {
										this.doHubPresyncIfNeeded();
										logAndMarkTime(Level.INFO, "== Copying spoke SyncJoins from hub for group " + eachGroup.getHubTableName() + " ==");
										setCurrentStatus("status.settingUpSyncDatabaseFor", new Object[] {targetNode}, true);

										long creationThreshold;
										// Both thresholds equal the download date moved back by
										// the hub offset; e.g. a download at T on a hub that is
										// not time-zone aware gives T - 86,400,000 ms.
										long modstampThreshold = creationThreshold = syncJoin.getDbDownloadDate() + getDbDownloadThresholdOffset(hubNode.getDatabase());
										memoryCheck("Copying state from hub for duplicate spoke", Level.INFO);
										// doHubPresyncIfNeeded runs before this read;
										// hubPresyncJoins starts out null.
										syncJoin.copyStateFromHub(hubPresyncJoins.get(eachGroup.getTableId()), creationThreshold);

										// Operations queued here in initialSyncOperations are
										// written at the start of the first SyncRun.
										Engine.this.adjustSyncJoinForRecentChanges(syncJoin, modstampThreshold, creationThreshold, initialSyncOperations, initialSyncMode);

										long startingTimestamp = creationThreshold;
										// Later syncs look for changes from this threshold onward.
										syncJoin.setLastSyncTimestamp(startingTimestamp, null, null, true);

									} else if (initialSyncMode == InitialSyncMode.rebuildSyncData) {
										// developer-managed sync
										final boolean isDeveloperManaged = hubNode.isUUID();
										final boolean supportsAlternateId = hubNode instanceof NodeAlternateId && ((NodeAlternateId) hubNode).supportsAlternateId();

										if (!isDeveloperManaged && !supportsAlternateId) {
											// this method is not supported for other types of identifiers
											throw new AbortException("Rebuilding sync data is currently only supported with developer-managed keys.", false);
										}
										log.warning("Rebuilding sync data for developer-managed / alternateId nodes in group " + eachGroup);
										// if we're erasing the spoke, we don't bother
										// copying data
										long creationThreshold, modstampThreshold;
										if (syncJoin.getInitialSyncMode() == InitialSyncMode.eraseSpoke || syncJoin.getInitialSyncMode() == InitialSyncMode.matchById
										    || (syncJoin.getInitialSyncMode() == InitialSyncMode.rebuildSyncData
										        && ! "sinceLastSuccess".equalsIgnoreCase(AppSettings.getSharedInstance().getProperty("rebuildScanningCutoff")))) {
											// A value of -1 means no cutoff: nothing is copied
											// from the hub (see the check below) and every record
											// is scanned.
											creationThreshold = modstampThreshold = - 1L;

										} else {
											if (spokeDatabase.getLastSyncSuccess() == null && syncJoin.getInitialSyncMode() == InitialSyncMode.spokeIsDuplicate) {
												creationThreshold = modstampThreshold = syncJoin.getDbDownloadDate();
												log.info("lastSyncSuccess was empty; will use dbDownloadDate of " + new Date(creationThreshold));
											} else if (spokeDatabase.getLastSyncSuccess() == null) {
												modstampThreshold = creationThreshold = - 1L;
												log.info("Spoke database does not report last sync success; will scan all records");
											} else {
												long creationOffset = getDbDownloadThresholdOffset(hubNode.getDatabase());
												// use the larger of the hub and spoke offsets
												final long modificationOffset = Math.min(creationOffset, getDbDownloadThresholdOffset(spokeDatabase));

												modstampThreshold = spokeDatabase.getLastSyncSuccess() + modificationOffset;
												creationThreshold = spokeDatabase.getLastSyncSuccess() + creationOffset;
												log.info("lastSyncSuccess was " + new Date(spokeDatabase.getLastSyncSuccess()) +
													"; will use that instead of dbDownloadDate (" + new Date(syncJoin.getDbDownloadDate()) + "). modstampThreshold: " + new Date(modstampThreshold)
													+ "; creationThreshold: " + new Date(creationThreshold));
											}
										}
										this.doHubPresyncIfNeeded();
										// Hub state is copied only when a cutoff exists; with both
										// thresholds at -1 the join is rebuilt from a full scan.
										if (creationThreshold != - 1L || modstampThreshold != - 1L) {
											logAndMarkTime(Level.INFO, "== Copying spoke SyncJoins from hub for group " + eachGroup.getHubTableName() + " ==");
											setCurrentStatus("status.settingUpSyncDatabaseFor", new Object[] {targetNode}, true);
											memoryCheck("Copying state from hub to rebuild sync data", Level.INFO);
											syncJoin.copyStateFromHub(hubPresyncJoins.get(eachGroup.getTableId()), creationThreshold);
										}
										Engine.this.adjustSyncJoinForRecentChanges(syncJoin, modstampThreshold, creationThreshold, initialSyncOperations, initialSyncMode);

										syncJoin.setLastSyncTimestamp(creationThreshold, null, null, true);

									} else if (initialSyncMode == InitialSyncMode.dataCollector) {
										this.doHubPresyncIfNeeded();
										Engine.this.adjustSyncJoinForRecentChanges(syncJoin, - 1L, - 1L, initialSyncOperations, initialSyncMode);
										syncJoin.setLastSyncTimestamp(- 1L, null, null, true);

									} else {
										final boolean isDeveloperManaged = hubNode.isUUID();
										if (initialSyncMode == InitialSyncMode.matchById || (initialSyncMode == InitialSyncMode.mergeRecords && (isDeveloperManaged))) {
											this.doHubPresyncIfNeeded();
											Engine.this.adjustSyncJoinForRecentChanges(syncJoin, - 1L, - 1L, initialSyncOperations, initialSyncMode);

										} else if (initialSyncMode == InitialSyncMode.mergeRecords) {
											throw new AbstractMethodError("mergeRecords initial sync mode is no longer supported. Use rebuildSyncData instead.");
										}
									}

									if (initialSyncMode == InitialSyncMode.eraseSpoke) {
										// Erasing is done only while the sync join is still empty;
										// the log message below explains why a non-empty join is
										// left alone.
										boolean spokeSyncJoinIsEmpty = syncJoin.getSize(false) == 0L;

										if (spokeSyncJoinIsEmpty) {
											try {
												log.info("Deleting all records from the spoke on initial sync, initialSyncMode = eraseSpoke");
												setCurrentStatus("status.deletingOldRecords", new Object[] {targetNode}, true);
												auditLogger.warning("Will delete all records from " + targetNode);
												syncJoin.getSpokeNodeRef().deleteAll();

												if (mainConfiguration.isRecoveryNeededForAnyDatabase()) {
													log.info("Disabling recovery mode. Since we're deleting spoke, recovery mode is irrelevant");
													// Recovery data refers to records that were just
													// deleted, so it is dropped.
													mainConfiguration.clearRecoveryDatabases();
												}

												// The initial flag is cleared only after deleteAll
												// succeeds; if the node does not support it, the
												// join stays in initial sync and records are added.
												syncJoin.setInitialSync(false);
											} catch (UnsupportedOperationException e) {
												log.log(Level.WARNING, syncJoin.getSpokeNodeRef() + " does not support the deleteAll() method - we will add new records to it, which might cause duplication.");
											}
										} else {
											log.info("This is an initial sync on a spoke device where the initialSyncMode is eraseSpoke, but the sync join contains records, so we'll assume that it has been partially synced and continue. Otherwise, deleting the records in the spoke but leaving them in the SyncJoin would later lead to deletions on the hub.");
										}
									}
								}
							} // if joins are in initial mode
						} // join loop
					} // nodeGroup loop
				} finally {
					// Released once all joins are prepared, before any SyncRun starts, so other
					// engines are blocked only during setup.
					if (didObtainPresyncLock) {
						presyncLock.unlock();
					}
				}

				// update with current status *after* initial sync has
				// been determined
				if (operationSummary != null) {
					operationSummary.setRecoveryMode(mainConfiguration.isRecoveryNeededForAnyDatabase());
				}

				boolean keepSyncing = false;

				do {
					if(keepSyncing){
						log.info("Starting another sync run after the first one; this is usually caused by a long sync or by the customization script modifying a record that needs to be re-synced immediately.");
					}

					logAndMarkTime(Level.FINE, "Starting new SyncRun");
					currentSync = new SyncRun(mainConfiguration);

					// Run the operations queued up during initial sync setup before the sync run itself
					if (! initialSyncOperations.isEmpty()) {
						log.info("== Running initialSyncOperations queued up during adjustSyncJoinForRecentChanges ==");
						int opCount = initialSyncOperations.values().stream().mapToInt(Collection::size).sum();
						// The initial capacity of four futures per operation only sizes the list;
						// it grows if more futures are added.
						Collection<Future<?>> resultFutures = new ArrayList<>(opCount * 4);
						currentSync.writeOperations(initialSyncOperations, resultFutures, false, true, OperationType.values());
						// The initial operations are run by themselves, so second-pass work they
						// leave behind is discarded rather than carried into the sync run.
						currentSync.secondPassOperations.clear();

						waitForSyncJoinOperations(resultFutures);
						logAndMarkTime(Level.CONFIG, "Finished initialSyncOperations");

						// Cleared so the queued operations run only once, on the first pass of the
						// loop.
						initialSyncOperations.clear();
					}

					if (keepSyncing){
						// Repeat runs read headers only.
						currentSync.setHeadersOnly(true);
					}

					setCurrentStatus("status.startingSyncEngine", null, true);

					try {
						currentSync.doSync();
						keepSyncing = currentSync.isAdditionalSyncNeeded();

						if (keepSyncing) {
							// unflag recovery databases before the next sync run
							mainConfiguration.clearRecoveryDatabases();

							log.fine("doSync returned true; will run again.");
							if (mainConfiguration.getHubDatabase() != null) {
								// Caches are dropped so the next run sees the records changed
								// during this one.
								mainConfiguration.getHubDatabase().invalidateCaches();
							}
							for (Database database : mainConfiguration.getSpokeDatabases()) {
								database.invalidateCaches();
							}
						}

					} catch (OutOfMemoryError e) {
						System.gc();
						System.gc();

						log.log(Level.SEVERE, "Ran out of memory even after setting lowMem(true). Re-throwing exception!", e);
						// The error is always rethrown after the collection attempts; the loop
						// does not retry.
						throw e;
					}
				} while (keepSyncing);
			} finally {
				// Runs on success or failure, so timings are logged, the store is saved and the
				// workers are stopped even when a run throws.
				StringBuilder sb = new StringBuilder();
				String delimiter = "";
				int hubNodeTime = 0, spokeNodeTime = 0;

				// collect node timings, slowest joins first, split into hub and spoke totals
				{
					List<HsqlSyncJoin> allActiveJoins = new ArrayList<>(syncJoinStore.getAllActiveJoins());
					// Sorts joins by the total of their nodes' timers, largest first.
					allActiveJoins.sort(Comparator.comparingInt((final HsqlSyncJoin syncJoin1) -> syncJoin1.getNodes().stream().mapToInt(NodeReference::getTimerTotal).sum()).reversed());
					for (final HsqlSyncJoin syncJoin : allActiveJoins) {
						for (final NodeReference nodeReference : syncJoin.getNodes()) {
							if (operationSummary != null) {
								operationSummary.addNode(nodeReference);
							}
							final String s = nodeReference.getTimers();
							int timeForNode = nodeReference.getTimerTotal();
							if (nodeReference.isHub()) {
								hubNodeTime += timeForNode;
							} else {
								spokeNodeTime += timeForNode;
							}
							if (! StringUtils.isEmpty(s)) {
								sb.append(delimiter).append(s);
								delimiter = StringUtils.CR;
							}
						}
					}
				}
				long engineDuration = System.currentTimeMillis() - startTime;
				log.info("== Sync node speeds for syncStartId " + syncStartId + " ==" + StringUtils.CR + sb + StringUtils.CR + "Total time for nodes: " + (hubNodeTime + spokeNodeTime) + StringUtils.CR
				 + "Total time for engine: " + engineDuration + StringUtils.CR);
				logAndMarkTime(Level.INFO, "Saving SyncJoinStore");
				boolean clearActiveJoins = true;
				syncJoinStore.save(clearActiveJoins);

				synchronized (prog_Lock) {
					// Cleared under prog_Lock so progress readers do not see a write start time
					// left over from this sync.
					prog_WriteStartTimestamp = null;
				}
				// shutdown stops new tasks but does not wait for running ones.
				readWorker.shutdown();
				writeWorker.shutdown();
				deletionScanTasks.shutdown();
			}
		} finally {
			// Set even when the sync throws; volatile so other threads see it without locking.
			syncFinished = true;
			log.info("Finished Engine.doSync() on thread " + Thread.currentThread().getName());
		}
	} // doSync()

	static long getDbDownloadThresholdOffset(Database database) {
		// Offsets are negative so that adding them moves a timestamp back in time: 10 minutes
		// (-600,000 ms) for a time-zone-aware database, otherwise a full day (-86,400,000 ms) to
		// absorb time-zone skew.
		return - (database.isTimeZoneAware() ? TEN_MINUTES : ONE_DAY);
	}

    /**
     * Compares the spoke records modified since modstampThreshold with the hub's pre-sync join. Matching records
     * are added to the sync join; spoke records that exist on the hub but are filtered out there, or that
     * do not match in matchById mode, are queued for deletion from the spoke (or added to the sync join
     * if the spoke is read-only).
     *
     * @param syncJoin
     * @param modstampThreshold
     * @param creationThreshold
     * @param initialSyncOperations
     * @param initialSyncMode
     * @throws DatabaseException
     * @throws AbortException
     */
    private void adjustSyncJoinForRecentChanges(
            HsqlSyncJoin syncJoin,
            long modstampThreshold,
            long creationThreshold,
            MultiMap<NodeReference, Operation> initialSyncOperations,
            InitialSyncMode initialSyncMode)
            throws DatabaseException, AbortException {
        NodeReference spokeNodeRef = syncJoin.getSpokeNodeRef();
        // hubPresyncJoins must be filled, keyed by table ID, before this method runs. A missing
        // entry is treated as a state error.
        HsqlSyncJoin presyncJoin = hubPresyncJoins.get(syncJoin.getTableId());
        if (presyncJoin == null) {
            throw new IllegalStateException("No hub pre-sync join could be found for tableId " + syncJoin.getTableId());
        }
        Node spokeNode = spokeNodeRef.getNode();

        logAndMarkTime(Level.INFO, "adjustSyncJoinForRecentChanges for node " + spokeNode
                + " since " + new SimpleDateFormat("HH:mm:ss.SSS M/d/yyyy").format(new Date(modstampThreshold)) + " (adjusted for client offset)"
                + "; initialSyncMode: " + initialSyncMode + "; presyncJoin ID: " + presyncJoin.getJoinId()
        );

        Map<String, String> hubHashes = new LinkedHashMap<>();
        {
            NodeReference hubNodeRef = syncJoin.getHubNodeRef();
            Node hubNode = hubNodeRef.getNode();
            // Hub data is fetched for rebuildSyncData and matchById. It is fetched for
            // spokeIsDuplicate only when the hub's reconciliation etag requires data.
            boolean includeData =
                    initialSyncMode == InitialSyncMode.rebuildSyncData ||
                            initialSyncMode == InitialSyncMode.matchById ||
                            ((initialSyncMode == InitialSyncMode.spokeIsDuplicate) && hubNode.reconciliationEtagRequiresData());
            boolean skipContentMatching = false;
            if (includeData) {
                String skipContentMatchingLayoutsString = AppSettings.getSharedInstance()
                        .getProperty("skipContentMatchingLayouts", "");
                Set<String> skipContentMatchingLayouts = Arrays.stream(skipContentMatchingLayoutsString.split(","))
                        .map(String::trim).map(String::toLowerCase).collect(Collectors.toSet());
                if (!skipContentMatchingLayouts.isEmpty()) {
                    log.info("skipContentMatchingLayouts: " + skipContentMatchingLayouts);
                }
                // Layout names in the setting are comma-separated and compared case-insensitively,
                // after trimming, against the hub node's name.
                if (skipContentMatchingLayouts.contains(hubNode.getName().toLowerCase())) {
                    log.warning("Skipping content matching for " + hubNodeRef.getNode()
                            + " because it is specifically excluded in the context.xml skipContentMatchingLayouts setting");
                    includeData = false;
                    skipContentMatching = true;
                } else {
                    log.info("Will fetch all data from " + hubNodeRef.getNode().getName() + " in order to do content matching");
                }
            }
            Map<String, String> hubAlternateIdToNodeId;
            if (includeData) {
                log.info("Fetching all data from hub node " + hubNode.getName() + " since " + new Date(modstampThreshold)
                        + " to build hash table for spoke comparisons");
                SyncObjectStream hubObjectStream = hubNodeRef.getModificationsSince(modstampThreshold,
                        null /* availableHubIds */, true, true /* includeData */, true);
                // If the hub node and the spoke node both use UUIDs, no need to search for hub records by alternate ID
                if (hubNode.isUUID() && spokeNode.isUUID()) {
                    hubAlternateIdToNodeId = null;
                } else if ((hubNode instanceof NodeAlternateId) && ((NodeAlternateId) hubNode).supportsAlternateId()) {
                    // An estimate of -1 means the count is unknown, so the map starts at the
                    // default size.
                    hubAlternateIdToNodeId = hubObjectStream.getObjectCountEstimate() == -1 ?
                            new HashMap<>() : new HashMap<>(hubObjectStream.getObjectCountEstimate());
                } else {
                    hubAlternateIdToNodeId = null;
                }
                while (hubObjectStream.hasNext()) {
                    SyncObject hubObject = hubObjectStream.next();
                    hubHashes.put(hubObject.getNodeID(), hubNode.hashForDataObject(hubObject.getData(), true, hubObject.getNodeID(), false));
                    if (hubAlternateIdToNodeId != null) {
                        ((NodeAlternateId) hubNode).alternateIdForObject(hubObject.getData(), hubNode)
                                .ifPresent(alternateId -> hubAlternateIdToNodeId.put(alternateId, hubObject.getNodeID()));
                    }
                    // Hub data is freed right after hashing. Only hashes and alternate IDs stay in
                    // memory.
                    hubNode.free(hubObject.getData());
                }
            } else {
                hubAlternateIdToNodeId = null;
            }

            // Spoke etags are only fetched together with the data used for content comparison
            boolean includeEtag = includeData;
            SyncObjectStream syncObjectStream = spokeNodeRef.getModificationsSince(modstampThreshold,
                    null, includeEtag, includeData, true);
            int countEstimate = syncObjectStream.getObjectCountEstimate();
            log.info("Found " + countEstimate + " objects in spoke node " + spokeNode
                    + " modified since cutoff date; will compare them to see if they match records on the hub.");

            // Used to print "10%..., 20%..., " status, based on an estimate from getObjectCountEstimate().
            int matchingNoChangeCount = 0;
            int matchingChangedCount = 0;
            int nonMatchingCount = 0;
            int reportingIncrement = countEstimate / 100;
            int nextReport = reportingIncrement;
            // Progress is reported only when the estimate is 10000 or more. With an estimate of
            // 25000 the increment is 250, so a status line goes out after every 250 matched
            // records. With 5000 the increment is 50, which is below 100, and reporting is
            // switched off. An unknown estimate of -1 gives an increment of 0 and is switched off
            // the same way.
            if (nextReport < 100) nextReport = Integer.MAX_VALUE;

            // An AccessibleCount must already be recorded for the hub node, or this lookup fails
            // on the next line.
            AccessibleCount accessibleCount = allAccessibleCounts.get(hubNode);
            //noinspection ConstantConditions
            boolean hubIsFiltered = accessibleCount.filtered;
            log.info("hub node '" + hubNode + " is filtered: " + hubIsFiltered);

            Collection<Future<?>> resultFutures = new ArrayList<>();

            // The join store stays locked for the whole spoke scan and the delete handling. The
            // futures collected here are waited on only after the lock is released.
            synchronized (syncJoinStore) {
                Set<Long> extraInsertOrders = new HashSet<>();
                boolean isHubUUID = hubNode.isUUID();
                List<Pair<SyncObject, SyncObject>> definitelyDelete = new LinkedList<>();
                Map<String, SyncObject> maybeDelete = new LinkedHashMap<>();
                boolean didLogHashString = false;
                while (syncObjectStream.hasNext()) {
                    SyncObject spokeObject;
                    try {
                        spokeObject = syncObjectStream.next();
                    } catch (Exception e) {
                        // Spokes with the writeOnlyRelaxed direction skip records that cannot be read
                        if (mainConfiguration.getSyncDirection(spokeNode) == SyncDirection.writeOnlyRelaxed) {
                            continue;
                        }
                        throw e;
                    }

                    String spokeNodeId = spokeObject.getNodeID();
                    if (spokeNodeId == null) {
                        throw new AbortException("Received an empty nodeId from spoke node '" + spokeNode + "'." +
                                " This problem must be fixed.", false);
                    }

                    SyncState hubState = presyncJoin.getSyncStateForNodeId(spokeNodeId, true);
                    final boolean isMatchingRecord;
                    // Without a hub state and without an alternate-ID map there is no way to match
                    // this record. An insert order of -1 skips the uniqueness check.
                    if ((hubState == null) && (hubAlternateIdToNodeId == null)) {
                        isMatchingRecord = false;
                        // This record has no match on the hub, so its insert order must be unique on the spoke
                        if ((spokeObject.getInsertOrder() != -1) && !extraInsertOrders.add(spokeObject.getInsertOrder())) {
                            throw new AbortException("Spoke node " + spokeNode + " is returning a duplicate insert order: " + spokeObject.getInsertOrder(), false);
                        }
                    } else if (!isHubUUID || !spokeNode.isUUID() || (hubState == null)) {
                        Long hubCreationstamp = presyncJoin.getHubCreationstamp(spokeNodeId);
                        if ((hubState != null) && (hubCreationstamp == null)) {
                            throw new IllegalStateException("hubState is not null, but hubCreationstamp is null. hubState: " + hubState);
                        }
                        // A hub creationstamp of -1 means the hub has none, and the record is then
                        // treated as a match. The hubState null check comes first, so a null
                        // hubCreationstamp is never unboxed for the comparison.
                        if ((hubState == null) || ((hubCreationstamp != spokeObject.getCreationTimestamp()) && (hubCreationstamp != -1))) {
                            if (hubAlternateIdToNodeId != null) {
                                Optional<String> spokeAlternateIdOptional;
                                // If the spoke cannot compute an alternate ID itself, let the hub node compute it
                                if ((spokeNode instanceof NodeAlternateId) && ((NodeAlternateId) spokeNode).supportsAlternateId()) {
                                    spokeAlternateIdOptional = ((NodeAlternateId) spokeNode).alternateIdForObject(spokeObject.getData(), spokeNode);
                                } else {
                                    // The hub computes the alternate ID from the spoke's data,
                                    // with the spoke passed as the node argument. This cast is
                                    // reached only when hubAlternateIdToNodeId is non-null, and
                                    // that requires the hub to be a NodeAlternateId.
                                    spokeAlternateIdOptional = ((NodeAlternateId) hubNode).alternateIdForObject(spokeObject.getData(), spokeNode);
                                }

                                if (spokeAlternateIdOptional.isPresent()) {
                                    String hubNodeId = hubAlternateIdToNodeId.get(spokeAlternateIdOptional.get());
                                    if (hubNodeId == null) {
                                        isMatchingRecord = false;
                                        log.info("hubCreationTimestamp " + hubCreationstamp + " does not match syncObjectCreationTimestamp "
                                                + spokeObject.getCreationTimestamp() + " for nodeId " + spokeNodeId
                                                + " and no alternative ID in the hub matches the alternative spoke ID ('" + spokeAlternateIdOptional.get()
                                                + "'); will treat as a distinct object (not copying to SyncJoin)");
                                    } else {
                                        // From here on, hubState and hubNodeId refer to the hub
                                        // record found by alternate ID, so the join can pair two
                                        // different nodeIds.
                                        hubState = presyncJoin.getSyncStateForNodeId(hubNodeId, true);
                                        if (hubState == null) {
                                            throw new IllegalStateException("Hub nodeId '" + hubNodeId + "', looked up from alternate ID '"
                                                    + spokeAlternateIdOptional.get() + "', does not exist in the pre-sync join. "
                                                    + "This is a programming error, all hub node IDs should exist in the pre-sync join.");

                                        }
                                        isMatchingRecord = true;
                                    }
                                } else {
                                    isMatchingRecord = false;
                                    log.info("hubCreationTimestamp " + hubCreationstamp + " does not match syncObjectCreationTimestamp " + spokeObject.getCreationTimestamp()
                                            + " for nodeId " + spokeNodeId + " and no alternative ID is available for the hub; will treat as a distinct object (not copying to SyncJoin)");
                                }
                            } else {
                                isMatchingRecord = false;
                                log.info("hubCreationTimestamp " + hubCreationstamp + " does not match syncObjectCreationTimestamp " + spokeObject.getCreationTimestamp()
                                        + " for nodeId " + spokeNodeId + "; will treat as a distinct object (not copying to SyncJoin)");
                                // This record has no match on the hub, so its insert order must be unique on the spoke
                                if ((spokeObject.getInsertOrder() != -1) && !extraInsertOrders.add(spokeObject.getInsertOrder())) {
                                    throw new AbortException("Spoke node " + spokeNode + " is returning a duplicate insert order: " + spokeObject.getInsertOrder(), false);
                                }
                            }
                        } else {
                            // The creation timestamps match (or the hub has none)
                            isMatchingRecord = true;
                        }
                    } else {
                        isMatchingRecord = true;
                    }

                    if (isMatchingRecord) {
                        long hubInsertOrder = spokeObject.getInsertOrder();
                        // Modstamps are compared at whole-second precision. For example,
                        // 1700000000123 and 1700000000999 both divide down to 1700000000 and count
                        // as matching.
                        boolean modstampsMatch = (hubState.getModificationTimestamp() / 1000) == (spokeObject.getModificationTimestamp(false) / 1000);
                        String hubNodeId = hubState.getNodeId();

                        // A data-collector initial sync aborts on the first spoke record that
                        // matches the hub. Non-matching records never reach this check.
                        if (initialSyncMode == InitialSyncMode.dataCollector) {
                            throw new AbortException("For one-way syncs from spoke to hub, the spoke database cannot start off with records "
                                    + "that match existing records on the hub. The problem was first detected in the "
                                    + "'" + spokeNode.getName() + "' table. Try emptying all records from the spoke database and then sync again.", false);
                        }
                        // If the modstamps differ, compare content hashes instead
                        if (!modstampsMatch && includeData) {
                            String hubHash = hubHashes.get(hubNodeId);
                            String spokeHash = hubNode.hashForDataObject(spokeObject.getData(), false, hubNodeId, false);
                            if (hubHash != null && hubHash.equals(spokeHash)) {
                                modstampsMatch = true;
                            } else {
                                // Only the first hash mismatch is logged. The hub object has to be
                                // fetched again because its data was freed while the hashes were
                                // being built. The calls with a final true argument are made only
                                // for this logging.
                                if (!didLogHashString) {
                                    log.info("Logging first non-matching hash strings for hub nodeId: " + hubNodeId + " in node " + hubNode + " with spoke modification timestamp " + new Date(spokeObject.getModificationTimestamp(false)) + ". First log is hub hash, second log is spoke hash");
                                    LinkedHashMap<String, SyncObject> map = new LinkedHashMap<>(1);
                                    map.put(hubNodeId, null);
                                    hubNode.getSyncObjects(map, true, false);
                                    SyncObject hubObject = map.get(hubNodeId);
                                    hubNode.hashForDataObject(hubObject.getData(), true, hubNodeId, true);
                                    hubNode.hashForDataObject(spokeObject.getData(), false, hubNodeId, true);
                                    didLogHashString = true;
                                }
                            }
                        }

                        String hubEtag;
                        String spokeEtag;
                        long spokeModcount;
                        String hubHash;
                        // Unchanged pairs keep real etags. The hub etag prefers the computed
                        // content hash over the one stored in the pre-sync join. When content
                        // matching is skipped, the pair is also treated as unchanged.
                        if (modstampsMatch || skipContentMatching) {
                            hubHash = hubHashes.get(hubNodeId);
                            hubEtag = hubHash != null ? hubHash : hubState.getEtag();
                            spokeEtag = spokeObject.getEtag();
                            spokeModcount = spokeObject.getModcount();
                            matchingNoChangeCount++;
                            if (log.isLoggable(Level.FINE)) {
                                log.fine("Found matching primary key and creation timestamp for spoke nodeId " + spokeNodeId
                                        + " in " + spokeNode + "; will add to SyncJoin as an existing record on the hub and spoke (modstamps or contents match: true)");
                            }
                        } else {
                            // Changed pairs get fixed placeholder etags that differ from each
                            // other, and a spoke modcount of -1, instead of the stored values.
                            hubEtag = "hubInitialSync";
                            spokeEtag = "spokeInitialSync";
                            spokeModcount = -1;
                            matchingChangedCount++;
                            log.config("Found matching primary key and creation timestamp for spoke nodeId " + spokeNodeId
                                    + " in " + spokeNode + "; will add to SyncJoin as an existing record on the hub and spoke (modstamps and contents match: false; hub modstamp: "
                                    + new Date(hubState.getModificationTimestamp()) + "; spoke modstamp: "
                                    + new Date(spokeObject.getModificationTimestamp(false)) + ")");
                        }

                        syncJoin.setHubAndSpokeData(false, hubState.getSyncId(), hubNodeId, spokeNodeId,
                                hubInsertOrder, spokeObject.getInsertOrder(), true,
                                true,
                                spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(),
                                hubEtag, spokeEtag,
                                spokeModcount, -1L,
                                resultFutures);

                    } else {
                        // Records created before creationThreshold go to maybeDelete in every
                        // mode. Newer records depend on the mode: matchById deletes them outright
                        // with no hub object, and a filtered hub defers the decision to
                        // maybeDelete. Otherwise nothing is queued, and the log states the record
                        // will be inserted into the hub.
                        if (spokeObject.getCreationTimestamp() < creationThreshold) {
                            log.warning("Record id '" + spokeNodeId + "' on spoke node '" + spokeNode + "' was "
                                    + "modified either by the user or on the server within 24 hours prior to the initial "
                                    + "sync, but this record was either deleted on the server or it was removed by a filter. "
                                    + "This record will be deleted from the spoke (if the record exists on the hub but was filtered) "
                                    + "or inserted to the hub (if it doesn't exist there at all). Modification timestamp: "
                                    + new Date(spokeObject.getModificationTimestamp()) + "; creation timestamp: "
                                    + new Date(spokeObject.getCreationTimestamp()) + "; creationThreshold: "
                                    + new Date(creationThreshold));
                            maybeDelete.put(spokeNodeId, spokeObject);
                        } else {
                            if (syncJoin.getInitialSyncMode() == InitialSyncMode.matchById) {
                                log.info("Found non-matching record id '" + spokeNodeId + "' on spoke node '" + spokeNode
                                        + " which is not a duplicate of server file. This record will be deleted during initial sync.");
                                definitelyDelete.add(new Pair<>(null, spokeObject));
                            } else if (hubIsFiltered) {
                                // This record may or may not be filtered on the hub
                                maybeDelete.put(spokeNodeId, spokeObject);
                            } else {
                                log.info("Found a recently created, recently modified, non-matching record id '"
                                        + spokeNodeId + "' on spoke node '" + spokeNode + " which does not exist on "
                                        + "the hub. This record will be inserted into the hub node (if the hub is writeable in this sync config).");
                            }
                        }
                        nonMatchingCount++;
                    }

                    // Only matching records advance the progress count. Non-matching ones are not
                    // counted toward the reported percentage.
                    if ((matchingNoChangeCount + matchingChangedCount) >= nextReport) {
                        int completedCount = matchingNoChangeCount + matchingChangedCount;
                        setCurrentStatus("status.settingUpInitialSync", new Object[]{
                                completedCount, NumberFormat.getPercentInstance().format((float) completedCount / countEstimate),
                                countEstimate, spokeNode.getName()}, true);
                        nextReport += reportingIncrement;
                    }

                    // Spoke data is freed after each record so the stream is not kept in memory.
                    spokeNode.free(spokeObject.getData());
                }

                // This step looks up the spoke nodeIds on the hub without filtering. A missing hub
                // record leaves the spoke record alone, so it gets re-inserted. A hub record whose
                // creationstamp differs, when the nodes are not both UUID, is skipped, so nothing
                // is queued for that ID.
                if (!maybeDelete.isEmpty()) {
                    log.info("Found " + maybeDelete.size() + " records on the spoke which are created after the creationThreshold, "
                            + "and which do not exist on the hub. Calling getSyncObjects without filtering to check to see if "
                            + "these records exist on the hub, but are just hidden.");
                    LinkedHashMap<String, SyncObject> nodeIdMap = new LinkedHashMap<>(maybeDelete.size());
                    for (String spokeNodeId : maybeDelete.keySet()) {
                        nodeIdMap.put(spokeNodeId, null);
                    }
                    getSyncObjects(syncJoin.getHubNodeRef(), nodeIdMap, false,
                            false, false, "Initial sync; check to see if record is excluded by filtering");
                    for (Map.Entry<String, SyncObject> entry : nodeIdMap.entrySet()) {
                        SyncObject hubSyncObject = entry.getValue();
                        if (hubSyncObject == null) {
                            log.info("Spoke record '" + entry.getKey() + "' was either deleted on the hub after "
                                    + "the spoke copy was made or created on the spoke; it's hard to tell which "
                                    + "so it will be re-inserted to the hub.");
                        } else {
                            String spokeNodeId = entry.getKey();
                            boolean compareCreationstamps = !(isHubUUID && spokeNode.isUUID());
                            if (compareCreationstamps && (hubSyncObject.getCreationTimestamp() != maybeDelete.get(spokeNodeId).getCreationTimestamp())) {
                                continue;
                            }
                            log.info("Spoke record '" + spokeNodeId + "' exists on spoke node " + spokeNode.getName() + " as well as "
                                    + "the hub during initial sync, but it is filtered out from the hub. It will be deleted from the spoke.");
                            definitelyDelete.add(new Pair<>(hubSyncObject, maybeDelete.get(spokeNodeId)));
                        }
                    }
                }

                for (Pair<SyncObject, SyncObject> objects : definitelyDelete) {
                    // Each pair queued for deletion takes its own negative sync ID: -1 first, then
                    // -2, and so on. The counter is shared across calls on this engine.
                    int temporarySyncIdsAndDecrement = temporarySyncIds.getAndDecrement();
                    SyncObject hubObject = objects.a;
                    SyncObject spokeObject = objects.b;
                    // A writeable spoke gets a delete operation. A read-only spoke instead gets a
                    // join entry, so that the record is ignored on later syncs.
                    if (spokeNodeRef.getSyncDirection().isWriteable()) {
                        // The source state points at a freshly generated nodeId. Only the target
                        // state names the spoke record that gets deleted.
                        String nonexistentNode = UUID.randomUUID().toString();
                        SyncState sourceState = new SyncState(nonexistentNode, temporarySyncIdsAndDecrement, "DeleteMe", 0L, syncStartTimestamp, true, true);
                        SyncState targetState = new SyncState(spokeObject.getNodeID(), temporarySyncIdsAndDecrement, "DeleteMe", 0L, syncStartTimestamp, true, true);
                        DeleteOperation deleteOp = new DeleteOperation(
                                new SyncDeleteEvent(syncJoin.getHubNodeRef(), sourceState, syncStartTimestamp, null), spokeNodeRef, targetState, syncStartTimestamp,
                                true,
                                mainConfiguration);
                        initialSyncOperations.addValue(spokeNodeRef, deleteOp);
                    } else {
                        log.warning("Record " + spokeObject.getNodeID() + " will not be deleted on the spoke, because the spoke is read-only. Adding an entry to the sync join in order to ignore it on future syncs.");
                        // The hub etag is set to the spoke's etag, so both sides of the join entry
                        // carry the same etag.
                        String hubEtag = spokeObject.getEtag();
                        if (hubObject == null) {
                            // With no hub record, the spoke nodeId is used as the hub nodeId and
                            // the hub insert order is -1.
                            syncJoin.setHubAndSpokeData(false, temporarySyncIdsAndDecrement, spokeObject.getNodeID(), spokeObject.getNodeID(), -1,
                                    spokeObject.getInsertOrder(), true,
                                    true,
                                    spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(),
                                    hubEtag, spokeObject.getEtag(),
                                    spokeObject.getModcount(), -1,
                                    resultFutures);
                        } else {
                            syncJoin.setHubAndSpokeData(false, temporarySyncIdsAndDecrement, hubObject.getNodeID(), spokeObject.getNodeID(), hubObject.getInsertOrder(),
                                    spokeObject.getInsertOrder(), true,
                                    true,
                                    spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(),
                                    hubEtag, spokeObject.getEtag(),
                                    spokeObject.getModcount(), hubObject.getModcount(),
                                    resultFutures);
                        }
                    }
                }

                log.info("adjustSyncJoinForRecentChanges updated/inserted in the syncJoin for " + hubNode.getName() + ": " + matchingNoChangeCount + " "
                        + "rows exactly match; " + matchingChangedCount + " rows with same nodeId and creationstamp but different modstamps; "
                        + nonMatchingCount + " spoke rows that do not have a matching record on the hub."
                );

                String spokeRecordCount;
                try {
                    // Some streams cannot report a total count, and only the log text changes in
                    // that case.
                    spokeRecordCount = String.valueOf(syncObjectStream.getAllObjectCount());
                } catch (UnsupportedOperationException e) {
                    spokeRecordCount = "<Unknown>";
                }
                logAndMarkTime(Level.INFO, "Fetch nodeIds and syncIds for SyncJoin " + syncJoin
                        + "; spoke record count is " + spokeRecordCount);
            }
            // Wait outside the synchronized block
            waitForSyncJoinOperations(resultFutures);
        }

        syncTimer.markTime("Finished adjustSyncForRecentChanges");
    }

    public boolean isSyncFinished() {
        return syncFinished;
    }

    /**
     * type is set on every normal return: duplicate, insert, update or ignored.
     */
    static class RecordProcessMeta {
        boolean didFlush = false;
        RecordProcessType type;
        long getSyncStateTimeNanos;
    }


    /**
     * State of one sync run. Several collections here are filled from the write callbacks, which
     * may run on the write worker thread, hence the concurrent types.
     * Uses the enclosing Engine's store, counts, timer and summary.
     */
    public class SyncRun {

        private final List<NodeGroup> nodeGroupsInSyncOrder;

        private final List<NodeGroup> nodeGroupsInReverseSyncOrder;

        private final Changes changes;

        /**
         * Sized to the number of active joins, the most it can hold if each join is added once.
         */
        final Set<HsqlSyncJoin> readAgainJoins = new HashSet<HsqlSyncJoin>(syncJoinStore.getAllActiveJoins().size());

        final List<Operation> secondPassOperations = new LinkedList<Operation>();

        // Per hub table counts of operations that had an unresolved foreign key.
        final Map<String, ForeignKeyTally> foreignKeyTallies = new ConcurrentHashMap<>();

        /**
         * One tally per hub table name; computeIfAbsent creates it on first use, even under
         * concurrent callers.
         */
        private ForeignKeyTally tallyFor(Operation op) {
            return foreignKeyTallies.computeIfAbsent(op.getTargetNode().getNodeGroup().getHubTableName(),
                    name -> new ForeignKeyTally());
        }

        // Correction pass state
        // Corrections of unwritten fields, noted during the sync and written in one
        // correction pass.
        private final Map<CorrectionKey, CorrectionRequest> correctionRequests = new ConcurrentHashMap<>();
        private final Set<CorrectionKey> insertedCopies = ConcurrentHashMap.newKeySet();
        private final Map<Operation, Boolean> correctionChanged = new ConcurrentHashMap<>();
        private final Set<Operation> correctionsRefused = ConcurrentHashMap.newKeySet();
        private final AtomicInteger correctionsWritten = new AtomicInteger();

        // Names of the hub nodes of groups that are in their initial sync.
        final Set<String> initialSyncNodeNames = new HashSet<>();


        final boolean singleThreadedReads = true;
        /**
         * Read once when the run is created; a later change to lowMem does not affect this run.
         */
        final boolean singleThreadedDeletionScanning = lowMem;

        final MultiMap<NodeReference, Operation> operationsByNode = new MultiMap<NodeReference, Operation>();

        boolean didWriteToHub = false;
        boolean isAdditionalSyncNeeded = false;

        /**
         * The nodes that this sync reads from, writes to, or both.
         */
        final NodeConfiguration whichNodes;

        private final ConcurrentMap<SyncEvent, Object> pendingEvents = new ConcurrentHashMap<SyncEvent, Object>();

        public boolean presync = false;
        private boolean headersOnly = false;
        

        private SyncRun(NodeConfiguration whichNodes) {
            this.whichNodes = whichNodes;
            nodeGroupsInSyncOrder = this.whichNodes.getNodeGroupsInSyncOrder();
            // The reverse list is a separate copy, so reversing it leaves the sync-order list
            // untouched.
            ArrayList<NodeGroup> nodeGroupsInReverse = new ArrayList<NodeGroup>(nodeGroupsInSyncOrder);
            Collections.reverse(nodeGroupsInReverse);

            nodeGroupsInReverseSyncOrder = nodeGroupsInReverse;
            changes = new Changes(whichNodes);
        }

        public void doSync() throws DatabaseException, AbortException {

            // Every delete event and delete state created in this run uses this start time.
            syncStartTimestamp = System.currentTimeMillis();

            /////////////////////////////////////////////
            // First, figure out if anyone else is connected.

            syncTimer.markTime("Getting syncJoinLocks");

            Map<String, SyncLockInfo> lockedJoins = new HashMap<String, SyncLockInfo>();
            // Identity keys are used, since each lock object stands for one key; later spokes on
            // the same key overwrite the database entry.
            Map<SyncLockInfo, Database> lockInfoToDatabase = new IdentityHashMap<SyncLockInfo, Database>(nodeGroupsInSyncOrder.size() * 2);

            synchronized (syncJoinLocks) {

                for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {

                    for (Node spokeNode : eachGroup.getSpokeNodes()) {
                        Node hubNode = eachGroup.getHubNode();
                        // The key combines hub node, spoke node and the hub database's sync store,
                        // so only syncs over exactly this triple exclude each other.
                        String lookupKey = HsqlJoinStore.identifierFor(hubNode) + "~" + HsqlJoinStore.identifierFor(spokeNode);
                        lookupKey += "~" + whichNodes.getHubDatabase().getSyncStoreIdentifier();

                        // Lock objects are created on demand and kept in the static map across
                        // runs and Engine instances. Entries are never removed here, so every
                        // later sync on the same key shares the same lock.
                        SyncLockInfo lockInfo = syncJoinLocks.get(lookupKey);

                        if (lockInfo == null) {
                            lockInfo = new SyncLockInfo(new ReentrantReadWriteLock().writeLock());
                            syncJoinLocks.put(lookupKey, lockInfo);
                        }

                        lockInfoToDatabase.put(lockInfo, spokeNode.getDatabase());

                        lockedJoins.put(lookupKey, lockInfo);
                    }
                }
            }

            try {
                syncTimer.markTime("Checking exclusive access to syncJoinLocks");

                try {

                    for (Map.Entry<String, SyncLockInfo> entry : lockedJoins.entrySet()) {

                        SyncLockInfo syncLockInfo = entry.getValue();

                        // tryLock does not wait, so a second sync on the same hub/spoke/store key
                        // fails at once instead of queueing. If it fails partway through, the
                        // locks already taken are released by the outer finally.
                        if (!syncLockInfo.lockObject.tryLock()) {
                            log.warning("syncJoinLocks: " + lockedJoins.keySet());
                            throw new DatabasesInUseException("Another sync is currently running between the same set of databases. "
                                    + "This usually either means that 1) a sync was running, and then retried from the same device, which is not a serious "
                                    + "problem (just try again in a few minutes, or stop and start MirrorSync), or 2) multiple devices share the same databaseId, "
                                    + "which is a serious problem. " + "Running sync: " + syncLockInfo.syncDescription);
                        }

                        // The description names the spoke database and the start time. A sync
                        // blocked on this lock shows it in its error message.
                        syncLockInfo.syncDescription = lockInfoToDatabase.get(syncLockInfo).getDescription() + ". Sync started at "
                                + new SimpleDateFormat("MMM d yyyy, h:mm:ss a z").format(new Date());
                    }

                } finally {
                    // The map is only needed to build descriptions, so it is dropped once all
                    // locks are taken.
                    lockInfoToDatabase = null;
                }

                // Released if we run out of memory
                emergencyBuffer = new byte[5242880];

                try {

                    // Progress counters are reset under prog_Lock because progress readers use the
                    // same lock.
                    synchronized (prog_Lock) {
                        showProgress = true;
                        prog_finishedForGroup.set(0);
                        prog_maxForGroupEstimate.set(0);
                        prog_maxForGroup = null;
                        prog_WriteStartTimestamp = System.currentTimeMillis();
                        prog_finishedPreviousGroups = 0;
                    }

                    Collection<HsqlSyncJoin> allSyncedJoins = new LinkedList<HsqlSyncJoin>();

                    try {
                        Map<NodeGroup, Long> fetchTimesForNodeGroups = new HashMap<NodeGroup, Long>(nodeGroupsInSyncOrder.size());
                        Map<Database, Map<Node, Long>> fetchTimesForDatabaseNodes = new HashMap<Database, Map<Node, Long>>(2);

                        logAndMarkTime(Level.INFO, "== Calculating fetch times for " + nodeGroupsInSyncOrder.size() + " NodeGroups ==");

                        for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {

                            List<HsqlSyncJoin> joinsForGroup = whichNodes.getJoinsForGroup(eachGroup);

                            if (joinsForGroup.size() != 1) {
                                log.info("joinsForGroup size is " + joinsForGroup.size() + " for " + eachGroup);
                            }

                            Database hubDatabase = null;

                            for (HsqlSyncJoin eachJoin : joinsForGroup) {

                                if (hubDatabase == null) {
                                    hubDatabase = eachJoin.getHubNodeRef().getNode().getDatabase();
                                }

                                // Names are collected for every join in initial sync and later
                                // handed to the conflict resolver.
                                if (eachJoin.isInitialSync()) {
                                    String hubNodeName = eachJoin.getHubNodeRef().getNode().getName();
                                    initialSyncNodeNames.add(hubNodeName);
                                }
                            }

                            if (hubDatabase == null) {
                                throw new IllegalStateException("hubDatabase is null");
                            }

                            // Starts at Long.MAX_VALUE so that the min below picks the earliest
                            // last-sync time of any join in the group, and no join misses changes.
                            // An empty group never reaches this point, because hubDatabase stays
                            // null and the exception above is thrown.
                            long fetchTimestampTemp = Long.MAX_VALUE;

                            for (HsqlSyncJoin eachJoin : joinsForGroup) {

                                HsqlSyncJoin.LastSyncInfo lastSyncInfo = eachJoin.getLastSyncTimestamp();
                                log.log(eachJoin.getSpokeNodeRef().getNode() instanceof FakeNode ? Level.CONFIG : Level.FINE,
                                        "Last sync timestamp for " + eachJoin + ": " + new Date(lastSyncInfo.lastTimestamp));

                                Database[] databases = new Database[] {eachJoin.getHubNodeRef().getNode().getDatabase(), eachJoin.getSpokeNodeRef().getNode().getDatabase()};

                                long spokeDbDownloadDate = databases[1].getDbDownloadDate();

                                for (int n = 0; n < databases.length; n++) {

                                    Database d = databases[n];
                                    Long dbLastSyncCompletion = d.getLastSyncCompletion();
                                    boolean hub = (n == 0);

                                    if (whichNodes.isRecoveryNeeded(d)) {

                                        if (dbLastSyncCompletion != null && dbLastSyncCompletion < lastSyncInfo.lastTimestamp) {

                                            String msg = (hub ? "Hub" : "Spoke") + " database " + d.getDescription() + " is in recovery mode; ";

                                            // In recovery mode the join timestamp is moved back to
                                            // the later of the spoke's download date and this
                                            // database's last completed sync. With join 500,
                                            // completion 300 and download 400, 400 is used; with
                                            // download 200, 300 is used. The LastSyncInfo is
                                            // changed in place, so the hub pass can already have
                                            // lowered it before the spoke pass runs.
                                            if (spokeDbDownloadDate > dbLastSyncCompletion) {
                                                msg += "will use the dbDownloadDate of " + spokeDbDownloadDate + " instead of the sync join timestamp of " + new Date(lastSyncInfo.lastTimestamp);
                                                lastSyncInfo.lastTimestamp = spokeDbDownloadDate;
                                            } else {
                                                msg += "will use its last successful sync timestamp of " + new Date(dbLastSyncCompletion) + " instead of the sync join timestamp of "
                                                        + new Date(lastSyncInfo.lastTimestamp);
                                                lastSyncInfo.lastTimestamp = dbLastSyncCompletion;
                                            }

                                            log.info(msg);
                                        }
                                    }
                                }

                                fetchTimestampTemp = Math.min(fetchTimestampTemp, lastSyncInfo.lastTimestamp);
                            }

                            long fetchTimeForNodesInGroup = fetchTimestampTemp;
                            fetchTimesForNodeGroups.put(eachGroup, fetchTimeForNodesInGroup);

                            for (HsqlSyncJoin join : joinsForGroup) {

                                // Hub and spoke on the same node, or on the same database, are
                                // only logged here, not rejected; a FakeNode spoke sharing the hub
                                // database is expected.
                                if (join.getHubNodeRef().getNode().equals(join.getSpokeNodeRef().getNode())) {
                                    log.warning("The hub and spoke point to the same underlying node! : " + join.getHubNodeRef().getNode() + " / " + join.getSpokeNodeRef().getNode());
                                } else if (join.getSpokeNodeRef().getNode() instanceof FakeNode) {
                                    log.info(
                                            "Spoke %s is a FakeNode, it is normal to share the same database as the hub.".formatted(join.getSpokeNodeRef().getNode().getName()));
                                } else if (join.getHubNodeRef().getNode().getDatabase().equals(join.getSpokeNodeRef().getNode().getDatabase())) {
                                    log.warning("The hub and spoke both point to the same database: " + join.getHubNodeRef().getNode().getDatabase());
                                }

                                Database hubDb = join.getHubNodeRef().getNode().getDatabase();
                                // Fetch times are gathered per database so that each database
                                // receives all of its nodes' times in one setNodeFetchTimes call.
                                Map<Node, Long> nodeToTimestamp = fetchTimesForDatabaseNodes.computeIfAbsent(hubDb, (dbKey) -> new HashMap<Node, Long>(nodeGroupsInSyncOrder.size()));

                                // The group's fetch time is shifted into this database's clock and
                                // moved back by the node's overlap window. For example, 1,000,000
                                // + offset 2,000 - overlap 5,000 = 997,000. A value of -1 is
                                // passed through unchanged rather than shifted.
                                final long hubFetchTime = fetchTimeForNodesInGroup + (fetchTimeForNodesInGroup == -1 ? 0 : hubDb.getTimeOffset() - join.getHubNodeRef().getNode().getFetchOverlapTime());
                                nodeToTimestamp.put(join.getHubNodeRef().getNode(), hubFetchTime);

                                Database spokeDb = join.getSpokeNodeRef().getNode().getDatabase();
                                Map<Node, Long> spokeNodeToTimestamp = fetchTimesForDatabaseNodes.computeIfAbsent(spokeDb, (dbKey) -> new HashMap<Node, Long>(nodeGroupsInSyncOrder.size()));

                                // Same shift as for the hub, using the spoke database's offset and
                                // the spoke node's overlap window.
                                final long spokeFetchTime = fetchTimeForNodesInGroup + (fetchTimeForNodesInGroup == -1 ? 0 : spokeDb.getTimeOffset() - join.getSpokeNodeRef().getNode().getFetchOverlapTime());
                                spokeNodeToTimestamp.put(join.getSpokeNodeRef().getNode(), spokeFetchTime);
                            }
                        }

                        // Warn if the databases do not hold the same number of nodes
                        if (fetchTimesForDatabaseNodes.size() > 1) {
                            var it = fetchTimesForDatabaseNodes.values().iterator();

                            // Only the first two databases are compared.
                            if (it.next().size() != it.next().size()) {
                                log.warning("fetchTimesForDatabaseNodes have different numbers of nodes!\n" + fetchTimesForDatabaseNodes);
                            }
                        }


                        try (DebugTimer dt = new DebugTimer("nodeFetchTimes will be updated for " + fetchTimesForDatabaseNodes.size() + " databases")) {
                            for (Map.Entry<Database, Map<Node, Long>> entry : fetchTimesForDatabaseNodes.entrySet()) {
                                Database db = entry.getKey();
                                final String msg = "Setting nodeFetchTimes for database " + db;
                                dt.markTime(msg);
                                log.info(msg);
                                db.setNodeFetchTimes(entry.getValue());
                            }
                        }


                        // This is the main part where changes are searched for, and stuff gets done
                        for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {

                            logAndMarkTime(Level.INFO, "== Starting readChanges for NodeGroup " + eachGroup + " ==");

                            // Make sure our database connections are active
                            tickleDatabaseConnections();

                            List<HsqlSyncJoin> joinsForGroup = whichNodes.getJoinsForGroup(eachGroup);
                            allSyncedJoins.addAll(joinsForGroup);

                            logAndMarkTime(Level.FINER, "Read changes for nodes " + joinsForGroup);


                            Map<NodeReference, Collection<String>> allTrackedDeletions = new ConcurrentHashMap<NodeReference, Collection<String>>(joinsForGroup.size());
                            Vector<NodeReference> waitingNodes = new Vector<NodeReference>(joinsForGroup.size() * 2);

                            // waitingNodes holds every readable node of the group and is shared by
                            // every read task of the group.
                            for (HsqlSyncJoin syncJoin : joinsForGroup) {
                                for (NodeReference nodeReference : syncJoin.getNodes()) {
                                    var syncDirection = whichNodes.getSyncDirection(nodeReference.getNode());
                                    if (syncDirection.isReadable()) {
                                        waitingNodes.add(nodeReference);
                                    } else {
                                        log.config("Skipping read changes for " + nodeReference + " because of its sync direction: " + syncDirection);
                                    }
                                }
                            }

                            List<Callable<Void>> readChangesTasks = new ArrayList<>(joinsForGroup.size());

                            memoryCheck("Before readChanges for " + eachGroup, Level.INFO);

                            for (HsqlSyncJoin eachJoin : joinsForGroup) {

                                ArrayList<NodeReference> nodesToRead = new ArrayList<>(eachJoin.getNodes());

                                for (NodeReference nodeReference : nodesToRead) {

                                    // Every join touched is recorded as connected, including those
                                    // whose nodes are skipped for reading.
                                    connectedJoins.add(nodeReference.getSyncJoin());

                                    var syncDirection = whichNodes.getSyncDirection(nodeReference.getNode());
                                    // writeOnlyRelaxed and noSync nodes get no read task.
                                    if (syncDirection != SyncDirection.writeOnlyRelaxed && syncDirection != SyncDirection.noSync) {

                                        HsqlSyncJoin.LastSyncInfo lastSyncInfo = nodeReference.getSyncJoin().getLastSyncTimestamp();
                                        String lastSyncToken = nodeReference.isHub() ? lastSyncInfo.lastHubToken : lastSyncInfo.lastSpokeToken;

                                        readChangesTasks.add(new Callable<Void>() {

                                            @Override
                                            public String toString() {
                                                return "ReadChanges task on thread " + Thread.currentThread();
                                            }

                                            @Override
                                            public Void call() throws DatabaseException, AbortException {
                                                readChanges(nodeReference, allTrackedDeletions, fetchTimesForNodeGroups.get(eachGroup), lastSyncToken, waitingNodes);
                                                return null;
                                            }
                                        });
                                    }
                                }
                            }

                            // Read tasks run one after another on this thread. Checked sync
                            // exceptions and unchecked errors pass through unchanged; anything
                            // else is wrapped.
                            try {
                                for (Callable<Void> callable : readChangesTasks) {
                                    callable.call();
                                }

                                // Inserts buffered while reading are flushed, and their join
                                // updates awaited, before deletion scanning starts on this group.
                                Collection<Future<?>> futures = flushInserts(eachGroup);
                                waitForSyncJoinOperations(futures);

                                syncTimer.markTime("Finished read operations for " + eachGroup.getHubTableName());

                            } catch (AbortException | DatabaseException | RuntimeException | Error e) {
                                throw e;
                            } catch (Throwable e) {
                                throw new RuntimeException("Unexpected error while reading changes from database: " + e, e);
                            }

                            List<Callable<Void>> threadTasks = new LinkedList<Callable<Void>>();
                            
                            try {

                                for (HsqlSyncJoin spokeJoin : joinsForGroup) {
                                    // Task that detects deletions
                                    threadTasks.add(new Callable<Void>() {

                                        @Override
                                        public String toString() {
                                            return "DeleteScanning task on " + Thread.currentThread();
                                        }

                                        @Override
                                        public Void call() throws AbortException, DatabaseException, InvalidDataException {

                                            List<NodeReference> refs = spokeJoin.getNodes();

                                            for (NodeReference nodeRef : refs) {

                                                boolean pullFromHub = nodeRef.isHub();

                                                // During an initial sync in matchById or
                                                // mergeRecords mode, hub-side lookups use the
                                                // spoke-side sync state instead, by turning
                                                // pullFromHub off.
                                                if (pullFromHub && spokeJoin.isInitialSync() && (spokeJoin.getInitialSyncMode() == InitialSyncMode.matchById || spokeJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords)) {
                                                    pullFromHub = false;
                                                    log.info("Switching pullFromHub from true to false; spokeJoin.getInitialSyncMode() is " + spokeJoin.getInitialSyncMode());
                                                }

                                                syncTimer.markTime("Delete detection for NodeReference " + nodeRef);

                                                if (nodeRef.getNode() instanceof DeleteTrackingNode) {

                                                    // Null when the node reported no deletions for this
                                                    // reference; it is treated as an empty list.
                                                    Collection<String> deletedNodeIds = allTrackedDeletions.get(nodeRef);

                                                    if (deletedNodeIds == null) {
                                                        deletedNodeIds = new ArrayList<String>();
                                                    }

                                                    syncTimer.markTime("Queueing SyncDeleteEvents for " + deletedNodeIds.size() + " deletions");

                                                    for (String deletedNodeId : deletedNodeIds) {

                                                        SyncState state = spokeJoin.getSyncStateForNodeId(deletedNodeId, pullFromHub);

                                                        // A deleted nodeId with no sync state was never
                                                        // synced, so there is nothing to propagate.
                                                        if (state != null) {

                                                            SyncDeleteEvent syncDeleteEvent = new SyncDeleteEvent(nodeRef, state, syncStartTimestamp, SyncRun.this);
                                                            changes.addSyncEvent(syncDeleteEvent);

                                                            prog_maxForGroupEstimate.incrementAndGet();
                                                        }
                                                    }
                                                }

                                                if (nodeRef.getNode() instanceof DeleteScanningNode) {

                                                    final DeletionInfo deletions = deriveDeletions(nodeRef, changes);

                                                    boolean spokeInitialSync = spokeJoin.isInitialSync() && !nodeRef.isHub() && (spokeJoin.getInitialSyncMode() == InitialSyncMode.spokeIsDuplicate || spokeJoin.getInitialSyncMode() == InitialSyncMode.matchById || spokeJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords);


                                                    if (!deletions.deletedSyncIds.isEmpty()) {
                                                        if (!whichNodes.isDeletionIgnore(nodeRef.getNode())) {

                                                            List<Long> syncIds = deletions.deletedSyncIds;
                                                            syncTimer.markTime("Queueing SyncDeleteEvents for " + syncIds.size() + " deletions");

                                                            StringBuilder sb = new StringBuilder();
                                                            sb.append("Deleted nodeIds: ");

                                                            int n = 0;
                                                            String delim = "";

                                                            // The candidates are re-fetched to prove they are
                                                            // really gone only when the scan covered a subset; a
                                                            // full scan's results are used as they are.
                                                            LinkedHashMap<String, SyncObject> nodeIdsToCheck = deletions.didScanSubset ? new LinkedHashMap<String, SyncObject>(deletions.deletedSyncIds.size()) : null;
                                                            List<SyncState> deletedStates = new ArrayList<SyncState>(deletions.deletedSyncIds.size());

                                                            for (long eachSyncId : syncIds) {

                                                                SyncState state = spokeJoin.getSyncStateForSyncId(eachSyncId, pullFromHub, HsqlSyncJoin.SyncStateFilter.IncludeAll);

                                                                // A scan result with no sync state breaks the join's
                                                                // consistency, so it fails the run instead of being
                                                                // skipped.
                                                                if (state == null) {
                                                                    throw new IllegalStateException("syncId " + eachSyncId + " was detected as deleted in " + nodeRef + ", but the sync state for it is null.");
                                                                }

                                                                deletedStates.add(state);

                                                                if (nodeIdsToCheck != null) {
                                                                    nodeIdsToCheck.put(state.getNodeId(), null);
                                                                }
                                                            }

                                                            if (nodeIdsToCheck != null) {
                                                                getSyncObjects(nodeRef, nodeIdsToCheck, false, false, true, "Double-checking deletion results to ensure that records do not exist");

                                                                for (Map.Entry<String, SyncObject> entry : nodeIdsToCheck.entrySet()) {
                                                                    if (entry.getValue() != null) {
                                                                        log.log(Level.WARNING,
                                                                                "NodeId " + entry.getKey() + " was indicated as being deleted by fast scanning, but it is actually still present on the node (" + nodeRef
                                                                                        + ")! " + "This can be caused if the insert order for records changes, so that records that were relatively newer than other records are now older than them. "
                                                                                        + "Switching to slow deletion scanning. SyncObject: " + entry.getValue(), false);

                                                                        // Switch to slow deletion scanning
                                                                        if (nodeRef.isHub()) {
                                                                            spokeJoin.setHubInsertOrderTracked(false);
                                                                        } else {
                                                                            spokeJoin.setSpokeInsertOrderTracked(false);
                                                                        }

                                                                        // Re-run the deletion scan; the fast scan results are not used
                                                                        call();

                                                                        return null;
                                                                    }
                                                                }
                                                            }


                                                            for (SyncState deletedState : deletedStates) {

                                                                SyncDeleteEvent syncDeleteEvent = new SyncDeleteEvent(nodeRef, deletedState, syncStartTimestamp, SyncRun.this);

                                                                boolean undo = false;

                                                                // Deletions seen during a spoke initial sync, or in
                                                                // recovery mode on a writable node, are queued as
                                                                // undo events, so the record is put back rather than
                                                                // deleted elsewhere.
                                                                if (spokeInitialSync) {
                                                                    undo = true;
                                                                    log.info("Deletions found during the spoke initial sync. Because we cannot accurately detect deletions without a sync join, these will be undone "
                                                                            + "and inserted back to the spoke.");
                                                                } else if (whichNodes.isRecoveryNeeded(nodeRef.getNode().getDatabase())) {
                                                                    var isNodeWriteable = whichNodes.getSyncDirection(nodeRef.getNode()).isWriteable();
                                                                    if (isNodeWriteable) {
                                                                        undo = true;
                                                                        log.warning("Deletion of nodeId " + deletedState.getNodeId() + " / syncId " + deletedState.getSyncId() + " found in " + nodeRef.getNode()
                                                                                + " during a recovery mode sync. Recovery mode means that the last sync did not finish cleanly, so we cannot count on this deletion "
                                                                                + "info being correct. These will be undone and inserted back to where they originated.");
                                                                    } else {
                                                                        log.warning("Deletions of nodeId " + deletedState.getNodeId() + " / syncId " + deletedState.getSyncId() + " found in " + nodeRef.getNode()
                                                                                + " during a recovery mode sync. We cannot count on this deletion info being correct, but it's a one-way sync and this node is not writeable, so "
                                                                                + "we will treat these deletions normally.");
                                                                    }
                                                                }

                                                                if (undo) {
                                                                    syncDeleteEvent.setUndo(true);
                                                                }

                                                                changes.addSyncEvent(syncDeleteEvent);

                                                                prog_maxForGroupEstimate.incrementAndGet();

                                                                // Only the first 100 ids are logged, followed by one
                                                                // truncation marker. For example, 250 deletions log
                                                                // 100 ids and then "<truncated...>".
                                                                if (n < 100) {
                                                                    sb.append(delim).append(deletedState.getNodeId());
                                                                    delim = ", ";
                                                                } else if (n == 100) {
                                                                    sb.append(delim).append("<truncated...>");
                                                                }

                                                                n++;
                                                            }

                                                            log.info(sb.toString());
                                                            memoryCheck("After queueing deletions", Level.INFO);
                                                        }
                                                    }

                                                    if (!deletions.extraNodeIds.isEmpty()) {

                                                        // Integer.MAX_VALUE stands for no batch limit when
                                                        // the other node does not support one.
                                                        int insertFlushSize = Integer.MAX_VALUE;

                                                        try {
                                                            insertFlushSize = nodeRef.getOtherNodeReference().getNode().getMaxBatchInsertSize();
                                                        } catch (UnsupportedOperationException e) {
                                                            // do nothing
                                                        }
                                                        final int otherInsertFlushSize = insertFlushSize;

                                                        syncTimer.markTime("Handling " + deletions.extraNodeIds.size() + " extra nodeIds discovered during deletion scanning.");

                                                        LinkedHashMap<String, SyncObject> recordsToFetch = new LinkedHashMap<String, SyncObject>(deletions.extraNodeIds.size());

                                                        // Full record data is fetched only when the other
                                                        // side is not a FakeNode.
                                                        boolean includeData = !(nodeRef.getOtherNodeReference().getNode() instanceof FakeNode);

                                                        deletions.extraNodeIds.forEach((extraNodeId) -> recordsToFetch.put(extraNodeId, null));
                                                        log.info("Found " + recordsToFetch.size() + " records in " + nodeRef + " that do not exist in SyncJoin. Fetching them using getSyncObjects(). IDs: "
                                                                + recordsToFetch.keySet());
                                                        final boolean applyFilter = AppSettings.getSharedInstance().getBoolean("filterExtraRecordsById");
                                                        getSyncObjects(nodeRef, recordsToFetch, includeData, false, applyFilter, "Extra records found during deletion scanning; fetching");

                                                        if (nodeRef.isHub()) {

                                                            log.info("Processing " + recordsToFetch.size() + " extra records discovered in hub node " + nodeRef.getNode().getName());

                                                            for (SyncObject syncObject : recordsToFetch.values()) {

                                                                if (syncObject != null) {

                                                                    RecordProcessMeta processResult = processEachChange(nodeRef, syncObject, null, otherInsertFlushSize, false);
                                                                    log.config("Extra record processing result for record " + syncObject.getNodeID() + ": " + processResult.type);

                                                                } else {
                                                                    log.warning("Extra record processing result: Skipping one record in recordsToFetch because it is null");
                                                                }
                                                            }


                                                        } else {

                                                            if (spokeInitialSync) {
                                                                log.info(deletions.extraNodeIds.size()
                                                                        + " extra node IDs were detected during a spoke sync. This is normal if records were deleted on the hub between the time the db was copied from the hub and "
                                                                        + "then initially synced on the spoke, or when doing an initial sync with filtered record access.");
                                                            } else {
                                                                log.warning(deletions.extraNodeIds.size() + " extra node IDs were detected during a spoke sync, NOT during an initial sync. "
                                                                        + "This probably means that filtering is being done on the spoke, which is almost always a bad idea.");
                                                            }

                                                            int spokeInsertFlushSize = Integer.MAX_VALUE;
                                                            try {
                                                                spokeInsertFlushSize = nodeRef.getNode().getMaxBatchInsertSize();
                                                            } catch (UnsupportedOperationException e) {
                                                                // do nothing
                                                            }

                                                            HsqlSyncJoin syncJoin = nodeRef.getSyncJoin();

                                                            // Threshold = the join's download date plus the hub
                                                            // database's offset from
                                                            // getDbDownloadThresholdOffset.
                                                            Date dbDownloadThresholdDate = new Date(syncJoin.getDbDownloadDate() + getDbDownloadThresholdOffset(syncJoin.getHubNodeRef().getNode().getDatabase()));

                                                            Map<String, SyncObject> maybeKeep = new HashMap<String, SyncObject>();

                                                            for (Map.Entry<String, SyncObject> entry : recordsToFetch.entrySet()) {

                                                                SyncObject syncObject = entry.getValue();

                                                                if (syncObject == null) {
                                                                    log.warning(
                                                                            "Received an extra nodeId '" + entry.getKey() + "' during deletion scanning of " + nodeRef.getNode() + ", but received a null value when trying to fetch the actual object");
                                                                    continue;
                                                                }

                                                                boolean isDuplicateFromHub = syncJoin.getInitialSyncMode() == InitialSyncMode.spokeIsDuplicate;
                                                                boolean isSimilarToHub = syncJoin.getInitialSyncMode() == InitialSyncMode.matchById;
                                                                boolean createdBeforeInitialSync = syncObject.getCreationTimestamp() <= dbDownloadThresholdDate.getTime();

                                                                // Delete the spoke record
                                                                if (syncJoin.isInitialSync() && (isSimilarToHub || (isDuplicateFromHub && createdBeforeInitialSync))) {

                                                                    String nodeId = syncObject.getNodeID();

                                                                    String reason = isSimilarToHub ? " because it's a separate mobile file"
                                                                            : "because its modification timestamp " + new Date(syncObject.getModificationTimestamp()) + " is prior to dbDownloadDate threshold "
                                                                                    + dbDownloadThresholdDate + ", and therefore was probably deleted from the hub prior to initial sync ";
                                                                    log.info("nodeId " + nodeId + " existed on the spoke but not the hub during initial sync; it will be deleted from the spoke ( " + reason + " )");

                                                                    // Queue up a delete operation
                                                                    int temporarySyncIdsAndDecrement = Engine.this.temporarySyncIds.getAndDecrement();
                                                                    String deleteMarker = "deletedDuringInitialSync";
                                                                    SyncState targetState = new SyncState(nodeId, temporarySyncIdsAndDecrement, deleteMarker, 0, syncStartTimestamp, true, true);
                                                                    SyncDeleteEvent deleteEvent = new SyncDeleteEvent(nodeRef, targetState, syncStartTimestamp, SyncRun.this);
                                                                    operationsByNode.addValue(nodeRef, new DeleteOperation(deleteEvent, nodeRef, targetState, syncStartTimestamp, true, whichNodes));

                                                                } else {

                                                                    // UUID node ids may already exist on the hub under
                                                                    // the same id, so those records are checked against
                                                                    // the hub first; other ids are processed directly as
                                                                    // spoke changes.
                                                                    if (nodeRef.getNode().isUUID()) {
                                                                        maybeKeep.put(syncObject.getNodeID(), syncObject);
                                                                    } else {
                                                                        processEachChange(nodeRef, syncObject, null, spokeInsertFlushSize, false);
                                                                    }
                                                                }
                                                            }

                                                            if (!maybeKeep.isEmpty()) {

                                                                // Check whether the extra spoke records also exist on the hub
                                                                Collection<Future<?>> resultFutures = new ArrayList<Future<?>>(maybeKeep.size());
                                                                List<SyncObject> spokeObjectsToInsertToHub = new ArrayList<>();
                                                                NodeReference hubNodeRef = syncJoin.getHubNodeRef();

                                                                LinkedHashMap<String, SyncObject> hubObjects = new LinkedHashMap<String, SyncObject>(maybeKeep.size());

                                                                for (String nodeId : maybeKeep.keySet()) {
                                                                    hubObjects.put(nodeId, null);
                                                                }

                                                                getSyncObjects(hubNodeRef, hubObjects, false, false, false, "Extra records found on spoke during deletion scanning. Checking to see if they also exist on the hub.");

                                                                for (Map.Entry<String, SyncObject> entry : hubObjects.entrySet()) {
                                                                    String nodeId = entry.getKey();
                                                                    SyncObject hubObject = entry.getValue();
                                                                    SyncObject spokeObject = maybeKeep.get(nodeId);

                                                                    // A spoke record with no hub counterpart is
                                                                    // processed as a spoke change so that it gets
                                                                    // inserted to the hub.
                                                                    if (hubObject == null) {

                                                                        spokeObjectsToInsertToHub.add(spokeObject);

                                                                    } else {

                                                                        HsqlSyncJoin.SyncIdLookupResult syncIdLookupResult = syncJoin.fetchOrInsertSyncId(true, hubObject.getCreationTimestamp(),
                                                                                hubObject.getNodeID());

                                                                        // Equal modification timestamps mean both copies are
                                                                        // linked in the join with their real etags and
                                                                        // nothing is written. Otherwise both sides get the
                                                                        // same marker etag, and both records are passed on
                                                                        // as changes.
                                                                        if (hubObject.getModificationTimestamp(false) == spokeObject.getModificationTimestamp(false)) {
                                                                            syncJoin.setHubAndSpokeData(true, syncIdLookupResult.syncId(), nodeId, nodeId, hubObject.getInsertOrder(),
                                                                                    spokeObject.getInsertOrder(), true, true, spokeObject.getModificationTimestamp(false),
                                                                                    spokeObject.getCreationTimestamp(), hubObject.getEtag(), spokeObject.getEtag(), spokeObject.getModcount(), hubObject.getModcount(),
                                                                                    resultFutures);
                                                                        } else {

                                                                            String etag = "DiscoveredDuringDeleteScanning";
                                                                            syncJoin.setHubAndSpokeData(true, syncIdLookupResult.syncId(), nodeId, nodeId, hubObject.getInsertOrder(),
                                                                                    spokeObject.getInsertOrder(), true, true, spokeObject.getModificationTimestamp(false),
                                                                                    spokeObject.getCreationTimestamp(), etag, etag, spokeObject.getModcount(), hubObject.getModcount(),
                                                                                    resultFutures);

                                                                            processEachChange(hubNodeRef, hubObject, null, spokeInsertFlushSize, false);
                                                                            processEachChange(nodeRef, spokeObject, null, otherInsertFlushSize, false);
                                                                        }
                                                                    }
                                                                }

                                                                for (SyncObject syncObject : spokeObjectsToInsertToHub) {
                                                                    processEachChange(nodeRef, syncObject, null, spokeInsertFlushSize, false);
                                                                }

                                                                waitForSyncJoinOperations(resultFutures);
                                                                syncTimer.markTime("Finished sync operations in adjustSyncForRecentChanges for node " + nodeRef.getNode().getName());
                                                            }
                                                        }
                                                        memoryCheck("After queuing extra records", Level.INFO);
                                                    }
                                                }
                                            }

                                            syncTimer.markTime("Flush inserts for " + eachGroup);

                                            Collection<Future<?>> futures = flushInserts(eachGroup);
                                            waitForSyncJoinOperations(futures);

                                            syncTimer.markTime("Finished flushing inserts for " + eachGroup);
                                            return null;
                                        }
                                    });
                                }

                                logAndMarkTime(Level.FINER, "Delete detection threads for nodes " + joinsForGroup);

                                // In low-memory mode deletion scans run inline. Otherwise each
                                // task is submitted and awaited before the next one starts, so
                                // scans still run one at a time, but on the executor's threads.
                                if (singleThreadedDeletionScanning) {
                                    for (Callable<Void> callable : threadTasks) {
                                        callable.call();
                                    }
                                } else {

                                    for (Callable<Void> task : threadTasks) {

                                        Future<Void> future = deletionScanTasks.submit(task);

                                        try {
                                            future.get();
                                        } catch (ExecutionException e) {
                                            // Unwraps the task's cause and rethrows it as one of
                                            // the declared checked types.
                                            ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, AbortException.class, DatabaseException.class, InvalidDataException.class);
                                        } catch (InterruptedException e) {
                                            try {
                                                future.get(10000, TimeUnit.MILLISECONDS);
                                            } catch (TimeoutException timeoutException) {
                                                throw new AbortException("The sync was canceled during the 'DeleteScanning' phase.", true, timeoutException);
                                            }
                                        }
                                    }
                                }
                            } catch (AbortException | DatabaseException | RuntimeException | Error e) {
                                throw e;
                            } catch (TimeoutException e) {
                                throw new AbortException("Operation timed out", false, e);
                            } catch (Throwable e) {
                                throw new RuntimeException("Unexpected error while reading changes from database: " + e, e);
                            }

                            didReadChanges();

                            logAndMarkTime(Level.INFO, "== writeChanges (insert/update only) for " + eachGroup.getHubTableName() + " ==");

                            syncJoinStore.validateWritability();

                            List<SyncEvent> changesForGroup = this.changes.getUpdateDeleteSyncEvents(eachGroup);

                            log.config("There are " + changesForGroup.size() + " change operations to write for " + eachGroup.getHubTableName());

                            MultiMap<NodeReference, SyncEvent> undoEventsByNode = new MultiMap<NodeReference, SyncEvent>();

                            // Undo events collected by replicate are turned into operations only
                            // after every normal event has been replicated.
                            replicate(changesForGroup, operationsByNode, undoEventsByNode);
                            try {
                                replicateUndoEvents(operationsByNode, undoEventsByNode);
                            } catch (AbortException e) {
                                // On abort the group loop is left, but second-pass writes, deletes
                                // and conflicts below still run. If there are no second-pass
                                // operations, the interrupt flag is set again so that later code
                                // sees the cancellation.
                                if (secondPassOperations.isEmpty()) {
                                    // Register a sync cancellation event (this is normally done via Thread#interrupt)
                                    Thread.currentThread().interrupt();
                                }
                                break;
                            }

                            synchronized (prog_Lock) {
                                // The progress maximum for this group is the number of events
                                // still pending after replication.
                                prog_maxForGroup = pendingEvents.size();
                            }

                            int opCount = operationsByNode.values().stream().mapToInt(Collection::size).sum();
                            // The capacity allows about four join-update futures per queued
                            // operation.
                            Collection<Future<?>> resultFutures = new ArrayList<Future<?>>(opCount * 4);

                            // Only inserts and updates are written per group. Deletes wait until
                            // every group has been processed and are written together after the
                            // loop.
                            writeOperations(operationsByNode, resultFutures, true, true, OperationType.insert, OperationType.update);

                            waitForSyncJoinOperations(resultFutures);

                            // This group's finished count moves into the running total, and
                            // per-group counters reset for the next group.
                            synchronized (prog_Lock) {
                                showProgress = true;
                                prog_finishedPreviousGroups += prog_finishedForGroup.get();
                                prog_finishedForGroup.set(0);
                                prog_maxForGroup = null;
                                prog_maxForGroupEstimate.set(0);
                            }

                            if (presync) {

                                for (HsqlSyncJoin syncJoin : joinsForGroup) {

                                    final Node hubNode = syncJoin.getHubNodeRef().getNode();
                                    AccessibleCount accessibleCount = allAccessibleCounts.get(hubNode);

                                    // The count check runs only for hub nodes whose accessible
                                    // count is known.
                                    if (accessibleCount != null && accessibleCount.count != null) {

                                        // Compare the record count of the hub node with the SyncJoin hub count
                                        final long hubNodeCount = accessibleCount.count, syncJoinCount;
                                        long localSyncJoinCount = 0;

                                        // A failed size read is logged and leaves the join count
                                        // at 0, so the mismatch warning below then reports 0.
                                        try {
                                            localSyncJoinCount = syncJoin.getSize(true);
                                        } catch (Exception e) {
                                            log.log(Level.SEVERE, "Error reading syncJoinCount: " + e.getLocalizedMessage(), e);
                                        }

                                        syncJoinCount = localSyncJoinCount;

                                        if (hubNodeCount != syncJoinCount) {

                                            log.log(Level.WARNING,
                                                    "After presync, the hub node " + hubNode + " contains " + hubNodeCount + " records, but the SyncJoin hub count is " + syncJoinCount);
                                        }
                                    }
                                }
                            } else if (!headersOnly && !isAdditionalSyncNeeded) {

                                outer_for_join_nodes:

                                for (HsqlSyncJoin syncJoin : joinsForGroup) {

                                    for (NodeReference nodeRef : syncJoin.getNodes()) {

                                        if (nodeRef.getFirstWriteTime() != null) {

                                            long duration = System.currentTimeMillis() - nodeRef.getFirstWriteTime();
                                            // The re-sync threshold is twice the node's overlap
                                            // window, but at least 10 seconds. For example,
                                            // overlap 3,000 gives 10,000, and overlap 8,000 gives
                                            // 16,000.
                                            int resyncThreshold = nodeRef.getNode().getFetchOverlapTime() * 2;
                                            // Add a minimum re-sync threshold of 10 seconds.
                                            resyncThreshold = Math.max(resyncThreshold, 10000);

                                            // A header-only resync is requested only when no fatal
                                            // write error occurred and no join is waiting to be
                                            // read again. The first slow node found ends the
                                            // search.
                                            if (duration > resyncThreshold && getFatalWriteExceptions().isEmpty() && readAgainJoins.isEmpty()) {

                                                isAdditionalSyncNeeded = true;
                                                log.log(Level.WARNING, "Executing operations for " + nodeRef.getNode() + " took " + duration
                                                        + " milliseconds. This is longer than the re-sync threshold of " + resyncThreshold
                                                        + " milliseconds and will trigger a header-only resync operation. Setting additionalSyncNeeded to true.");
                                                break outer_for_join_nodes;
                                            }
                                        }
                                    }
                                }
                            }

                            // The initial-sync flag is cleared once the group's first pass is
                            // done, so later passes treat these joins as regular syncs.
                            for (HsqlSyncJoin syncJoin : joinsForGroup) {
                                syncJoin.setInitialSync(false);
                            }

                            // Now update last sync timestamps
                            boolean secondPassWrites = !secondPassOperations.isEmpty();
                            boolean conflicts = !this.changes.getConflictEvents().isEmpty();

                            // Conflicts or pending second-pass writes keep per-group timestamps
                            // unchanged. Every synced join is still updated after all groups are
                            // written, further below.
                            if (conflicts) {
                                log.info("Because of conflicts in this or some previous group, last sync timestamp will not be updated for any "
                                        + "nodes in the first pass (node group " + eachGroup + ")");
                            } else if (secondPassWrites) {
                                log.info("Because of second pass writes that need to occur in one or more node groups, last sync timestamp will not be updated for any "
                                        + "nodes in the first pass");
                            } else {
                                for (HsqlSyncJoin syncJoin : joinsForGroup) {
                                    updateLastSyncTimestamp(syncJoin);
                                }
                            }

                        } // readChanges for each NODE GROUP

                        // Operations deferred because of unresolved foreign keys are written once
                        // every group has been processed.
                        secondPassWrite();

                        logAndMarkTime(Level.INFO, "== Writing all delete operations for all nodes ==");
                        int opCount = operationsByNode.values().stream().mapToInt(Collection::size).sum();
                        Collection<Future<?>> resultFutures = new ArrayList<Future<?>>(opCount * 4);

                        // Deletes for all groups are written in one pass after all inserts and
                        // updates.
                        writeOperations(operationsByNode, resultFutures, true, true, OperationType.delete);

                        List<Conflict> conflictsForAllNodes = new LinkedList<Conflict>();

                        for (List<SyncEvent> events : this.changes.getConflictEvents()) {
                            conflictsForAllNodes.add(new Conflict(events));
                        }

                        if (!conflictsForAllNodes.isEmpty()) {

                            synchronized (prog_Lock) {
                                prog_maxForGroup = conflictsForAllNodes.size();
                            }

                            logAndMarkTime(Level.INFO, "== Resolving and writing conflicts ==");
                            setCurrentStatus("status.resolvingAndWritingConflicts", null, false);

                            String conflictsDescription = "[" + StringUtils.join(", ", 1024 * 1024, conflictsForAllNodes) + "]";
                            log.config(conflictsForAllNodes.size() + " conflicts: " + conflictsDescription);

                            int objectCount = 0;
                            MultiMap<NodeReference, SyncChangeEvent> syncEventsByNode = new MultiMap<NodeReference, SyncChangeEvent>();

                            for (Conflict conflict : conflictsForAllNodes) {

                                for (ConflictElement element : conflict.getConflictingElements()) {

                                    SyncEvent syncEvent = element.getSyncEvent();

                                    if (syncEvent instanceof SyncChangeEvent) {
                                        syncEventsByNode.addValue(syncEvent.getSourceNodes().get(0), (SyncChangeEvent) syncEvent);
                                        objectCount++;
                                    }
                                }
                            }

                            syncTimer.markTime("Loading full event data for " + objectCount + " objects");

                            try {
                                // Load the full event data
                                for (Map.Entry<NodeReference, Collection<SyncChangeEvent>> entry : syncEventsByNode.entrySet()) {
                                    try {
                                    	loadEventData(entry, whichNodes.getNodeGroupForNode(entry.getKey().getNode()));
                                    } catch (AbortException e) {
                                        log.log(Level.SEVERE, "Could not load event data from " + entry.getKey() + " for " + entry.getValue().size() + " SyncObjects", e);
                                        throw e;
                                    } catch (Exception e) {
                                        log.log(Level.SEVERE, "Could not load event data from " + entry.getKey() + " for " + entry.getValue() + " SyncObjects", e);
                                        throw new AbortException("An error occurred while loading event data to resolve conflicts", false, e);
                                    }
                                }

                                log.info("Resolving conflicts using " + whichNodes.getConflictResolver());

                                syncTimer.markTime("Resolving conflicts");

                                // Resolve all conflicts for this set
                                whichNodes.getConflictResolver().resolveConflicts(whichNodes, conflictsForAllNodes, initialSyncNodeNames);

                                // Any conflict the resolver left without a winner aborts the run
                                // before any winner is written.
                                int unresolvedConflictCount = 0;

                                for (Conflict conflict : conflictsForAllNodes) {
                                    if (conflict.getWinner() == null) {
                                        unresolvedConflictCount++;
                                    }
                                }

                                if (unresolvedConflictCount > 0) {
                                    throw new IllegalStateException(
                                            "Out of " + conflictsForAllNodes.size() + " conflicts; " + unresolvedConflictCount + " were not resolved. Please file a problem report to report this to Northwind Software.");
                                }

                                if (operationSummary != null) {
                                    operationSummary.incrementConflictCount(conflictsForAllNodes.size());
                                }

                                // Now deal with the actual winners
                                List<SyncEvent> conflictWinners = new ArrayList<SyncEvent>(conflictsForAllNodes.size());

                                for (Conflict conflictResult : conflictsForAllNodes) {

                                    SyncEvent theEvent = conflictResult.getWinner();

                                    if (theEvent == null) {
                                        throw new IllegalStateException("Conflict was not resolved: " + conflictResult);
                                    }

                                    // The winner carries the full set of elements it beat, for use
                                    // when its operations are written.
                                    theEvent.setConflictingElements(conflictResult.getConflictingElements());
                                    conflictWinners.add(theEvent);
                                }

                                MultiMap<NodeReference, SyncEvent> undoEventsByNode = new MultiMap<NodeReference, SyncEvent>();
                                replicate(conflictWinners, operationsByNode, undoEventsByNode);

                                replicateUndoEvents(operationsByNode, undoEventsByNode);
                                // Winners can need any operation type, so all types are written
                                // here.
                                writeOperations(operationsByNode, resultFutures, true, true, OperationType.values());

                                waitForSyncJoinOperations(resultFutures);

                                syncTimer.markTime("Finished writing all conflicts");

                            } finally {

                                // Free the loaded event data
                                syncEventsByNode.forEach((node, syncEvents) -> {
                                    syncEvents.forEach((syncEvent) -> {
                                        node.getNode().free(syncEvent.getSyncObject().getData());
                                    });
                                });

                            }
                        }

                        setCurrentStatus("status.finishedWritingChanges", null, true);

                        waitForSyncJoinOperations(resultFutures);

                        syncTimer.markTime("Finished writing all conflicts and deletions");


                        // The correction passes run only after all normal and conflict writes have
                        // finished.
                        correctionPass();
                        hubCorrectionPass();


                    } finally {
                        // See if any events are still present
                        if (!pendingEvents.isEmpty()) {
                            String message = "pendingEvents contains " + pendingEvents.size() + " SyncEvents that were not cleaned up normally";
                            log.warning(message);

                            for (SyncEvent pendingEvent : pendingEvents.keySet()) {
                                pendingEvent.doCleanup(null);
                            }
                        }

                        synchronized (prog_Lock) {
                            prog_RangeModel = null;
                        }
                    }

                    assert pendingEvents.isEmpty();

                    logAndMarkTime(Level.FINER, "Update sync timestamps");

                    for (HsqlSyncJoin join : allSyncedJoins) {
                        updateLastSyncTimestamp(join);
                    }

                    assert pendingEvents.isEmpty();


                    // Only the first recorded fatal write exception is thrown. Checked exceptions
                    // other than AbortException are wrapped in a RuntimeException.
                    if (!fatalWriteExceptions.isEmpty()) {

                        Exception exception = fatalWriteExceptions.get(0);

                        if (exception instanceof AbortException) {
                            throw (AbortException) exception;
                        } else if (exception instanceof RuntimeException) {
                            throw (RuntimeException) exception;
                        } else {
                            throw new RuntimeException("Tell Alex that Robin was right and he was wrong!", exception);
                        }
                    }

                    if (!isAdditionalSyncNeeded) {
                        // Writing to the hub while more than one database takes part needs another
                        // pass, so that the other databases also receive those writes.
                        isAdditionalSyncNeeded = didWriteToHub && whichNodes.getDatabaseCount() > 1;

                        if (isAdditionalSyncNeeded) {
                            log.info("Did write to shared node and there are " + whichNodes.getNodeGroups().size() + " groupings. Setting additionalSyncNeeded to true.");
                        }
                    }


                    if (isAdditionalSyncNeeded) {

                        // At most 3 additional passes are made. additionalSyncCount is an Engine
                        // field, so it counts across the runs this Engine makes; once it reaches
                        // 3, the flag is cleared to end the loop.
                        if (additionalSyncCount == 3) {
                            log.severe(
                                    "We seem to be stuck in an infinite sync loop. This can happen if the customization script in FileMaker modifies the records as they are written, " + "and if the other database has more changes each time that happens. Sync has not finished after the initial pass plus " + additionalSyncCount + " more retries; exiting.");

                            isAdditionalSyncNeeded = false;

                        } else {
                            additionalSyncCount++;
                            log.warning("== Additional sync is true; we will run another pass through the sync method " + "(additional sync number " + additionalSyncCount + "). ==");
                            if (additionalSyncCount > 1) {
                                log.warning("This is retry number " + additionalSyncCount + "; this should rarely happen unless spokes are being rapidly modified mid-sync.");
                            }
                        }
                    }


                    assert syncJoinStore.assertSyncDataIsCorrect();

                } catch (OutOfMemoryError e) {
                    log.info("Releasing emergency buffer " + System.identityHashCode(emergencyBuffer));
                    emergencyBuffer = null;
                    System.gc();
                    throw e;
                }

            } finally {
                // Every collected lock is unlocked, including any that tryLock never got.
                // Unlocking a lock that is not held throws, and that is logged and ignored here,
                // so one failure does not stop the others from being released.
                for (Map.Entry<String, SyncLockInfo> entry : lockedJoins.entrySet()) {
                    try {
                        entry.getValue().lockObject.unlock();
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Failed to release lock " + entry.getKey() + ". This is probably because we never got it in the first place, which is harmless.", e);
                    }
                }
            }
        }

        /**
         * Only connected joins are updated. The calling thread blocks until the read worker has
         * recorded both node tokens and the start timestamp. Any failure is logged, not thrown,
         * and the join keeps its previous timestamp.
         */
        private void updateLastSyncTimestamp(HsqlSyncJoin join) {
            if (connectedJoins.contains(join)) {
                // joins that must be read again keep their old last sync timestamp
                if (readAgainJoins.contains(join)) {
                    log.warning("Need to retry join " + join + " on the next sync. Will NOT update last sync timestamp.");
                } else {
                    try {
                        final Future<?> future = readWorker.submit(() -> {
                            log.fine("updateLastSyncTimestamp inner task on thread " + Thread.currentThread().getName() + " for join " + join);
                            final var hubLastSyncToken = join.getHubNodeRef().getNode().updateSyncTimestamp();
                            final var spokeLastSyncToken = join.getSpokeNodeRef().getNode().updateSyncTimestamp();
                            join.setLastSyncTimestamp(syncStartTimestamp, hubLastSyncToken, spokeLastSyncToken, false);
                        });
                        future.get(); // wait for the read worker to record the timestamp
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "Error while waiting for last sync timestamp to be recorded", e);
                    }
                }

            }
        }

        public boolean isAdditionalSyncNeeded() {
            return isAdditionalSyncNeeded;
        }


        /**
         * Read the changes from a particular node since the given fetch time.
         *
         * @param fetchTimeForAllNodes  The unadjusted fetch time, or -1 if there is none
         * @param waitingNodeRefs       A collection of nodes still being read; this node is removed from it when the method is complete.
         * @param allTrackedDeletions   Receives the tracked deletions of this node, keyed by node reference.
         * @throws DatabaseException if something goes wrong while talking to the database.
         * @throws AbortException if the sync was aborted
         */
        private void readChanges(final NodeReference nodeRef, final Map<NodeReference, Collection<String>> allTrackedDeletions, final long fetchTimeForAllNodes, final String lastSyncToken, final Vector<NodeReference> waitingNodeRefs) throws DatabaseException, AbortException {
            logAndMarkTime(Level.INFO, "Starting readChanges for " + nodeRef);

            final long nodeStartTime = System.currentTimeMillis();

            final @NotNull Node node = nodeRef.getNode();

            setCurrentStatus("status.readingChangesFromSingleNode", new Object[]{node.toString()}, true);

            // Full records are fetched unless one of the conditions below holds. The first match
            // decides which reason is logged.
            boolean fetchFullRecords = true;
            final @NotNull HsqlSyncJoin syncJoin = nodeRef.getSyncJoin();

            if (lowMem) {
                log.warning("Fetch headers only; Memory is low");
                fetchFullRecords = false;
            } else if (syncJoin.getSpokeNodeRef().getNode() instanceof FakeNode) {
                log.info("Fetch headers only for FakeNode sync");
                fetchFullRecords = false;
            } else if (headersOnly) {
                log.info("Fetch headers only; headersOnly = true. This indicates a second-pass sync.");
                fetchFullRecords = false;
            }

            // first, record deletions
            boolean canDetectDeletions = false;
            // Tracking nodes supply their deletions directly; scanning nodes only mark deletions
            // as detectable, and not when the configuration ignores deletions for them.
            if (node instanceof DeleteTrackingNode) {
                canDetectDeletions = true;
                Collection<String> nodeIdsToDelete = nodeRef.getDeletionsSince(fetchTimeForAllNodes);
                allTrackedDeletions.put(nodeRef, nodeIdsToDelete);
            } else if (node instanceof DeleteScanningNode) {
                if (!whichNodes.isDeletionIgnore(node)) {
                    canDetectDeletions = true;
                }
            }
            if (!canDetectDeletions) {
                log.config("Node (" + node + ") does not implement a deletion tracking or scanning strategy; deletions will not be synced.");
            }

            // merge changes from node
            long fetchTimeForThisNode = fetchTimeForAllNodes;
            // A fetch time of -1 is passed on unchanged. Only a real time gets the offset and
            // overlap. Example: 1_000_000 with offset 250 and overlap 5_000 gives 996_250; an
            // initial spoke sync with a download date gives 1_000_251 instead.
            if (fetchTimeForThisNode != -1L) {
                // only adjust the fetch time if there is one.
                // adjust the fetch time by the node's time offset.
                long timeOffset = node.getDatabase().getTimeOffset();
                fetchTimeForThisNode += timeOffset;
                log.log(Level.FINE, "Time offset for " + nodeRef + " is " + timeOffset + " milliseconds.");

                if (syncJoin.isInitialSync() && !nodeRef.isHub() && syncJoin.getSpokeNodeRef().getNode().getDatabase().getDbDownloadDate() != -1) {
                    // initial sync of a spoke node whose database has a download date: start 1ms later
                    fetchTimeForThisNode += 1;
                } else {
                    // otherwise go back by the node's fetch overlap time
                    fetchTimeForThisNode -= node.getFetchOverlapTime();
                }
            }

            log.config("About to fetch records from " + node + " on thread " + Thread.currentThread() + "; fetch full records " + fetchFullRecords + "; timestamp is " + new Date(fetchTimeForThisNode) + " (adjusted for client offset); firstSyncTimestamp: " + new Date(syncJoin.getFirstSyncTimestamp()));

            SyncObjectStream modsForNode = nodeRef.getModificationsSince(fetchTimeForThisNode, lastSyncToken, true, fetchFullRecords, true);
            try {

                Long allObjectCount = modsForNode.getAllObjectCount();
                // The count adjustment is added only to a known count from a cached stream. It is
                // reset either way, so it never carries into the next read.
                if (allObjectCount != null && modsForNode.isCached()) {
                    allObjectCount += nodeRef.getCountAdjustment();
                }
                nodeRef.resetAdjustmentCount();

                allAccessibleCounts.put(node, new AccessibleCount(allObjectCount, modsForNode.isFiltered(), modsForNode.getAllObjectUnfilteredCount()));
                if (allObjectCount != null) {
                    log.fine("Setting allAccessibleCounts for " + node + " to " + allObjectCount);
                    if (operationSummary != null) {
                        operationSummary.setObjectCount(nodeRef, allObjectCount);
                    }
                }

                final long duration = System.currentTimeMillis() - nodeStartTime;
                log.info("Fetched " + (modsForNode.getObjectCountEstimate() == -1 ? "<unknown>" : modsForNode.getObjectCountEstimate()) + " records modified since " + new Date(fetchTimeForThisNode) + " from " + node + " on thread " + Thread.currentThread().getName() + " in " + duration + " milliseconds. Total record count: " + allObjectCount);

                if (modsForNode.getObjectCountEstimate() == -1) {
                    log.finest("modsForNode does not have any objectCountEstimatte");
                } else {
                    // Estimates of -1 are skipped so an unknown count never lowers the running
                    // total.
                    prog_maxForGroupEstimate.addAndGet(modsForNode.getObjectCountEstimate());
                }

                // perform incremental sync
                try {
                    // compare changed records with previous copies
                    syncTimer.markTime("Comparing changed records for incremental sync in " + node);
                    final long processingStartTime = System.currentTimeMillis();
                    setCurrentStatus("status.processingChangesForNode", new Object[]{node, (modsForNode.getObjectCountEstimate() == -1 ? "<unknown>" : modsForNode.getObjectCountEstimate())}, false);

                    final Set<String> nodeDuplicateCheck;
                    // An estimate of -1 means unknown, so the set starts at capacity 1024 instead
                    // of being sized from -1.
                    if (modsForNode.getObjectCountEstimate() == -1) {
                        nodeDuplicateCheck = new HashSet<>(1024);
                    } else {
                        nodeDuplicateCheck = new HashSet<>(modsForNode.getObjectCountEstimate());
                    }
                    int _insertFlushSize; // flush inserts every X records

                    try {
                        _insertFlushSize = nodeRef.getOtherNodeReference().getNode().getMaxBatchInsertSize();
                    } catch (UnsupportedOperationException e) {
                        _insertFlushSize = Integer.MAX_VALUE;
                    }
                    // The batch size is capped at 10_000, including the Integer.MAX_VALUE
                    // fallback. Example: a node reporting 50_000 flushes every 10_000 records, and
                    // one reporting 500 flushes every 500.
                    _insertFlushSize = Math.min(_insertFlushSize, 10_000);
                    final int insertFlushSize = _insertFlushSize;

                    final int[] processResults = new int[5]; // 0=inserts, 1=updates, 2=ignored updates, 3=duplicates, 4=errors
                    boolean hasChanges = false;

                    long cumulativeGetSyncStateTimeNanos = 0;
                    AggregatorLong aggregator = new AggregatorLong(); // collects stats for non-ignored records

                    int rowCount = 0;

                    // This is computed once before the loop, so inserts made while processing this
                    // stream do not change it.
                    final boolean syncJoinIsEmpty = syncJoin.isInitialSync() && syncJoin.getSize(nodeRef.isHub()) == 0; // initial sync with no records in the join yet

                    while (modsForNode.hasNext()) {
                        // Only decides the log level of the summary; an empty stream logs it at
                        // FINE.
                        hasChanges = true; // we are about to process at least one item

                        try {

                            SyncObject eachRecord = modsForNode.next();

                            long rawTimestamp = eachRecord.getModificationTimestamp(false);
                            // A record earlier than the requested time is only reported when it is
                            // more than 1 second older, and never when its timestamp is -1.
                            // Example: fetch time 10_000 and record 8_500 differ by 1_500, so it
                            // warns; a record at 9_500 does not.
                            if (rawTimestamp != -1L && rawTimestamp < fetchTimeForThisNode && (fetchTimeForThisNode - rawTimestamp) > 1_000) {
                                log.warning("Node " + nodeRef.getNode() + " returned record " + eachRecord.getNodeID() + " with modification timestamp " + new Date(rawTimestamp) + ", which is older than requested timestamp: " + new Date(fetchTimeForThisNode) + ". This is probably the result of an incorrect MirrorSync Customization script.");
                            }

                            // incremental sync; compare record with other node
                            RecordProcessMeta processResult = processEachChange(nodeRef, eachRecord, nodeDuplicateCheck, insertFlushSize, syncJoinIsEmpty);
                            cumulativeGetSyncStateTimeNanos += processResult.getSyncStateTimeNanos;
                            rowCount++;


                            // Logs every 100th row and after every flush. The nanosecond total is
                            // reset after each log line, so each message covers only the rows
                            // since the previous one.
                            if ((rowCount % 100 == 0) || processResult.didFlush) {
                                log.info("Processed rows up to %d. Cumulative getSyncStateTime since last log message is %d ms. Did flush: %s".formatted(rowCount, cumulativeGetSyncStateTimeNanos / 1_000_000, processResult.didFlush));
                                cumulativeGetSyncStateTimeNanos = 0;
                            }

                            // The enum order differs from the array order: insert goes to 0,
                            // update to 1, ignored to 2, duplicate to 3.
                            switch (processResult.type) {
                                case duplicate -> processResults[3]++;
                                case insert -> processResults[0]++;
                                case update -> processResults[1]++;
                                case ignored -> processResults[2]++;
                            }

                            if (processResult.type != RecordProcessType.ignored) {
                                aggregator.addNumber(rawTimestamp);
                            }
                        } catch (DatabaseException e) {
                            String message = "Couldn't read a record in " + node + " because of an error reading from the database: " + e;
                            log.log(Level.WARNING, message, e);
                            didWarningOccur(e, null);
                            processResults[4]++;
                        } catch (InvalidDataException e) {
                            log.log(Level.WARNING, "Couldn't read a record in " + node + " because of a data validation failure: " + e, e);
                            didWarningOccur(e, null);
                            processResults[4]++;
                        }
                    }

                    // The total includes the error count in slot 4, so it counts every record
                    // attempted, not only successful ones.
                    int processedCount = Arrays.stream(processResults).sum();

                    // log results
                    String msg = "Processing results for " + node + ": " + processResults[0] + " inserts; " + processResults[1] + " updates; " + processResults[2] + " ignored updates; " + processResults[3] + " duplicates; " + processResults[4] + " errors; " + processedCount + " total records processed.";
                    if (aggregator.getSize() > 0) {
                        msg += " For non-ignored records, oldest modstamp is " + new Date(aggregator.getMin()) + ", newest is " + new Date(aggregator.getMax()) + ", median is " + new Date(aggregator.getMedian()) + " and standard deviation is " + aggregator.getStdDev() + "ms";
                    }

                    log.log(hasChanges ? Level.INFO : Level.FINE, msg);

                    if (nodeRef.isHub() && !syncJoin.isInitialSync()) { // this runs when processing the hub node and sync is not the initial sync
                        syncTimer.markTime("Getting deletion logs from hub node " + nodeRef.getNode().getName());
                        // The list is always empty here, so the assertion below always passes.
                        final List<DeleteLog> deletedRecords = Collections.emptyList(); // no deletion logs are read here
                        assert assertNoDuplicateDeleteLogs(deletedRecords);
                        syncTimer.markTime("There are no deletion logs for " + nodeRef.getNode().getName() + "; proceeding with processing changes");
                    }

                    final long processingDuration = System.currentTimeMillis() - processingStartTime;
                    log.fine("Finished processing changes for " + node + " in " + processingDuration + " milliseconds");
                } catch (AbortException e) {
                    // Rethrowing here keeps callers seeing the AbortException itself; without it,
                    // the generic catch below would turn an abort into a DatabaseException.
                    throw e; // jump past the following catch block
                } catch (Exception e) {
                    // wrap any uncaught exceptions and re-throw them
                    String message = "Failure while recording changes from " + node + ": " + e.getMessage();
                    throw new DatabaseException(message, e);
                }
            } finally {
                try {
                    // A failure while closing is only logged, so it cannot replace an exception
                    // already in flight, and the removal below still runs.
                    modsForNode.close();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Eror while closing SyncObjectStream", e);
                }
                // This runs in finally, so the node leaves waitingNodeRefs even when reading fails
                // or aborts. Anything waiting for the vector to empty is never left waiting on a
                // failed node.
                waitingNodeRefs.remove(nodeRef);
            }

            syncTimer.markTime("Finished readChanges for " + nodeRef);
        }

        /**
         * Throws instead of returning false so the duplicate syncId appears in the error. It only
         * runs when assertions are enabled.
         */
        private boolean assertNoDuplicateDeleteLogs(List<DeleteLog> records) {
            Set<Long> syncIds = new HashSet<>(records.size());
            for (DeleteLog deleteLog : records) {
                if (!syncIds.add(deleteLog.getSyncId())) {
                    throw new AssertionError("Found duplicate syncId in list of deletions: " + deleteLog.getSyncId());
                }
            }
            return true; // returns true so it can be used in an assert statement
        }

        // writes the queued operations to their nodes in batches, one operation type at a time
        private synchronized void writeOperations(
                final MultiMap<NodeReference, Operation> operationsByNode,
                @Nullable final Collection<Future<?>> resultFutures,
                boolean allowInterrupt,
                boolean countChanges,
                @NotNull final OperationType... operationTypes
        ) throws AbortException {
            // An empty map returns before willWriteToNodes, before the abort is reset, and without
            // sending any notifications.
            if (operationsByNode.isEmpty()) return;
            try {
                // Cleared so that an abort kept from an earlier call is not thrown again.
                abortException = null;
                try {
                    willWriteToNodes(operationsByNode.keySet());
                    // once set, the remaining operations are not written but cleaned up with this exception
                    Throwable fatalWriteRecordException = null;
                    // Each type is a full pass over all groups. With insert and update requested,
                    // all inserts for every group are written before any update.
                    for (OperationType operationType : operationTypes) {//note that deletes are in reverse order
                        // With reverse order, the group written first in sync order is deleted
                        // last.
                        List<NodeGroup> operationOrder = operationType == OperationType.delete ? nodeGroupsInReverseSyncOrder : nodeGroupsInSyncOrder;
                        for (final NodeGroup nodeGroup : operationOrder) {
                            for (final HsqlSyncJoin syncJoin : whichNodes.getJoinsForGroup(nodeGroup)) {//iterating through all syncJoins
                                for (final NodeReference nodeRef : syncJoin.getNodes()) {//iterating through syncNodes attached to the syncJoin
                                    // all the operations being sent to this node
                                    List<Operation> operationsToExecute = (List<Operation>) operationsByNode.get(nodeRef);
                                    // Absent or empty lists are skipped without a status display
                                    // or batch.
                                    if (operationsToExecute == null || operationsToExecute.isEmpty())
                                        continue;

                                    logAndMarkTime(Level.CONFIG, "Filtering " + operationsToExecute.size()
                                            + " changes in " + nodeRef.getNode() + " to only include " + operationType
                                            + " operations"); //NOPMD
                                    // Per node and type, so turning it off for an unsupported type
                                    // does not affect other nodes.
                                    boolean countForOperation = countChanges;

                                    // the status is displayed once per node and operation type
                                    boolean didDisplayStatus = false;
                                    Node node = nodeRef.getNode();
                                    int maxSupportedBatch;
                                    try {
                                        // A switch expression over an enum without default must
                                        // cover every constant, so a new OperationType needs a
                                        // case here.
                                        maxSupportedBatch = switch (operationType) {
                                            case insert -> node.getMaxBatchInsertSize();
                                            case update -> node.getMaxBatchUpdateSize();
                                            case delete -> node.getMaxBatchDeleteSize();
                                        };
                                    } catch (UnsupportedOperationException e) {
                                        // A node that throws instead of returning a maximum is
                                        // treated like one that returns -1.
                                        maxSupportedBatch = -1;
                                    }
                                    // set the default batch size up to the maximum number of supported batches from the nodes
                                    // -1 means this operation type is not supported
                                    int supportedBatchSize = maxSupportedBatch == -1 ? 0 : maxSupportedBatch;

                                    // use a smaller batch size if a progress model is requested
                                    int batchSize;
                                    // Example: a node maximum of 50000 gives 10000 with a progress
                                    // model and 50000 without; a maximum of 500 gives 500 either
                                    // way. An unsupported type gives 0. No batch then ever reaches
                                    // the size limit, so all its operations are gathered and
                                    // flushed once, at the end of the list.
                                    if (isProgressModelRequested)
                                        batchSize = Math.min(supportedBatchSize, 10000);
                                    else
                                        batchSize = Math.min(supportedBatchSize, 100000);

                                    log.config("Batch size for %s node %s for %s is %d".formatted(node.isHub(), node.getName(), operationType, batchSize));
                                    // guards opsBatch and writeResults between the callbacks and the error handling below
                                    final Object nodeLock = new Object();
                                    // this collects all writes being sent in each batch to the node,
                                    // as well as the corresponding result of each write
                                    Map<Long, Operation> opsBatch = new LinkedHashMap<>(batchSize);
                                    List<WriteResult> writeResults = new ArrayList<>(batchSize);
                                    // time of the last callback activity, used to detect a hung write
                                    AtomicLong lastCallbackTimestamp = new AtomicLong(System.currentTimeMillis());
                                    // One callback per node and type. It also serves as the
                                    // monitor the writing thread waits on.
                                    OperationCallback callback = new OperationCallback() {
                                        @Override
                                        public NodeGroup getNodeGroup() {
                                            return nodeGroup;
                                        }

                                        @Override
                                        public void stillAlive() {
                                            // Synchronizes on the callback itself, the same
                                            // monitor the writing thread waits on. Each sign of
                                            // life wakes that thread to recheck the inactivity
                                            // period.
                                            synchronized (this) {
                                                lastCallbackTimestamp.set(System.currentTimeMillis());
                                                this.notifyAll();
                                            }
                                        }

                                        @Override
                                        public void operationDidExecute(final WriteResult writeResult) {
                                            synchronized (this) {
                                                lastCallbackTimestamp.set(System.currentTimeMillis());
                                                this.notifyAll();
                                            }
                                            // The catch and finally blocks of the batch read
                                            // opsBatch and writeResults under this lock. Each
                                            // callback therefore completes atomically with respect
                                            // to the failure cleanup and the result count check.
                                            synchronized (nodeLock) {
                                                try {
                                                    // collected for didExecuteChanges and the check of the number of results
                                                    writeResults.add(writeResult);

                                                    Operation op = writeResult.getOperation();
                                                    SyncEvent syncEvent = op.getSyncEvent();
                                                    // Removal marks the operation as answered. Anything
                                                    // still in opsBatch after the write counts as an
                                                    // operation with no callback, both for the warning
                                                    // and for the cleanup after a failure.
                                                    opsBatch.remove(syncEvent.getSyncId());
                                                    // the node asked for another sync pass
                                                    if (writeResult.getEtag() == "RESYNC_ETAG") {
                                                        log.info("Resync requested for operation " + op + ". Setting additionalSyncNeeded to true.");
                                                        isAdditionalSyncNeeded = true;
                                                    }

                                                    // Corrections are excluded from the tally, from the
                                                    // second pass and from the re-read of source joins.
                                                    boolean isCorrection = op instanceof WriteOperation writeOp && writeOp.isCorrection();
                                                    if (op.getMissingRelationship() != null && !isCorrection)
                                                        tallyFor(op).countArmed();
                                                    if (writeResult.getWriteRecordException() == null) {
                                                        if (isCorrection) {
                                                            boolean fieldsRefused = writeResult.getFieldExceptions() != null && !writeResult.getFieldExceptions().isEmpty();
                                                            if (SyncEvent.isRefusedFieldByField(writeResult)) {
                                                                correctionsRefused.add(op);
                                                            }
                                                            // A correction counts as changed only when the node
                                                            // changed and no field was refused.
                                                            boolean changed = (writeResult.isNodeChanged() && !fieldsRefused);
                                                            correctionChanged.put(op, changed);
                                                            if (changed) {
                                                                correctionsWritten.incrementAndGet();
                                                            }
                                                        }
                                                        // check if a second pass is needed because of a missing relationship
                                                        // with a circular dependency in foreign keys
                                                        HsqlSyncJoin missingRelationship = isCorrection ? null : op.getMissingRelationship();
                                                        if (missingRelationship != null) {
                                                            // The second pass is queued only if the hub node of
                                                            // the target's group depends on the missing join.
                                                            // The new state uses the write result's nodeId and
                                                            // etag, so the pass targets the record just written.
                                                            if (whichNodes.isNodeDependentOn(op.getTargetNode().getNodeGroup().getHubNode(), missingRelationship)) {
                                                                SyncState state = new SyncState(
                                                                        writeResult.getNodeId(),
                                                                        syncEvent.getSyncId(),
                                                                        writeResult.getEtag(), 0L, writeResult.getModificationTimestamp(true),
                                                                        true, true);
                                                                SyncEvent event = syncEvent.replaceSyncState(state);
                                                                // The warning is logged once per run, when the first
                                                                // second-pass operation is queued.
                                                                if (secondPassOperations.isEmpty())
                                                                    log.warning("A second pass will be done on this operation, because of a circular dependency in foreign keys.");
                                                                event.convertToOperation(SyncRun.this, op.getTargetNode(), state, true)
                                                                        .ifPresent(secondPassOperations::add);
                                                            } else {
                                                                log.warning("Missing relationship cannot be resolved for " + op + ". The foreign key is not written.");
                                                            }
                                                        }

                                                        // mark if any hub changes occurred
                                                        if (!didWriteToHub && writeResult.isNodeChanged() && op.getTargetNode().isHub()) {
                                                            didWriteToHub = true;
                                                        }
                                                        // Record counts move only when the node reports a
                                                        // change, so a no-op insert or delete leaves the
                                                        // count unchanged.
                                                        if (writeResult instanceof InsertResult && writeResult.isNodeChanged()) {
                                                            nodeRef.incrementCount();
                                                            log.fine("Incremented record adjustment count to " + nodeRef.getCountAdjustment()
                                                                    + " in node " + nodeRef + " " + System.identityHashCode(nodeRef) + " as a result"
                                                                    + " of this operation: " + op); //NOPMD
                                                        } else if (writeResult instanceof DeleteResult && writeResult.isNodeChanged()) {
                                                            nodeRef.decrementCount();
                                                        } else if (writeResult instanceof UpdateResult updateResult && updateResult.didNodeIdChange()) {
                                                            // the nodeId changed: look up the syncId for the new nodeId
                                                            // and store it in the UpdateResult
                                                            Long actualSyncId = null;
                                                            String updatedNodeId = updateResult.getNodeId();
                                                            SyncState syncStateForNodeId =
                                                                    op.getTargetNode().getSyncJoin().getSyncStateForNodeId(updatedNodeId, op.getTargetNode().isHub());
                                                            if (syncStateForNodeId != null) {
                                                                actualSyncId = syncStateForNodeId.getSyncId();
                                                            } else {
                                                                // Only operations still in this node's list are seen
                                                                // here: other operation types and notifications.
                                                                // Batched ones were already removed by the iterator.
                                                                // The last match wins. A null updatedNodeId matches
                                                                // every entry, so the last operation's syncId is
                                                                // taken.
                                                                for (Operation operation : operationsToExecute) {
                                                                    if (updatedNodeId != null && !updatedNodeId.equals(operation.getSyncEvent().getNodeId()))
                                                                        continue;
                                                                    actualSyncId = operation.getSyncEvent().getSyncId();
                                                                    // Notifications for the record whose nodeId moved
                                                                    // are marked to skip their cleanup.
                                                                    if (operation.isNotification())
                                                                        operation.setIgnoreCleanup(true);
                                                                }
                                                            }
                                                            // If no syncId is found the result keeps its target
                                                            // syncId. The warnings below then print null for it.
                                                            if (actualSyncId != null)
                                                                updateResult.setTargetSyncId(actualSyncId);
                                                            if (updatedNodeId != null && updatedNodeId.equals(op.getTargetNodeId())) {
                                                                log.warning("During an update of syncId " + actualSyncId + " in node " +
                                                                        op.getTargetNode().getNode() + " with nodeId " +
                                                                        op.getTargetNodeId() + ", syncId changed to " + updateResult.getTargetSyncId() +
                                                                        ". This can happen in an undelete operation, or if an insert is converted to an update.");
                                                            } else
                                                                log.warning("During an update of syncId " + actualSyncId + " in node " +
                                                                        op.getTargetNode().getNode() + ", nodeId changed from " +
                                                                        op.getTargetNodeId() + " to " + updatedNodeId + " and syncId changed to " +
                                                                        updateResult.getTargetSyncId());
                                                        }

                                                        if (writeResult.getFieldExceptions() != null) {
                                                            for (DidNotWriteFieldsException fieldsException : writeResult.getFieldExceptions()) {
                                                                String fieldFailedMessage = fieldsException.getMessage();
                                                                if (fieldsException.getErrorCode() != null)
                                                                    fieldFailedMessage = fieldFailedMessage + "(error code " + fieldsException.getErrorCode() + ")";
                                                                // The copy carries the error code in its message. A
                                                                // message "Value too long" with code 7 becomes
                                                                // "Value too long(error code 7)".
                                                                didWarningOccur(
                                                                        new DidNotWriteFieldsException(fieldFailedMessage, fieldsException.getTargetNodeName(), fieldsException.getTargetNodeId(),
                                                                                fieldsException.getColumnName(), fieldsException.getFailedData(), fieldsException.getErrorCode(), fieldsException.isRetryNextSync()),
                                                                        writeResult
                                                                );
                                                            }
                                                        }
                                                        // Warnings are raised before cleanup, and unwritten
                                                        // fields are noted only after it.
                                                        cleanup(writeResult, resultFutures);
                                                        noteUnwrittenFields(op, writeResult);
                                                    } else {
                                                        DidNotWriteRecordException e = writeResult.getWriteRecordException();
                                                        if (isCorrection) {
                                                            correctionChanged.put(op, false);
                                                        }
                                                        if (op.getOperationType() == OperationType.insert) {
                                                            e.setOperationDescription(op.getOperationType() + " operation for table " +
                                                                    op.getTargetNode().getNode() + " failed for source nodeId '" +
                                                                    ((WriteOperation) op).getSourceNodeId() + "'. ");
                                                        } else {
                                                            e.setOperationDescription(op.getOperationType() + " operation for table " +
                                                                    op.getTargetNode().getNode() + " failed for target nodeId '" +
                                                                    op.getTargetNodeId() + "'. ");
                                                        }
                                                        // Failed deletes warn only when they will be retried
                                                        // next sync. Every other failed write warns.
                                                        if (!(writeResult instanceof DeleteResult) || e.isRetryNextSync())
                                                            didWarningOccur(e, writeResult);
                                                        cleanup(writeResult, resultFutures);
                                                    }
                                                    // Applies to successful and failed results alike.
                                                    // The source joins are read again in a later pass.
                                                    if (writeResult.retry() && !isCorrection) {
                                                        for (NodeReference nodeReference : syncEvent.getSourceNodes()) {
                                                            readAgainJoins.add(nodeReference.getSyncJoin());
                                                        }
                                                    }
                                                } catch (RuntimeException e) {
                                                    fatalWriteExceptions.add(e);
                                                    log.log(Level.SEVERE, "An error occurred during WriteResult.cleanup(). This should " +
                                                            "never happen. WriteResult: " + writeResult, e);
                                                    assert false : "An exception occurred during WriteResult.cleanup()";
                                                }
                                            }
                                        }

                                        @Override
                                        public void triggerRescan() {
                                            log.info("Resync requested for executeOperations batch. Setting additionalSyncNeeded to true.");
                                            isAdditionalSyncNeeded = true;
                                        }
                                    };
                                    // Each node and type starts with an empty batch.
                                    opsBatch.clear();
                                    ListIterator<Operation> it = operationsToExecute.listIterator();
                                    while (it.hasNext()) {
                                        // Checked before every item only when interrupts are
                                        // allowed. The abort then skips the rest of this node and
                                        // all later nodes.
                                        if (allowInterrupt && Thread.currentThread().isInterrupted())
                                            throw new AbortException("Sync was canceled", false);
                                        Operation candidateOp = it.next();
                                        // Null entries are logged and left in the list.
                                        if (candidateOp == null) {
                                            log.log(Level.WARNING, "Null value for candidateOp in operationsToExecute. "
                                                    + "First 100 items in operationsToExecute: " + CollectionUtils.truncateList(operationsToExecute, 100));
                                        } else if (!candidateOp.isNotification()) {
                                            if (fatalWriteRecordException != null) {
                                                // after a fatal error the operation is not written; its source joins are read again
                                                for (NodeReference nodeReference : candidateOp.getSyncEvent().getSourceNodes()) {
                                                    readAgainJoins.add(nodeReference.getSyncJoin());
                                                }
                                                if (candidateOp.getOperationType() == operationType)
                                                    cleanupException(candidateOp, fatalWriteRecordException, callback);
                                                it.remove();
                                            } else {
                                                // Operations of other types stay in the list for
                                                // their own pass.
                                                if (candidateOp.getOperationType() == operationType) {
                                                    opsBatch.put(candidateOp.getSyncEvent().getSyncId(), candidateOp);
                                                    if (!didDisplayStatus) {
                                                        setCurrentStatus(operationType.getResourceKey(), new Object[]{node}, true);
                                                        didDisplayStatus = true;
                                                    }
                                                    it.remove();
                                                }
                                            }
                                        }

                                        // write the batch once it is full or there are no more operations
                                        if (!opsBatch.isEmpty() && (opsBatch.size() == batchSize || !it.hasNext())) {
                                            memoryCheck("Before executeOperations batch", Level.INFO);
                                            logAndMarkTime(Level.CONFIG, "Writing " + opsBatch.size() + " " + operationType + " operations to " + nodeRef.getNode());
                                            // The whole batch is skipped with one warning.
                                            // Counting stays off for the rest of this node and
                                            // type. The skipped operations have been removed from
                                            // the list and get no cleanup call.
                                            if (maxSupportedBatch == -1) {
                                                String message = "Node '" + node + "' does not support "
                                                        + operationType + " operations; skipping " + opsBatch.size()
                                                        + " operations";
                                                countForOperation = false;
                                                didWarningOccur(new DidNotWriteRecordException(message, false, null), null);
                                                log.warning(message);
                                            } else {
                                                // Per batch, so the count check and
                                                // didExecuteChanges see only this batch's results.
                                                writeResults.clear();
                                                int batchSizeSent = 0;
                                                willExecuteChanges(opsBatch.values());
                                                try {
                                                    // Stays 0 if willExecuteChanges already failed, so
                                                    // the count check below compares against nothing
                                                    // sent.
                                                    batchSizeSent = opsBatch.size();
                                                    // set by the write task when it is done
                                                    final boolean[] finished = new boolean[1];
                                                    // Only inserts and updates load source data. Events
                                                    // are grouped by source node so each source is
                                                    // loaded once per batch. This wait has no inactivity
                                                    // watch.
                                                    if (operationType == OperationType.insert || operationType == OperationType.update) {
                                                        Callable<Void> loadEventData = () -> {
                                                            final MultiMap<NodeReference, SyncChangeEvent> objectsToFetch = new MultiMap<>();
                                                            for (Object batchItem : opsBatch.values()) {
                                                                WriteOperation write = (WriteOperation) batchItem;
                                                                for (NodeReference sourceNode : write.getSyncEvent().getSourceNodes()) {
                                                                    objectsToFetch.addValue(sourceNode, (SyncChangeEvent) write.getSyncEvent());
                                                                }
                                                            }
                                                            for (var nodeEntry : objectsToFetch.entrySet()) {
                                                                loadEventData(nodeEntry, nodeGroup);
                                                                syncTimer.markTime("loadEventData finished; writing inserts/updates to " + nodeRef.getNode());
                                                            }
                                                            return null;
                                                        };
                                                        final Future<Void> future = writeWorker.submit(loadEventData);
                                                        try {
                                                            future.get();
                                                        } catch (ExecutionException e) {
                                                            ExceptionCoreUtils.rethrowTypeSafeException(e, false, true,
                                                                    DatabaseException.class, AbortException.class);
                                                        }
                                                    }

                                                    // copy taken before the callbacks empty opsBatch
                                                    final List<Operation> opsBatchCopy = List.copyOf(opsBatch.values());
                                                    // the write runs on the write worker, so that this thread can watch it for inactivity

                                                    final Callable<Void> writeChanges = new Callable<Void>() {
                                                        @Override
                                                        public String toString() {
                                                            return "WriteChanges task on " + Thread.currentThread();
                                                        }

                                                        @Override
                                                        public Void call() throws AbortException {
                                                            try {
                                                                StringBuilder sb = new StringBuilder();
                                                                try {
                                                                    // Clears the interrupt flag. A cancel that arrives
                                                                    // before the write starts aborts without sending
                                                                    // anything.
                                                                    if (Thread.interrupted())
                                                                        throw new AbortException("Sync was canceled during " + operationType.name()
                                                                                + " operation to " + node.getName(), false);
                                                                    if (operationType == OperationType.insert) {
                                                                        log.fine("Will insert records to " + node + ": " + opsBatch);
                                                                        // no writeback for records written to the hub
                                                                        boolean skipWritebackValue = nodeRef.isHub();
                                                                        if (auditLogger.isLoggable(Level.INFO)) {
                                                                            sb.append("Inserting " + opsBatch.size() + " records to " + node);
                                                                            for (final Operation operation : opsBatch.values()) {
                                                                                flushIfTooLarge(sb, auditLogger);
                                                                                sb.append(StringUtils.CR);
                                                                                sb.append("=============================================");
                                                                                sb.append(StringUtils.CR);
                                                                                sb.append(operation.getAuditLogDescription());
                                                                            }
                                                                            sb.append(StringUtils.CR);
                                                                            sb.append(StringUtils.CR);
                                                                            String msg = sb.toString();
                                                                            sb = null;
                                                                            auditLogger.info(msg);
                                                                        }
                                                                        ArrayList<WriteOperation> writeOperations = new ArrayList<>(opsBatch.size());
                                                                        // Only write operations are sent. Any other entry
                                                                        // stays in opsBatch and is reported below as having
                                                                        // no callback.
                                                                        opsBatch.values().forEach(op -> {
                                                                            if (op instanceof WriteOperation writeOp) writeOperations.add(writeOp);
                                                                        });
                                                                        // during a recovery sync, inserts to developer-managed nodes are sent as updates
                                                                        if (nodeRef.getNode().isUUID() && (whichNodes.isRecoveryNeeded(nodeRef.getNode().getDatabase())
                                                                                || whichNodes.isRecoveryNeeded(nodeRef.getOtherNodeReference().getNode().getDatabase()))) {
                                                                            log.warning("Inserts were found during a recovery sync. Because this node is developer-managed, these will be sent as "
                                                                                    + "updates instead of inserts to ensure that we do not get duplicate records. The node implementation should convert them to "
                                                                                    + "insert operations if they do not exist");
                                                                            for (Operation o : opsBatch.values()) {
                                                                                WriteOperation op = (WriteOperation) o;
                                                                                // The type is changed on the operation objects
                                                                                // themselves, so everything after this sees an
                                                                                // update.
                                                                                op.setOperationType(OperationType.update);
                                                                            }
                                                                            validateSkippedFieldsAllowed(writeOperations);
                                                                            nodeRef.update(new ArrayList<>(writeOperations), WritebackMode.setAllButWriteback,
                                                                                    callback);
                                                                        } else {
                                                                            nodeRef.insert(new ArrayList<>(writeOperations), callback, skipWritebackValue);
                                                                        }
                                                                    } else if (operationType == OperationType.update) {
                                                                        log.fine("Will update records in " + node + ": " + opsBatch);
                                                                        if (auditLogger.isLoggable(Level.INFO)) {
                                                                            sb.append("Updating " + opsBatch.size() + " records in " + node);
                                                                            for (final Operation operation : opsBatch.values()) {
                                                                                flushIfTooLarge(sb, auditLogger);
                                                                                sb.append(StringUtils.CR);
                                                                                sb.append("=============================================");
                                                                                sb.append(StringUtils.CR);
                                                                                sb.append(operation.getAuditLogDescription());
                                                                            }
                                                                            sb.append(StringUtils.CR);
                                                                            sb.append(StringUtils.CR);
                                                                            String msg = sb.toString();
                                                                            sb = null;
                                                                            auditLogger.info(msg);
                                                                        }
                                                                        ArrayList<WriteOperation> writeOperations = new ArrayList<>(opsBatch.size());
                                                                        opsBatch.values().forEach(op -> {
                                                                            if (op instanceof WriteOperation writeOp) writeOperations.add(writeOp);
                                                                        });
                                                                        validateSkippedFieldsAllowed(writeOperations);
                                                                        // Updates ignore writeback; recovery-time inserts
                                                                        // above use setAllButWriteback.
                                                                        nodeRef.update(new ArrayList<>(writeOperations), WritebackMode.ignoreWriteback, callback);
                                                                    } else if (operationType == OperationType.delete) {
                                                                        log.fine("Will delete records in " + node + ": " + opsBatch);
                                                                        if (auditLogger.isLoggable(Level.INFO)) {
                                                                            sb.append("Deleting " + opsBatch.size() + " records in " + node);
                                                                            for (final Operation operation : opsBatch.values()) {
                                                                                flushIfTooLarge(sb, auditLogger);
                                                                                sb.append(StringUtils.CR);
                                                                                sb.append("=============================================");
                                                                                sb.append(StringUtils.CR);
                                                                                sb.append(operation.getAuditLogDescription());
                                                                            }
                                                                            sb.append(StringUtils.CR);
                                                                            sb.append(StringUtils.CR);
                                                                            String msg = sb.toString();
                                                                            sb = null;
                                                                            auditLogger.info(msg);
                                                                        }
                                                                        ArrayList<DeleteOperation> deleteOperations = new ArrayList<>(opsBatch.size());
                                                                        opsBatch.values().forEach(op -> {
                                                                            if (op instanceof DeleteOperation deleteOp) deleteOperations.add(deleteOp);
                                                                        });
                                                                        nodeRef.delete(deleteOperations, callback);
                                                                    } else {
                                                                        throw new IllegalStateException("Illegal operation type: " + operationType);
                                                                    }
                                                                } catch (AbortException e) {
                                                                    log.log(Level.WARNING, "Error during write operations: " + e, e);
                                                                    throw e;
                                                                }

                                                                // Leftovers are operations the node never answered.
                                                                // With the devmode system property set this fails
                                                                // the batch through future.get below.
                                                                if (!opsBatch.isEmpty()) {
                                                                    String message = "Node " + node + " did not trigger a callback for these operations: " + opsBatch.values();
                                                                    log.log(Level.WARNING, message);
                                                                    if (Boolean.getBoolean("com.nortetix.devmode")) {//NOPMD
                                                                        throw new IllegalStateException(message);
                                                                    }
                                                                }
                                                                return null;
                                                            } finally {
                                                                // Runs on success and failure alike. Setting the
                                                                // flag under the callback monitor and notifying is
                                                                // what lets the waiting thread leave its loop.
                                                                synchronized (callback) {
                                                                    finished[0] = true;
                                                                    callback.notifyAll();
                                                                }
                                                            }
                                                        }

                                                        private void validateSkippedFieldsAllowed(ArrayList<WriteOperation> writeOperations) {
                                                            // check to see if any skipped values are present if the node doesn't support ignoring field values
                                                            if (!node.getDatabase().isSkippingFieldsAllowed()) {
                                                                writeOperations.forEach(writeOp -> {
                                                                    SyncEvent eventTemp = writeOp.getSyncEvent();
                                                                    if (eventTemp instanceof SyncChangeEvent changeEvent) {
                                                                        Object dataTemp = changeEvent.getSyncObject().getData();
                                                                        if (dataTemp instanceof Object[] dataArray) {
                                                                            for (Object o : dataArray) {
                                                                                if (o == SKIP_FIELD_WRITE) {
                                                                                    throw new IllegalStateException("Node " + node + " does not support skipping field values, "+
                                                                                            "but the provided data array is missing one or more values: " + Arrays.asList(dataArray));
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    };
                                                    // maximum callback inactivity before the write is considered hung
                                                    long activityTimeout = node.getDatabase().getWriteTimeout(operationType);
                                                    final Future<Void> future = writeWorker.submit(writeChanges);
                                                    String abortMessage = null;
                                                    boolean userAborted = false;
                                                    // wait until the write task finishes, aborting on interrupt or inactivity
                                                    synchronized (callback) { // NOPMD
                                                        while (!finished[0]) {
                                                            try {
                                                                // The wait is bounded at the timeout plus 100 ms,
                                                                // and every callback also wakes it, so inactivity is
                                                                // rechecked at least that often. With a write
                                                                // timeout of 30000 the waiter wakes at least every
                                                                // 30100 ms and aborts once the last callback is more
                                                                // than 30000 ms old.
                                                                callback.wait(activityTimeout + 100L);
                                                            } catch (InterruptedException e) {
                                                                // in case user wants to interrupt the sync operation or parent process kills the thread,
                                                                // need to kill the whole thing
                                                                log.info("Database write activity was interrupted; interrupting child thread");
                                                                // The loop keeps waiting after an interrupt. A hung
                                                                // check on a later pass can replace the message, but
                                                                // userAborted stays true.
                                                                future.cancel(true);
                                                                abortMessage = "Sync was canceled by user or administrator while waiting to write to " + node;
                                                                userAborted = true;
                                                            }

                                                            long inactivityPeriod = System.currentTimeMillis() - lastCallbackTimestamp.get();
                                                            // Checked after every wake-up, including ones caused
                                                            // by a callback. Cancelling does not leave the loop.
                                                            // The loop still waits for the task's finally to set
                                                            // finished, and the abort is thrown only after that.
                                                            if (!finished[0] && inactivityPeriod > activityTimeout) {
                                                                log.info("Database " + node + " appears to be hung; interrupting child thread (inactive for " + inactivityPeriod + " milliseconds)");
                                                                future.cancel(true);
                                                                abortMessage = "Database server at " + node + " appears to be hung; sync is automatically being aborted. Please try the sync again.";
                                                            }
                                                        }
                                                    }
                                                    // Thrown only after the write task has finished, so
                                                    // its results are complete when the catch block
                                                    // cleans up.
                                                    if (abortMessage != null) throw new AbortException(abortMessage, userAborted);

                                                    log.info("Finished executeOperation loop pass");
                                                    try {
                                                        // The task is done by now, so this returns
                                                        // immediately and only surfaces what the task threw.
                                                        future.get();
                                                    } catch (ExecutionException e) {
                                                        // rethrows what the write task threw
                                                        ExceptionCoreUtils.rethrowTypeSafeException(e, false, true,
                                                                AbortException.class, IOException.class);
                                                    }

                                                    // group the associated notifications by their target node
                                                    Map<NodeReference, List<Operation>> notifications = opsBatchCopy.stream()
                                                            .map(Operation::getAssociatedNotification)
                                                            .filter(Objects::nonNull)
                                                            .collect(Collectors.groupingBy(Operation::getTargetNode));
                                                    for (var entry : notifications.entrySet()) {
                                                        executeNotifyChanges(entry.getKey(), entry.getValue(), resultFutures);
                                                    }
                                                }
                                                catch (Throwable t) {
                                                    log.log(Level.WARNING, "Error occurred while writing operation batch to node " + node, t);
                                                    fatalWriteRecordException = t;
                                                    // operations that did not call back are cleaned up with the fatal exception
                                                    synchronized (nodeLock) {
                                                        reread(new ArrayList<>(opsBatch.values()), writeResults);
                                                        Collection<Object> unfinishedOperations = new ArrayList<>(opsBatch.values());
                                                        for (Object operation : unfinishedOperations) {
                                                            cleanupException((Operation) operation, fatalWriteRecordException, callback);
                                                        }
                                                    }
                                                    if (t instanceof Error) {
                                                        throw (Error) t;
                                                    } else if (t instanceof AbortException a) {
                                                        throw a;
                                                    } else {
                                                        // A RuntimeException is described with toString so
                                                        // its class name stays in the message. Other checked
                                                        // exceptions use their localized message.
                                                        throw new AbortException(t instanceof RuntimeException ? t.toString() : t.getLocalizedMessage(), false, t);
                                                    }
                                                } finally {
                                                    // Runs even after a failure, so a partial batch is
                                                    // still compared and counted. A mismatch between
                                                    // sent and received results is logged but not
                                                    // thrown.
                                                    synchronized (nodeLock) {
                                                        if (writeResults.size() != batchSizeSent) {
                                                            log.log(Level.SEVERE, "Sent a batch of " + batchSizeSent + " " + operationType + " operations  to " +
                                                                    "node " + node + ", but received " + writeResults.size() + " WriteResult records. This indicates a bug in the " +
                                                                    "node implementation, and could lead to record duplication.");
                                                        }
                                                        if (countForOperation) {
                                                            didExecuteChanges(writeResults);
                                                        }
                                                    }
                                                }
                                            }
                                            // Cleared after every flush, including a skipped
                                            // unsupported batch, so the next batch starts empty.
                                            opsBatch.clear();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (fatalWriteRecordException != null) {
                        if (fatalWriteRecordException instanceof DatabaseException sqlException)
                            throw sqlException;
                        else if (fatalWriteRecordException instanceof RuntimeException runtimeException)
                            throw runtimeException;
                        else if (fatalWriteRecordException instanceof AbortException abortExc) {
                            // thrown once the notifications have been sent
                            abortException = abortExc;
                        } else if (fatalWriteRecordException instanceof Error error) {
                            throw error;
                        } else {
                            throw new RuntimeException(fatalWriteRecordException);
                        }
                    }
                } catch (DatabaseException sqlException) {
                    log.warning(sqlException.toString());
                    fatalWriteExceptions.add(sqlException);
                } finally {
                    // notify every node of its remaining operations, also after a failure
                    for (NodeGroup group : nodeGroupsInSyncOrder) {
                        List<HsqlSyncJoin> joinsForGroup = whichNodes.getJoinsForGroup(group);
                        for (HsqlSyncJoin syncJoin : joinsForGroup) {
                            List<NodeReference> nodesForJoin = syncJoin.getNodes();
                            for (NodeReference nodeReference : nodesForJoin) {
                                List<Operation> operationsForNode = (List<Operation>) operationsByNode.get(nodeReference);
                                if (operationsForNode == null) continue;
                                executeNotifyChanges(nodeReference, operationsForNode, resultFutures);
                            }
                        }
                    }
                }
                // An abort is thrown only after the notifications above have been sent.
                if (abortException != null) { // NOPMD
                    throw abortException;
                }
            } catch (AbortException e) {
                fatalWriteExceptions.add(e);
                throw e;
            }
        }

        // Notes a record whose source copy holds unwritten fields, so that the correction
        // pass can rewrite it in the source from its counterparts.
        private void noteUnwrittenFields(Operation op, WriteResult writeResult) {
            // A runtime exception here is logged and the record is not noted; it is not fatal
            // to the sync.
            try {
                // Correction writes and operations that do not write are never noted. Without
                // this, a correction could note its own record again.
                if (!(op instanceof WriteOperation writeOp) || writeOp.isCorrection() || !op.isWrite()) {
                    return;
                }
                List<NodeReference> sources = op.getSyncEvent().getSourceNodes();
                if (sources.size() != 1) {
                    // Only an event with a single source node is noted.
                    return;
                }
                NodeReference source = sources.get(0);
                String counterpartNodeId = writeResult.getNodeId();
                // Hub sources are skipped here; hub records are corrected by hubCorrectionPass. A
                // target that is the source itself has no counterpart to give values. An empty
                // counterpart key leaves nothing to read the counterpart by.
                if (source.isHub() || source == op.getTargetNode() || StringUtils.isEmpty(counterpartNodeId)) {
                    return;
                }
                Object data = writeOp.getData();
                if (data == null || !source.getNode().hasUnwrittenFields(data)) {
                    return;
                }
                long syncId = op.getSyncEvent().getSyncId();
                // The inserted copy is remembered by its target node and syncId, so that
                // correctionOperation can leave it out when the same record is corrected from its
                // other copies.
                if (writeResult instanceof InsertResult) {
                    // A copy that this write inserted is not used as a counterpart for a correction.
                    insertedCopies.add(new CorrectionKey(op.getTargetNode().getNode(), syncId));
                    return;
                }
                if (!source.getNode().getDatabase().isSkippingFieldsAllowed()) {
                    // Without a way to tell the database to leave a field alone, the correction
                    // cannot be written.
                    Engine.log.info("syncId " + syncId + " in " + source + " holds unwritten fields, but that database cannot be told to leave a field alone, so it is not corrected");
                    return;
                }
                if (initialSyncNodeNames.contains(op.getTargetNode().getNodeGroup().getHubNode().getName())
                        || whichNodes.isRecoveryNeeded(source.getNode().getDatabase())
                        || whichNodes.isRecoveryNeeded(op.getTargetNode().getNode().getDatabase())) {
                    // The sync data is being rebuilt (initial sync or recovery mode), so the record
                    // is not corrected this sync.
                    Engine.log.info("syncId " + syncId + " in " + source + " holds unwritten fields, but the sync data is being rebuilt (initial sync or recovery mode), so it is not corrected this sync");
                    return;
                }
                // The key is the source node plus the syncId, so several targets of one event
                // share one request. Its data comes from the first write noted for it. For each
                // node, only the first counterpart key is kept.
                correctionRequests.computeIfAbsent(new CorrectionKey(source.getNode(), syncId),
                        key -> new CorrectionRequest(source, key.syncId(), data))
                        .addCounterpart(op.getTargetNode(), counterpartNodeId);
            } catch (RuntimeException e) {
                Engine.log.log(Level.WARNING, "Could not check syncId " + op.getSyncEvent().getSyncId() + " for unwritten fields; it is not corrected this sync", e);
            }
        }

        // Rewrites the records that hold unwritten fields from their counterparts in the
        // other copies.
        private void correctionPass() throws AbortException {
            if (correctionRequests.isEmpty()) {
                return;
            }
            List<CorrectionRequest> requests = new ArrayList<>(correctionRequests.values());
            // The pass works on this copy. The map is emptied so that the same requests are not
            // handled a second time.
            correctionRequests.clear();
            // No read or write is started for a sync that has already failed.
            if (!fatalWriteExceptions.isEmpty()) {
                // This sync has already failed; the records are noted again when next read.
                Engine.log.info("Not correcting unwritten fields in " + requests.size() + " records, because this sync has already failed; they are tried again the next time they are read");
                return;
            }
            Engine.this.logAndMarkTime(Level.INFO, "== Correcting unwritten fields in " + requests.size() + " records ==");
            // One read per node, of all the counterparts in it.
            Map<NodeReference, LinkedHashMap<String, SyncObject>> copiesByNode = new LinkedHashMap<>();
            for (CorrectionRequest request : requests) {
                request.counterparts().forEach((nodeRef, nodeId) ->
                        copiesByNode.computeIfAbsent(nodeRef, n -> new LinkedHashMap<>()).put(nodeId, null));
            }
            Set<NodeReference> unreadable = new HashSet<>();
            for (Map.Entry<NodeReference, LinkedHashMap<String, SyncObject>> entry : copiesByNode.entrySet()) {
                try {
                    getSyncObjects(entry.getKey(), entry.getValue(), true, false, false,
                            "Reading other copies of records that hold unwritten fields");
                } catch (AbortException e) {
                    // An abort started by the client, or an interrupt, ends the whole sync. Any
                    // other abort only marks this node as unreadable, and the other nodes are
                    // still read.
                    if (e.isClientInitiated() || Thread.currentThread().isInterrupted()) {
                        throw e;
                    }
                    Engine.log.log(Level.WARNING, "Could not read " + entry.getValue().size() + " records from " + entry.getKey()
                            + " to correct unwritten fields; they are tried again the next time they are read", e);
                    unreadable.add(entry.getKey());
                } catch (DatabaseException | RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not read " + entry.getValue().size() + " records from " + entry.getKey()
                            + " to correct unwritten fields; they are tried again the next time they are read", e);
                    unreadable.add(entry.getKey());
                }
            }
            // Work out every correction before any is written.
            MultiMap<NodeReference, Operation> corrections = new MultiMap<>();
            for (CorrectionRequest request : requests) {
                try {
                    correctionOperation(request, copiesByNode, unreadable)
                            .ifPresent(operation -> corrections.addValue(request.damagedNode, operation));
                } catch (RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not work out the correction of unwritten fields for syncId "
                            + request.syncId + " in " + request.damagedNode + "; it is left as it is", e);
                }
            }
            if (corrections.isEmpty()) {
                return;
            }
            // The total number of operations across all damaged nodes. The report at the end
            // compares this with the number that were written.
            int correctionCount = corrections.values().stream().mapToInt(Collection::size).sum();
            Engine.this.syncTimer.markTime("Writing " + correctionCount + " corrections");
            // Set to zero so that the count read after the write covers only the corrections
            // written in this pass.
            correctionsWritten.set(0);
            // A correction that cannot be written is not fatal: its failures are removed from
            // fatalWriteExceptions, and the record is tried again when it changes.
            int failuresBefore = fatalWriteExceptions.size();
            try {
                writeOperations(corrections, null, false, false, OperationType.update);
            } catch (AbortException e) {
                if (e.isClientInitiated() || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                Engine.log.log(Level.WARNING, "Could not write corrections of unwritten fields; their records are tried again when they change", e);
                // Only failures added during this write are looked at. Any that were already in
                // the list before it stay there and are still reported.
                for (Iterator<Exception> i = fatalWriteExceptions.listIterator(failuresBefore); i.hasNext();) {
                    Exception failure = i.next();
                    if (failure instanceof AbortException || failure instanceof DatabaseException) {
                        // These failures were being thrown, and now are not; so they should not be
                        // reported; any other failure must have occurred separately, and should be reported
                        i.remove();
                    }
                }
            }
            int written = correctionsWritten.get();
            // Corrections that were worked out but not written are reported as the difference
            // between the two counts. For example, 5 worked out and 3 written leaves 2.
            Engine.log.info("Wrote " + written + " corrections of unwritten fields, out of " + requests.size()
                    + " records found holding them"
                    + (written < correctionCount ? "; " + (correctionCount - written)
                    + " more changed nothing, because their keys could not be translated or the write was refused,"
                    + " and are tried again when their records change" : ""));
        }

        private Optional<Operation> correctionOperation(CorrectionRequest request,
                Map<NodeReference, LinkedHashMap<String, SyncObject>> copiesByNode,
                Set<NodeReference> unreadable) throws AbortException {
            NodeReference damaged = request.damagedNode;
            Map<NodeReference, String> counterparts = request.counterparts();
            // A node this configuration only reads from cannot take a correction.
            if (!whichNodes.getSyncDirection(damaged.getNode()).isWriteable()) {
                Engine.log.info("syncId " + request.syncId + " in " + damaged
                        + " holds unwritten fields, but that node is not written to by this configuration");
                return Optional.empty();
            }
            // If any node holding a counterpart could not be read, the record is not corrected at
            // all, rather than corrected from only some of its counterparts.
            if (!Collections.disjoint(counterparts.keySet(), unreadable)) {
                return Optional.empty();
            }
            List<NodeReference> sources = new ArrayList<>(counterparts.size());
            List<Node> counterpartNodes = new ArrayList<>(counterparts.size());
            List<Object> counterpartData = new ArrayList<>(counterparts.size());
            counterparts.forEach((nodeRef, nodeId) -> {
                // A node that was unreadable never gets here, because of the disjoint check above,
                // so the inner map exists for every counterpart node.
                SyncObject copy = copiesByNode.get(nodeRef).get(nodeId);
                // Only copies that still exist and that this sync did not insert can give values.
                if (copy != null && copy.getData() != null
                        && !insertedCopies.contains(new CorrectionKey(nodeRef.getNode(), request.syncId))) {
                    sources.add(nodeRef);
                    counterpartNodes.add(nodeRef.getNode());
                    counterpartData.add(copy.getData());
                }
            });
            // Copies inserted by this sync, or missing, gave nothing to correct from.
            if (sources.isEmpty()) {
                // Every other copy of this record is gone; deletion handling takes it from here.
                Engine.log.info("syncId " + request.syncId + " in " + damaged
                        + " holds unwritten fields, but its other copies no longer exist; deletion handling takes it from here");
                return Optional.empty();
            }
            // The damaged node works out the correction from its counterparts' data.
            Object correction = damaged.getNode().correctionFor(request.ownData, counterpartData, counterpartNodes, whichNodes);
            if (correction == null) {
                return Optional.empty();
            }
            // Deleted sync states are left out, so a record deleted in the damaged node is not
            // corrected.
            SyncState damagedState = damaged.getSyncJoin().getSyncStateForSyncId(request.syncId, damaged.isHub(), HsqlSyncJoin.SyncStateFilter.OmitDeleted);
            if (damagedState == null || StringUtils.isEmpty(damagedState.getNodeId())) {
                Engine.log.info("syncId " + request.syncId + " holds unwritten fields in " + damaged + ", but the sync data has no key for it there");
                return Optional.empty();
            }
            Optional<Operation> operation = new SyncChangeEvent(sources, request.syncId, correction, this, false)
                    .convertToOperation(this, damaged, damagedState, true);
            // Marking the operation as a correction makes noteUnwrittenFields skip it when it is
            // written, so a correction never leads to another correction.
            operation.ifPresent(op -> ((WriteOperation) op).setCorrection(damagedState.getModCount()));
            return operation;
        }

        // One hub record offered for correction, with the spoke it is corrected from
        private record HubCorrectionCandidate(HubCorrection correction, NodeReference spoke,
                                              NodeReference hub, SyncState hubState, String spokeNodeId) {
        }

        // Corrects hub records that a spoke left unwritten: reads the hub copies, keeps those
        // that still hold unwritten fields, and writes into them the offered fields from the
        // spoke's own copy. Nothing is done once this sync has failed.
        private void hubCorrectionPass() throws AbortException {
            // Once this sync has failed, no hub record is judged or given an outcome.
            if (!fatalWriteExceptions.isEmpty()) {
                return;
            }
            List<HubCorrectionCandidate> candidates = new ArrayList<>();
            for (NodeGroup group : nodeGroupsInSyncOrder) {
                for (HsqlSyncJoin join : whichNodes.getJoinsForGroup(group)) {
                    NodeReference spoke = join.getSpokeNodeRef();
                    NodeReference hub = join.getHubNodeRef();
                    // The hub is not corrected while its group is in initial sync, when either
                    // database needs recovery, when the hub cannot skip fields, or when it is not
                    // written to.
                    if (initialSyncNodeNames.contains(group.getHubNode().getName())
                            || whichNodes.isRecoveryNeeded(hub.getNode().getDatabase())
                            || whichNodes.isRecoveryNeeded(spoke.getNode().getDatabase())
                            || !hub.getNode().getDatabase().isSkippingFieldsAllowed()
                            || !whichNodes.getSyncDirection(hub.getNode()).isWriteable()) {
                        Engine.log.config("Hub records in " + hub + " are not corrected from " + spoke
                                + " this sync (initial sync, recovery mode, a hub that cannot skip fields, or one not written to)");
                        continue;
                    }
                    Collection<HubCorrection> offered;
                    try {
                        offered = hubCorrectionsFrom(spoke);
                    } catch (RuntimeException e) {
                        Engine.log.log(Level.WARNING, "Could not find hub records to correct from " + spoke, e);
                        continue;
                    }
                    if (offered.isEmpty()) {
                        continue;
                    }
                    for (HubCorrection each : offered) {
                        // Both the hub key and the spoke key are needed: the hub key to read and
                        // write the hub copy, and the spoke key to read the values from.
                        SyncState hubState = join.getSyncStateForSyncId(each.syncId(), true, HsqlSyncJoin.SyncStateFilter.OmitDeleted);
                        SyncState spokeState = join.getSyncStateForSyncId(each.syncId(), false, HsqlSyncJoin.SyncStateFilter.OmitDeleted);
                        if (hubState == null || StringUtils.isEmpty(hubState.getNodeId())
                                || spokeState == null || StringUtils.isEmpty(spokeState.getNodeId())) {
                            hubCorrectionDone(spoke, each, HubCorrectionOutcome.NOT_CORRECTABLE);
                            continue;
                        }
                        candidates.add(new HubCorrectionCandidate(each, spoke,
                                hub, hubState, spokeState.getNodeId()));
                    }
                }
            }
            if (candidates.isEmpty()) {
                return;
            }
            logAndMarkTime(Level.INFO, "== Correcting " + candidates.size()
                    + " hub records from the spokes that left them unwritten ==");
            Set<NodeReference> unreadable = new HashSet<>();
            // Read the hub records, to learn which of them still hold unwritten fields
            Map<NodeReference, LinkedHashMap<String, SyncObject>> copiesByNode = new LinkedHashMap<>();
            for (HubCorrectionCandidate candidate : candidates) {
                copiesByNode.computeIfAbsent(candidate.hub(), n -> new LinkedHashMap<>())
                        .put(candidate.hubState().getNodeId(), null);
            }
            // A hub left in unreadable after this read is tried again next sync (NOT_YET), not
            // given up.
            readForHubCorrections(copiesByNode, unreadable, "Reading hub records with unwritten fields");
            List<HubCorrectionCandidate> stillUnwritten = new ArrayList<>();
            for (HubCorrectionCandidate candidate : candidates) {
                try {
                    if (unreadable.contains(candidate.hub())) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                        continue;
                    }
                    SyncObject hubCopy = copiesByNode.get(candidate.hub()).get(candidate.hubState().getNodeId());
                    // A hub copy that is gone, or that no longer holds unwritten fields, needs no
                    // correction.
                    if (hubCopy == null || hubCopy.getData() == null
                            || !candidate.hub().getNode().hasUnwrittenFields(hubCopy.getData())) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_CORRECTABLE);
                        continue;
                    }
                    stillUnwritten.add(candidate);
                } catch (RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not check hub syncId " + candidate.correction().syncId()
                            + " for unwritten fields; it is tried again next sync", e);
                    hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                }
            }
            if (stillUnwritten.isEmpty()) {
                return;
            }
            Map<NodeReference, LinkedHashMap<String, SyncObject>> spokeCopies = new LinkedHashMap<>();
            for (HubCorrectionCandidate candidate : stillUnwritten) {
                spokeCopies.computeIfAbsent(candidate.spoke(), n -> new LinkedHashMap<>())
                        .put(candidate.spokeNodeId(), null);
            }
            // The same unreadable set is used for both reads, so a spoke that cannot be read also
            // gives NOT_YET below.
            readForHubCorrections(spokeCopies, unreadable, "Reading the copies of the spokes that left hub records unwritten");
            // Merged so that the hub copy and the spoke copy are both looked up in one map below.
            copiesByNode.putAll(spokeCopies);
            MultiMap<NodeReference, Operation> writes = new MultiMap<>();
            Map<Operation, HubCorrectionCandidate> candidateByOperation = new HashMap<>();
            for (HubCorrectionCandidate candidate : stillUnwritten) {
                long syncId = candidate.correction().syncId();
                try {
                    if (unreadable.contains(candidate.spoke())) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                        continue;
                    }
                    // This is never null here, because stillUnwritten only holds candidates whose
                    // hub copy was read with data.
                    SyncObject hubCopy = copiesByNode.get(candidate.hub()).get(candidate.hubState().getNodeId());
                    SyncObject spokeCopy = copiesByNode.get(candidate.spoke()).get(candidate.spokeNodeId());
                    if (spokeCopy == null || spokeCopy.getData() == null) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_CORRECTABLE);
                        continue;
                    }
                    // Only the offered fields are corrected
                    Object correction = candidate.hub().getNode().correctionFor(hubCopy.getData(),
                            Collections.singletonList(spokeCopy.getData()),
                            List.of(candidate.spoke().getNode()), whichNodes,
                            candidate.correction().fields());
                    if (correction == null) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_CORRECTABLE);
                        continue;
                    }
                    Optional<Operation> operation = new SyncChangeEvent(List.of(candidate.spoke()), syncId,
                            correction, this, false).convertToOperation(this, candidate.hub(), candidate.hubState(), true);
                    if (operation.isEmpty()) {
                        // No operation could be made; judged again next sync
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                        continue;
                    }
                    ((WriteOperation) operation.get()).setCorrection(candidate.hubState().getModCount());
                    writes.addValue(candidate.hub(), operation.get());
                    candidateByOperation.put(operation.get(), candidate);
                } catch (RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not work out the correction of hub syncId " + syncId
                            + " from " + candidate.spoke() + "; it is tried again next sync", e);
                    hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                }
            }
            if (writes.isEmpty()) {
                Engine.log.info("None of the " + candidates.size() + " hub records offered had anything to correct "
                        + "from its spoke this sync (the hub no longer held an unwritten field, the spoke's copy had "
                        + "no value, or a copy could not be read)");
                return;
            }
            // Failures recorded before this write are kept; only those added by it are looked at
            // after an abort.
            int failuresBefore = fatalWriteExceptions.size();
            try {
                writeOperations(writes, null, false, false, OperationType.update);
            } catch (AbortException e) {
                if (e.isClientInitiated() || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                Engine.log.log(Level.WARNING, "Could not write corrections of hub records; they are tried again next sync", e);
                for (Iterator<Exception> i = fatalWriteExceptions.listIterator(failuresBefore); i.hasNext();) {
                    Exception failure = i.next();
                    if (failure instanceof AbortException || failure instanceof DatabaseException) {
                        // These failures were being thrown, and now are not; so they
                        // should not be reported; any other failure must have occurred
                        // separately, and should be reported
                        i.remove();
                    }
                }
            }
            int corrected = 0;
            for (Map.Entry<Operation, HubCorrectionCandidate> entry : candidateByOperation.entrySet()) {
                // An operation with no entry counts as unchanged.
                boolean changed = Boolean.TRUE.equals(correctionChanged.get(entry.getKey()));
                if (changed) {
                    corrected++;
                }
                // Changed gives CORRECTED; refused gives NOT_CORRECTABLE; anything else, including
                // a write that aborted, gives NOT_YET and is tried again next sync.
                HubCorrectionOutcome outcome = changed ? HubCorrectionOutcome.CORRECTED
                        : correctionsRefused.contains(entry.getKey()) ? HubCorrectionOutcome.NOT_CORRECTABLE
                        : HubCorrectionOutcome.NOT_YET;
                hubCorrectionDone(entry.getValue().spoke(), entry.getValue().correction(), outcome);
            }
            Engine.log.info("Corrected " + corrected + " hub records from the spokes that left them unwritten, "
                    + "out of " + candidates.size() + " offered");
        }

        private void readForHubCorrections(Map<NodeReference, LinkedHashMap<String, SyncObject>> copies,
                                           Set<NodeReference> unreadable, String description)
                throws AbortException
        {
            for (Map.Entry<NodeReference, LinkedHashMap<String, SyncObject>> nodeEntry : copies.entrySet())
            {
                try
                {
                    getSyncObjects(nodeEntry.getKey(), nodeEntry.getValue(), true, false, false, description);
                }
                catch (AbortException e)
                {
                    // A client cancel or an interrupt rethrows and stops the loop. Any other read
                    // failure only marks that node as unreadable, and the remaining nodes are
                    // still read.
                    if (e.isClientInitiated() || Thread.currentThread().isInterrupted())
                    {
                        throw e; // sync was canceled
                    }
                    log.log(Level.WARNING, "Could not read " + nodeEntry.getValue().size() + " records from " + nodeEntry.getKey()
                            + " to correct hub records; they are tried again next sync",
                            e);
                    unreadable.add(nodeEntry.getKey());
                }
                catch (DatabaseException | RuntimeException e)
                {
                    log.log(Level.WARNING, "Could not read " + nodeEntry.getValue().size() + " records from " + nodeEntry.getKey()
                            + " to correct hub records; they are tried again next sync",
                            e);
                    unreadable.add(nodeEntry.getKey());
                }
            }
        }

        /**
         * Writes the queued second pass operations again, with blob fields skipped, and logs the foreign key tallies.
         *
         * @throws AbortException
         */
        private void secondPassWrite()
                throws AbortException
        {
            // With nothing queued, only the tallies are logged.
            if (!secondPassOperations.isEmpty())
            {
                log.info("There are " + secondPassOperations.size() + " second pass operations; executing now.");
                MultiMap<NodeReference, Operation> secondPassOperationsByNode = new MultiMap<>(
                        new HashMap(secondPassOperations.size()));
                for (Operation eachOperation : secondPassOperations)
                {
                    secondPassOperationsByNode.addValue(eachOperation.getTargetNode(), eachOperation);
                }

                HsqlSyncJoin join = null;
                for (Map.Entry<NodeReference, Collection<Operation>> entry : secondPassOperationsByNode
                        .entrySet())
                {
                    NodeReference nodeRef = entry.getKey();
                    if (join == null)
                    {
                        join = nodeRef.getSyncJoin();
                    }
                    Collection<Operation> ops = entry.getValue();
                    for (Operation eachOperation : ops)
                    {
                        // Blob values in the record data are replaced by SKIP_FIELD_WRITE, so the
                        // second pass writes every field except blobs. The data array is changed
                        // in place, so anything else holding this array sees the marker too.
                        if (eachOperation.getSyncEvent() instanceof SyncChangeEvent)
                        {
                            SyncChangeEvent event = (SyncChangeEvent)eachOperation.getSyncEvent();
                            if (event.getSyncObject().getData() instanceof Object[])
                            {
                                Object[] data = (Object[])event.getSyncObject().getData();
                                for (int i = 0; i < data.length; i++)
                                {
                                    if (data[i] instanceof BlobAndMetaData2)
                                    {
                                        data[i] = SKIP_FIELD_WRITE;
                                    }
                                }
                            }
                        }
                    }
                }

                // TreeMap so the per-table counts are logged sorted by hub table name.
                Map<String, Integer> secondPassCountsByTable = new TreeMap<>();
                for (Operation eachOperation : secondPassOperations)
                {
                    secondPassCountsByTable.merge(
                            eachOperation.getTargetNode().getNodeGroup().getHubTableName(), 1, Integer::sum);
                }
                log.info("Second pass operations by table: " + secondPassCountsByTable);

                syncTimer.markTime("Second pass operations");
                // No futures are collected, and all operation types are written, not just inserts.
                writeOperations(secondPassOperationsByNode, null, false, false, OperationType.values());
                // Each queued operation is counted as rewritten once writeOperations returns.
                // Armed minus rewritten is what the tally reports as not written.
                for (Operation eachOperation : secondPassOperations)
                {
                    tallyFor(eachOperation).countRewritten();
                }
                // Cleared so a later call does not write the same operations again.
                secondPassOperations.clear();
            }

            // The TreeMap copy gives a snapshot of the concurrent map, logged in table-name order.
            for (Map.Entry<String, ForeignKeyTally> entry : new TreeMap<>(foreignKeyTallies).entrySet())
            {
                log.info(entry.getKey() + ": " + entry.getValue());
            }

            syncTimer.markTime("Post-sync cleanup operations");
        }

        /**
         * Turns one changed record into an insert or update event, flushing the buffered inserts once
         * {@code insertFlushSize} is reached.
         */
        private RecordProcessMeta processEachChange(NodeReference nodeRef, SyncObject eachRecord,
                                                    @Nullable Set<String> duplicateCheck, int insertFlushSize,
                                                    boolean syncJoinIsEmpty)
                throws AbortException, InvalidDataException, DatabaseException
        {
            RecordProcessMeta result = new RecordProcessMeta();
            // Cancellation is checked once per record, before any work on it.
            if (Thread.currentThread().isInterrupted())
            {
                throw new AbortException("Sync was canceled while processing changes", false);
            }

            eachRecord.validate(nodeRef.getNode());

            if (duplicateCheck != null)
            {
                // Bounds the set at one million IDs. After a clear, a repeat of an ID seen before
                // the clear is not detected.
                if (duplicateCheck.size() > 1000000)
                {
                    duplicateCheck.clear(); // protect from excess memory usage
                }
                if (!duplicateCheck.add(eachRecord.getNodeID()))
                {
                    boolean failIfDuplicatesDetected = Boolean.parseBoolean(
                            AppSettings.getSharedInstance().getProperty("failIfDuplicatesDetected", "false"));
                    String msg = "Encountered duplicate node IDs (" + eachRecord.getNodeID()
                            + ") when scanning for changes in " + nodeRef.getNode()
                            + ". Each node must have primary keys / IDs that are unique to each record. First duplicate ID: "
                            + eachRecord.getNodeID() + "; insert order " + eachRecord.getInsertOrder();
                    // A duplicate on the hub always aborts the sync. On other nodes it aborts only
                    // when failIfDuplicatesDetected is true; otherwise the record is logged and
                    // skipped before any sync state lookup.
                    if (failIfDuplicatesDetected || nodeRef.isHub())
                    {
                        throw new AbortException(msg, false);
                    }
                    else
                    {
                        log.log(Level.SEVERE, msg);
                        result.type = RecordProcessType.duplicate;
                        return result;
                    }
                }
            }

            // Only checked during presync, and only when a modification timestamp exists (-1 means
            // none). Creation may run up to 86,400,000 ms (24 hours) ahead of modification before
            // a warning is logged. The record is still processed.
            if (presync
                    && eachRecord.getModificationTimestamp(false) != -1L
                    && eachRecord.getCreationTimestamp() > (eachRecord.getModificationTimestamp()
                    + ONE_DAY))
            {
                log.warning(
                        "Invalid timestamps. Creation timestamp is significantly after modification timestamp for record "
                                + eachRecord.getNodeID() + " in " + nodeRef.getNode() + "; creation timestamp is "
                                + new Date(eachRecord.getCreationTimestamp()) + " and modification timestamp is "
                                + new Date(eachRecord.getModificationTimestamp(false)));
            }

            long start = System.nanoTime();
            SyncState state;
            // When the join is empty no lookup is made, so every record is treated as an insert.
            if (syncJoinIsEmpty)
            {
                state = null;
            }
            else
            {
                state = nodeRef.getSyncJoin().getSyncStateForNodeId(eachRecord.getNodeID(), nodeRef.isHub(),
                        HsqlSyncJoin.SyncStateFilter.IncludeDeleted);
            }
            // Measured even when the lookup is skipped.
            result.getSyncStateTimeNanos = System.nanoTime() - start;

            boolean syncChange;
            SyncChangeEvent syncEvent;
            if (state == null)
            {
                // insert
                String nodeID = eachRecord.getNodeID();
                long creationStamp = eachRecord.getCreationTimestamp();
                // A missing creation timestamp (-1) falls back to the modification timestamp for
                // the new sync ID.
                if (creationStamp == -1L)
                {
                    creationStamp = eachRecord.getModificationTimestamp();
                }

                HsqlSyncJoin.SyncIdLookupResult syncIdLookupResult = nodeRef.getSyncJoin()
                        .fetchOrInsertSyncId(nodeRef.isHub(), creationStamp, nodeID);
                long syncId = syncIdLookupResult.syncId();
                syncEvent = new SyncChangeEvent(nodeRef, null, syncId, eachRecord, this, OperationType.insert);
                syncChange = changes.addSyncEvent(syncEvent);
                if (syncChange)
                {
                    result.type = RecordProcessType.insert;
                }
                else
                {
                    result.type = RecordProcessType.ignored;
                }

                if (Thread.currentThread().isInterrupted())
                {
                    log.info("Thread is interrupted; ignoring");
                }
            }
            else
            {
                syncEvent = new SyncChangeEvent(nodeRef, state, state.getSyncId(), eachRecord, this, OperationType.update);
                syncChange = changes.addSyncEvent(syncEvent);
                if (syncChange)
                {
                    result.type = RecordProcessType.update;
                }
                else
                {
                    result.type = RecordProcessType.ignored;
                    // An ignored update lowers the progress estimate. An ignored insert does not.
                    if (showProgress)
                    {
                        prog_maxForGroupEstimate.decrementAndGet();
                    }
                }
            }

            if (syncChange)
            {
                // Only an insert that was just buffered can trigger a flush. With insertFlushSize
                // 500, the flush happens when the 500th buffered insert is added.
                if (syncEvent.getOperationType() == OperationType.insert
                        && changes.getInsertCount() >= insertFlushSize)
                {
                    log.info("Flushing batch of %d insert operations for %s..."
                            .formatted(changes.getInsertCount(), nodeRef.getNodeGroup().getHubTableName()));
                    Collection<Future<?>> resultFutures = flushInserts(nodeRef.getNodeGroup());
                    log.info("Insert flush finished");
                    if (!resultFutures.isEmpty())
                    {
                        log.info("Waiting for " + resultFutures.size() + " insert batch future objects for " + nodeRef
                                + " to complete...");
                        syncTimer.markTime("Waiting for insert batch future objects for " + nodeRef.getNodeGroup()
                                .getHubTableName());
                        waitForSyncJoinOperations(resultFutures);
                        // didFlush is only set when there were futures to wait for.
                        result.didFlush = true;
                        logAndMarkTime(Level.INFO, "Finished inserting batch of " + resultFutures.size()
                                + " operations for " + nodeRef.getNodeGroup().getHubTableName());
                    }
                }
            }
            else
            {
                log.fine("Change in table " + nodeRef.getNode().getName() + " / record " + eachRecord.getNodeID()
                        + " did not result in a change, so calling free() on it now.");
                // Record data that produced no change is released here, since no event keeps it.
                nodeRef.getNode().free(eachRecord.getData());
            }
            return result;
        }

        public void finishedPendingEvent(SyncEvent syncEvent)
        {
            // A missing event is only logged; progress is counted either way.
            Object removedObject = pendingEvents.remove(syncEvent);
            if (removedObject == null)
            {
                log.warning("pendingEvents did not contain this syncEvent: " + syncEvent);
            }
            prog_finishedForGroup.incrementAndGet();
        }

        /**
         * Flush all of the buffered inserts for the nodes of the given group immediately.
         *
         * @param eachGroup
         *
         * @throws DatabaseException
         * @throws AbortException
         */
        @NotNull
        private synchronized Collection<Future<?>> flushInserts(NodeGroup eachGroup)
                throws DatabaseException, AbortException
        {
            for (HsqlSyncJoin joinInGroup : whichNodes.getJoinsForGroup(eachGroup))
            {
                // create operation objects and store them in operationsByNode
                for (NodeReference eachNode : joinInGroup.getNodes())
                {
                    List<SyncEvent> allInserts = changes.getInsertSyncEvents(eachNode, true);
                    if (!allInserts.isEmpty())
                    {
                        MultiMap<NodeReference, SyncEvent> undoEventsByNode = new MultiMap<>();
                        replicate(allInserts, operationsByNode, undoEventsByNode);
                        // Undo events are turned into operations in the same operationsByNode map,
                        // so they are written together with the inserts.
                        replicateUndoEvents(operationsByNode, undoEventsByNode);
                    }
                }
            }

            int opCount = operationsByNode.values().stream().mapToInt(Collection::size).sum();
            // The capacity is only a sizing hint from the operation count.
            Collection<Future<?>> resultFutures = new ArrayList<>(opCount * 4);

            // Only insert operations are written here.
            writeOperations(operationsByNode, resultFutures, true, true, OperationType.insert);
            return resultFutures;
        }

        /**
         * Adds to {@link SyncRun#readAgainJoins} the joins of the source nodes of every operation in {@code allOps}
         * that has no successful entry in {@code writeResults}.
         */
        private void reread(List<? extends Operation> allOps, @Nullable List<WriteResult> writeResults)
        {
            // Every operation starts out as needing a reread. With null writeResults all of them
            // stay in the set.
            HashSet<Operation> rereadOperations = new HashSet<>(allOps);
            if (writeResults != null)
            {
                for (WriteResult result : writeResults)
                {
                    // Only results without an exception count as written. An operation with no
                    // result at all is still reread.
                    if (result.getWriteRecordException() == null)
                    {
                        // successful writes need no reread
                        rereadOperations.remove(result.getOperation());
                    }
                }
            }

            for (Operation operation : rereadOperations)
            {
                for (NodeReference nodeReference : operation.getSyncEvent().getSourceNodes())
                {
                    // readAgainJoins is a set, so a join shared by several source nodes is added
                    // once.
                    readAgainJoins.add(nodeReference.getSyncJoin());
                }
            }
        }

        /**
         * Cleans up the notification operations in {@code operationsForJoin}, removing them from the list; where a
         * writeback value exists it is written back to the node first.
         * NOTE: this method may be called more than once for a single operation.
         *
         * @param nodeRef the NodeReference to execute for
         * @param operationsForJoin the operations to execute for
         * @param resultFutures passed on to cleanup
         * @throws AbortException
         */
        private void executeNotifyChanges(final NodeReference nodeRef, List<Operation> operationsForJoin, @Nullable Collection<Future<?>> resultFutures)
                throws AbortException
        {
            if (operationsForJoin.isEmpty())
            {
                return;
            }

            log.info("executeNotifyChanges called with " + operationsForJoin.size() + " operations for nodeRef " + nodeRef);

            Node node = nodeRef.getNode();
            setCurrentStatus("status.updatingInternalSyncDatabase", new Object[] { node }, false);
            int notifyBatchSize = operationsForJoin.size();
            int updateBatchSize = Math.min(operationsForJoin.size(), node.getMaxBatchUpdateSize());
            // A negative maximum from the node would give a negative size, which ArrayList rejects
            // as a capacity. It is clamped to zero.
            if (updateBatchSize < 0)
            {
                updateBatchSize = 0; // ignore negative values
            }

            // The flag is volatile because another thread may request a progress model while the
            // sync runs. Smaller batches then let progress advance more often.
            if (isProgressModelRequested)
            {
                // limit batches to 100 when a progress model is requested
                notifyBatchSize = Math.min(notifyBatchSize, 100);
                updateBatchSize = Math.min(updateBatchSize, 100);
            }

            record NotificationAndWriteback(Operation notification, WriteOperation writeback)
            {
            }

            List<NotificationAndWriteback> updateBatch = new ArrayList<>(updateBatchSize);
            List<Operation> notifyBatch = new ArrayList<>(notifyBatchSize);

            ListIterator<Operation> it = operationsForJoin.listIterator();
            for (; it.hasNext(); )
            {
                Operation candidateOperation = it.next();
                // A null entry stops the run with the first 100 list entries in the message.
                if (candidateOperation == null)
                {
                    throw new IllegalStateException(
                            "operationsForJoin passed to executeNotifyChanages contains null objects. List size: "
                                    + operationsForJoin.size() + "; First 100 list contents: " + CollectionUtils.truncateList(
                                    operationsForJoin, 100));
                }

                if (candidateOperation.isNotification())
                {

                    // An operation already cleaned up by an earlier call is not cleaned up again,
                    // but it is still removed from the list below.
                    if (candidateOperation.didCleanup())
                    {
                        log.finest(
                                "executeNotifyOperation has already run on this operation; will skip. We normally run executeNotifyChanges once during each writebatch as well as once for all operations at the end in a finally block, so this is normal.");
                    }
                    else
                    {
                        SyncEvent syncEvent = candidateOperation.getSyncEvent();

                        WriteResult firstChangeResult = syncEvent.getFirstChangeResult();
                        Object writebackValue;
                        // Only non-hub nodes that accept batch updates get a writeback, and only
                        // for a change event whose first change result carries a writeback value.
                        // writebackValue is assigned inside the condition and is only read in this
                        // branch. Every other notification goes through a plain cleanup in
                        // notifyBatch.
                        if (!nodeRef.isHub() && syncEvent instanceof SyncChangeEvent changeEvent
                                && (firstChangeResult != null)
                                && (writebackValue = firstChangeResult.getWritebackValue()) != null
                                && node.getMaxBatchUpdateSize() > 0)
                        {
                            SyncObject syncObject = changeEvent.getSyncObject();

                            // The notification is detached from the change event's pending
                            // operations before its writeback is queued in its place.
                            changeEvent.removePendingOperation(candidateOperation);

                            WriteOperation writeback = new WriteOperation(changeEvent, nodeRef,
                                    new SyncState(syncEvent.getNodeId(), syncEvent.getSyncId(),
                                            changeEvent.getSyncObjectEtag(), 0L,
                                            syncObject.getModificationTimestamp(true), true, true),
                                    true, writebackValue, whichNodes);
                            updateBatch.add(new NotificationAndWriteback(candidateOperation,writeback));
                        }
                        else
                        {
                            notifyBatch.add(candidateOperation);
                        }
                    }

                    // Every notification operation is removed from the caller's list, including
                    // ones already cleaned up. Non-notification operations stay in the list for
                    // the caller.
                    it.remove();
                }

                // The update batch is written when it reaches updateBatchSize or when the iterator
                // is exhausted, whatever the last element was. With 250 writebacks, a node maximum
                // of 500 and a progress model requested, updateBatchSize is 100, so nodeRef.update
                // runs three times, with 100, 100 and 50 operations. Writebacks only enter this
                // batch when getMaxBatchUpdateSize() is above zero, so updateBatchSize is at least
                // 1 here.
                if (!updateBatch.isEmpty() && (updateBatch.size() == updateBatchSize || !it.hasNext()) )
                {
                    log.config("Writing " + updateBatch.size() + " writeback update operations to " + nodeRef);
                    nodeRef.update(updateBatch.stream().map(NotificationAndWriteback::writeback).toList(),
                            WritebackMode.setWritebackOnly,
                            new OperationCallback()
                            {
                                @Override
                                public void stillAlive()
                                {
                                }

                                @Override
                                public void operationDidExecute(WriteResult writeResult)
                                {
                                    // A write that still has a missing relationship is counted as
                                    // armed in its table's foreign key tally.
                                    if (writeResult.getOperation().getMissingRelationship() != null)
                                    {
                                        tallyFor(writeResult.getOperation()).countArmed();
                                    }
                                    cleanup(writeResult, resultFutures);
                                    didNotifyChanges(Collections.singletonList(writeResult));
                                }

                                @Override
                                public void triggerRescan()
                                {
                                }

                                @Override
                                public NodeGroup getNodeGroup()
                                {
                                    return nodeRef.getNodeGroup();
                                }
                            });

                    // The notifications are marked as cleaned up only after nodeRef.update
                    // returns, so a later call for the same list skips them at the didCleanup
                    // check. If update throws, they stay unmarked.
                    updateBatch.stream().map(NotificationAndWriteback::notification).forEach(Operation::setDidCleanup);
                    updateBatch = new ArrayList<>(updateBatchSize);
                }

                if (!notifyBatch.isEmpty() && (notifyBatch.size() == notifyBatchSize
                        || !it.hasNext()))
                {
                    String msg = "notifyBatch for %d operations in %s".formatted(notifyBatch.size(), nodeRef);
                    try (DebugTimer dt = new DebugTimer(msg, false))
                    {
                        log.config(msg);

                        for (Operation eachOperation : notifyBatch)
                        {
                            WriteResult writeResult;
                            if (eachOperation instanceof WriteOperation writeOp)
                            {
                                SyncChangeEvent syncEvent = (SyncChangeEvent)writeOp.getSyncEvent();
                                String etag = syncEvent.getSyncObjectEtag();
                                // A write with no target node ID is reported as an insert, using
                                // the record's own node ID, insert order and creation timestamp.
                                // Otherwise it is reported as an update.
                                if (writeOp.getTargetNodeId() == null)
                                {
                                    writeResult = new InsertResult(writeOp, writeOp.getRecord().getNodeID(), etag,
                                            syncEvent.getSyncObject().getModcount(), null,
                                            writeOp.getRecord().getInsertOrder(), writeOp.getRecord().getCreationTimestamp(),
                                            false, null);
                                }
                                else
                                {
                                    writeResult = new UpdateResult(writeOp, etag, syncEvent.getSyncObject().getModcount(),
                                            null, false, null);
                                }
                            }
                            else
                            {
                                // Any operation that is not a WriteOperation must be a
                                // DeleteOperation; any other type throws ClassCastException here.
                                DeleteOperation deleteOp = (DeleteOperation)eachOperation;
                                writeResult = new DeleteResult(deleteOp, false);
                            }


                            // A failing cleanup is logged and the rest of the batch continues.
                            // With assertions enabled it becomes an AssertionError instead.
                            try
                            {
                                cleanup(writeResult, resultFutures);
                            }
                            catch (Throwable t)
                            {
                                log.log(Level.SEVERE,
                                        "An error occurred during WriteResult.cleanup() for notifyChanges. This should never happen. WriteResult: "
                                                + writeResult + " / Operation: " + writeResult.getOperation(), t);
                                assert false : "An exception occurred during WriteResult.cleanup()";
                            }
                        }

                        // Starts an empty batch for the operations that remain after this flush.
                        notifyBatch = new LinkedList<>();
                    }
                }
            }
        }

        /**
         * Works out which records of the node were deleted and which extra records exist since the
         * last sync. Returns an empty DeletionInfo when scanning is disabled, the count is
         * unknown, or the node cannot be scanned.
         */
        private DeletionInfo deriveDeletions(NodeReference nodeRef, Changes changes) throws DatabaseException, AbortException
        {
            boolean initialSync = nodeRef.getSyncJoin().isInitialSync();

            DeletionInfo result = new DeletionInfo();
            Node node = nodeRef.getNode();

            AccessibleCount accessibleCount = allAccessibleCounts.get(nodeRef.getNode());
            // A missing setting becomes "null", which matches none of the options below, so the
            // default path is taken.
            String deletionScanningSetting = String.valueOf(AppSettings.getSharedInstance().get("deletionScanning"));

            // "never" is checked before anything else and skips scanning for every node.
            if ("never".equalsIgnoreCase(deletionScanningSetting))
            {
                // Delete scanning has been completely disabled
                log.log(Level.INFO,  "Skipping deletion scanning because the 'deletionScanning' xml config parameter is set to 'never'.");
                return result;
            } else if ("spokeToHub".equalsIgnoreCase(deletionScanningSetting) && nodeRef.getSyncDirection() == SyncDirection.readOnly)
            {
                // Deletion scanning can happen, even though we're going spoke to hub, because deletionScanning is set to 'spokeToHub'
                log.config("Deletion scanning on node " + nodeRef.getNode() + " even though it is one-way from spoke to hub, because " +
                    "'deletionScanning' xml config parameter is set to 'spokeToHub'");
            } else if (whichNodes.isDeletionIgnore(nodeRef.getNode()))
            {
                // Single node has been explicitly configured to not detect deletions
                log.config("Ignoring any deletions that may have occurred in " + nodeRef.getNode() + " because they were specifically set to ignore deletes in the node configuration");
                return result;
            }

            boolean forceFullScan = false;
            // "always" is matched case-sensitively, unlike "never" and "spokeToHub". It forces a
            // full scan whatever the counts say.
            if ("always".equals(deletionScanningSetting))
            {
                forceFullScan = true;
            } else if (accessibleCount != null)
            {
                if (accessibleCount.filtered)
                {
                    // A null count becomes -1, so an unknown count never forces a full scan here.
                    if (Optional.ofNullable(accessibleCount.count).orElse(-1L) == 1)
                    {
                        // If there is one record left after a filter, do a full scan
                        forceFullScan = true;
                        log.info("Accessible count is 1, and filtering is true, so forceFullScan is true");
                    } else if (nodeRef.isHub() && nodeRef.getNodeGroup().getSpokeNodes().get(0) instanceof FakeNode)
                    {
                        // Do a full scan if this node's name is listed in initialSyncScanTableNames
                        String initialSyncScanTableNames = (String) AppSettings.getSharedInstance().getOrDefault("initialSyncScanTableNames", "");
                        // Names are comma-separated, trimmed and compared case-insensitively with
                        // the node name.
                        for (String eachTable : initialSyncScanTableNames.split(","))
                        {
                            if (eachTable.trim().equalsIgnoreCase(nodeRef.getNode().getName()))
                            {
                                forceFullScan = true;
                                log.info("initialSyncScanTableNames contains '" + nodeRef.getNode().getName() + ", so forceFullScan is set to true");
                                break;
                            }
                        }
                    }
                }
            }

            // This is an estimated count. If insertions are happening during a sync, there may be more actual records
            // than this.
            @Nullable Long startingCount = accessibleCount == null ? null : accessibleCount.count;

            // Without a count no scan runs, and an empty DeletionInfo is returned.
            if (startingCount == null)
            {
                log.info("Cannot scan for deletions in " + node + " because accessible record count is unknown.");
            } else if (node instanceof DeleteScanningNode deleteScanningNode)
            {
                setCurrentStatus("status.checkingForDeletions", new Object[] { nodeRef.getNode() }, true);

                List<String> deletedNodeIds = changes.getDeletedNodeIds(nodeRef);

                HsqlSyncJoin syncJoin = nodeRef.getSyncJoin();

                result.startingCount = startingCount;

                boolean hub = nodeRef.isHub();
                syncTimer.markTime("Getting size of syncJoin for " + node.getName() + "; hub: " + hub);

                result.deletedCount = deletedNodeIds.size();

                result.adjustmentCount = nodeRef.getCountAdjustment();
                // Records inserted during this sync are added to the estimated starting count.
                result.actualCount = result.startingCount + result.adjustmentCount;
                result.sizeFromSyncJoin = syncJoin.getSize(hub);

                syncTimer.markTime("Size from cache is " + result.sizeFromSyncJoin + "; proceeding with deletion scanning");

                result.expectedSize = result.sizeFromSyncJoin - result.deletedCount;
                // A positive value means records are missing (deleted); a negative value means
                // extra records. Example: 100 in syncJoin minus 3 deleted gives expectedSize 97;
                // 90 starting plus 2 inserted gives actualCount 92; expectedMissingCount is 5.
                result.expectedMissingCount = (int) (result.expectedSize - result.actualCount);

                boolean similarSpokeInitialSync = syncJoin.isInitialSync() && (syncJoin.getInitialSyncMode() == InitialSyncMode.matchById || syncJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords);

                // A full scan is costly, so it runs only when forced or when the expected and
                // actual counts differ.
                if (forceFullScan || result.expectedMissingCount != 0)
                {
                    // This local shadows the startTime field, which is not changed here.
                    long startTime = System.currentTimeMillis();

                    // Get list of nodeIds stored in syncJoin
                    int mode = hub ? 1 : 2;
                    HsqlSyncJoin.DeletionScanData deletionScanData = syncJoin.getSourceNodeAndSyncIdsCopy(mode);
                    LinkedHashMap<String, HsqlSyncJoin.SyncIdAndInsertOrder> knownHubNodeIds = deletionScanData.nodeAndSyncIds;

                    // During a matchById or mergeRecords initial sync on the spoke, a size
                    // difference is expected and not checked.
                    if (knownHubNodeIds.size() != result.sizeFromSyncJoin && !similarSpokeInitialSync)
                    {
                        log.warning("knownHubNodeIds.size is " + knownHubNodeIds.size() + ", but result.sizeFromSyncJoin is " + result.sizeFromSyncJoin + ". These two values should always match. knownHubNodeIds is the real value from counting records in SyncJoin. Setting result.sizeFromSyncJoin to knownHubNodeIds count.");
                        // These sizes should never differ. Fail if assertions are enabled; otherwise repair the
                        // cached size.
                        try
                        {
                            // With assertions enabled this always throws, after dumping all sync
                            // data for diagnosis. With assertions disabled the catch never runs,
                            // and execution falls through to repair the cached size below.
                            assert false;
                        } catch (AssertionError e)
                        {
                            syncJoinStore.dumpAllSyncData(true);
                            throw e;
                        }
                        syncJoin.setCachedSize(hub, knownHubNodeIds.size());
                        result.sizeFromSyncJoin = syncJoin.getSize(hub);
                        syncTimer.markTime(
                            "Size from syncJoin is " + result.sizeFromSyncJoin + "; proceeding with deletion scanning");
                        result.expectedSize = result.sizeFromSyncJoin - result.deletedCount;
                        result.expectedMissingCount = (int) (result.expectedSize - result.actualCount);
                        log.info("After adjusting cache, result.expectedMissingCount is %d".formatted(result.expectedMissingCount));
                    }

                    long retrieveNodeIdsFromSyncJoinsTime = System.currentTimeMillis() - startTime;

                    // Check again, because repairing the cached size can bring
                    // expectedMissingCount to 0, and then no scan is needed.
                    if (forceFullScan || result.expectedMissingCount != 0)
                    {
                        if (operationSummary != null)
                        {
                            operationSummary.incrementDeletionScanCount();
                        }

                        logAndMarkTime(Level.FINE, "Beginning actual deletion scanning for " + nodeRef);

                        // Scans all records in the target node for primary keys, compares them with the primary keys in the cached
                        // syncJoin, and deleted records can be calculated.
                        if (result.actualCount == 0)
                        {
                            log.warning("Expected to find " + result.expectedSize + " records; but found none. Either every record in '" +
                                node.getName() + "' was deleted by the user, or an empty table replaced the one which previously had data. Proceeding to delete all records");
                        }

                        // Mismatches are expected on a spoke during its initial sync, so they are
                        // logged at a lower level.
                        boolean spokeInitialSync = initialSync && !hub;

                        if (result.expectedMissingCount > 0)
                        {
                            log.info("We expected to find " + result.expectedSize + " records (" + result.sizeFromSyncJoin + " from SyncJoin - " + result.deletedCount + " deleted ) in " + deleteScanningNode + ", but there are only " + result.actualCount + " (" + startingCount + " starting + " + result.adjustmentCount + " inserted). " + result.expectedMissingCount + " records are missing from " + deleteScanningNode + "; scanning all records to detect which ones were deleted");
                        } else if (result.expectedMissingCount != 0)
                        {
                            Level level;
                            if (spokeInitialSync)
                            {
                                level = Level.INFO; // not a severe error if this is a spoke undergoing initial
                                // sync
                            } else
                            {
                                level = Level.WARNING;
                            }

                            log.log(level,
                                "We expected to find " + result.expectedSize + " records (" + result.sizeFromSyncJoin + " from SyncJoin - " + result.deletedCount + " deleted ) in " + deleteScanningNode + ", but there are " + result.actualCount + " (" + startingCount + " starting + " + result.adjustmentCount + " inserted). There are " + (-1 * result.expectedMissingCount) + " extra records that were not treated as insertions. This is usually caused by 1) a record access change where previously restricted records are now visible, 2) a record being deleted from the hub between the dbDownloadDate and initial sync of the spoke, 3) records created in the 25 hour span prior to the dbDownloadDate, 4) records in the spoke that are copied over from the hub on initial sync that do not fit filter criteria, 5) duplicate primary keys, 6) records being added very quickly while the sync runs, 7) resuming a previously aborted initial sync.");
                        }

                        // With a FakeNode spoke, the status only says primary keys are being
                        // listed.
                        if (nodeRef.getSyncJoin().getSpokeNodeRef().getNode() instanceof FakeNode)
                        {
                            setCurrentStatus("status.gettingListOfPrimaryKeys", new Object[] { nodeRef.getNode() }, false);
                        } else
                        {
                            if (result.expectedMissingCount > 0)
                                setCurrentStatus("status.recordsAreMissing", new Object[] { deleteScanningNode }, false);
                            else if (spokeInitialSync)
                                setCurrentStatus("status.nodeContainsRecordsThatDoNotExistOnServer", new Object[] {
                                    deleteScanningNode }, false);
                            else
                                setCurrentStatus("status.extraRecordsNotRecentlyModified", new Object[] { deleteScanningNode }, false);
                        }

                        startTime = System.currentTimeMillis();

                        // Call getNodeIds() once, because that can sometimes (not always) be expensive
                        NodeIdIterator actualNodeIds;
                        // This stub reports a count of 0, so the count assertion below still
                        // holds. It avoids running the nodeIds query when there are no records.
                        if (result.actualCount == 0)
                        {
                            // If there are no actual records, then don't run the actual nodeIds query
                            actualNodeIds = new NodeIdIterator()
                            {
                                @Override
                                public boolean isReverseCreationOrder()
                                {
                                    return true;
                                }

                                @Override
                                public boolean isNextItemBuffered() { return false; }

                                @Override
                                public boolean hasNext() { return false; }

                                @Override
                                public RecordInfo next() { return null; }

                                @Override
                                public Long getCount() { return 0L; }
                            };
                        } else
                        {
                            actualNodeIds = nodeRef.getNodeIds();
                        }

                        long retrieveNodeIteratorTime = System.currentTimeMillis() - startTime;

                        try
                        {
                            try
                            {
                                // A null count means the iterator does not know its size, and the
                                // check is skipped.
                                assert actualNodeIds.getCount() == null || actualNodeIds.getCount() ==
                                    (result.actualCount) : "When scanning node " + nodeRef.getNode() + " for deletions, actual node count is " + actualNodeIds.getCount() + " but result.actualCount is " + result.actualCount + ". Deletion result: " + result;
                            } catch (AssertionError e)
                            {
                                syncJoinStore.dumpAllSyncData(true);
                                throw e;
                            }

                            // Fast scanning is possible if actualNodeIds() iterator returns insert order records descending,
                            // and we have insert order records stored
                            boolean syncJoinTracksInsertOrder = hub ? syncJoin.isHubInsertOrderTracked() :
                                syncJoin.isSpokeInsertOrderTracked();

                            boolean fastScanning;
                            // The order of these checks matters: a non-pristine syncJoin, a forced
                            // scan or a similar-spoke initial sync each rule out fast scanning
                            // before iteration order is considered.
                            if (!deletionScanData.pristine)
                            {
                                // If the sync join was already dirty when the sync operation began, then don't try to use fast
                                // scanning, since it may be missing insertOrders
                                log.warning("deletionScanData.pristine = false; doing full deletion scan");
                                fastScanning = false;
                            } else if (forceFullScan)
                            {
                                log.warning("forceFullScan is true. Accessible count info: " + accessibleCount);
                                fastScanning = false;
                            } else if (similarSpokeInitialSync)
                            {
                                fastScanning = false;
                            } else if (actualNodeIds.isReverseCreationOrder() && syncJoinTracksInsertOrder)
                            {
                                log.info("Enabling fast scanning for " + syncJoin);
                                fastScanning = true;
                            } else if (actualNodeIds.isReverseCreationOrder())
                            {
                                fastScanning = false;
                                log.warning("The node " + deleteScanningNode + " is returning nodeIds in strict reverse creation order, but they are not stored that way in the HsqlSyncJoin: " + syncJoin + ". Fast deletion scanning will be disabled.");
                            } else if (syncJoinTracksInsertOrder)
                            {
                                fastScanning = false;
                                log.warning("The HsqlSyncJoin " + syncJoin + " stores records in strict reverse creation order, but the node " + deleteScanningNode + " is not returning nodeIds in strict reverse creation order. Fast deletion scanning will be disabled.");
                            } else
                            {
                                fastScanning = false;
                                log.fine("Neither node " + deleteScanningNode + " nor HsqlSyncJoin " + syncJoin + " is returning records by insertion order, don't attempt fast deletion scanning.");
                            }

                            result.inReverseInsertOrder = fastScanning;

                            startTime = System.currentTimeMillis();

                            if (fastScanning)
                            {
                                try
                                {
                                    fastDeletionScan(result, deleteScanningNode, deletedNodeIds, syncJoin, deletionScanData, actualNodeIds, hub);
                                } catch (FastScanException e)
                                {
                                    log.log(Level.WARNING, "Fast deletion scanning failed; falling back to slow deletion scanning", e);
                                    // Clear results
                                    result.getDeletedSyncIds().clear();
                                    result.getExtraNodeIds().clear();
                                    actualNodeIds.close();
                                    actualNodeIds = nodeRef.getNodeIds(); // re-obtain a fresh iterator
                                    slowDeletionScan(result, deleteScanningNode, deletedNodeIds, knownHubNodeIds, actualNodeIds, syncJoin, hub);
                                }
                            } else
                            {
                                // Insert orders are repaired only when the syncJoin was not
                                // pristine. The slow scan already visits every record, so this
                                // adds no extra pass.
                                HsqlSyncJoin syncJoinToRepair = deletionScanData.pristine ? null : syncJoin;
                                slowDeletionScan(result, deleteScanningNode, deletedNodeIds, knownHubNodeIds, actualNodeIds, syncJoinToRepair, hub);
                            }
                        } finally
                        {
                            // This closes whichever iterator is current, including the replacement
                            // taken in the fast-scan fallback.
                            actualNodeIds.close();
                        }

                        long findMissingNodeIdsTime = System.currentTimeMillis() - startTime;

                        // A mismatch means the stored size and the node count still disagree, so
                        // the next sync will scan again.
                        if (result.deletedSyncIds.size() != result.expectedMissingCount)
                        {
                            log.log(Level.WARNING, "Deletion scanning mismatch in " + nodeRef + ". Deleted record count (" + result.deletedSyncIds.size() + ") does not equal expected missing count (" + result.expectedMissingCount + "). This will probably lead to false deletion scans on every sync after this.\nDelete results: " + result);
                            if (operationSummary != null)
                            {
                                operationSummary.incrementDeletionMismatch();
                            }
                        }

                        // Put the lists into a consistent order
                        Collections.reverse(result.deletedSyncIds);
                        // extraNodeIds is reversed only when it was collected newest-first. After
                        // a fast-scan fallback this checks the replacement iterator.
                        if (actualNodeIds.isReverseCreationOrder() && !result.extraNodeIds.isEmpty())
                            Collections.reverse(result.extraNodeIds);

                        log.log(Level.INFO, "Detected " + result.deletedSyncIds.size() + " record(s) deleted from " +
                            deleteScanningNode + " and " + result.extraNodeIds.size() + " extra records that " +
                            "will be added to the sync");

                        didScanForDeletions(nodeRef, retrieveNodeIdsFromSyncJoinsTime, retrieveNodeIteratorTime,
                            findMissingNodeIdsTime, result);
                    }
                }
            } else
            {
                log.info("Skipping deletion scan on node " + node + " because it doesn't implement the DeleteScanningNode interface.");
            }

            return result;
        }

        /**
         * Compares every record ID in the node with the IDs known to the sync join. It removes
         * entries from knownHubNodeIds, and when syncJoinToRepair is non-null it writes each
         * record's insert order into it.
         */
        private void slowDeletionScan(
            final DeletionInfo result, final DeleteScanningNode scanNode, final List<String> deletedNodeIds,
            final LinkedHashMap<String, HsqlSyncJoin.SyncIdAndInsertOrder> knownHubNodeIds, final NodeIdIterator actualNodeIds,
            @Nullable HsqlSyncJoin syncJoinToRepair, boolean hub) throws DatabaseException, AbortException
        {
            // Sized to the known IDs, since the node usually holds about that many records.
            Set<String> dupeCheck = new HashSet<>(knownHubNodeIds.size());
            // Deletions already reported by changes are dropped first, so they are not counted
            // again as deleted syncIds.
            for (String deletedNodeId : deletedNodeIds)
            {
                knownHubNodeIds.remove(deletedNodeId);
            }

            long scanCount = 0;
            try
            {
                while (actualNodeIds.hasNext())
                {
                    ++scanCount;
                    NodeIdIterator.RecordInfo recordInfo = actualNodeIds.next();
                    String nodeId = recordInfo.nodeId;
                    if (StringUtils.isEmpty(nodeId))
                    {
                        String message = "There are one or more empty primary keys in " + scanNode + ". Sync cannot proceed until this is resolved.";
                        if (recordInfo.insertOrder != null)
                        {
                            if (recordInfo.insertOrder == 0)
                            {
                                // An insertOrder of 0 implies an empty found set
                                message = "One or more records in " + scanNode + " has an insertOrder of 0. This is a bug in MirrorSync, and might be caused by an empty found set. Please report this problem to ExampleSoft.";
                            } else
                            {
                                // If the insert order is available but not 0, it's good to report it in the message
                                message += " Internal record ID is " + recordInfo.insertOrder;
                            }
                        }
                        // An empty primary key aborts the whole scan, and no partial result is
                        // kept.
                        throw new AbortException(message, false);
                    }

                    if (syncJoinToRepair != null && recordInfo.insertOrder != null)
                    {
                        // We're already iterating over all the records, so set the insertOrder value
                        syncJoinToRepair.setInsertOrder(nodeId, recordInfo.insertOrder, hub);
                    }

                    // A duplicate always aborts on the hub, and on a spoke only when
                    // failIfDuplicatesDetected is true. Otherwise it is logged and the scan goes
                    // on.
                    if (!dupeCheck.add(nodeId))
                    {
                        boolean failIfDuplicatesDetected = Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("failIfDuplicatesDetected", "false"));
                        String msg = "There is a duplicate ID in node " + scanNode + ". Duplicate ID: '" + nodeId + "'";
                        if (failIfDuplicatesDetected || hub)
                        {
                            throw new AbortException(msg, false);
                        } else
                        {
                            log.log(Level.SEVERE, msg);
                        }
                    }

                    // Each match is removed, so entries left in knownHubNodeIds after the loop are
                    // the records that have gone. A second occurrence of a duplicate finds nothing
                    // to remove and is added to extraNodeIds.
                    if (knownHubNodeIds.remove(nodeId) == null)
                    {
                        // The nodeId is not in the sync join, so it is an extra record
                        if (log.isLoggable(Level.FINEST))
                        {
                            log.finest("While scanning records in " + scanNode + " for deletion, encountered nodeId " + nodeId + " which does not exist in the sync join.");
                        }
                        result.extraNodeIds.add(nodeId);
                    }
                }

                // dupeCheck holds distinct IDs, so duplicates or concurrent changes make this
                // differ from actualCount.
                if (dupeCheck.size() != result.actualCount)
                {
                    log.warning("Node " + scanNode + " reports " + result.actualCount + " objects as the total count but fetching all objects gives us " + dupeCheck.size() + " objects. This could happen if there are duplicate primary keys, or records are being added or removed while the sync is running.");
                }

                // The order follows the insertion order of knownHubNodeIds.
                result.deletedSyncIds = new ArrayList<>(knownHubNodeIds.values().stream().map(HsqlSyncJoin.SyncIdAndInsertOrder::syncId).toList());
            } finally
            {
                // Runs even when the scan aborts. scanCount then holds only the records read
                // before the failure.
                if (syncJoinToRepair != null)
                {
                    log.info("Updated the insert order for " + scanCount + " records in " + syncJoinToRepair);
                }
                if (operationSummary != null)
                {
                    operationSummary.incrementFullDeletionCount();
                    if (result.countsDoMatch())
                    {
                        operationSummary.addScanCounts(scanCount, scanCount);
                    } else
                    {
                        // If the deletion counts did not match up properly, then the number of records that were
                        // scanned represents wasted processing time
                        operationSummary.addWastedScanCounts(scanCount, scanCount);
                    }
                }

            }
        }



		/**
		 * Compares the node IDs delivered by the node, newest first, against the SyncJoin entries in insert order, and
		 * stores in <code>result</code> the sync IDs of the records that are no longer present in the node.
		 * Throws a FastScanException if the fast scan cannot be trusted, for example because insert orders don't match.
		 */
		private void fastDeletionScan(final DeletionInfo result, final DeleteScanningNode node, final List<String> deletedNodeIds, final HsqlSyncJoin syncJoin, HsqlSyncJoin.DeletionScanData deletionScanData, final NodeIdIterator actualNodeIds, final boolean hub)
			throws FastScanException, AbortException {

			class NodeIdAndInsertOrder {
				final String nodeId;
				final long insertOrder;

				NodeIdAndInsertOrder(String nodeId, long insertOrder) {
					this.nodeId = nodeId;
					this.insertOrder = insertOrder;
				}

				@Override
				public String toString() {
					return nodeId;
				}
			}

			// The comparator walks the SyncJoin in this map's iteration order.
			LinkedHashMap<String, HsqlSyncJoin.SyncIdAndInsertOrder> knownHubNodeIds = deletionScanData.nodeAndSyncIds; //value: the sync id and insert order
			// expectedMissingCount can be negative, and a negative initial capacity makes the set
			// constructor throw IllegalArgumentException.
			Set<Long> deletedSyncIds = new LinkedHashSet<Long>(Math.max(0, result.expectedMissingCount)); //this is the resulting set of records that are missing: they were deleted from the node
			Set<String> dupeCheck = new HashSet<String>(knownHubNodeIds.size());
			final AtomicBoolean foundAllExpectedDeletions = new AtomicBoolean(false);
			final AtomicBoolean areInsertOrdersHosed = new AtomicBoolean(false);
			final AtomicReference<FastScanException> fastScanException = new AtomicReference<FastScanException>();



			IteratorComparatorDissimilar<NodeIdAndInsertOrder, NodeIdAndInsertOrder> comparator = new IteratorComparatorDissimilar<NodeIdAndInsertOrder, NodeIdAndInsertOrder>() {

				protected boolean foundExtraItemA(NodeIdAndInsertOrder extraDatabaseRow) {
					boolean keepScanning = true;

					HsqlSyncJoin.SyncIdAndInsertOrder matchingItemFromSyncJoin = knownHubNodeIds.get(extraDatabaseRow.nodeId);
					if(matchingItemFromSyncJoin != null) {
						//Check node insertOrder is legit: verify node insertOrder against sync join value
						log.warning("Node ID " + extraDatabaseRow.nodeId + " was reported as an extra item in node '" + String.valueOf(node) + "', but a record with that nodeId exists in the SyncJoin. Something is wrong with the insert order. Insert order from node: " + extraDatabaseRow.insertOrder + "; insert order from SyncJoin: " + matchingItemFromSyncJoin.insertOrder());
						areInsertOrdersHosed.set(true);
						// Stops the comparison; the flag turns into a FastScanException once
						// detectMissingItems returns. The extra ID is still recorded below.
						keepScanning = false;
					}

					if(log.isLoggable(Level.FINE)) log.fine("Found nodeId '" + extraDatabaseRow + "' in " + String.valueOf(node) + " which is not in the SyncJoin. This could be caused by a record becoming visible that was previously filtered by scripting or record level access privileges.");
					result.getExtraNodeIds().add(extraDatabaseRow.nodeId);
					if(extraDatabaseRow.insertOrder > deletionScanData.highestInsertOrder) {
						log.info("During deletion scanning, found an extra record created after the last fetchModificationsSince finished: " + extraDatabaseRow);
					} else {
						// Post-increment, so the previous value is the count before this row. Each
						// visible row that predates the newest SyncJoin record raises the expected
						// deletions by one, e.g. from 2 to 3, so the early stop waits for one more
						// missing record.
						int previousExpectedMissingCount = result.expectedMissingCount++;
						log.warning("During deletion scanning, found an extra record created prior to a more recent record in our sync data. This indicates that it was previously filtered and is now visible. Incrementing expected missing count from " + previousExpectedMissingCount + " to " + result.expectedMissingCount + ". Extra row: " + extraDatabaseRow);
					}

					// Recomputed after a possible raise, so an earlier "all found" state can turn
					// false again.
					foundAllExpectedDeletions.set(deletedSyncIds.size() == result.expectedMissingCount);

					return keepScanning;
				}

				protected boolean foundExtraItemB(NodeIdAndInsertOrder extraSyncJoinRecord) {
					// IDs already known as deleted are not counted again, so they never count
					// towards expectedMissingCount twice.
					if(!deletedNodeIds.contains(extraSyncJoinRecord.nodeId)) {   //not already known as deleted
						if(log.isLoggable(Level.FINE)) log.fine("Found nodeId '" + extraSyncJoinRecord + "' in the SyncJoin which is not in " + String.valueOf(node) + "; this means it was deleted in the node.");
						deletedSyncIds.add(knownHubNodeIds.get(extraSyncJoinRecord.nodeId).syncId());
						foundAllExpectedDeletions.set(deletedSyncIds.size() == result.expectedMissingCount);
					}
					return true;
				}

				protected boolean foundMatchingItems(NodeIdAndInsertOrder databaseRow, NodeIdAndInsertOrder syncJoinRecord) {
					boolean keepScanning;

					//Check node insertOrder is legit: verify node insertOrder against sync join value
					if(databaseRow.insertOrder != syncJoinRecord.insertOrder) {
						log.warning("Node insertOrder mismatch for ID '" + databaseRow.nodeId + ": insertOrder in node is " + databaseRow.insertOrder + ", but value stored in syncJoin is " + syncJoinRecord.insertOrder);
						// The SyncJoin value is corrected, but the fast scan still fails
						// afterwards; scanning is not stopped by this mismatch.
						syncJoin.setInsertOrder(databaseRow.nodeId, databaseRow.insertOrder, hub);
						areInsertOrdersHosed.set(true);
					}

					// Stopping only when the next item is not buffered lets the scan end without
					// fetching more node IDs; the shortfall shows up as didScanSubset.
					if(foundAllExpectedDeletions.get()) {
						//All expected deletions were found: keep scanning only while the next item is already buffered.
						try {
							if(actualNodeIds.isNextItemBuffered()) {
								keepScanning = true;
							} else {
								keepScanning = false;
							}
						} catch(Exception e) {
							log.log(Level.WARNING, "Could not determine whether next item is buffered or not; will keep scanning.", e);
							keepScanning = true;
						}
					} else {
						keepScanning = true; //keep scanning
					}

					return keepScanning;
				}

				protected boolean itemsAreEqual(@NotNull NodeIdAndInsertOrder itemA, @NotNull NodeIdAndInsertOrder itemB) {
					return Bool.equals(itemA.nodeId, itemB.nodeId);
				}
			};

			// A one-element array so the anonymous iterator can increment a captured counter.
			final int[] scannedRecordCount = new int[] { 0 };
			Iterator<NodeIdAndInsertOrder> nodeIdIterator = new Iterator<NodeIdAndInsertOrder>() {
				public boolean hasNext() {
					try {
						return actualNodeIds.hasNext();
					} catch(Exception e) {
						log.log(Level.SEVERE, "Error occurred while fetching node ids from " + String.valueOf(node), e);
						throw new RuntimeException(e);
					}
				}

				public NodeIdAndInsertOrder next() {
					try {
						NodeIdIterator.RecordInfo recordInfo = actualNodeIds.next();
						String nodeId = recordInfo.nodeId;

						scannedRecordCount[0]++;

						// An empty primary key aborts the sync. An insertOrder of 0 gets its own
						// message, and a null insertOrder adds no record ID.
						if(StringUtils.isEmpty(nodeId)) {
							String message = "There are one or more empty primary keys in " + String.valueOf(node) + ". Sync cannot proceed until this is resolved.";
							if(recordInfo.insertOrder != null) {
								if(recordInfo.insertOrder == 0) {
									message = "One or more records in " + String.valueOf(node) + " has an insertOrder of 0. This is a bug in MirrorSync, and might be caused by an empty found set. Please report this problem to 360Works.";
								} else {
									message += " Internal record ID is " + recordInfo.insertOrder;
								}
							}
							throw new AbortException(message, false);
						}


						//check for duplicate
						if(!dupeCheck.add(nodeId)) {
							boolean failIfDuplicatesDetected = Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("failIfDuplicatesDetected", "false"));
							String msg = "There is a duplicate ID in node " + String.valueOf(node) + ". Duplicate ID: '" + nodeId + "'";
							// The hub, or the failIfDuplicatesDetected setting, aborts the whole
							// sync; otherwise only the fast scan fails.
							if(failIfDuplicatesDetected || hub) {
								throw new AbortException(msg, false);
							} else {
								throw new FastScanException(msg);
							}
						}

						// -1 is treated the same as a missing insertOrder.
						if(recordInfo.insertOrder == null || recordInfo.insertOrder == -1L) throw new RuntimeException("insertOrder is null for nodeId " + nodeId + " in node " + node.getName() + ", but the NodeIdIterator returns true for isReverseCreationOrder");

						return new NodeIdAndInsertOrder(nodeId, recordInfo.insertOrder);
					} catch(Exception e) {
						// Iterator.next cannot throw checked exceptions, so AbortException and
						// FastScanException travel wrapped here and are unwrapped by the catch
						// around detectMissingItems.
						throw new RuntimeException(e.getMessage(), e);
					}
				}

				public void remove() {
					throw new AbstractMethodError("This feature has not been implemented yet.");
				}
			};

			try {
				final Iterator<Map.Entry<String, HsqlSyncJoin.SyncIdAndInsertOrder>> delegate = (knownHubNodeIds.entrySet().iterator());
				Iterator<NodeIdAndInsertOrder> syncJoinIterator = new Iterator<NodeIdAndInsertOrder>() {
					public boolean hasNext() {
						return delegate.hasNext();
					}

					public NodeIdAndInsertOrder next() {
						Map.Entry<String, HsqlSyncJoin.SyncIdAndInsertOrder> entry = delegate.next();
						return new NodeIdAndInsertOrder(entry.getKey(), entry.getValue().insertOrder());
					}

					public void remove() {
						throw new AbstractMethodError("This feature has not been implemented yet.");
					}
				};

				boolean checkSortOrder = false;
				if(nodeIdIterator.hasNext()) {
					try {
						comparator.detectMissingItems(nodeIdIterator, syncJoinIterator, checkSortOrder);
						if(areInsertOrdersHosed.get()) {
							throw new FastScanException("Insert orders do not match between node and SyncJoin, re-run with slow deletion scanning enabled.");
						}
					} catch(IllegalArgumentException e) {
						throw new FastScanException(e);
					} catch(RuntimeException e) {
						//unwrap exceptions thrown from inside the iterators
						if(e.getCause() instanceof AbortException) {
							throw (AbortException) e.getCause();
						} else if(e.getCause() instanceof FastScanException) {
							throw (FastScanException) e.getCause();
						} else {
							throw e;
						}
					}

					if(fastScanException.get() != null) throw fastScanException.get();
				} else {
					// The comparator is never run here, so scannedRecordCount stays 0.
					log.info("There are no records in node " + node + "; will treat all known records in syncjoin as having been deleted.");
					while(syncJoinIterator.hasNext()) {
						String eachNodeIdInSyncJoin = syncJoinIterator.next().nodeId;
						deletedSyncIds.add(knownHubNodeIds.get(eachNodeIdInSyncJoin).syncId());
					}
				}



				// Used only for the log line: 250 of 1000 gives 0.25, shown as "25%". With an
				// actualCount of 0 the result is not a finite number.
				float percentScanned = ((float) scannedRecordCount[0] / (float) result.actualCount);
				log.info("Fast deletion scanned " + scannedRecordCount[0] + " records out of " + result.actualCount + " records in " + node + " (" + (new DecimalFormat("##.##%").format(percentScanned)) + ")");

				actualNodeIds.close();

				// Set when the scan stopped early, or when the counts differ for any other reason.
				if(scannedRecordCount[0] != result.actualCount) {
					result.didScanSubset = true;
				}
				result.deletedSyncIds = new ArrayList<Long>(deletedSyncIds);


			} finally {
				// Runs even when the scan throws, so every scan attempt is counted as useful or
				// wasted.
				if(operationSummary != null) {
					if(result.countsDoMatch()) {
						operationSummary.addScanCounts(scannedRecordCount[0], result.actualCount);
					} else {
						operationSummary.addWastedScanCounts(scannedRecordCount[0], result.actualCount);
					}
				}
			}
		}







		private void replicate(List<SyncEvent> syncEvents, MultiMap<NodeReference, Operation> operationsByNode, MultiMap<NodeReference, SyncEvent> undoEventsByNode) {
			for(SyncEvent syncEvent : syncEvents) {
				// With several source nodes, writes also go back to the sources themselves.
				boolean writeToAll = syncEvent.getSourceNodes().size() > 1;
				// The first source decides readability and is the only node that queues an undo.
				NodeReference firstSourceNode = syncEvent.getSourceNodes().get(0);
				SyncDirection sourceDirection = whichNodes.getSyncDirection(firstSourceNode.getNode());

				//Collect every node that is joined to a source node, plus the source nodes of conflicting events; the hub is included at most once through conflicts.
				Set<NodeReference> nodesToReplicateTo = new HashSet<NodeReference>(2);
				boolean didReplicateToHub = false;
				for(NodeReference eachSourceNode : syncEvent.getSourceNodes()) {
					for(NodeReference eachAssociatedNode  : eachSourceNode.getSyncJoin().getNodes()) {
						if(eachAssociatedNode.isHub()) didReplicateToHub = true;
						nodesToReplicateTo.add(eachAssociatedNode);
					}
				}
				if(syncEvent.getConflictingElements() != null) {
					for(ConflictElement conflictElement : syncEvent.getConflictingElements()) {
						for(NodeReference nodeReference : conflictElement.getSyncEvent().getSourceNodes()) {
							// A hub reference from a conflicting event is added only if no hub has
							// been included yet.
							if(!nodeReference.isHub() || !didReplicateToHub) {
								nodesToReplicateTo.add(nodeReference);
								if(nodeReference.isHub()) didReplicateToHub = true;
							}
						}
					}
				}
				List<Operation> operationsForEvent = new ArrayList<Operation>(2);

				for(NodeReference targetNodeRef : nodesToReplicateTo) {
					boolean isHubTarget = targetNodeRef.isHub();
					@Nullable SyncState targetState = targetNodeRef.getSyncJoin().getSyncStateForSyncId(syncEvent.getSyncId(), isHubTarget, HsqlSyncJoin.SyncStateFilter.IncludeDeleted);

					// Queued only while visiting the first source node, so each undo event is
					// queued at most once and only if that node is a target.
					if(syncEvent.isUndo()) { //isUndo == true means the sync event does not need to be replicated, but actually undone.
						if(firstSourceNode == targetNodeRef) {
							undoEventsByNode.addValue(syncEvent.getSourceNodes().get(0), syncEvent);
						}
					} else {
						boolean shouldWrite = true;

						// These still go through convertToOperation with shouldWrite false, so
						// they may yield a non-writing operation.
						if(syncEvent.isNotifyOnly() || (firstSourceNode == targetNodeRef && !writeToAll)) {
							shouldWrite = false;
						} else if(!whichNodes.getSyncDirection(targetNodeRef.getNode()).isWriteable()
							|| !sourceDirection.isReadable()) {
							//the sync directions don't allow this write; skip the target entirely
							continue;
						}

						if(shouldWrite) {
							if(syncEvent.getConflictingElements() != null && syncEvent instanceof SyncChangeEvent) {
								//Don't write to a target that is itself one of the sources when the source contents are identical
								if(((SyncChangeEvent) syncEvent).isSourceNodeContentsAreIdentical()
									&& syncEvent.getSourceNodes().stream().map(NodeReference::getNode).anyMatch(node -> node == targetNodeRef.getNode())) {
									shouldWrite = false;
								}
							}
						}

						// convertToOperation may return nothing, in which case neither list gets
						// an entry.
						syncEvent.convertToOperation(this, targetNodeRef, targetState, shouldWrite).ifPresent(operation -> {
							operationsByNode.addValue(targetNodeRef, operation);
							operationsForEvent.add(operation);
						});
					}

				}

				List<Operation> notifications = operationsForEvent.stream().filter(Operation::isNotification).toList();
				List<Operation> writes = operationsForEvent.stream().filter(Operation::isWrite).toList();
				// Pairing is done only when it is unambiguous: exactly one write and one
				// notification.
				if(writes.size() == 1 && notifications.size() == 1) {
					writes.get(0).setAssociatedNotification(notifications.get(0));
				}
			}
		}








		/**
		 * Undoes changes in nodes that could not receive them, by restoring each affected record from another node
		 * in the same group. Events whose record cannot be found in any other node are converted to operations
		 * without writing.
		 */
		private void replicateUndoEvents(MultiMap<NodeReference, Operation> operationsByNode, MultiMap<NodeReference, SyncEvent> undoEventsByNode) throws DatabaseException, AbortException {
			for(Map.Entry<NodeReference, Collection<SyncEvent>> entry : undoEventsByNode.entrySet()) {
				NodeReference undoNodeReference = entry.getKey();

				List<SyncEvent> undoEventsForNode = new ArrayList<SyncEvent>(entry.getValue());
				// Keyed by sync ID, so a later event for the same ID replaces an earlier one.
				// Insertion order is kept for the warnings at the end.
				Map<Long, SyncEvent> missingSyncIds = new LinkedHashMap<Long, SyncEvent>(undoEventsForNode.size());
				for(SyncEvent undoEvent : undoEventsForNode) missingSyncIds.put(undoEvent.getSyncId(), undoEvent);


				//Look for each record in the other nodes of the same group
				for(HsqlSyncJoin restoreJoin : whichNodes.getJoinsForGroup(undoNodeReference.getNodeGroup())) {
					for(NodeReference restoreNode : restoreJoin.getNodes()) {
						if(restoreNode == undoNodeReference) continue;
						// Only leaves the inner loop; later joins still loop but break at once.
						if(missingSyncIds.isEmpty()) break;


						// If two sync IDs resolve to the same node ID, the later one wins.
						Map<String, Long> nodeIdToSyncId = new HashMap<String, Long>(missingSyncIds.size());
						LinkedHashMap<String, SyncObject> recordsByNodeId = new LinkedHashMap<String, SyncObject>(missingSyncIds.size());
						for(Long syncId : missingSyncIds.keySet()) {
							SyncState restoreState = restoreJoin.getSyncStateForSyncId(syncId, restoreNode.isHub());
							if(restoreState != null) {
								nodeIdToSyncId.put(restoreState.getNodeId(), syncId);
								recordsByNodeId.put(restoreState.getNodeId(), null);
							}
						}




						if(!recordsByNodeId.isEmpty()) {
							log.info("Fetching " + recordsByNodeId.size() + " records from '" + restoreNode.getNode() + "' to undo changes in " + undoNodeReference.getNode());
							getSyncObjects(restoreNode, recordsByNodeId, true, false, true, "Undo change");

							//Records that could not be fetched stay null in recordsByNodeId
							ArrayList<SyncObject> restoreObjects = new ArrayList<SyncObject>(recordsByNodeId.values());
							for(SyncObject restoreObject : restoreObjects) {
								if(restoreObject == null) continue;
								Long restoredSyncId = nodeIdToSyncId.get(restoreObject.getNodeID());

								// Removing the event stops later nodes from fetching it again and
								// keeps it out of the unrestorable list.
								SyncEvent undoEvent = missingSyncIds.remove(restoredSyncId);

								//write the restored record back into the node that is being undone
								SyncChangeEvent restoreEvent = new SyncChangeEvent(restoreNode, null, restoredSyncId, restoreObject, this, OperationType.insert);
								WriteOperation undoOperation = new WriteOperation(restoreEvent, undoNodeReference, undoEvent.getState(), true, null, whichNodes);
								// A delete being undone during the initial sync must come back as
								// an insert.
								if(undoEvent instanceof SyncDeleteEvent && undoNodeReference.getSyncJoin().isInitialSync()) {
									undoOperation.setExpectInsert(true);
								}
								operationsByNode.addValue(undoNodeReference, undoOperation);
							}
						}
					}
				}

				//The remaining events could not be restored from any other node
				for(SyncEvent unrestorableEvent : missingSyncIds.values()) {
					log.warning("Could not undo the operation " + unrestorableEvent + " because that record could not be found in any other node to restore from.");
					// Converted without writing, so any notification for it can still be produced.
					unrestorableEvent.convertToOperation(this, undoNodeReference, unrestorableEvent.getState(), false).ifPresent((op) -> {
						operationsByNode.addValue(undoNodeReference, op);
					});
				}
			}
		}



        @SuppressWarnings("unchecked")
        private void loadEventData(Map.Entry<NodeReference, Collection<SyncChangeEvent>> nodeReferenceAndSyncObjects, NodeGroup nodeGroup) throws DatabaseException, AbortException {
            NodeReference nodeRef = nodeReferenceAndSyncObjects.getKey();
            Collection<SyncChangeEvent> syncChangeEvents = nodeReferenceAndSyncObjects.getValue();
            if (syncChangeEvents.isEmpty()) {
                return;
            }
            if (syncChangeEvents.size() > 1) {
                Engine.this.logAndMarkTime(Level.CONFIG, "loadEventData called on " + nodeRef.getNode() + " with " + syncChangeEvents.size() + " requested events");
            }

            Node node = nodeRef.getNode();
            int maxBatch = node.getMaxGetSyncObjectsSize();
            // A maxBatch of -1 means the node cannot load event data. The events are left unloaded
            // and the method just logs and returns.
            if (maxBatch == -1) {
                String message = "loadEventData called, but " + node + " does not support that operation.";
                log.log(Level.INFO, message);
            } else {
                int recordsToFetch = syncChangeEvents.size();

                if (recordsToFetch <= maxBatch) {
                    nodeRef.loadEventData(syncChangeEvents, nodeGroup, Engine.this.getNodeConfiguration().isSkippingFieldsAllowed());
                } else {

                    Iterator<SyncChangeEvent> syncObjectIterator = syncChangeEvents.iterator();
                    // Events are sent in batches of at most maxBatch. For example, 250 events with
                    // a maxBatch of 100 go out as 100, 100 and 50. The shared iterator makes sure
                    // no event is sent twice.
                    for (int startingChunk = 0; startingChunk < recordsToFetch; ) {
                        // Interruption is checked once per batch, so a long load can be cancelled
                        // between round trips.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new AbortException("Thread was interrupted during loadEventData()", true);
                        }
                        int chunkSize = recordsToFetch - startingChunk;
                        chunkSize = Math.min(chunkSize, maxBatch);

                        Collection<SyncChangeEvent> tempObjs = new ArrayList<>(chunkSize);
                        while (syncObjectIterator.hasNext() && tempObjs.size() < chunkSize) {
                            SyncChangeEvent obj = syncObjectIterator.next();
                            tempObjs.add(obj);
                        }

                        if (!tempObjs.isEmpty()) {
                            nodeRef.loadEventData(tempObjs, nodeGroup, Engine.this.getNodeConfiguration().isSkippingFieldsAllowed());
                        }

                        startingChunk += chunkSize;
                    }

                }
            }
        }

        public ConcurrentMap<SyncEvent, Object> getPendingEvents() {
            return pendingEvents;
        }

        public void setHeadersOnly(boolean headersOnly) {
            this.headersOnly = headersOnly;
        }



    }

    enum RecordProcessType {
        duplicate, insert, update, ignored
    }

    protected abstract void flagDatabaseForRecovery(Database database);

    /**
     * Waits for the sync data writes queued on the store's worker thread. A failed write is recorded in the store and,
     * once every write has finished, ends the sync.
     */
    private void waitForSyncJoinOperations(Collection<Future<?>> futures) {
        List<Future<?>> queued;
        synchronized (futures) {
            queued = new ArrayList<>(futures);
        }
        Throwable failure = null;
        for (Future<?> future : queued) {
            try {
                ThreadUtil.getUninterruptible(future);
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = e.getCause();
                } else {
                    failure.addSuppressed(e.getCause());
                }
            }
        }
        if (failure != null) {
            syncJoinStore.setSyncJoinException(failure);
            throw new SyncStoreException("Could not write the sync data: " + failure, failure);
        }
    }

    private void tickleDatabaseConnections() throws AbortException {
        if (System.currentTimeMillis() > nextTickle) {
            mainConfiguration.getHubDatabase().tickleConnections();
            for (Database spokeDb : mainConfiguration.getSpokeDatabases()) {
                spokeDb.tickleConnections();
            }
            nextTickle = System.currentTimeMillis() + tickleFrequency;
        }
    }

    /**
     * Determine if there is enough free RAM to continue operations. If there isn't,
     * garbage collection is attempted; if there still isn't enough free RAM after that, we throw.
     * @param operationDescription a brief description of the operation, for logging.
     * @param logLevel the level at which the memory check is logged.
     * @throws AbortException if memory stays critically low
     */
    public static void memoryCheck(String operationDescription, Level logLevel) throws AbortException {
        // The check asks for 100 MiB (104,857,600 bytes) of headroom. Headroom is maxMemory minus
        // used memory, so heap the JVM has not yet claimed still counts. For example, a 1,024 MB
        // max with 950 MB used leaves 74 MB, which fails.
        long requiredMemory = 100 * 1024 * 1024;

        // This makes at most three attempts. Runs 0 and 1 request garbage collection and pause one
        // second. Run 2 gives up. Once enough memory is found, the loop stops.
        for (int run = 0; run < 3; run++) {
            Runtime rt = Runtime.getRuntime();
            long usedMemory = rt.totalMemory() - rt.freeMemory();
            long totalAvailableMemory = rt.maxMemory() - usedMemory;
            String availMemString = new ByteLengthFormat().format(totalAvailableMemory);
            if (log.isLoggable(logLevel)) {
                log.log(logLevel, "Memory check: " + availMemString + " available memory for operation: " + operationDescription);
            }
            if (totalAvailableMemory < requiredMemory) {

                if (run == 2) {
                    // MessageFormat treats a doubled single quote as one literal quote. {0}
                    // receives the formatted available-memory string.
                    String message = "Cannot proceed with the sync because memory is critically low ({0} available). Consult the advanced MirrorSync documentation for the word ''OutOfMemory'' for recommendations on fixing this.";
                    // A failure while dumping the heap is only logged, so the AbortException below
                    // is still thrown.
                    try {
                        File dumpLocation = MemUtils.dumpHeap(null, true);
                        log.log(Level.INFO, "Memory dump was written to " + dumpLocation.getAbsolutePath());
                    } catch (Throwable t) {
                        log.log(Level.WARNING, "Could not generate memory dump", t);
                    }
                    throw new AbortException(MessageFormat.format(message, availMemString), false);
                } else {
                    log.warning("Free memory is very low (" + availMemString + "), running garbage collection");
                    System.gc();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * @param onlyIfExistsInSyncJoin if true, then we should skip any nodeIds that do not exist in the syncjoin. If false, then all ids in the nodeIds list will be populated with a sync object.
     */
    @SuppressWarnings("unchecked")
    private void getSyncObjects(NodeReference nodeRef, LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean onlyIfExistsInSyncJoin, boolean applyFilter, String reason) throws DatabaseException, AbortException {
        if (nodeIds.isEmpty()) {
            return;
        }

        syncTimer.markTime("getSyncObjects called with " + nodeIds.size() + " requested nodeIds");

        Node node = nodeRef.getNode();
        int maxBatch = node.getMaxGetSyncObjectsSize();
        if (maxBatch == -1) {
            String message = "getSyncObjects called, but " + node + " does not support that operation.";
            log.log(Level.SEVERE, message);
        } else {
            HsqlSyncJoin syncJoin = nodeRef.getSyncJoin();
            int recordsToFetch = nodeIds.size();
            AccessibleCount accessibleCount = allAccessibleCounts.get(nodeRef.getNode());
            boolean convertToFetchAll = false;
            // The 20% shortcut is used only when all count fields are known. Otherwise the chunked
            // per-ID fetch runs regardless of how many IDs are requested.
            if (accessibleCount != null && accessibleCount.count != null && accessibleCount.unfilteredCount != null) {
                // The filtered or unfiltered total is chosen to match applyFilter, so the ratio
                // compares like with like.
                long nodeCount = applyFilter ? accessibleCount.count : accessibleCount.unfilteredCount;
                nodeCount += nodeRef.getCountAdjustment();
                float syncObjectThreshold = 0.20F;
                // For example, a node count of 1,000 gives a threshold of 200. Requesting 201 IDs
                // switches to reading every record in one stream.
                convertToFetchAll = nodeIds.size() > (nodeCount * syncObjectThreshold);
                if (convertToFetchAll) {
                    log.info("Changing getSyncObjects to getModificationsSince with no timestamp threshold because we are fetching " + nodeIds.size() + " objects out of " + nodeCount + "; so it's more efficient");
                }
            }

            if (convertToFetchAll) {
                long start = System.currentTimeMillis();
                SyncObjectStream syncObjectStream = nodeRef.getModificationsSince(-1L, null, true, includeData, applyFilter);
                long duration = System.currentTimeMillis() - start;
                log.info("Estimated object count is " + syncObjectStream.getObjectCountEstimate() + "; fetched in " + duration + " milliseconds.");
                int loopCount = 0;
                while (syncObjectStream.hasNext()) {
                    loopCount++;
                    SyncObject syncObject = syncObjectStream.next();
                    String nodeID = syncObject.getNodeID();
                    // Only keys already present in nodeIds are overwritten; other streamed objects
                    // are discarded. Requested IDs that never appear in the stream keep whatever
                    // value they had.
                    if (nodeIds.containsKey(nodeID)) {
                        if (onlyIfExistsInSyncJoin) {
                            if (syncJoin.getSyncStateForNodeId(nodeID, nodeRef.isHub()) != null) {
                                nodeIds.put(nodeID, syncObject);
                            }
                        } else {
                            nodeIds.put(nodeID, syncObject);
                        }
                    }
                }
                log.info("Actual object count is " + loopCount + " objects");
            } else {
                Iterator<String> nodeIdIterator = nodeIds.keySet().iterator();
                // startingChunk advances by the full chunk size even when sync-join filtering
                // skips IDs. The inner loop keeps pulling IDs until the chunk is full, so every ID
                // is still visited by the end. Later passes may find nothing left.
                for (int startingChunk = 0; startingChunk < recordsToFetch; ) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new AbortException("Thread was interrupted during getSyncObjects()", true);
                    }
                    int chunkSize = recordsToFetch - startingChunk;
                    chunkSize = Math.min(chunkSize, maxBatch);

                    // The IDs go in with null values for nodeRef.getSyncObjects to work on.
                    // Whatever it leaves in this map is copied back to nodeIds. Updating existing
                    // keys keeps nodeIds' insertion order.
                    LinkedHashMap<String, SyncObject> tempMap = new LinkedHashMap<>(chunkSize);
                    while (nodeIdIterator.hasNext() && tempMap.size() < chunkSize) {
                        String id = nodeIdIterator.next();
                        // IDs with no sync state for this side are never sent. Their entries in
                        // nodeIds stay untouched.
                        if (onlyIfExistsInSyncJoin) {
                            if (syncJoin.getSyncStateForNodeId(id, nodeRef.isHub()) == null) {
                                continue;
                            }
                        }
                        tempMap.put(id, null);
                    }

                    if (!tempMap.isEmpty()) {
                        nodeRef.getSyncObjects(tempMap, includeData, applyFilter, reason);
                        nodeIds.putAll(tempMap);
                    }

                    startingChunk += chunkSize;
                }
            }
        }
    }

    public void rebuildSyncData(long lastSuccessfulSync) throws IllegalStateException {
        // -1 means there has never been a successful sync. It is stored as timestamp 0.
        if (lastSuccessfulSync == -1L) {
            lastSuccessfulSync = 0L;
        }

        log.warning("Rebuilding sync data");

        for (NodeGroup eachGroup : mainConfiguration.getNodeGroupsInSyncOrder()) {
            for (HsqlSyncJoin syncJoin : mainConfiguration.getJoinsForGroup(eachGroup)) {
                // Rebuilding is allowed only for joins that are still in their initial sync. Any
                // other join aborts the rebuild with IllegalStateException.
                if (!syncJoin.isInitialSync()) {
                    throw new IllegalStateException("SyncJoin " + syncJoin + " has been synced before; you can not rebuild it.");
                }

                List<SyncObject> hubObjects;
                {
                    Node node = syncJoin.getHubNodeRef().getNode();
                    setCurrentStatus("status.readingAllRecordsFromNode", new Object[]{node, eachGroup.getHubTableName()}, true);
                    try {
                        SyncObjectStream stream = syncJoin.getHubNodeRef().getModificationsSince(-1L, null, false, false, true);
                        int capacity = stream.getObjectCountEstimate();
                        // An estimate of -1 means the count is unknown, so the list starts empty
                        // and grows as needed.
                        if (capacity == -1) {
                            capacity = 0;
                        }
                        hubObjects = new ArrayList<>(capacity);
                        while (stream.hasNext()) {
                            SyncObject syncObject = stream.next();
                            // Objects without a node ID are dropped. The sort and the comparator
                            // below call compareTo on it and would fail on null.
                            if (syncObject.getNodeID() != null) {
                                hubObjects.add(syncObject);
                            }
                        }
                        // Both sides must be sorted by node ID, with the same ordering as the
                        // comparator passed to detectMissingItems. The comparison walks the two
                        // lists together and pairs records whose IDs are equal.
                        hubObjects.sort(Comparator.comparing(SyncObject::getNodeID));
                    } catch (UnsupportedOperationException e) {
                        hubObjects = Collections.emptyList();
                    } catch (Exception e) {
                        hubObjects = Collections.emptyList();
                        String message = "Couldn't read records in " + node + " in " + node.getDatabase().getDescription() + " because of an error reading from the database: " + e;
                        SQLException sqle = new SQLException(message, e);
                        log.log(Level.WARNING, message, e);
                        didWarningOccur(sqle, null);
                        throw new IllegalStateException(message, sqle);
                    }
                }
                List<SyncObject> spokeObjects;
                {
                    Node node = syncJoin.getSpokeNodeRef().getNode();
                    setCurrentStatus("status.readingAllRecordsFromNode", new Object[]{node, eachGroup.getHubTableName()}, true);
                    try {
                        SyncObjectStream stream = syncJoin.getSpokeNodeRef().getModificationsSince(-1L, null, false, false, true);
                        int capacity = stream.getObjectCountEstimate();
                        if (capacity == -1) {
                            capacity = 0;
                        }
                        spokeObjects = new ArrayList<>(capacity);
                        while (stream.hasNext()) {
                            SyncObject syncObject = stream.next();
                            if (syncObject.getNodeID() != null) {
                                spokeObjects.add(syncObject);
                            }
                        }
                        spokeObjects.sort(Comparator.comparing(SyncObject::getNodeID));
                    } catch (UnsupportedOperationException e) {
                        spokeObjects = Collections.emptyList();
                    } catch (Exception e) {
                        spokeObjects = Collections.emptyList();
                        String message = "Couldn't read records in " + node + " in " + node.getDatabase().getDescription() + " because of an error reading from the database: " + e;
                        SQLException sqle = new SQLException(message, e);
                        log.log(Level.WARNING, message, e);
                        didWarningOccur(sqle, null);
                        throw new IllegalStateException(message, sqle);
                    }
                }

                String etag = "RebuildSyncData";

                // An array is used so the anonymous comparator below can increment the counts,
                // since captured locals must be effectively final.
                int[] counts = new int[3]; // uniqueHub, uniqueSpoke, both

                int opCount = Math.max(hubObjects.size(), spokeObjects.size());

                Collection<Future<?>> resultFutures = new ArrayList<>(opCount * 4);

                new IteratorComparator<SyncObject, SyncObject>() {

                    @Override
                    protected boolean foundExtraItemA(SyncObject object) {
                        counts[0]++;
                        HsqlSyncJoin.SyncIdLookupResult lookupResult = syncJoin.fetchOrInsertSyncId(true, object.getCreationTimestamp(), object.getNodeID());
                        syncJoin.setHubDataOnly(lookupResult.syncId(), object.getNodeID(), object.getInsertOrder(), true, object.getModificationTimestamp(false), object.getCreationTimestamp(), etag, object.getModcount(), resultFutures);

                        return true;
                    }

                    @Override
                    protected boolean foundExtraItemB(SyncObject object) {
                        counts[1]++;
                        HsqlSyncJoin.SyncIdLookupResult lookupResult = syncJoin.fetchOrInsertSyncId(false, object.getCreationTimestamp(), object.getNodeID());
                        syncJoin.setSpokeDataOnly(lookupResult.syncId(), object.getNodeID(), Long.valueOf(object.getInsertOrder()), true, object.getModificationTimestamp(), object.getModcount(), etag, resultFutures);

                        return true;
                    }

                    @SuppressWarnings("ConstantConditions")
                    @Override
                    protected void foundMatchingItems(@NotNull SyncObject hubObject, @NotNull SyncObject spokeObject) {
                        counts[2]++;
                        // For a matched pair, the sync ID is keyed by the hub's creation timestamp
                        // and node ID. The modification and creation timestamps recorded come from
                        // the spoke object.
                        HsqlSyncJoin.SyncIdLookupResult lookupResult = syncJoin.fetchOrInsertSyncId(true, hubObject.getCreationTimestamp(), hubObject.getNodeID());
                        syncJoin.setHubAndSpokeData(true, lookupResult.syncId(), hubObject.getNodeID(), spokeObject.getNodeID(), hubObject.getInsertOrder(), spokeObject.getInsertOrder(), true, true, spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(), etag, etag, spokeObject.getModcount(), hubObject.getModcount(), resultFutures);
                    }
                }.detectMissingItems(hubObjects.iterator(), spokeObjects.iterator(), (a, b) -> a.getNodeID().compareTo(b.getNodeID()));

                log.info("There were " + hubObjects.size() + " objects in hub, and " + counts[0] + " of them were unique. There were " + spokeObjects.size() + " objects in the spoke, and " + counts[1] + " of them were unique. There were " + counts[2] + " objects that existed in both the hub and the spoke.");
                waitForSyncJoinOperations(resultFutures);
                // Each join gets its last-sync timestamp as soon as it is rebuilt. The store is
                // saved only once, after every group is done.
                syncJoin.setLastSyncTimestamp(lastSuccessfulSync, null, null, false);
            }
        }

        syncJoinStore.save(true);
    }

    @SuppressWarnings("ConstantConditions")
    void doHubPresyncIfNeeded() throws AbortException {

        // A null map means the presync has not run yet in this doSync, which resets it. A failure
        // leaves the map null, so the next call tries again.
        if (hubPresyncJoins == null) {
            logAndMarkTime(Level.INFO, "== Starting presync for initial sync ==");
            NodeConfiguration presyncConfig = new NodeConfiguration(mainConfiguration.getHubDatabase(), mainConfiguration.getConfigurationId(), syncJoinStore, mainConfiguration.getAdminLog(), auditLogger);
            // The presync pairs each hub with a FakeNode built from the hub node. Deletions are
            // ignored and the direction is noSync.
            presyncConfig.setInitialSyncMode(InitialSyncMode.eraseSpoke);
            for (NodeGroup group : mainConfiguration.getNodeGroups()) {
                boolean allSpokesAreEmpty = true;
                Node hubNode = group.getHubNode();
                for (Node spokeNode : group.getSpokeNodes()) {
                    boolean thisSpokeIsEmpty = spokeNode.isEmpty();
                    if (!thisSpokeIsEmpty) {
                        allSpokesAreEmpty = false;
                        break;
                    }
                }
                // Only groups with at least one non-empty spoke and at least one join still in
                // initial sync take part. A group with no spokes counts as all-empty and is left
                // out.
                if (!allSpokesAreEmpty) {
                    boolean isGroupInitialSync = mainConfiguration.getJoinsForGroup(group).stream().anyMatch(HsqlSyncJoin::isInitialSync);
                    if (isGroupInitialSync) {
                        FakeNode spokeNode = new FakeNode(hubNode);
                        presyncConfig.addGroup(group.getIdentifier(), hubNode, spokeNode);
                        presyncConfig.ignoreDeletions(spokeNode);
                        presyncConfig.setSyncDirection(spokeNode, SyncDirection.noSync);
                    }
                }
            }

            HashMap<Integer, HsqlSyncJoin> result = new HashMap<>(mainConfiguration.getNodeGroups().size());

            SyncRun syncRun = new SyncRun(presyncConfig);
            syncRun.presync = true;
            try {
                syncRun.doSync();
                for (HsqlSyncJoin syncJoin : presyncConfig.getAllSyncJoins()) {
                    // Each presync join copies the hub's insert-order tracking onto its spoke
                    // side. The joins are then stored by table ID.
                    syncJoin.setSpokeInsertOrderTracked(syncJoin.isHubInsertOrderTracked());
                    result.put(syncJoin.getTableId(), syncJoin);
                }
                log.info("== Presync finished ==");
            } catch (AbortException e) {
                log.log(Level.SEVERE, "Hub presync failed", e);
                throw e;
            } catch (Exception e) {
                log.log(Level.SEVERE, "Hub presync failed", e);
                throw new RuntimeException(e);
            }

            hubPresyncJoins = result;
        }
    }

	/**
	 * Copies every hub record into a new temporary table alongside a hash of its data. Returns
	 * null when the hub yields no modifications; no table is created in that case. A sync ID is
	 * fetched or inserted for each record along the way.
	 */
	private String buildTempHubHashTable(HsqlSyncJoin join) throws DatabaseException, AbortException
	{
		NodeReference hubRef = join.getHubNodeRef();
		Connection joinConn = syncJoinStore.getConnection();
		// The suffix is the first 5 characters of a random UUID, so repeated calls get separate
		// tables.
		String tempTableName = "TMPHUBHASH" + UUID.randomUUID().toString().substring(0, 5);
		String createTableSql = "CREATE CACHED TABLE " + tempTableName + "( LIKE SYNCSTATE INCLUDING IDENTITY INCLUDING DEFAULTS INCLUDING GENERATED, DATAHASH VARCHAR(150) )";

		try
		{
			SyncObjectStream hubMods = hubRef.getModificationsSince(-1L, null, true, true, true);
			if (!hubMods.hasNext())
			{
				return null;
			}
			Statement s = joinConn.createStatement();
			s.execute(createTableSql);
			PreparedStatement ps = joinConn.prepareStatement("INSERT INTO " + tempTableName + " (JOINID, NODEID, SYNCID, HUBETAG, MODSTAMP, EXISTSONHUB, EXISTSONSPOKE, DATAHASH) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

			// hasNext() was already true above, so do-while does not test it a second time before
			// the first record.
			do
			{
				SyncObject obj = hubMods.next();
				HsqlSyncJoin.SyncIdLookupResult syncIdResult = join.fetchOrInsertSyncId(true, obj.getCreationTimestamp(), obj.getNodeID());
				ps.setInt(1, join.getJoinId());
				ps.setString(2, obj.getNodeID());
				ps.setLong(3, syncIdResult.syncId());
				ps.setString(4, obj.getEtag());
				ps.setLong(5, obj.getModificationTimestamp());
				// Rows are marked as present on the hub and absent on the spoke.
				ps.setBoolean(6, true);
				ps.setBoolean(7, false);
				Object[] data = (Object[]) obj.getData();
				// A null data record aborts the whole build before executeBatch, so no rows are
				// inserted, but the created table is left in place.
				if (data == null)
				{
					throw new IllegalStateException("Empty data object was retrieved; cannot use this for merging");
				}

				String dataHash = hubRef.getNode().hashForDataObject(data, true, obj.getNodeID(), false);
				ps.setString(8, dataHash);
				ps.addBatch();
			} while (hubMods.hasNext());

			ps.executeBatch();
			// Cleared only after the batch succeeds.
			join.clearInMemoryMaps();
			return tempTableName;
		} catch (SQLException e)
		{
			throw new AbortException(e.getLocalizedMessage(), false, e);
		}
	}

	/**
	 * Checks every spoke of every group before throwing, so one exception lists all nodes that
	 * lack an initial sync mode, not just the first.
	 */
	private void throwInitialSyncExceptionIfNeeded(NodeConfiguration whichNodes) throws InitialSyncModeUnspecifiedException, AbortException
	{
		HashSet<InitialSyncMode> validInitialSyncModes = new HashSet<>(Arrays.asList(InitialSyncMode.values()));
		Collection<String> nodeNames = new ArrayList<>(whichNodes.getNodeGroups().size());
		Long lastSyncSuccessful = null;
		boolean areAllNodesDeveloperManaged = true;
		for (NodeGroup eachGroup : whichNodes.getNodeGroups())
		{
			syncTimer.markTime("Checking initial sync mode for " + eachGroup.getIdentifier());
			for (Node spokeNode : eachGroup.getSpokeNodes())
			{
				// Any spoke without stored metadata, once a non-negative value is held, forces the
				// reported last-success time to -1. This uses the value gathered from earlier
				// spokes only.
				if (lastSyncSuccessful != null && lastSyncSuccessful > -1L)
				{
					if (!spokeNode.getDatabase().isMetadataStored())
					{
						lastSyncSuccessful = -1L;
					}
				}

				try
				{
					HsqlSyncJoin syncJoin;
					try
					{
						syncJoin = syncJoinStore.getSyncJoinFor(eachGroup.getHubNode(), spokeNode, whichNodes);
					} catch (InitialSyncModeUnspecifiedException e)
					{
						log.info("Initial sync mode is not set for " + eachGroup + "; will guess.");
						InitialSyncMode guessedInitialSyncMode = guessInitialSyncMode(whichNodes, eachGroup.getHubNode(), spokeNode);
						if (guessedInitialSyncMode == null)
						{
							throw e;
						}
						// The guess is set on the shared configuration, so it also applies to
						// spokes checked later in this loop. If the retried lookup throws again,
						// the outer catch records it.
						whichNodes.setInitialSyncMode(guessedInitialSyncMode);
						syncJoin = syncJoinStore.getSyncJoinFor(eachGroup.getHubNode(), spokeNode, whichNodes);
					}
					log.log(syncJoin.isInitialSync() ? Level.INFO : Level.FINE, "Initial sync mode for " + syncJoin + ": " + syncJoin.getInitialSyncMode());
				} catch (InitialSyncModeUnspecifiedException e)
				{
					// Keeps the smallest last-success time across the failing spokes.
					if (lastSyncSuccessful == null || lastSyncSuccessful > e.getLastSyncSuccessful())
					{
						lastSyncSuccessful = e.getLastSyncSuccessful();
					}
					if (!e.isDeveloperManaged())
					{
						areAllNodesDeveloperManaged = false;
					}

					nodeNames.addAll(e.getInitialSyncNodeNames());
					// Narrows to the modes valid for every failing spoke; this may end up empty.
					validInitialSyncModes.retainAll(Arrays.asList(e.getValidSyncModes()));
				}
			}
		}
		if (!nodeNames.isEmpty())
		{
			String message = "These nodes contain records, but it's an initial sync and there is no initial sync mode specified: " + nodeNames;
			log.warning(message);
			// The cache is reset before throwing.
			syncJoinStore.resetCache();
			throw new InitialSyncModeUnspecifiedException("gui.error.syncStatus.oneOrMoreHaveRecords", nodeNames, lastSyncSuccessful, areAllNodesDeveloperManaged,
					validInitialSyncModes.toArray(new InitialSyncMode[0]));
		}
	}

	/**
	 * Guesses the initial sync mode when none is set.
	 *
	 * @return {@code combineAllRecords} if the spoke node is empty, otherwise null (no guess)
	 */
	@Nullable
	protected InitialSyncMode guessInitialSyncMode(NodeConfiguration nodes, Node hubNode, Node spokeNode) throws InitialSyncModeUnspecifiedException, AbortException
	{
		if (spokeNode.isEmpty())
		{
			return InitialSyncMode.combineAllRecords;
		}
		return null;
	}

	private void logAndMarkTime(final Level level, final String message)
	{
		log.log(level, message);
		syncTimer.markTime(message);
	}

	/**
	 * Over 5,000,000 characters, the buffer is written to the audit log and emptied. The next part
	 * then starts with a continuation marker. Shorter buffers are left untouched.
	 */
	private void flushIfTooLarge(final StringBuilder sb, Logger auditLog)
	{
		if (sb.length() > 5000000)
		{
			sb.append("...").append(StringUtils.CR).append(StringUtils.CR);
			String msg = sb.toString();
			sb.delete(0, sb.length());
			auditLog.info(msg);
			sb.append("<Continued...>").append(StringUtils.CR);
		}
	}

	protected void didReadChanges()
	{
	}


	protected void didScanForDeletions(NodeReference deleteScanningNode, long retrieveNodeIdsFromSyncJoinsTime, long retrieveNodeIteratorTime, long findMissingNodeIdsTime, Engine.DeletionInfo result)
	{
		log.info("Found " + result.deletedSyncIds.size() + " missing records (expected missing count was " + result.expectedMissingCount + ") and "
				+ result.extraNodeIds.size() + " extra records in " + deleteScanningNode + StringUtils.CR + "Elapsed times in milliseconds for fetching from HsqlSyncJoin: "
				+ retrieveNodeIdsFromSyncJoinsTime + " / getting Node ID iterator: " + retrieveNodeIteratorTime
				+ " / comparing iterator to HsqlSyncJoin: " + findMissingNodeIdsTime);
	}

	public static class DeletionInfo
	{
		private int expectedMissingCount = 0;
		/**
		 * Collections.emptyList() is immutable, so this default cannot be added to until the field
		 * is replaced.
		 */
		private List<Long> deletedSyncIds = Collections.emptyList();
		private final List<String> extraNodeIds = new ArrayList<>();
		public long sizeFromSyncJoin;
		public long expectedSize;
		public int adjustmentCount;
		public long actualCount;
		public long startingCount;
		public int deletedCount;
		public boolean inReverseInsertOrder = false;
		private boolean didScanSubset = false;

		public int getExpectedMissingCount()
		{
			return expectedMissingCount;
		}

		public List<Long> getDeletedSyncIds()
		{
			return deletedSyncIds;
		}

		public List<String> getExtraNodeIds()
		{
			return extraNodeIds;
		}

		/**
		 * True when the number of deleted sync IDs equals the expected missing count.
		 */
		public boolean countsDoMatch()
		{
			return expectedMissingCount == deletedSyncIds.size();
		}

		@Override
		public String toString()
		{
			// Lays out the counts, e.g. startingCount 100 + adjustmentCount 2 = actualCount 102;
			// sizeFromSyncJoin 110 - deletedCount 3 = expectedSize 107; 107 - 102 = 5 missing.
			return "DeletionInfo{" +
					"startingCount:" + startingCount +
					" + adjustmentCount:" + adjustmentCount +
					" = actualCount:" + actualCount + "; sizeFromSyncJoin:" + sizeFromSyncJoin + " - deletedCount:" + deletedCount + " = expectedSize:" + expectedSize +
					",  expectedSize - actualCount = missingRecordCount:" + expectedMissingCount +
					", deletedSyncIds=" + deletedSyncIds +
					", extraNodeIds=" + extraNodeIds +
					'}';
		}
	}


	/**
	 * initCause throws IllegalStateException if the exception already has a cause. Returns the
	 * same instance so callers can throw it directly.
	 */
	private SQLException sqlExceptionWithCause(final SQLException exception, final Throwable cause)
	{
		exception.initCause(cause);
		return exception;
	}

	protected void didNotifyChanges(List<WriteResult> writeResults)
	{
	}

	protected void willWriteToNodes(Collection<NodeReference> nodeReferences)
	{
	}

	protected void willExecuteChanges(Collection<Operation> operations)
	{
	}

	protected void didExecuteChanges(List<WriteResult> writeResults)
	{
	}

	protected void didWarningOccur(Exception e, @Nullable WriteResult writeResult)
	{
		log.log(Level.WARNING, "Warning occured during sync. writeResult: " + writeResult, e);
	}

	/**
	 * Reports the operation as not written, carrying the fatal exception. Operation types other
	 * than delete, insert and update get no callback.
	 */
	private void cleanupException(final Operation operation, Throwable fatalWriteException, OperationCallback callback)
	{
		if (operation.getOperationType() == OperationType.delete)
		{
			callback.operationDidExecute(new DeleteResult(operation, new DidNotWriteRecordException(fatalWriteException.getMessage(), true, null, fatalWriteException)));
		} else if (operation.getOperationType() == OperationType.insert)
		{
			callback.operationDidExecute(new InsertResult(operation, new DidNotWriteRecordException(fatalWriteException.getMessage(), true, null, fatalWriteException)));
		} else if (operation.getOperationType() == OperationType.update)
		{
			callback.operationDidExecute(new UpdateResult(operation, new DidNotWriteRecordException(fatalWriteException.getMessage(), true, null, fatalWriteException)));
		}
	}

	/**
	 * setDidCleanup returns whether cleanup had already happened, so the finished result is added
	 * only on the first call. Returns true on repeat calls.
	 */
	protected boolean cleanup(final WriteResult result, @Nullable Collection<Future<?>> resultFutures)
	{
		boolean wasAlreadyCleanedUp = result.getOperation().setDidCleanup();
		if (!wasAlreadyCleanedUp)
		{
			result.getOperation().getSyncEvent().addFinishedResult(result, resultFutures);
		}
		return wasAlreadyCleanedUp;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final List<Exception> getFatalWriteExceptions()
	{
		return fatalWriteExceptions;
	}

	public Long getSyncStartTimestamp()
	{
		return syncStartTimestamp;
	}

	/**
	 * Node that reports every insert, update and delete as successful without writing anything.
	 * Read and hashing methods throw UnsupportedOperationException.
	 */
	static class FakeNode implements Node
	{
		private final Node originalNode;
		private static final int ALL_BATCH_SIZE = 10000;

		FakeNode(Node originalNode)
		{
			this.originalNode = originalNode;
		}

		@Override
		public SyncObjectStream getModificationsSince(long timeInMilliseconds, String lastSyncToken, boolean includeEtag, boolean includeData, boolean applyFilter) throws DatabaseException, AbortException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int getFetchOverlapTime()
		{
			return 0;
		}

		@Override
		public String updateSyncTimestamp()
		{
			return null;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean applyFilter) throws DatabaseException, AbortException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void loadEventData(Collection<SyncChangeEvent> objects, NodeGroup nodeGroup, @NotNull HsqlSyncJoin syncJoin, boolean isSkippingFieldsAllowed)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isUUID()
		{
			return false;
		}

		public Long getAccessibleRecordCount()
		{
			return null;
		}

		@Override
		public int getMaxBatchInsertSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public int getMaxBatchUpdateSize()
		{
			return ALL_BATCH_SIZE;
		}

		public int getMaxBatchNotifyChangeSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public int getMaxBatchDeleteSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public int getMaxGetSyncObjectsSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public boolean isHub()
		{
			return false;
		}

		@Override
		public void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException
		{
			for (WriteOperation insert : inserts)
			{
				// Echoes the record's own node ID and etag, with -1 for the timestamps.
				callback.operationDidExecute(new InsertResult(insert, insert.getRecord().getNodeID(), insert.getRecord().getEtag(), -1L, null, -1L, -1L, true, null));
			}
		}

		@Override
		public void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException
		{
			for (WriteOperation update : updates)
			{
				callback.operationDidExecute(new UpdateResult(update, update.getRecord().getEtag(), -1L, null, true, null));
			}
		}

		@Override
		public void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws AbortException
		{
			for (DeleteOperation deletion : deletions)
			{
				callback.operationDidExecute(new DeleteResult(deletion));
			}
		}

		@NotNull
		@Override
		public String getName()
		{
			return "virtual_" + originalNode.getName();
		}

		@Override
		public String getDataDescription(@NotNull Object data)
		{
			return originalNode.getDataDescription(data);
		}

		@Override
		public void deleteAll() throws UnsupportedOperationException
		{
			throw new UnsupportedOperationException();
		}

		@NotNull
		@Override
		public Database getDatabase()
		{
			// Delegates to the wrapped node, so database checks such as isMetadataStored reflect
			// the original node.
			return originalNode.getDatabase();
		}

		@Override
		public void close()
		{
		}

		@Override
		public void free(Object data)
		{
		}

		@Override
		public String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues)
		{

			throw new UnsupportedOperationException();
		}
	}



}
