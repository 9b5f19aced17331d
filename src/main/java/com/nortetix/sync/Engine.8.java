package com.nortetix.sync;

import com.nortetix.core.AppSettings;
import com.nortetix.data.MultiMap;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.CollectionUtils;
import com.nortetix.shared.DebugTimer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Engine
{

    /**
     * A marker object put in place of a field value. toString makes it readable in logs.
     */
    public final static Object SKIP_FIELD_WRITE = new Object()
    {
        @Override
        public String toString()
        {
            return "SKIP_FIELD_WRITE";
        }
    };

    static private final Logger log = Logger.getLogger(Engine.class.getName());
    private DebugTimer             syncTimer;
    private volatile boolean       isProgressModelRequested = false;
    private boolean                showProgress             = true;
    private final AtomicInteger    prog_maxForGroupEstimate = new AtomicInteger(0);
    private final AtomicInteger    prog_finishedForGroup    = new AtomicInteger(0);

    /**
     * Counts can be updated from write callbacks, so the methods are synchronized. With 10 armed
     * and 7 rewritten, toString reports 3 not written.
     */
    static class ForeignKeyTally
    {
        private int armed;
        private int rewritten;

        synchronized void countArmed()
        {
            armed++;
        }

        synchronized void countRewritten()
        {
            rewritten++;
        }

        @Override
        public synchronized String toString()
        {
            return armed + " operations had an unresolved foreign key (" + rewritten + " re-written on the second pass, "
                    + (armed - rewritten) + " not written)";
        }
    }

    /**
     * type is set on every normal return: duplicate, insert, update or ignored.
     */
    static class RecordProcessMeta
    {
        boolean didFlush = false;
        RecordProcessType type;
        long getSyncStateTimeNanos;
    }

    enum RecordProcessType
    {
        duplicate,
        insert,
        update,
        ignored
    }


    public class SyncRun
    {
        /**
         * Sized to the number of active joins, the most this set can hold.
         */
        final Set<HsqlSyncJoin>               readAgainJoins         = new HashSet<>(syncJoinStore.getAllActiveJoins().size());
        final List<Operation>                 secondPassOperations   = new LinkedList<>();
        final Map<String, ForeignKeyTally>    foreignKeyTallies      = new ConcurrentHashMap<>();
        final MultiMap<NodeReference, Operation> operationsByNode = new MultiMap<>();
        final NodeConfiguration               whichNodes;
        private final Changes                 changes;
        private final ConcurrentMap<SyncEvent, Object> pendingEvents = new ConcurrentHashMap<>();
        public boolean presync = false;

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
                    + (1000L * 60 * 60 * 24))) // 24 hours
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
                if (syncIdLookupResult.didExistInHubTable())
                {
                }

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
    }

}
