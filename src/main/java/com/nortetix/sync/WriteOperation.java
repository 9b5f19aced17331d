package com.nortetix.sync;

import com.nortetix.shared.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A write of a sync event's record to a target node, either as an insert or an update.
 */
public class WriteOperation extends Operation {

    /** The value written back.
     */
    private final Object writebackValue;
    private boolean expectInsert;

    private boolean forceUpdate = false;

    /**
     * True if this operation is a correction.
     * */
    private volatile boolean correction = false;
    /**
     * Set together with correction and -1 until then. Both fields are volatile so other threads
     * see them.
     */
    private volatile long modcountBeforeCorrection = -1;

    /**
     * @param record The sync change event.
     * @param targetNode The target NodeReference of the write request.
     * @param targetState The target state, or null if the record is expected to be inserted.
     * @param write true if for write.
     * @param writebackValue The value written back.
     * @param nodeConfiguration NodeConfiguration.
    * */
    WriteOperation(SyncChangeEvent record, @NotNull NodeReference targetNode, @Nullable SyncState targetState, boolean write, Object writebackValue, @NotNull NodeConfiguration nodeConfiguration) {
        super(record, targetNode, targetState, write, nodeConfiguration);
        this.writebackValue = writebackValue;
        // An insert is expected only when there is no target state. This flag is separate from
        // getOperationType and can be changed with setExpectInsert.
        this.expectInsert = targetState == null;
    }

    @SuppressWarnings("unchecked")
    public <E> E getData() {
        SyncObject record = getRecord();
        return (E) record.getData();
    }

    /**
     * The value written back.
     */
    public Object getWritebackValue() {
        return writebackValue;
    }

    /** Returns update if the update was forced or the state has a node ID; otherwise insert.
     */
    @Override
    public OperationType getOperationType() {
        // && binds tighter than ||, so forceUpdate alone makes this an update. A non-null state
        // whose node ID is empty is still treated as an insert.
        if (forceUpdate || getState() != null && StringUtils.nonEmpty(getState().getNodeId())) {
            return OperationType.update;
        } else {
            return OperationType.insert;
        }
    }

    /**
     * Forces this operation to be an update. Only OperationType.update is accepted.
     */
    public void setOperationType(OperationType operationType) {
        // Forcing is one-way. Nothing here clears forceUpdate once it is set.
        if (operationType != OperationType.update) {
            throw new IllegalArgumentException("It is invalid to call this with anything other than OperationType.update");
        }
        forceUpdate = true;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * @return the sync event's node ID if the update was forced, otherwise the target node ID
     */
    @Override
    @Nullable
    public String getTargetNodeId() {
        // A forced update targets the sync event's own node ID instead of the target state's ID.
        if (forceUpdate) {
            return getSyncEvent().getNodeId();
        } else {
            return super.getTargetNodeId();
        }
    }

    @Override
    public String getAuditLogDescription() {
        List<Node> sourceNodes = new ArrayList<Node>(getSyncEvent().getSourceNodes().size());
        for (NodeReference node : getSyncEvent().getSourceNodes()) {
            sourceNodes.add(node.getNode());
        }

        SyncObject record = getRecord();
        return getOperationType() +
                (getTargetNodeId() == null ? "; " : "target nodeId=" + getTargetNodeId() + "; ") +
                "source nodeId=" + record.getNodeID() +
                "; sourceNodes=" + sourceNodes +
                "; data: " + (record.getData() == null ? null : getTargetNode().getNode().getDataDescription(record.getData()));
    }

    public String getSourceNodeId() {
        return getRecord().getNodeID();
    }

    @Override
    public String toString() {
        List<Node> sourceNodes = new ArrayList<Node>(getSyncEvent().getSourceNodes().size());
        for (NodeReference node : getSyncEvent().getSourceNodes()) {
            sourceNodes.add(node.getNode());
        }

        SyncObject record = getRecord();

        return getOperationType()
                + " " + System.identityHashCode(this)
                +   " {syncId=" + getSyncEvent().getSyncId()
                + "; nodeId=" + record.getNodeID() +
                "; modstamp=" + record.getModificationTimestamp() +
                ("; writeable=" + isWrite() +
                "" +
                "; sourceNodes=" + sourceNodes +
                "; targetNode=" + getTargetNode().getNode()) +
                "}";
    }

    /**
     * @return The {@link SyncObject} of the sync change event
     */
    public SyncObject getRecord() {
        // Throws ClassCastException if the sync event is not a SyncChangeEvent.
        return ((SyncChangeEvent) getSyncEvent()).getSyncObject();
    }

    /**
     * @param expectInsert expectInsert*/
    public void setExpectInsert(boolean expectInsert) {
        this.expectInsert = expectInsert;
    }

    /**
     * @return expectInsert */
    public boolean isExpectInsert() {
        return expectInsert;
    }

    /**
     * @return isCorrection
     * @see #correction
     */
    public boolean isCorrection() {
        return correction;
    }

    /**
     * @return the modcount set when this operation was marked as a correction, or -1
     * @see #correction
     */
    public long getModcountBeforeCorrection() {
        return modcountBeforeCorrection;
    }


    /**
     * Marks this operation as a correction and records the target modcount at that moment. Nothing
     * here clears the flag.
     */
    void setCorrection(long targetModcount) {
        this.correction = true;
        this.modcountBeforeCorrection = targetModcount;
    }

}
