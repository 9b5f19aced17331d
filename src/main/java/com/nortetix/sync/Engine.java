package com.nortetix.sync;
import com.nortetix.shared.DebugTimer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the main class for the sync engine. It uses the base database configuration of an instance of
 * {@link NodeConfiguration}.
 */
public abstract class Engine {

    public static Object debugObject;

    private static final Logger log = Logger.getLogger(Engine.class.getName());

    private final HsqlJoinStore syncJoinStore;

    private final NodeConfiguration mainConfiguration;

    private final AtomicInteger temporarySyncIds = new AtomicInteger(-1);
    private final List<Exception> fatalWriteExceptions = new LinkedList<>();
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

    private volatile boolean isProgressModelRequested = false;

    private ExecutorService readWorker;

    private ExecutorService writeWorker;

    private ExecutorService deletionScanTasks;

    private String syncDescription = "";

    private OperationsSummary operationSummary = null;


    // The "prog_" variables hold the progress state of the current sync. They are guarded by prog_Lock and are
    // exposed to callers through getCurrentStatus() and getProgressModel().

    /**
     * Interval in milliseconds used to schedule the next tickle.
     */
    private static final int tickleFrequency = 5 * 60 * 1000;
    private long nextTickle = System.currentTimeMillis() + tickleFrequency;


    private final Object prog_Lock = new Object();
    private BoundedRangeModel prog_RangeModel = null;
    private Long prog_WriteStartTimestamp = null;
    private String prog_CurrentStatus = "";
    private Integer prog_maxForGroup = null;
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

    private static class AccessibleCount {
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



}
