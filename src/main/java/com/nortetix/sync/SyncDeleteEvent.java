package com.nortetix.sync;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sync event for a deleted record.
 *
 */
public class SyncDeleteEvent extends SyncEvent {

    private final static Logger log = Logger.getLogger(SyncDeleteEvent.class.getName());

    private final long whenDeleted;

    /**
     * Creates a delete event for an existing SyncState of the given sourceNode.
     *
     */
    public SyncDeleteEvent(@NotNull NodeReference sourceNode, @NotNull SyncState state, long whenDeleted, @Nullable Engine.SyncRun syncRun) {
        // The state must be non-null, because the syncId is taken from it.
        super(Collections.singletonList(sourceNode), state, state.getSyncId(), syncRun);
        this.whenDeleted = whenDeleted;
    }

    public long getWhenDeleted() {
        return whenDeleted;
    }

    @Override
    OperationType getOperationType() {
        return OperationType.delete;
    }

    @NotNull
    @Override
    public SyncState getState() {
        return super.getState();
    }

    @Override
    String getNodeId() {
        return getState().getNodeId();
    }

    @Override
    boolean isExternalChange() {
        return true; // Deletes are always treated as external changes.
    }

    @Nullable
    @Override
    Optional<Operation> convertToOperation(Engine.SyncRun syncRun, NodeReference targetNode, SyncState targetState, boolean write) {
        // During initial sync, a missing target state is replaced by this event's own state,
        // without copying the modCount.
        if (targetState == null) {

            if (targetNode.getSyncJoin().isInitialSync()) {
                // During initial sync, this event's own state is used as the target state.
                targetState = getState();
            } else {
                // Outside of initial sync a target state is expected, so this is reported and skipped.
                log.warning("SyncDeleteEvent received a null targetState for convertToOperation. It will not be deleted. " + this);
                return Optional.empty();
            }
        } else {
            if (targetState.getNodeId() == null) {
                // We should never be called with a badly constructed targetState
                log.warning("SyncDeleteEvent received a targetState with a null nodeId for convertToOperation. It will not be deleted. " + this);
                return Optional.empty();
            }
            // Carries the source modCount onto the target state, as change events do.
            SyncState sourceState = getState(); // This wont be null in this context
            targetState = targetState.setModCount(sourceState.getModCount());

        }

        return Optional.of(new DeleteOperation(this, targetNode, targetState, getWhenDeleted(), write, syncRun.whichNodes));
    }

    // See base class for documentation
    @Override
    public SyncDeleteEvent replaceSyncState(SyncState replacementState) {
        // Only the first source node is kept. The constructor only ever creates one.
        return new SyncDeleteEvent(getSourceNodes().iterator().next(), replacementState, whenDeleted, getSyncRun());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncDeleteEvent that = (SyncDeleteEvent) o;
        // Equality and hash use the deletion time, the source nodes and the state.
        return whenDeleted == that.whenDeleted
                && Objects.equals(getSourceNodes(), that.getSourceNodes())
                && Objects.equals(getState(), that.getState());
    }

    @Override
    public int hashCode() {
        return Objects.hash(whenDeleted, getSourceNodes(), getState());
    }
}
