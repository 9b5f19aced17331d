/*
 * Holds the outcome of a write operation that produced a new row. The success constructor stores
 * the node ID, etag, insert order and creation stamp. It rejects an empty node ID and warns when a
 * plain update inserted a row instead. The failure constructor keeps the
 * DidNotWriteRecordException and fills fixed values: a null node ID, a failure etag, and -1 for
 * both creation stamp and insert order. The modification timestamp is read from the operation's
 * record.
 */
package com.nortetix.sync;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertResult extends WriteResult {
    private static final Logger log = Logger.getLogger(InsertResult.class.getName());
    /**
     * Null only for results built by the failure constructor.
     */
    @Nullable
    private final String nodeId;
    @NotNull
    private final String etag;
    private final long insertOrder;
    private final long creationStamp;

    public InsertResult(WriteOperation writeOperation, @NotNull String nodeId, @NotNull String etag,
                        final long modcount, @Nullable Object writebackValue,
                        long insertOrder, long creationStamp, boolean nodeChanged,
                        @Nullable List<DidNotWriteFieldsException> fieldExceptions) {
        super(writeOperation, nodeChanged, writebackValue, fieldExceptions, modcount);
        this.nodeId = nodeId;
        this.etag = etag;
        this.insertOrder = insertOrder;
        this.creationStamp = creationStamp;
        // The check runs after super and the field assignments, so an empty ID still stops
        // construction with the exception. A whitespace-only ID passes, since only isEmpty is
        // tested.
        if (nodeId.isEmpty()) {
            throw new IllegalArgumentException("Received a blank target node ID for an insert result in table '" + writeOperation.getTargetNode().getNode().getName() + "'");
        }
        // The warning fires only for an update that neither expected an insert nor was forced;
        // inserts and expected or forced updates pass silently.
        if (writeOperation.getOperationType() == OperationType.update && !writeOperation.isExpectInsert() && !writeOperation.isForceUpdate()) {
            log.warning("Sent target node " + writeOperation.getTargetNode().getNode() + " an update request for ID '" + writeOperation.getTargetNodeId() + "' with data " + writeOperation.getRecord() + ", but it inserted a new row instead with ID '" + nodeId + "'. This could be intentional (ie. an undelete operation during initial sync), or it could be a bug");
        }
    }

    public InsertResult(Operation operation, DidNotWriteRecordException writeRecordException) {
        super(operation, writeRecordException);
        this.nodeId = null;
        this.etag = "SyncInsertFailed";
        // The guard skips building the message unless FINE logging is on.
        if (log.isLoggable(Level.FINE)) {
            log.fine("InsertResult stored with writeException " + writeRecordException + " for operation " + operation);
        }
        this.creationStamp = -1;
        this.insertOrder = -1;
    }

    @Override
    @NotNull
    public WriteOperation getOperation() {
        return (WriteOperation) super.getOperation();
    }

    @Override
    public long getInsertOrder() {
        return insertOrder;
    }

    @Override
    @Nullable
    public String getNodeId() {
        return nodeId;
    }

    @Override
    @NotNull
    public String getEtag() {
        return etag;
    }

    @Override
    public long getModificationTimestamp(boolean adjustedForClock) {
        // adjustedForClock is passed straight to the record's own timestamp.
        return getOperation().getRecord().getModificationTimestamp(adjustedForClock);
    }

    public long getCreationTimestamp() {
        return creationStamp;
    }

    @Override
    public String toString() {
        // creationStamp is not shown in this text.
        return "InsertResult{" +
                "nodeId='" + nodeId + '\'' +
                ", etag='" + etag + '\'' +
                ", insertOrder=" + insertOrder +
                "} " + super.toString();
    }
}
