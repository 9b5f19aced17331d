package com.nortetix.sync;
import com.nortetix.data.AggregatorLong;
import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.DebugTimer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Engine {

    private static final Logger log = Logger.getLogger(Engine.class.getName());

    // intermediate values
    private final Map<Node, AccessibleCount> allAccessibleCounts;

    private final Set<HsqlSyncJoin> connectedJoins = new LinkedHashSet<>();
    /**
     * volatile so a change made on another thread is seen by threads reading changes.
     */
    private volatile boolean lowMem = false;

    private Long syncStartTimestamp = null;
    private DebugTimer syncTimer;

    private ExecutorService readWorker;

    private OperationsSummary operationSummary = null;

    // progress
    private final AtomicInteger prog_maxForGroupEstimate = new AtomicInteger(0);

    /**
     * Holds the record count reported by a node's stream. count is null when the stream does not
     * know it. toString leaves out unfilteredCount.
     */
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
            return "AccessibleCount{" +
                    "count=" + count +
                    ", filtered=" + filtered +
                    '}';
        }
    }

    static class RecordProcessMeta {
        boolean didFlush = false;
        RecordProcessType type;
        long getSyncStateTimeNanos;
    }

    enum RecordProcessType {
        duplicate, insert, update, ignored
    }

    public class SyncRun {
        /**
         * Sized to the number of active joins, the most it can hold if each join is added once.
         */
        final Set<HsqlSyncJoin> readAgainJoins = new HashSet<>(syncJoinStore.getAllActiveJoins().size());

        boolean isAdditionalSyncNeeded = false;

        final NodeConfiguration whichNodes;

        private boolean headersOnly = false;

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

    }
}
