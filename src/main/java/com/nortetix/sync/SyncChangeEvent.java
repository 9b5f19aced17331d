package com.nortetix.sync;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event that carries one SyncObject to be written to other nodes. It comes either from a source
 * node's change, or from a conflict, where the object is synthetic and has no real eTag.
 */
public class SyncChangeEvent extends SyncEvent {

    private final static Logger log = Logger.getLogger(SyncChangeEvent.class.getName());


    /**
     * This is a special constant used as the eTag of a SyncChangeEvent derived from a conflict, where there is no
     * real 'eTag' for the object.
     *
     */
    static final String SYNTHETIC_EVENT_FROM_CONFLICT = "NoETagBecauseItIsSyntheticEventFromConflict";

    private final SyncObject syncObject;

    private final OperationType operationType;

    private final boolean sourceNodeContentsAreIdentical;

    private String syncObjectEtag;

    SyncChangeEvent(NodeReference sourceNode, @Nullable SyncState state, long syncId, @NotNull SyncObject syncObject, Engine.SyncRun syncRun, OperationType operationType) {
        // A single source node, and the contents are never marked identical on this path.
        this(Collections.singletonList(sourceNode), state, syncId, syncObject, syncRun, operationType, false);
    }

    private SyncChangeEvent(@NotNull List<NodeReference> sourceNodes, @Nullable SyncState state, long syncId, @NotNull SyncObject syncObject, Engine.SyncRun syncRun, OperationType operationType, boolean sourceNodeContentsAreIdentical) {
        super(sourceNodes, state, syncId, syncRun);
        this.syncObject = syncObject;
        this.operationType = operationType;
        this.sourceNodeContentsAreIdentical = sourceNodeContentsAreIdentical;
    }

    /**
     * Conflict constructor. The state is null, so isExternalChange always returns true. The
     * operation is always an update, and the SyncObject is built with the current time,
     * SYNTHETIC_EVENT_FROM_CONFLICT as its eTag and -1 counts.
     */
    public SyncChangeEvent(@NotNull List<NodeReference> sourceNodes, long syncId, @NotNull Object data, Engine.SyncRun syncRun, boolean sourceNodeContentsAreIdentical) {
        super(sourceNodes, null, syncId, syncRun);
        this.sourceNodeContentsAreIdentical = sourceNodeContentsAreIdentical;
        // Take care - we won't get a SyncObject from a conflict, we should just get the data property of the
        // SyncObject that conflicted
        if (data instanceof SyncObject)
            throw new IllegalArgumentException("A SyncObject was received as the data parameter for a conflict - it should just be the data() propery of that SyncObject.");

        // Create a 'temp' SyncObject out of the data for a conflict using the "special" ETag
        this.syncObject = new SyncObject(data, System.currentTimeMillis(), -1, null, SYNTHETIC_EVENT_FROM_CONFLICT, -1, -1);
        // A conflict is always treated as an update
        this.operationType = OperationType.update;
    }

    public SyncObject getSyncObject() {
        return syncObject;
    }

    /**
     * A state modCount of -1 never counts as a match, so the eTag comparison decides. That
     * comparison throws IllegalStateException if the SyncObject has no eTag.
     */
    @Override
    boolean isExternalChange() {
        SyncState state = getState();

        // No state is known, e.g. for an event created from a conflict
        if (state == null)
            return true; // Always an external change since we don't even know if we have the state

        // If the mod count hasn't changed, we don't have a change
        if ((state.getModCount() != -1) && (state.getModCount() == syncObject.getModcount()))
            return false;

        // Otherwise, it is a change if the state's eTag differs from the syncObject's eTag.
        return !state.getEtag().equals(getSyncObjectEtag());
    }

    /**
     * The eTag is read once and cached. Later changes to the SyncObject's eTag are not seen by
     * this event.
     */
    public String getSyncObjectEtag() {
        if (syncObjectEtag == null) {
            syncObjectEtag = syncObject.getEtag();
            if (syncObjectEtag == null)
                throw new IllegalStateException("syncObject is returning null for getEtag()");
        }
        return syncObjectEtag;
    }

    @Override
    OperationType getOperationType() {
        return operationType;
    }

    @Override
    String getNodeId() {
        return syncObject.getNodeID();
    }

    public boolean isSourceNodeContentsAreIdentical() {
        return sourceNodeContentsAreIdentical;
    }


    /**
     * The target state takes the source state's modCount before the operation is built. Without a
     * source state, the target state is passed on unchanged.
     */
    @Override
    Optional<Operation> convertToOperation(Engine.SyncRun syncRun, NodeReference targetNode, @Nullable SyncState targetState, boolean write) {
        SyncState sourceState = getState();

        // We set the modCount we want on this targetState, taken from the ModCount of the sourceState, if we have a sourceState
        if ((sourceState != null) && (targetState != null))
            targetState = targetState.setModCount(sourceState.getModCount());

        WriteOperation operation = new WriteOperation(this, targetNode, targetState, write, null, syncRun.whichNodes);

        // The source counts as the hub only when it is the one and only source node. With several
        // source nodes, spoke existence is checked instead.
        boolean isSourceHub = (getSourceNodes().size() == 1) && getSourceNodes().get(0).isHub();

        // If we have a source state that says the record does not exist on the side the event came from,
        // we expect the write to be an insert.
        if ((sourceState != null) &&
                ((isSourceHub && !sourceState.isExistsOnHub()) || (!isSourceHub && !sourceState.isExistsOnSpoke()))) {
            operation.setExpectInsert(true);
        }

        return Optional.of(operation);
    }

    // See base class for documentation
    @Override
    public SyncChangeEvent replaceSyncState(SyncState replacementState) {
        // Only the state changes. The identical-contents flag and the operation type carry over.
        return new SyncChangeEvent(getSourceNodes(), replacementState, getSyncId(), syncObject, getSyncRun(), operationType, sourceNodeContentsAreIdentical);
    }

    /**
     * Calls free() with the syncObject's data on each source node, then does the base cleanup.
     *
     */
    @Override
    void doCleanup(@Nullable final Collection<Future<?>> resultFutures) {
        // A throw from one node's free() stops the loop, so later source nodes are not freed. It
        // is caught so that the base cleanup below always runs.
        try {
            for (NodeReference nodeReference : getSourceNodes())
                nodeReference.getNode().free(syncObject.getData());
        } catch (Throwable t) {
            log.log(Level.WARNING, "Error occurred when calling free() on node for "
                    + this, t);
        }
        super.doCleanup(resultFutures);
    }

    @Override
    public String toString() {
        return "SyncChangeEvent{" +
                "syncObject=" + syncObject +
                ", operationType=" + operationType +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncChangeEvent that = (SyncChangeEvent) o;
        // Only the SyncObject and the operation type are compared. Source nodes, state and syncId
        // are ignored, and hashCode matches this.
        return Objects.equals(syncObject, that.syncObject) &&
                operationType == that.operationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(syncObject, operationType);
    }
}
