package com.nortetix.sync;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Summary of the work done in a sync: change counts per node, warnings and statistics.
 */
public class OperationsSummary {
    private static final Logger log = Logger.getLogger(OperationsSummary.class.getName());

    /**
     * Per node and per operation type, node ids stop being recorded once that node's list reaches
     * this size. The counts keep growing regardless.
     */
    private static final int MAX_NODEIDS_TO_STORE = 10_000;

    // How long no further repeats of a warning must arrive before the accumulated repeats are logged.
    private static final long REPEAT_QUIET_MILLIS = 2000L;
    // How long can a single warning type fill up the in-memory log before it gets written in the middle of a sync?
    private static final long REPEAT_MAX_DELAY_MILLIS = 60000L;
    // How many warnings of the same exception are allowed before force-flushing them all to the log file in the
    // middle of a sync? Will also wait some time, per REPEAT_MAX_DELAY_MILLIS
    private static final int REPEAT_MAX_COUNT = 1000;
    // When logging repeats, the maximum number of nodeIds to keep as a sample and report.
    private static final int REPEAT_IDS_SHOWN = 20;

    // Single thread to schedule repeated warning logs
    private static final ScheduledExecutorService repeatLogger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OperationsSummary repeated warnings");
        // Daemon, so a pending quiet-window flush never keeps the JVM alive. The executor is
        // static and shared by every summary, so flushes from all syncs run one at a time on this
        // one thread.
        t.setDaemon(true);
        return t;
    });
    /**
     * The most recently scheduled quiet-window flush. It is read and replaced only while holding
     * the typeToExceptions lock, so at most one is pending per summary.
     */
    private ScheduledFuture<?> pendingRepeatLog;

    /** If true, store the nodeIds of the changed objects. */
    private final boolean storeNodeIds;

    /**
     * Holds every node registered through addNode(), whether or not anything changed.
     * getNodeTime() sums over this set.
     */
    private final Set<NodeReference> allNodes = new HashSet<>();

    /** A mapping for the nodes against counts
     * The nth item in the nodes collection corresponds to the nth item in joinCounts. */
    private final List<NodeReference> nodes = new ArrayList<>();
    /**
     * Each array holds the insert, update, delete and exception counts at indexes 0 to 3. Entries
     * are only created together with their node in getCountsForNode(), so the two lists stay
     * aligned.
     */
    private final List<int[]> joinCounts = new ArrayList<>();
    /** Exceptions inserting or updating records is collected here. */
    private final Map<String, ExceptionAndCount> typeToExceptions = new HashMap<>();
    /**
     * addWarning(String) and addSevere(String) both raise warningCount, but addInfo() does not.
     */
    private final List<String> warningMessages = new LinkedList<>();
    private final List<String> severeMessages = new LinkedList<>();

    /** In-memory for the simple logging helper functions addWarning(), addSevere(), and addInfo(). */
    private final List<String> infoMessages = new LinkedList<>();

    private final String configurationName;

    /** How many warnings so far. */
    private int warningCount = 0;

    private final long startTime;
    private final String syncStartId;

    private Database hubDatabase;
    private int activeSyncCount;
    private boolean initialSync;
    private boolean recoveryMode;
    private int fullDeletionCount = 0;

    private int deletionMismatch = 0;

    private long wastedScanCount = 0;
    private long wastedActualCount = 0;

    private long scannedCount = 0;
    private long actualCount = 0;

    // Object counts per node.
    private final Map<NodeReference, Long> nodeCounts = new HashMap<>();

    private int conflictCount = 0;
    private int deletionScanCount = 0;

    private UUID versionDownloadUUID;

    private List<Database> spokeDatabases;

    public OperationsSummary(String configurationName, boolean storeNodeIds, long startTime, String syncStartId) {
        this.configurationName = configurationName;
        this.storeNodeIds = storeNodeIds;
        this.startTime = startTime;
        this.syncStartId = syncStartId;
    }

    /**
     * Counts up and saves the reported results from a write operation to the databases.
     *
     * @param writeResults the results from a write operation, for monitoring.
     */
    public synchronized void addWriteResults(List<WriteResult> writeResults) {
        final boolean storeIndividualItems = storeNodeIds;

        for (WriteResult result : writeResults) {
            if (result.getWriteRecordException() != null) {
                continue;
            }

            NodeReference targetNode = result.getOperation().getTargetNode();

            if (result.getWriteRecordException() != null) {
                int[] counts = getCountsForNode(targetNode);
                counts[3]++;
            } else if (result instanceof InsertResult) {
                int[] counts = getCountsForNode(targetNode);
                counts[0]++;

                if (storeIndividualItems && targetNode.getInsertedNodeIds().size() < MAX_NODEIDS_TO_STORE) {
                    targetNode.getInsertedNodeIds().add(result.getNodeId());
                }
            } else if (result instanceof UpdateResult) {
                int[] counts = getCountsForNode(targetNode);
                counts[1]++;

                if (storeIndividualItems && targetNode.getUpdatedNodeIds().size() < MAX_NODEIDS_TO_STORE) {
                    targetNode.getUpdatedNodeIds().add(result.getNodeId());
                }

            } else if (result instanceof DeleteResult) {
                // Only actual deletions are counted. Other delete results leave the counters alone
                // and do not create an entry for the node.
                if (((DeleteResult) result).isActualDeletion()) {
                    int[] counts = getCountsForNode(targetNode);
                    counts[2]++;

                    if (storeIndividualItems && targetNode.getDeletedNodeIds().size() < MAX_NODEIDS_TO_STORE) {
                        targetNode.getDeletedNodeIds().add(result.getNodeId());
                    }
                }
            }
        }
    }

    /**
     * Joins info, severe, plain warning and grouped exception messages with carriage returns, in
     * that order. Each grouped exception appears once with its extra count; for example, a count
     * of 5 shows "[4 more warnings like this]".
     */
    public synchronized String getWarningSummary() {
        // Pick up any exact-duplicate repeats still being held back by the quiet window.
        logRepeats();

        // Info messages do not count, so a summary holding only info messages returns this text.
        if (warningCount == 0) {
            return "No warnings";
        }

        final StringBuilder sb = new StringBuilder();

        String delim = "";

        for (String message : infoMessages) {
            sb.append(delim);
            sb.append(message);
            delim = "\r";
        }

        for (String message : severeMessages) {
            sb.append(delim);
            sb.append("• " + message);
            delim = "\r";
        }

        for (String message : warningMessages) {
            sb.append(delim);
            sb.append("• " + message);
            delim = "\r";
        }

        for (Iterator<ExceptionAndCount> iterator = typeToExceptions.values().iterator(); iterator.hasNext(); ) {
            ExceptionAndCount exceptionAndCount = iterator.next();
            sb.append(delim);
            sb.append("• " + exceptionAndCount.e.getLocalizedMessage());
            if (exceptionAndCount.count > 1) {
                sb.append(" [" + new DecimalFormat("#,###").format(exceptionAndCount.count - 1) + " more warnings like this]");
            }
            delim = "\r";
        }

        return sb.toString();
    }

    /**
     * Return a good exception for high-level diagnostics.
     * TODO should really build a complex exception out of all of the exceptions!
     */
    public synchronized Throwable getFirstWarning() {
        // Returns the first grouped exception in HashMap iteration order, which is not necessarily
        // the earliest one recorded. Returns null when none was stored.
        Iterator<ExceptionAndCount> iterator = typeToExceptions.values().iterator();
        return iterator.hasNext() ? iterator.next().e : null;
    }

    public synchronized boolean hasSevere() {
        return !severeMessages.isEmpty();
    }

    public synchronized void setVersionDownloadUUID(UUID uuid) {
        this.versionDownloadUUID = uuid;
    }

    public synchronized UUID getVersionDownloadUUID() {
        return versionDownloadUUID;
    }

    public synchronized void setSpokeDatabases(List<Database> databases) {
        this.spokeDatabases = databases;
    }

    public synchronized List<Database> getSpokeDatabases() {
        return spokeDatabases;
    }

    static class ExceptionAndCount {
        Throwable e;
        int count;
        // Node label and a compact reason (no stack trace), retained for the repeat summary lines.
        String label;
        String reason;

        // Re-entrant logging state (guarded by typeToExceptions): repeats of this exact warning accumulated since
        // the one logged above, and when that window opened.
        int pendingRepeats;
        long pendingSince;
        // nodeIds of records dropped (with the same reason) since the one logged above. Capped to keep the
        // accumulator bounded; logRepeats() names these so a human can see exactly which records were affected.
        final List<String> pendingIds = new ArrayList<>();
    }

    public synchronized void setActiveSyncCount(int activeSyncCount) {
        this.activeSyncCount = activeSyncCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSyncStartId() {
        return syncStartId;
    }

    public synchronized Database getHubDatabase() {
        return hubDatabase;
    }

    public synchronized void setHubDatabase(Database hubDatabase) {
        this.hubDatabase = hubDatabase;
    }

    /**
     * Return the counts for the given node.
     *
     * @param node the node to retrieve counts for
     * @return an array where element 0 is insertion count, element 1 is the updated count, element 2 is the deleted count, and element 3 is the count of exceptions.
     */
    public synchronized int[] getCountsForNode(final NodeReference node) {
        // Lookup is linear by equals(). An unseen node gets a zeroed array, so merely asking for
        // counts adds the node to the details report. The stored array is returned, and callers
        // increment it in place.
        int index = nodes.indexOf(node);
        if (index == -1) {
            nodes.add(node);
            joinCounts.add(new int[4]);
            index = nodes.size() - 1;
        }

        return joinCounts.get(index);
    }

    /**
     * Return the node identifiers of a specific node
     *
     * @param whichNode the node to return node identifiers for.
     * @param whichType the operation to return nodes for.
     * @return the node identifiers.
     */
    public synchronized List<String> getChangedNodeIds(final NodeReference whichNode, final OperationType whichType) {
        if (!storeNodeIds) {
            throw new IllegalStateException("This function cannot be called unless the storeNodeIds parameter is set in the OperationSummary constructor.");
        }

        if (whichType == OperationType.insert) {
            return whichNode.getInsertedNodeIds();
        } else if (whichType == OperationType.update) {
            return whichNode.getUpdatedNodeIds();
        } else if (whichType == OperationType.delete) {
            return whichNode.getDeletedNodeIds();
        }

        throw new IllegalArgumentException("Unsupported operation type: " + whichType);
    }

    /**
     * Generate the header for a simple textual report.
     */
    public synchronized String getSummaryHeader() {
        StringBuilder result = new StringBuilder();

        result.append("Configuration: ").append(configurationName);

        if (hubDatabase != null) {
            result.append("\nHub: ").append(hubDatabase.getDescription());
        }

        // Spokes are labeled "Spoke" if there's only one, or "Spoke #" if there are multiple.
        Map<String, String> spokeLabelMap = buildSpokeLabelMap();

        if (spokeDatabases != null) {
            for (final Database spokeDb : spokeDatabases) {
                String label = spokeLabelMap.getOrDefault(spokeDb.getDatabaseIdentifier(), "Spoke");
                result.append("\n")
                        .append(label)
                        .append(": ")
                        .append(truncateDescription(spokeDb.getDescription()));
            }
        }

        return result.toString();
    }

    /**
     * Truncate a database description before the first "( username" marker. A null description becomes empty.
     */
    private static String truncateDescription(String description) {
        if (description == null) {
            return "";
        }

        // For example, "Sales ( username x)" becomes "Sales". A marker at index 0 leaves the
        // description unchanged.
        int verboseStart = description.indexOf("( username");
        if (verboseStart > 0) {
            return description.substring(0, verboseStart).trim();
        }

        return description;
    }

    public synchronized String getSummaryDetails() {
        // This checks the node list, not the counts. A node touched only through
        // getCountsForNode() still produces a line.
        if (nodes.isEmpty()) {
            return "No changes were synced.";
        }

        Map<String, String> spokeLabelMap = buildSpokeLabelMap();

        StringBuilder result = new StringBuilder();

        // The exception count at index 3 is not printed. For example, counts {2,1,0,0} on hub node
        // 'order' print "Hub 'order': 2 insertions, 1 update."
        for (int n = 0; n < nodes.size(); n++) {
            final NodeReference nodeRef = nodes.get(n);
            final int[] counts = joinCounts.get(n);

            // Use the same hub / spoke labels as the header, followed by the node name.
            String tableName = nodeRef.getNode().getName();
            String label;
            if (nodeRef.isHub()) {
                label = "Hub";
            } else {
                final String dbId = nodeRef.getNode().getDatabase().getDatabaseIdentifier();
                label = spokeLabelMap.getOrDefault(dbId, "Spoke");
            }

            // A newline goes only between entries, so the text never starts or ends with one.
            if (!result.isEmpty()) {
                result.append("\n");
            }
            result.append(label).append(" '").append(tableName).append("': ");

            String delim = "";

            if (counts[0] != 0) {
                result.append(counts[0]).append(counts[0] == 1 ? " insertion" : " insertions");
                delim = ", ";
            }

            if (counts[1] != 0) {
                result.append(delim).append(counts[1]).append(counts[1] == 1 ? " update" : " updates");
                delim = ", ";
            }

            if (counts[2] != 0) {
                result.append(delim).append(counts[2]).append(counts[2] == 1 ? " deletion" : " deletions");
            }

            result.append(".");
        }

        return result.toString();
    }

    /**
     * Builds map from database identifier to label.
     * With multiple spokes the labels are "Spoke 1", "Spoke 2", etc.; with a single spoke it is "Spoke".
     * This will be used consistently for all labels.
     **/
    private Map<String, String> buildSpokeLabelMap() {
        Map<String, String> spokeLabelMap = new LinkedHashMap<>();
        if (spokeDatabases != null) {
            // For example, three spokes get "Spoke 1" to "Spoke 3", and a single spoke gets
            // "Spoke". A null list gives an empty map, and callers then fall back to "Spoke". A
            // repeated identifier keeps the later number.
            boolean multipleSpokes = spokeDatabases.size() > 1;
            int spokeNumber = 1;
            for (final Database spokeDb : spokeDatabases) {
                spokeLabelMap.put(spokeDb.getDatabaseIdentifier(), multipleSpokes ? "Spoke " + spokeNumber : "Spoke");
                spokeNumber++;
            }
        }
        return spokeLabelMap;
    }

    /**
     * Generate a simple textual report.
     */
    public synchronized String getSummary() {
        StringBuilder result = new StringBuilder();
        result.append(getSummaryHeader());

        // Together with the newline below, this puts a blank line between header and details.
        result.append("\n");

        String details = getSummaryDetails();
        result.append("\n").append(details);

        return result.toString();
    }

    public synchronized void addWarning(String message) {
        warningCount++;
        warningMessages.add(message);
    }

    public synchronized void addSevere(String message) {
        warningCount++;
        severeMessages.add(message);
    }

    public synchronized void addInfo(String message) {
        infoMessages.add(message);
    }

    /**
     * @param writeException the exception that caused this warning
     * @param writeResult    the result from a write operation, for monitoring.
     */
    public synchronized void addWarning(Throwable writeException, @Nullable WriteResult writeResult) {
        // Falls back to toString() when there is no localized message, then caps the text at 1000
        // characters.
        String msg = Objects.toString(writeException.getLocalizedMessage(), writeException.toString());

        msg = msg.substring(0, Math.min(1000, msg.length()));

        // Grouping key: without a write result, the message itself. Otherwise the node name, "~",
        // then the record exception's grouping message or the plain message, e.g.
        // "order~<message>". Warnings with equal keys share one entry and one count.
        String exceptionType;
        if (writeResult == null) {
            exceptionType = msg;
        } else {
            // A warning exception caused by a record.
            exceptionType = writeResult.getOperation().getTargetNode().getNode().getName();

            DidNotWriteRecordException didNotWriteRecordException = writeResult.getWriteRecordException();
            if (didNotWriteRecordException == null) {
                exceptionType += "~" + msg;
            } else {
                // Group by the exception's grouping message rather than the record-specific message.
                exceptionType += "~" + didNotWriteRecordException.getGroupingMessage();
            }
        }

        // Lock order is this summary's monitor, then typeToExceptions. The scheduler thread takes
        // only the latter, so the two paths cannot deadlock.
        synchronized (typeToExceptions) {
            warningCount++;

            ExceptionAndCount exceptionAndCount = typeToExceptions.get(exceptionType);
            if (exceptionAndCount == null) {

                exceptionAndCount = new ExceptionAndCount();
                // From the 129th distinct key on, new types are logged briefly and never stored.
                // They get no entry in the summary and no repeat tracking.
                if (typeToExceptions.size() >= 128) {
                    // Only a limited number of distinct warning types are tracked.
                    log.warning("Too many canonical representations of this exception; skipping: " + msg);
                } else {
                    exceptionAndCount.e = writeException;
                    exceptionAndCount.label = writeResult == null ? null : nodeLabel(writeResult.getOperation().getTargetNode());
                    exceptionAndCount.reason = writeResult != null && writeResult.getWriteRecordException() != null
                            ? writeResult.getWriteRecordException().getGroupingMessage()
                            : msg;
                    // The entry is stored before the flush below. Because the new entry has no
                    // pending repeats, the flush only writes other types' backlog ahead of this
                    // stack trace.
                    typeToExceptions.put(exceptionType, exceptionAndCount);

                    // A new type opens cleanly with its full stack trace; nothing is held back.
                    logRepeats();

                    if (writeResult != null && writeResult.getWriteRecordException() != null) {
                        // A warning exception caused by a write to a specific record.
                        Operation op = writeResult.getOperation();
                        log.log(Level.WARNING, "Did not write operation: " + op +
                                        "; retry: " + writeResult.getWriteRecordException().isRetryNextSync(),
                                writeResult.getWriteRecordException());
                    } else {
                        log.log(Level.WARNING, "A warning occurred during the sync: " + writeException);
                    }
                }
            } else {
                // A repeat of a previously-seen warning: hold it back and report it later in a single summary line,
                // together with a sample of the affected nodeIds.
                log.fine(msg);

                // Post-increment, so the window start is stamped only for the first repeat after a
                // flush.
                if (exceptionAndCount.pendingRepeats++ == 0) {
                    exceptionAndCount.pendingSince = System.currentTimeMillis();
                }

                // Remember the nodeId of this record (capped) so the repeat report can name the affected records.
                if (writeResult != null && exceptionAndCount.pendingIds.size() < REPEAT_IDS_SHOWN) {
                    exceptionAndCount.pendingIds.add(nodeIdOf(writeResult.getOperation()));
                }

                // For example, repeats arriving every second never leave a 2-second quiet gap, so
                // the repeat arriving 60 seconds after the window opened forces the flush. A burst
                // of 1000 repeats flushes at once. The age is checked only when a repeat arrives.
                if (exceptionAndCount.pendingRepeats >= REPEAT_MAX_COUNT
                        || System.currentTimeMillis() - exceptionAndCount.pendingSince >= REPEAT_MAX_DELAY_MILLIS) {

                    // Maximum time & number of pending duplicates has been reached; force the repeats to the log file.
                    logRepeats();
                } else {
                    // Re-start a quiet window; the repeats flush once the burst ends.
                    if (pendingRepeatLog != null) {
                        // cancel(false) does not interrupt a flush that is already running. Such a
                        // flush waits for this lock and then writes whatever is pending.
                        pendingRepeatLog.cancel(false);
                    }
                    pendingRepeatLog = repeatLogger.schedule(this::logRepeats, REPEAT_QUIET_MILLIS, TimeUnit.MILLISECONDS);
                }
            }

            // Tally counters in this block to be synchronized correctly.
            exceptionAndCount.count++;
        }
    }

    /**
     * Write a single summary line for every warning type that accumulated repeats since it was last logged.
     * Takes the typeToExceptions lock itself and cancels any scheduled flush.
     */
    private void logRepeats() {
        synchronized (typeToExceptions) {

            if (pendingRepeatLog != null) {
                pendingRepeatLog.cancel(false);
                pendingRepeatLog = null;
            }

            // Only types with pending repeats produce a line. Each is reset after writing, so two
            // calls in a row log nothing the second time.
            for (ExceptionAndCount each : typeToExceptions.values()) {
                if (each.pendingRepeats == 0) {
                    continue;
                }

                String count = new DecimalFormat("#,###").format(each.pendingRepeats);
                // The reason is cut to 300 characters per summary line.
                String reason = each.reason.substring(0, Math.min(300, each.reason.length()));

                StringBuilder line = new StringBuilder();
                if (each.label == null) {
                    // Non-write warning (e.g., an exception outside of writing to a node)
                    line.append(count).append(" more warnings like this one, logged above: ").append(reason);
                } else {
                    // Warning is a node write issue.
                    line.append("Did not write ").append(count).append(" more records to ").append(each.label)
                            .append(", for the same reason as the one logged above: ").append(reason);
                    if (!each.pendingIds.isEmpty()) {
                        line.append(" | nodeIds: ").append(String.join(", ", each.pendingIds));
                        // For example, 35 repeats with 20 sampled ids add "(+15 more)". Ids are
                        // sampled only for warnings that came with a write result.
                        if (each.pendingRepeats > each.pendingIds.size()) {
                            line.append(" (+").append(new DecimalFormat("#,###").format(each.pendingRepeats - each.pendingIds.size()))
                                    .append(" more)");
                        }
                    }
                }

                log.warning(line.toString());
                each.pendingRepeats = 0;
                each.pendingIds.clear();
            }
        }
    }

    /**
     * Short, non-child-specific label for a node, e.g. "spoke node 'order'". Used in the repeat-warning summary.
     */
    private static String nodeLabel(NodeReference target) {
        return (target.isHub() ? "hub" : "spoke") + " node '" + target.getNode().getName() + "'";
    }

    /**
     * Best-effort record identifier for an operation: the target nodeId, or the sync-event syncId when there is no
     * nodeId.
     */
    private static String nodeIdOf(Operation op) {
        String nodeId = op.getTargetNodeId();
        return nodeId != null ? nodeId : "syncId " + op.getSyncEvent().getSyncId();
    }

    public synchronized int getWarningCount() {
        return warningCount;
    }

    public synchronized List<NodeReference> getAffectedNodes() {
        // Returns the internal list itself, in the order nodes were first counted, which matches
        // the getCountsForNode() indexes.
        return nodes;
    }

    public synchronized Set<NodeReference> getAllNodes() {
        return allNodes;
    }

    public synchronized void setInitialSync(boolean initialSync) {
        this.initialSync = initialSync;
    }

    public synchronized boolean isInitialSync() {
        return initialSync;
    }

    public synchronized boolean isRecoveryMode() {
        return recoveryMode;
    }

    public synchronized void setRecoveryMode(boolean recoveryMode) {
        this.recoveryMode = recoveryMode;
    }

    public synchronized void incrementFullDeletionCount() {
        fullDeletionCount++;
    }

    public synchronized int getFullDeletionCount() {
        return fullDeletionCount;
    }

    public synchronized void incrementDeletionMismatch() {
        deletionMismatch++;
    }

    public synchronized int getDeletionMismatch() {
        return deletionMismatch;
    }

    public synchronized void addWastedScanCounts(long scannedCount, long actualCount) {
        wastedScanCount += scannedCount;
        wastedActualCount += actualCount;
    }

    public synchronized void addScanCounts(long scannedCount, long actualCount) {
        this.scannedCount += scannedCount;
        this.actualCount += actualCount;
    }

    public synchronized long getWastedScanCount() {
        return wastedScanCount;
    }

    public synchronized long getWastedActualCount() {
        return wastedActualCount;
    }

    public synchronized long getScannedCount() {
        return scannedCount;
    }

    public synchronized long getActualCount() {
        return actualCount;
    }

    public synchronized void setObjectCount(NodeReference nodeRef, Long allObjectCount) {
        // Replaces any earlier count for the same node rather than adding to it. The hub and spoke
        // totals below sum these values.
        nodeCounts.put(nodeRef, allObjectCount);
    }

    public synchronized long getHubObjectCount() {
        long result = 0;
        for (final Map.Entry<NodeReference, Long> entry : nodeCounts.entrySet()) {
            if (entry.getKey().isHub()) {
                result += entry.getValue();
            }
        }
        return result;
    }

    public synchronized long getSpokeObjectCount() {
        long result = 0;
        for (final Map.Entry<NodeReference, Long> entry : nodeCounts.entrySet()) {
            if (!entry.getKey().isHub()) {
                result += entry.getValue();
            }
        }
        return result;
    }

    public synchronized void addNode(NodeReference nodeReference) {
        allNodes.add(nodeReference);
    }

    public synchronized long getNodeTime(NodeReference.TimeType timeType, boolean hub) {
        int result = 0;
        // Nodes without a timer for this type add nothing.
        for (NodeReference node : allNodes) {
            if (node.isHub() == hub) {
                final Map<NodeReference.TimeType, AtomicInteger> times = node.getTimes();
                AtomicInteger atomicInteger = times.get(timeType);
                if (atomicInteger != null) {
                    result += atomicInteger.get();
                }
            }
        }
        return result;
    }

    public synchronized void incrementConflictCount(int size) {
        // Adds the whole batch size, not one.
        conflictCount += size;
    }

    public synchronized int getConflictCount() {
        return conflictCount;
    }

    public synchronized void incrementDeletionScanCount() {
        deletionScanCount++;
    }

    public synchronized int getDeletionScanCount() {
        return deletionScanCount;
    }

    public synchronized int getActiveSyncCount() {
        return activeSyncCount;
    }

    public String getConfigurationName() {
        return configurationName;
    }
}
