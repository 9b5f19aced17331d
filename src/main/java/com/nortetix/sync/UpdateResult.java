package com.nortetix.sync;

import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateResult extends WriteResult {

    private static final Logger log = Logger.getLogger(UpdateResult.class.getName());

    /** The actual NodeID assigned in the target system.
     *
     */
    private final String actualNodeId;
    /**
     * The node ID that was requested before the node ID was changed.
     */
    private final String requestedNodeId;
    @NotNull
    private final String etag;
    /** True if the actual node ID differs from the requested one.
     *
     */
    private boolean didNodeIdChange = false;
    private final long insertOrder;

    /** The sync ID of the target.
     */
    private long targetSyncId;

    /** The modification stamp of the operation's record.
     *
     * @return modification stamp
     */
    @Override
    public long getModificationTimestamp(boolean adjustedForClock) {
        // The timestamp is not stored here. It is read from the operation's record each time.
        return getOperation().getRecord().getModificationTimestamp(adjustedForClock);
    }

    /**
     * The target node ID is used as both the requested and the actual ID, so didNodeIdChange stays
     * false. The insert order comes from the record.
     */
    public UpdateResult(@NotNull WriteOperation operation, @NotNull String etag, final long modcount, @Nullable final Object writebackValue, boolean nodeChanged, @Nullable List<DidNotWriteFieldsException> fieldExceptions) {
        this(operation, etag, modcount, writebackValue, nodeChanged, operation.getTargetNodeId(), operation.getTargetNodeId(), operation.getRecord().getInsertOrder(), fieldExceptions);
    }

    /**
     * Failed write: the actual node ID is null, the target sync ID and insert order are -1, and a
     * fixed etag keeps etag non-null.
     */
    public UpdateResult(@NotNull Operation operation, @NotNull DidNotWriteRecordException writeRecordException) {
        super(operation, writeRecordException);
        this.actualNodeId = null;
        this.requestedNodeId = operation.getTargetNodeId();
        this.targetSyncId = -1;
        this.etag = "SyncWriteFailed";
        this.insertOrder = -1;
    }
    /**
     * @param writeOperation The WriteOperation.
     * @param modcount The modification count.
     * @param etag The etag
     * @param writebackValue    the writeback value
     * @param originalNodeId The requested node ID.
     * @param actualNodeId The node ID actually assigned; if non-null and different from originalNodeId,
     *                     the node ID is considered changed.
     * @param insertOrder The insert order
     * @param fieldsExceptions Field exceptions
     */
    @SuppressWarnings("JavaDoc")
    public UpdateResult(@NotNull WriteOperation writeOperation, @NotNull final String etag, final long modcount, @Nullable final Object writebackValue, boolean nodeChanged, @Nullable String originalNodeId, @Nullable String actualNodeId, long insertOrder, @org.jetbrains.annotations.Nullable List<DidNotWriteFieldsException> fieldsExceptions) {
        super(writeOperation, nodeChanged, writebackValue, fieldsExceptions, modcount);
        // Defaults to the sync event's ID. setTargetSyncId can replace it later.
        this.targetSyncId = writeOperation.getSyncEvent().getSyncId();
        // Only a non-null actual ID that differs from the requested one counts as a change. A null
        // actual ID leaves the flag false, while a null requested ID with a non-null actual ID
        // sets it.
        if (actualNodeId != null && !actualNodeId.equals(originalNodeId)) {
            this.didNodeIdChange = true;
        }
        this.requestedNodeId = originalNodeId;
        this.actualNodeId = actualNodeId;
        this.etag = etag;
        this.insertOrder = insertOrder;
    }

    /**
     * @return the actual node ID
     */
    @Override
    public String getNodeId() {
        return actualNodeId;
    }

    /**
     * @return the requested node ID before the node ID was changed.
     * @see #requestedNodeId
     */
    @SuppressWarnings("unused")
    public String getRequestedNodeId() {
        return requestedNodeId;
    }

    @Override
    @NotNull
    public String getEtag() {
        return etag;
    }

    @Override
    @NotNull
    public WriteOperation getOperation() {
        // Throws ClassCastException if this result was built with an Operation that is not a
        // WriteOperation. getModificationTimestamp depends on this.
        return (WriteOperation) super.getOperation();
    }

    /**
     * @return the insert order
     */
    @Override
    public long getInsertOrder() {
        return this.insertOrder;
    }

    public boolean didNodeIdChange() {
        return didNodeIdChange;
    }

    /**
     * @return the sync ID of the target, or -1 for a failed write, unless overridden using {@link #setTargetSyncId(long)}
     */
    public Long getTargetSyncId() {
        // Autoboxed from a primitive, so this is never null.
        return targetSyncId;
    }

    /**
     * @param targetSyncId The sync ID to set
     */
    public void setTargetSyncId(long targetSyncId) {
        this.targetSyncId = targetSyncId;
    }

    @Override
    public String toString() {
        return "UpdateResult{" +
                "actualNodeId='" + actualNodeId + '\'' +
                ", etag='" + etag + '\'' +
                ", didNodeIdChange=" + didNodeIdChange +
                ", insertOrder=" + insertOrder +
                ", targetSyncId=" + targetSyncId +
                "} " + super.toString();
    }
}
