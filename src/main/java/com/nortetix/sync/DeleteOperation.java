/*
 * Represents a pending deletion of one record on a target node. The sync event, target node,
 * target state, write flag and node configuration go to Operation, and this class keeps only the
 * deletion timestamp. Both text forms list the node behind each of the event's source references.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/** Operation which deletes a record on a target node. */
public final class DeleteOperation extends Operation {
    private static final Logger log = Logger.getLogger(DeleteOperation.class.getName());
    /**
     * Returned unchanged by getDeletionTimestamp; DeleteResult reports it as its modification
     * timestamp.
     */
    private final long deletionTimestamp;

    DeleteOperation(SyncDeleteEvent deleteEvent, @NotNull NodeReference targetNode,
                    @NotNull final SyncState targetState, long deletionTimestamp, boolean write,
                    @NotNull NodeConfiguration nodeConfiguration) {
        super(deleteEvent, targetNode, targetState, write, nodeConfiguration);
        // Only writing operations are logged at FINE, so non-writing ones are built silently.
        if (write) {
            log.fine("Queuing deletion for target node " + targetNode + "; target state " + targetState);
        }
        this.deletionTimestamp = deletionTimestamp;
    }

    @Override
    public String toString() {
        List<Node> sourceNodes = new ArrayList<>(getSyncEvent().getSourceNodes().size());
        for (NodeReference node : getSyncEvent().getSourceNodes()) {
            sourceNodes.add(node.getNode());
        }
        // The identity hash tells apart separate operation objects that share a syncId and target
        // node ID.
        return "deletion " + System.identityHashCode(this) + " {syncId=" + getSyncEvent().getSyncId() + "; nodeIdToDelete='" + getTargetNodeId() + "'; writeable=" + isWrite() + "; sourceNodes=" + sourceNodes + "}";
    }

    @Override
    public String getAuditLogDescription() {
        List<Node> sourceNodes = new ArrayList<>(getSyncEvent().getSourceNodes().size());
        for (NodeReference node : getSyncEvent().getSourceNodes()) {
            sourceNodes.add(node.getNode());
        }
        // Unlike toString, this leaves out the identity hash and write flag and adds the target
        // node.
        return "deletion {nodeIdToDelete='" + getTargetNodeId() + "'; sourceNodes=" + sourceNodes + "; targetNode=" + getTargetNode().getNode() + "}";
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.delete;
    }

    public long getDeletionTimestamp() {
        return deletionTimestamp;
    }
}
