/*
 * Holds the outcome of a delete operation as a WriteResult. A success passes null writeback, null
 * field exceptions and modcount -1 to WriteResult, while a failure carries a
 * DidNotWriteRecordException. The etag is fixed, insert order is -1, and the modification time
 * comes from the operation's deletion timestamp.
 */
package com.nortetix.sync;

import org.jetbrains.annotations.NotNull;

public class DeleteResult extends WriteResult {
    /**
     * Starts true and changes only through setActualDeletion.
     */
    private boolean actualDeletion = true;

    public DeleteResult(DeleteOperation operation) {
        // The one-argument form marks the node as changed.
        this(operation, true);
    }

    public DeleteResult(DeleteOperation deleteOperation, boolean nodeChanged) {
        super(deleteOperation, nodeChanged, null, null, -1L);
    }

    /**
     * getOperation casts to DeleteOperation, so later calls expect a delete operation here.
     */
    public DeleteResult(Operation operation, DidNotWriteRecordException writeRecordException) {
        super(operation, writeRecordException);
    }

    @Override
    @NotNull
    public String getEtag() {
        return "SyncDeleted";
    }

    @Override
    public long getModificationTimestamp(boolean adjustedForClock) {
        // adjustedForClock is ignored; the deletion timestamp is returned as stored.
        return getOperation().getDeletionTimestamp();
    }

    @Override
    @NotNull
    public DeleteOperation getOperation() {
        return (DeleteOperation) super.getOperation();
    }

    @Override
    public String toString() {
        return "DeleteResult: " + super.toString();
    }

    @Override
    public long getInsertOrder() {
        return -1;
    }

    @Override
    public String getNodeId() {
        // A failed delete reports no node ID.
        if (getWriteRecordException() == null) {
            return getOperation().getTargetNodeId();
        }
        return null;
    }

    public void setActualDeletion(boolean deletion) {
        actualDeletion = deletion;
    }

    public boolean isActualDeletion() {
        return actualDeletion;
    }
}
