/*
 * Tracks the write results of the operations built from one sync event and, once they have all
 * reported, records the outcome in the sync join. Operations register through addPendingOperation,
 * which enrolls the event in the sync run's pending set on the first one. Each finished write
 * calls addFinishedResult, and when results catch up with pending operations, doCleanup runs and
 * the run is told the event is finished. doCleanup creates failure results for operations that
 * never reported, then sends a single result to cleanupOperationSingle and a hub/spoke pair to
 * cleanupOperationPair, grouping larger sets by sync join. All changes to the result and pending
 * lists happen under the event's own monitor.
 */
package com.nortetix.sync;

import com.nortetix.data.MultiMap;
import com.nortetix.infrastructure.AssertUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A SyncEvent is a set of NodeReferences. It is converted to Operations,
 * and the results of those operations are written to the SyncJoin.
 */
public abstract class SyncEvent {
    private static final Logger log = Logger.getLogger(SyncEvent.class.getName());
    /**
     * Identity map from each event created while assertions are on to an exception capturing its
     * creation stack, and null otherwise. Because it uses identity, equal events stay separate
     * entries, and the map holds them strongly until forgetCreatedEvents clears it.
     */
    private static Map<SyncEvent, RuntimeException> creationLog;
    /**
     * Shared placeholder value stored in the sync run's pending-events map, where only the keys
     * are of interest here.
     */
    private static final Object emptyObject = new Object();
    /**
     * Etag marker written instead of a real etag when a write must be retried on the next sync;
     * wherever it is set here, the matching modcount is set to -1.
     */
    private static final String RETRY_NEXT_SYNC = "retryNextSync";
    /**
     * Etag marker for a correction that changed its node during this sync; its modcount is kept
     * only when the correction was the node's only change.
     */
    private static final String CORRECTED_THIS_SYNC = "correctedThisSync";
    /**
     * Held as passed in, without a copy.
     */
    @NotNull private final List<NodeReference> sourceNodes;
    @Nullable private final SyncState state;
    /**
     * Results reported by finished writes, in arrival order, plus any failure results created by
     * doCleanup. Comparing its size with pendingOperations decides when cleanup runs; the capacity
     * of two fits the usual hub-and-spoke pair.
     */
    private final List<WriteResult> operationResults;
    /**
     * Operations registered for this event. doCleanup may remove entries from it when some
     * operations never reported.
     */
    private final List<Operation> pendingOperations;
    /**
     * May be null; in that case the event is never placed in a run's pending set and no run is
     * told when it finishes.
     */
    private final Engine.SyncRun syncRun;
    /**
     * A negative value makes cleanupOperationSingle skip all sync join writes.
     */
    private final long syncId;
    private boolean undo;
    private boolean notifyOnly;
    protected List<ConflictElement> conflictingElements;

    static {
        // Decided once per class load, so with assertions off no creation stack traces are ever
        // kept.
        if (AssertUtils.isAssertionsEnabled()) {
            creationLog = new IdentityHashMap<>();
        } else {
            creationLog = null;
        }
    }

    /**
     * Drops every recorded creation trace so that the identity map stops holding old events. It
     * does nothing when assertions are off.
     */
    static void forgetCreatedEvents() {
        if (creationLog != null) {
            creationLog.clear();
        }
    }

    /**
     * Only the result and pending lists are created here; the other values are stored as given. A
     * null syncRun turns off run bookkeeping in addPendingOperation and addFinishedResult.
     */
    SyncEvent(@NotNull List<NodeReference> sourceNodes,
              final @Nullable SyncState state,
              final long syncId,
              @Nullable Engine.SyncRun syncRun) {
        this.operationResults = new ArrayList<>(2);
        this.pendingOperations = new ArrayList<>(2);
        this.sourceNodes = sourceNodes;
        this.state = state;
        this.syncId = syncId;
        this.syncRun = syncRun;
        // The exception only records where this event was built and is never thrown. The put
        // relies on the same assertions test that made creationLog non-null in the static block.
        if (AssertUtils.isAssertionsEnabled()) {
            creationLog.put(this, new RuntimeException("Created SyncEvent"));
        }
    }

    @NotNull
    public List<NodeReference> getSourceNodes() {
        return sourceNodes;
    }

    @Nullable
    public SyncState getState() {
        return state;
    }

    @Override
    public String toString() {
        // Each reference is resolved to its node, so the text shows nodes rather than references.
        List<Node> nodes = new ArrayList<>(sourceNodes.size());
        for (NodeReference node : sourceNodes) {
            nodes.add(node.getNode());
        }
        return getClass().getName() + "{" +
                "syncId=" + syncId +
                ",sourceNodes=" + nodes +
                ", state=" + state +
                '}';
    }

    public long getSyncId() {
        return syncId;
    }

    /**
     * Supplied by each subclass.
     */
    abstract boolean isExternalChange();

    abstract OperationType getOperationType();

    @Nullable abstract String getNodeId();

    /**
     * Subclasses build the operation aimed at one target node; the result may be empty.
     */
    abstract Optional<Operation> convertToOperation(Engine.SyncRun syncRun,
                                                    NodeReference targetNode,
                                                    @Nullable SyncState firstOpServerStateChange,
                                                    final boolean isRetry);

    /**
     * Subclasses supply an event carrying the given state in place of this one's.
     */
    public abstract SyncEvent replaceSyncState(SyncState state);

    public void setUndo(boolean value) {
        undo = value;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setNotifyOnly(boolean notifyOnly) {
        this.notifyOnly = notifyOnly;
    }

    public boolean isNotifyOnly() {
        return notifyOnly;
    }

    /**
     * Stores the list itself, without a copy, and the field is also open to subclasses.
     */
    public void setConflictingElements(List<ConflictElement> conflictingElements) {
        this.conflictingElements = conflictingElements;
    }

    public List<ConflictElement> getConflictingElements() {
        return this.conflictingElements;
    }

    /**
     * The first operation added puts this event into the sync run's pending-events map; later ones
     * only grow the list. The emptiness check and the add are done under the same monitor that
     * addFinishedResult uses, so a result cannot be counted between them.
     */
    public void addPendingOperation(Operation operation) {
        synchronized (this) {
            if (pendingOperations.isEmpty()) {
                if (syncRun != null) {
                    syncRun.getPendingEvents().put(this, emptyObject);
                }
            }
            pendingOperations.add(operation);
        }
    }

    /**
     * Removes by equals and only the first match. It does not undo the run registration, and it
     * does not start cleanup even if the results now match the pending count.
     */
    public void removePendingOperation(Operation operation) {
        synchronized (this) {
            pendingOperations.remove(operation);
        }
    }

    /**
     * Stores one result and, once there are at least as many results as pending operations, cleans
     * up and tells the run the event is done. Example: with a hub and a spoke operation pending,
     * the first result is only stored; the second makes 2 >= 2, so doCleanup writes the sync join.
     * The finally block reports the event as finished even if doCleanup throws.
     */
    public void addFinishedResult(WriteResult result, final @Nullable Collection<Future<?>> resultFutures) {
        synchronized (this) {
            // The helper throws on its own when it finds a duplicate, so this check runs only with
            // assertions enabled.
            assert operationResultsDoNotContain(result);
            operationResults.add(result);
            if (operationResults.size() >= pendingOperations.size()) {
                // More results than pending operations, above a size of two, are treated as late
                // writes from an earlier attempt: results carrying a write exception are removed
                // before cleanup. Example: 2 pending and a third result arrives, so 3 > 2 and 3 >
                // 2 start the pruning. With 1 pending and 2 results, the size test fails and
                // nothing is pruned.
                if (operationResults.size() > 2 && operationResults.size() > pendingOperations.size()) {
                    log.warning("Received a writeResult after operation size is already equal to pendingOperation size. This is generally caused " +
                            "by a background thread that could not be canceled, and is still writing to the database. " +
                            "SyncEvent: " + this);
                    final ListIterator<WriteResult> it = operationResults.listIterator();
                    while (it.hasNext()) {
                        final WriteResult eachResult = it.next();
                        if (eachResult.getWriteRecordException() != null) {
                            it.remove();
                            log.info("Found an exception from a previous attempt. This is expected; and indicates that the sync was " +
                                    "canceled but the write thread went ahead and wrote to the database. We will not attempt to write " +
                                    "to the sync join. Previous exception: " + eachResult.getWriteRecordException());
                        }
                    }
                    // Logged every time this branch runs, after the loop, whether or not the loop
                    // removed anything.
                    log.severe("The previous writeResults do not contain an exception, which is unexpected. Need to troubleshoot this situation. " +
                            "All finished results: " + operationResults);
                }
                try {
                    doCleanup(resultFutures);
                } finally {
                    if (syncRun != null) {
                        syncRun.finishedPendingEvent(this);
                    }
                }
            }
        }
    }

    /**
     * Returns true so it can sit inside an assert. Duplicates are found by identity, not equals,
     * and raise AssertionError directly.
     */
    private boolean operationResultsDoNotContain(final WriteResult result) {
        for (WriteResult operationResult : operationResults) {
            if (operationResult == result) {
                throw new AssertionError("WriteResult is being added; but it already exists in operationResults" + result);
            }
        }
        return true;
    }

    /**
     * An empty result list is only logged. Otherwise pendingOperations must be non-empty, and any
     * mismatch between the two counts is filled in before dispatch, so this can also be called
     * before every operation has reported.
     */
    void doCleanup(final @Nullable Collection<Future<?>> resultFutures) {
        synchronized (this) {
            if (operationResults.isEmpty()) {
                // In this case, operationResults can be zero but still have pendingOperations.
                // We don't consider that to be an error.
                log.info("doCleanup called with operationResults size of 0 (pendingCount of " + pendingOperations.size() + "). " +
                        "SyncEvent: " + this);
            } else {
                if (pendingOperations.isEmpty()) {
                    throw new IllegalStateException("doCleanup called with a pendingCount of 0. This is an error.");
                }
                // Example: pending [hubInsert, spokeInsert] with results [hubInsert].
                // pendingOperations shrinks to [spokeInsert], and an InsertResult holding a
                // DidNotWriteRecordException is appended, giving two results for the pair path.
                // The removal changes pendingOperations for good. An operation whose type is not
                // delete, insert or update gets no result created for it.
                if (operationResults.size() != pendingOperations.size()) {
                    final String message = "A timeout or other error condition prevented " +
                                "all the expected operations from cleaning up for syncId "+syncId+". " +
                                "Expected " + pendingOperations.size() + " completed " +
                                "operations, but there are " + operationResults.size();
                    log.log(Level.WARNING, message);
                    // Every operation that has no result yet is reported as not written.
                    for (WriteResult eachResult : operationResults) {
                        pendingOperations.remove(eachResult.getOperation());
                    }
                    for (Operation pendingOperation : pendingOperations) {
                        if (pendingOperation.getOperationType() == OperationType.delete) {
                            operationResults.add(new DeleteResult(pendingOperation, new DidNotWriteRecordException(message, true, null)));
                        } else if (pendingOperation.getOperationType() == OperationType.insert) {
                            operationResults.add(new InsertResult(pendingOperation, new DidNotWriteRecordException(message, true, null)));
                        } else if (pendingOperation.getOperationType() == OperationType.update) {
                            operationResults.add(new UpdateResult(pendingOperation, new DidNotWriteRecordException(message, true, null)));
                        }
                    }
                }
                // Two results are treated as a hub/spoke pair and one as a lone write.
                if (operationResults.size() == 2) {
                    WriteResult firstResult = operationResults.get(0);
                    final WriteResult secondResult = operationResults.get(1);
                    cleanupOperationPair(firstResult, secondResult, resultFutures);
                } else if (operationResults.size() == 1) {
                    cleanupOperationSingle(operationResults.get(0), resultFutures);
                } else {
                    // Three or more results are grouped by their target's sync join, and each
                    // group of one or two is cleaned like the cases above. A larger group is
                    // logged and, with assertions on, raises an exception.
                    MultiMap<HsqlSyncJoin, WriteResult> resultsBySyncJoin = new MultiMap<>();
                    for (final WriteResult result : operationResults) {
                        resultsBySyncJoin.addValue(result.getOperation().getTargetNode().getSyncJoin(),
                                result);
                    }
                    for (final Collection<WriteResult> results : resultsBySyncJoin.values()) {
                        if (results.size() == 1) {
                            cleanupOperationSingle(results.iterator().next(), resultFutures);
                        } else if (results.size() == 2) {
                            final Iterator<WriteResult> it = results.iterator();
                            cleanupOperationPair(it.next(), it.next(), resultFutures);
                        } else {
                            final String msg = "There are more than 2 operations for a single " +
                                    "SyncEvent: " + results;
                            log.warning(msg);
                            if (AssertUtils.isAssertionsEnabled()) {
                                throw new IllegalStateException(msg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @return true if the write refused some fields and is not marked for retry
     */
    static boolean isRefusedFieldByField(WriteResult writeResult) {
        // Example: a non-empty field-exception collection with retry false gives true; a null or
        // empty collection gives false.
        return writeResult.getFieldExceptions() != null &&
                !writeResult.getFieldExceptions().isEmpty() &&
                !writeResult.retry();
    }

    /**
     * Writes only one side of the sync join row, hub or spoke, depending on where the target node
     * sits. It returns early for a negative syncId, and for a correction that had no write
     * exception but either left the node unchanged or had a field refused.
     */
    private void cleanupOperationSingle(WriteResult writeResult,
                                        final @Nullable Collection<Future<?>> resultFutures) {
        if (syncId < 0) {
            log.config("Skipping cleanup for syncId " + syncId);
            return;
        }
        final Operation operation = writeResult.getOperation();
        if (operation instanceof WriteOperation) {
            WriteOperation writeOp = (WriteOperation) operation;
            if (writeOp.isCorrection() &&
                    writeResult.getWriteRecordException() == null &&
                    (!writeResult.isNodeChanged() || isRefusedFieldByField(writeResult))) {
                log.config("The correction of syncId " + syncId + " changed nothing, or had a field refused, so its " +
                        "sync data is left as it is");
                return;
            }
        }
        NodeReference targetNode = operation.getTargetNode();
        boolean firstResultIsHub = targetNode.isHub();
        HsqlSyncJoin syncJoin = targetNode.getSyncJoin();
        DidNotWriteRecordException writeRecordException = writeResult.getWriteRecordException();
        // The timestamp variant is chosen by the negation of the run's presync flag. This method
        // reads syncRun without a null check.
        long lastModifiedTimestamp = writeResult.getModificationTimestamp(!syncRun.presync);
        Long insertOrder = writeResult.getInsertOrder();
        long modcount = writeResult.getModcount();
        String etag;
        // A retry takes priority and gives the marker with modcount -1. Otherwise a correction
        // that changed its node gets CORRECTED_THIS_SYNC, with its modcount kept only if the
        // node's only change since the pre-correction modcount leads to this one, and -1
        // otherwise. Any other case uses the result's own etag.
        if (writeResult.retry()) {
            etag = RETRY_NEXT_SYNC;
            modcount = -1;
        } else if (operation instanceof WriteOperation &&
                ((WriteOperation) operation).isCorrection() &&
                writeResult.isNodeChanged()) {
            etag = CORRECTED_THIS_SYNC;
            if (!targetNode.getNode().isOnlyChangeSince(((WriteOperation) operation).getModcountBeforeCorrection(),
                    modcount)) {
                modcount = -1;
            }
        } else {
            etag = writeResult.getEtag();
        }
        // On a failure, or when no node id came back, the only write is for an expected insert on
        // the spoke, which records the operation's target node id with existence false. A failed
        // hub write changes nothing.
        if ((writeRecordException != null) || (writeResult.getNodeId() == null)) {
            if ((operation instanceof WriteOperation) &&
                    ((WriteOperation) operation).isExpectInsert() &&
                    !firstResultIsHub) {
                // An expected insert on the spoke that produced no node is recorded as not existing.
                syncJoin.setSpokeDataOnly(syncId, operation.getTargetNodeId(),
                        insertOrder,
                        false, lastModifiedTimestamp, modcount, etag, resultFutures);
            } else {
                log.config("nothing for us to change in the SyncJoin");
            }
        } else {
            boolean exists = true;
            if (writeResult instanceof DeleteResult) {
                exists = false;
            }

            // An insert reports its own creation stamp. Otherwise the stored stamp is looked up
            // under the result's node id for a correction, or under this event's node id in other
            // cases, with -1 when none is stored.
            if (firstResultIsHub) {
                final long hubCreationStamp;
                if (writeResult instanceof InsertResult) {
                    hubCreationStamp = ((InsertResult) writeResult).getCreationTimestamp();
                } else {
                    String hubNodeId;
                    if ((operation instanceof WriteOperation) &&
                            ((WriteOperation) operation).isCorrection()) {
                        hubNodeId = writeResult.getNodeId();
                    } else {
                        hubNodeId = getNodeId();
                    }
                    Long previousCreationstamp = syncJoin.getHubCreationstamp(hubNodeId);
                    hubCreationStamp = previousCreationstamp == null ? -1 : previousCreationstamp;
                }
                syncJoin.setHubDataOnly(syncId, Objects.requireNonNull(writeResult.getNodeId()),
                        insertOrder,
                        exists, lastModifiedTimestamp,
                        hubCreationStamp, etag,
                        modcount, resultFutures);
            } else {
                syncJoin.setSpokeDataOnly(syncId, writeResult.getNodeId(),
                        insertOrder, exists,
                        lastModifiedTimestamp,
                        modcount, etag, resultFutures);
            }
        }
    }

    /**
     * Identifies the hub and spoke results in either order. If both results are hub-side or both
     * spoke-side, it logs and writes nothing; results from different sync joins raise an
     * exception.
     */
    private void cleanupOperationPair(WriteResult firstResult, final WriteResult secondResult,
                                      final @Nullable Collection<Future<?>> resultFutures) {
        if (firstResult == secondResult) {
            // The same WriteResult should only ever be added once.
            throw new IllegalStateException("Same WriteResult was passed in as the pair of operations to cleanup: " + firstResult);
        }
        WriteResult hubResult;
        boolean firstResultIsHub = firstResult.getOperation().getTargetNode().isHub();
        HsqlSyncJoin syncJoin = firstResult.getOperation().getTargetNode().getSyncJoin();
        boolean secondOpIsHub = secondResult.getOperation().getTargetNode().isHub();
        if (firstResultIsHub) {
            hubResult = firstResult;
        } else if (secondOpIsHub) {
            hubResult = secondResult;
        } else {
            log.log(Level.SEVERE, "There is no hub operation for this " +
                    "SyncEvent: " + this + ". Received these two WriteResults: " +
                        firstResult + "; " + secondResult);
            return;
        }
        WriteResult spokeResult;
        if (!firstResultIsHub) {
            spokeResult = firstResult;
        } else if (!secondOpIsHub) {
            spokeResult = secondResult;
        } else {
            log.log(Level.SEVERE, "There is no spoke operation for this " +
                    "SyncEvent: " + this + ". Received these two WriteResults: " +
                        firstResult + "; " + secondResult);
            return;
        }

        boolean syncJoinsMatch = syncJoin == secondResult.getOperation().getTargetNode().getSyncJoin();
        if (!syncJoinsMatch) {
            throw new IllegalStateException("Two operations for the same SyncEvent have different SyncJoins: " +
                    firstResult + ", " + secondResult);
        } else {
            // These values are the defaults; the retry and converted-insert cases below may
            // override them. The shared modification timestamp is taken from the spoke result.
            long hubInsertOrder = hubResult.getInsertOrder();
            long spokeInsertOrder = spokeResult.getInsertOrder();
            long lastModifiedTimestamp = spokeResult.getModificationTimestamp(!syncRun.presync);
            String hubEtag = hubResult.getEtag();
            String spokeEtag = spokeResult.getEtag();
            long hubModcount = hubResult.getModcount();
            long spokeModcount = spokeResult.getModcount();
            long hubCreationStamp;
            boolean insertedHub;
            // Only a hub insert supplies a creation stamp, with -1 otherwise. insertedHub tells
            // setHubAndSpokeData whether the hub row is new.
            if (hubResult instanceof InsertResult) {
                hubCreationStamp = ((InsertResult) hubResult).getCreationTimestamp();
                insertedHub = true;
            } else {
                hubCreationStamp = -1;
                insertedHub = false;
            }
            // Read from each operation's own event, so they are compared against the sync id each
            // update actually hit.
            final long hubSyncIdRequested = hubResult.getOperation().getSyncEvent().getSyncId();
            final long spokeSyncIdRequested = spokeResult.getOperation().getSyncEvent().getSyncId();
            final DidNotWriteRecordException hubWriteException = hubResult.getWriteRecordException();
            final DidNotWriteRecordException spokeWriteException = spokeResult.getWriteRecordException();
            if ((hubResult instanceof UpdateResult) &&
                        (hubWriteException == null) &&
                        hubResult.getNodeId() != null &&
                        ((UpdateResult) hubResult).getTargetSyncId() != hubSyncIdRequested) {
                // The insert on the hub was converted to an update of another row,
                // so the two rows in the SyncJoin are updated separately.
                // The same happens below with spokeResult.
                log.warning("syncId " + hubSyncIdRequested + " inserted on the spoke was converted " +
                        "to an update for syncId " + ((UpdateResult) hubResult).getTargetSyncId() + " / nodeId " +
                        ((UpdateResult) hubResult).getNodeId() + " on the hub. " +
                        "We need to update these two rows in the SyncJoin separately.");
                // The spoke row keeps its requested sync id and is skipped when its operation
                // ignores cleanup. The hub row goes under the update's target sync id. Both are
                // marked as existing, and both use the timestamp variant called with true.
                if (!spokeResult.getOperation().isIgnoreCleanup()) {
                    syncJoin.setSpokeDataOnly(spokeSyncIdRequested, spokeResult.getNodeId(),
                            spokeResult.getInsertOrder(), true,
                            spokeResult.getModificationTimestamp(true), spokeModcount,
                            spokeResult.getEtag(), resultFutures);
                }
                syncJoin.setHubDataOnly(((UpdateResult) hubResult).getTargetSyncId(),
                        hubResult.getNodeId(), ((UpdateResult) hubResult).getInsertOrder(),
                        true, ((UpdateResult) hubResult).getModificationTimestamp(true),
                        hubCreationStamp,  ((UpdateResult) hubResult).getEtag(),
                        hubModcount, resultFutures);

            } else if ((spokeResult instanceof UpdateResult) &&
                        (spokeWriteException == null) &&
                        hubResult.getNodeId() != null &&
                        ((UpdateResult) spokeResult).getTargetSyncId() != spokeSyncIdRequested) {
                // Mirror case: the spoke update hit a different sync id, so the spoke row is
                // written under that target id. The hub row uses its requested id unless its
                // operation ignores cleanup. The condition tests the hub's node id, not the
                // spoke's.
                log.warning("syncId " + spokeSyncIdRequested + " inserted on the hub was converted " +
                        "to an update for syncId " + ((UpdateResult) spokeResult).getTargetSyncId() + " / nodeId " +
                        ((UpdateResult) spokeResult).getNodeId() + " on the spoke. " +
                        "We need to update these two rows in the SyncJoin separately.");
                syncJoin.setSpokeDataOnly(((UpdateResult) spokeResult).getTargetSyncId(),
                        ((UpdateResult) spokeResult).getNodeId(),
                        ((UpdateResult) spokeResult).getInsertOrder(), true,
                        ((UpdateResult) spokeResult).getModificationTimestamp(true), spokeModcount,
                        ((UpdateResult) spokeResult).getEtag(), resultFutures);
                if (!hubResult.getOperation().isIgnoreCleanup()) {
                    syncJoin.setHubDataOnly(hubSyncIdRequested,
                            hubResult.getNodeId(), hubResult.getInsertOrder(),
                            true, hubResult.getModificationTimestamp(true),
                            hubCreationStamp, hubResult.getEtag(), hubModcount, resultFutures);
                }
            } else {
                // The retry marker is crossed over: a hub retry changes the spoke's etag and
                // modcount, and a spoke retry changes the hub's.
                if (hubResult.retry()) {
                    spokeEtag = RETRY_NEXT_SYNC;
                    spokeModcount = -1;
                }
                if (spokeResult.retry()) {
                    hubEtag = RETRY_NEXT_SYNC;
                    hubModcount = -1;
                }
                // Defaults to this event's syncId. When an expected hub insert came back as an
                // update with a node id, the sync id of the row that holds that node is used. If
                // that node has no sync state, this syncId is kept, the creation stamp becomes the
                // stored value or -1, and insertedHub is forced true.
                final long actualSyncId;
                if ((hubResult instanceof UpdateResult) &&
                        (hubResult.getOperation() instanceof WriteOperation) &&
                        ((WriteOperation) hubResult.getOperation()).isExpectInsert()) {
                    @Nullable String actualNodeId = hubResult.getNodeId();
                    if (actualNodeId == null) {
                        actualSyncId = syncId;
                    } else {
                        @Nullable SyncState actualSyncState = syncJoin.getSyncStateForNodeId(actualNodeId, true,
                                HsqlSyncJoin.SyncStateFilter.IncludeDeleted);
                        if (actualSyncState == null) {
                            // No sync state for the node; fall back to the last known hub creation timestamp.
                            actualSyncId = syncId;
                            Long previousCreationTimestamp = syncJoin.getHubCreationstamp(actualNodeId);
                            log.warning("cleanupOperationPair: No creation timestamp is available for an update that " +
                                    "is converted to an insert; fetching last known value for nodeId " + actualNodeId + " " +
                                    "from HubData resulted in " + previousCreationTimestamp);
                            hubCreationStamp = previousCreationTimestamp == null ? -1 : previousCreationTimestamp;
                            insertedHub = true;
                        } else {
                            actualSyncId = actualSyncState.getSyncId();
                        }
                    }
                } else if ((spokeResult instanceof UpdateResult) &&
                        (spokeResult.getOperation() instanceof WriteOperation) &&
                        ((WriteOperation) spokeResult.getOperation()).isExpectInsert()) {
                    // On the spoke side, the lookup happens only when the returned node id differs
                    // from the requested one. If nothing is found, it falls back to this syncId,
                    // and the creation stamp is left unchanged.
                    String actualNodeId = spokeResult.getNodeId();
                    if ((actualNodeId != null) && !actualNodeId.equals(((UpdateResult) spokeResult).getRequestedNodeId())) {
                        SyncState actualSyncState = syncJoin.getSyncStateForNodeId(actualNodeId, false,
                                HsqlSyncJoin.SyncStateFilter.IncludeDeleted);
                        actualSyncId = actualSyncState == null ? syncId : actualSyncState.getSyncId();
                    } else {
                        actualSyncId = syncId;
                    }
                } else {
                    actualSyncId = syncId;
                }
                // Both writes succeeded, so existence on each side depends only on whether that
                // result is a delete. The hub node id is required before both sides are written
                // together.
                if ((hubWriteException == null) && (spokeWriteException == null)) {
                    boolean existsOnHub = !(hubResult instanceof DeleteResult);
                    boolean existsOnSpoke = !(spokeResult instanceof DeleteResult);
                    if (hubResult.getNodeId() == null) {
                        throw new IllegalStateException("hubWriteException and spokeWriteException are null, but " +
                                "hubResult.getNodeId() is also null. This should never happen. Hub result: " + hubResult);
                    }
                    syncJoin.setHubAndSpokeData(insertedHub, actualSyncId,
                            hubResult.getNodeId(), spokeResult.getNodeId(), hubInsertOrder,
                            spokeInsertOrder, existsOnSpoke, existsOnHub, lastModifiedTimestamp,
                            hubCreationStamp, hubEtag, spokeEtag, spokeModcount, hubModcount, resultFutures);
                } else if ((hubWriteException != null) && (spokeWriteException != null)) {
                    // Both writes failed, so nothing is written to the SyncJoin.
                    log.fine("Both operations failed");
                } else if (hubWriteException != null) {
                    // The hub write failed and the spoke write succeeded, so only spoke data is
                    // written. Existence comes from the operation's prior state and defaults to
                    // true when there is no state.
                    if (hubWriteException.isRetryNextSync()) {
                        spokeEtag = RETRY_NEXT_SYNC;
                        spokeModcount = -1;
                    }
                    SyncState spokeState = spokeResult.getOperation().getState();
                    boolean existsOnSpoke = (spokeState == null || spokeState.isExistsOnSpoke());
                    syncJoin.setSpokeDataOnly(actualSyncId, spokeResult.getNodeId(),
                            spokeInsertOrder, existsOnSpoke, lastModifiedTimestamp,
                            spokeModcount, spokeEtag, resultFutures);
                } else if (!(hubResult instanceof DeleteResult)) {
                    // The spoke write failed and the hub write succeeded without a delete, so only
                    // hub data is written. Existence defaults to false when there is no state. A
                    // failed spoke paired with a hub delete writes nothing.
                    if (spokeWriteException.isRetryNextSync()) {
                        hubEtag = RETRY_NEXT_SYNC;
                        hubModcount = -1;
                    }
                    if (hubResult.getNodeId() == null) {
                        throw new IllegalStateException("hubWriteException is null, but " +
                                "hubResult.getNodeId() is also null. This should never happen. Hub result: " + hubResult);
                    }
                    SyncState hubState = hubResult.getOperation().getState();
                    boolean existsOnHub = hubState != null && hubState.isExistsOnHub();
                    // The timestamp here comes from the hub result itself, not the spoke-derived
                    // value used elsewhere in this method.
                    syncJoin.setHubDataOnly(actualSyncId, hubResult.getNodeId(),
                            hubInsertOrder, existsOnHub, hubResult.getModificationTimestamp(!syncRun.presync),
                            hubCreationStamp, hubEtag, hubModcount, resultFutures);
                }
            }
        }
    }

    /**
     * @return the first WriteResult that changed its node, or null if there is none.
     */
    public WriteResult getFirstChangeResult() {
        // Scans in arrival order, including failure results appended by doCleanup, without taking
        // the event's monitor.
        for (WriteResult writeResult : operationResults) {
            if (writeResult.isNodeChanged()) {
                return writeResult;
            }
        }
        return null;
    }

    @Nullable
    public Engine.SyncRun getSyncRun() {
        return syncRun;
    }

    @Override
    public boolean equals(final Object o) {
        // Only syncId, sourceNodes and state are compared, and the exact class must match. The
        // undo and notify flags, conflicts, and pending or finished work are ignored, so events at
        // different stages can be equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncEvent syncEvent = (SyncEvent) o;
        return syncId == syncEvent.syncId &&
                Objects.equals(sourceNodes, syncEvent.sourceNodes) &&
                Objects.equals(state, syncEvent.state);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal events hash alike.
        return Objects.hash(sourceNodes, state, syncId);
    }
}
