/*
 * Represents one pending write or notification aimed at a target node within a sync event, and
 * registers itself with that event when built. The optional target sync state supplies the target
 * node id and etag. getParentTargetState resolves a parent record's sync state on the other side
 * of the parent join: it looks up the source node's hub flag in the event's source list, then asks
 * getParentTableSyncJoin for the join to the parent group. A failed lookup is remembered as the
 * missing relationship. Cleanup flags and the associated notification are mutable state that
 * callers set while processing.
 */
package com.nortetix.sync;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Operation {

    @Nullable
    private final SyncState targetState;
    private final boolean write;
    @NotNull
    private final NodeReference targetNode;
    private final SyncEvent syncEvent;
    private final NodeConfiguration nodeConfiguration;
    private HsqlSyncJoin missingRelationship;
    private boolean ignoreCleanup;
    private boolean didCleanup;
    private Operation associatedNotification;

    /**
     * Registration happens in the base constructor, so the event receives the operation before any
     * subclass constructor body has run.
     */
    Operation(SyncEvent syncEvent, @NotNull NodeReference targetNode, @Nullable SyncState targetState, boolean write, NodeConfiguration nodeConfiguration) {
        this.syncEvent = syncEvent;
        this.targetState = targetState;
        this.write = write;
        this.targetNode = targetNode;
        this.nodeConfiguration = nodeConfiguration;
        syncEvent.addPendingOperation(this);
    }

    @NotNull
    public NodeReference getTargetNode() {
        return targetNode;
    }

    public SyncEvent getSyncEvent() {
        return syncEvent;
    }

    @NotNull
    public List<NodeReference> getSourceNodes() {
        return syncEvent.getSourceNodes();
    }

    final SyncState getState() {
        return targetState;
    }

    @Nullable
    public String getTargetNodeId() {
        // Yields null whenever no target state was supplied, and the etag getter below behaves the
        // same way.
        return targetState == null ? null : targetState.getNodeId();
    }

    public String getTargetEtag() {
        return targetState == null ? null : targetState.getEtag();
    }

    public HsqlSyncJoin getMissingRelationship() {
        return missingRelationship;
    }

    /**
     * A null parentId returns null at once and leaves missingRelationship untouched. A null lookup
     * result stores the join in missingRelationship, and a later successful call does not clear
     * it.
     */
    public SyncState getParentTargetState(String fkDestHubTableName, final Node sourceNode, final String parentId, HsqlSyncJoin.SyncStateFilter filter) {
        if (parentId == null) {
            return null;
        }

        // Boxed so that null can mean the source node was not found; nodes are matched by
        // identity, and the first matching reference decides the hub flag.
        Boolean isSourceHub = null;
        for (NodeReference nodeRef : syncEvent.getSourceNodes()) {
            if (nodeRef.getNode() == sourceNode) {
                isSourceHub = nodeRef.isHub();
                break;
            }
        }
        if (isSourceHub == null) {
            throw new IllegalArgumentException("Could not find source Node from list " + getSyncEvent().getSourceNodes() + " corresponding to source Node " + sourceNode);
        }


        HsqlSyncJoin parentTableSyncJoin = getParentTableSyncJoin(fkDestHubTableName);
        SyncState result = parentTableSyncJoin.getOtherSyncState(parentId, isSourceHub, filter);
        if (result == null) {
            missingRelationship = parentTableSyncJoin;
        }
        return result;
    }

    /**
     * Get the parent sync join, using nodeConfiguration to lookup the node group metadata for the parent hub table.
     *
     * @param parentNameHub table name from which this table's parent in the NodeGroup relationship.
     * @return The join to the specified parent
     */
    public HsqlSyncJoin getParentTableSyncJoin(String parentNameHub) {
        NodeGroup parentGroup = nodeConfiguration.getNodeGroup(parentNameHub);

        // Candidates are the direct parent joins of the hub node behind this operation's target
        // join. The first one whose hub node is the same instance as the parent group's hub node
        // wins; if none matches, an IllegalArgumentException names the spoke node and the group.
        Collection<HsqlSyncJoin> destinationPotentialParents = nodeConfiguration.getDirectParentJoins(targetNode.getSyncJoin().getHubNodeRef().getNode());
        for (HsqlSyncJoin potentialParent : destinationPotentialParents) {
            if (parentGroup.getHubNode() == potentialParent.getHubNodeRef().getNode()) {
                return potentialParent;
            }
        }

        throw new IllegalArgumentException(targetNode.getSyncJoin().getSpokeNodeRef() + " does not depend on anything in group " + parentGroup);
    }

    public long getSyncId() {
        return syncEvent.getSyncId();
    }

    public abstract OperationType getOperationType();

    public boolean isWrite() {
        return write;
    }

    /**
     * Write and notification are exclusive: a false write flag means the operation is a
     * notification.
     */
    public boolean isNotification() {
        return !write;
    }

    public NodeConfiguration getNodeConfiguration() {
        return nodeConfiguration;
    }

    public void setIgnoreCleanup(boolean ignoreCleanup) {
        this.ignoreCleanup = ignoreCleanup;
    }

    public boolean isIgnoreCleanup() {
        return ignoreCleanup;
    }

    public abstract String getAuditLogDescription();

    /**
     * Falls back to a placeholder when there is no target state, then appends this object's own
     * toString.
     */
    public String toStringDebug() {
        return Optional.ofNullable(getState())
                .map(Object::toString)
                .orElse("<No target state>") + " / " + this;
    }

    // Marks cleanup as done and returns whether it had already been done
    boolean setDidCleanup() {
        // Lets a caller test and set in one call: only the first call returns false, so cleanup
        // proceeds only in that case.
        boolean result = didCleanup;
        didCleanup = true;
        return result;
    }

    public boolean didCleanup() {
        return didCleanup;
    }

    public void setAssociatedNotification(Operation associatedNotification) {
        this.associatedNotification = associatedNotification;
    }

    public Operation getAssociatedNotification() {
        return associatedNotification;
    }
}
