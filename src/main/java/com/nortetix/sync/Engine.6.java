package com.nortetix.sync;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.MultiMap;
import com.nortetix.shared.CollectionUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Core class for syncing database records. Executes the changes, calling the
 * various callbacks at appropriate times.
 */
public abstract class Engine {

    /**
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
    private static final Logger log = Logger.getLogger(Engine.class.getName());
    /**
     * Collects the failures that ended a write: database exceptions, aborts, and runtime
     * exceptions raised while a write result was being processed.
     */
    private final List<Exception> fatalWriteExceptions = new LinkedList<>();
    private final Logger auditLogger;
    private AbortException abortException;
    private DebugTimer syncTimer;
    // selects the smaller write batch size
    private volatile boolean isProgressModelRequested = false;
    /**
     * Runs both the event-data loading and the write task. This thread blocks on it for the first
     * and watches the second for inactivity.
     */
    private ExecutorService writeWorker;

    /**
     * State of one sync run. Several collections here are filled from the write callbacks, which
     * may run on the write worker thread, hence the concurrent types.
     */
    public class SyncRun {
        /**
         * Sized by the number of active joins, since each join is added at most once.
         */
        final Set<HsqlSyncJoin> readAgainJoins = new HashSet<>(syncJoinStore.getAllActiveJoins().size());
        final List<Operation> secondPassOperations = new LinkedList<>();
        private final Map<Operation, Boolean> correctionChanged = new ConcurrentHashMap<>();
        private final Set<Operation> correctionsRefused = ConcurrentHashMap.newKeySet();
        private final AtomicInteger correctionsWritten = new AtomicInteger();
        final MultiMap<NodeReference, Operation> operationsByNode = new MultiMap<>();
        private final List<NodeGroup> nodeGroupsInSyncOrder;
        private final List<NodeGroup> nodeGroupsInReverseSyncOrder;
        final NodeConfiguration whichNodes;
        boolean didWriteToHub = false;
        boolean isAdditionalSyncNeeded = false;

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
    }
}
