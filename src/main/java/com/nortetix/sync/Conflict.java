/*
 * Holds the events that disagree about one sync id and gives each a modification timestamp, fixed
 * once when the conflict is built. It also collects every distinct node reference those events
 * came from. A ConflictResolver later calls setWinner; until then getWinner returns null and
 * isUnresolved is true. Lookups by database identifier scan the collected references.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Conflict
{
    private static final Logger log = Logger.getLogger(Conflict.class.getName());

    @NotNull
    private final Long syncId;
    @NotNull
    private final List<ConflictElement> conflictingElements;
    @NotNull
    private final List<NodeReference> nodes;
    private SyncEvent winner;			// event that will be synced

    public Conflict(@NotNull List<SyncEvent> conflictingEvents)
    {
        // The check runs only with assertions enabled. An empty list fails on get(0) either way.
        assert (assertAllEventsHaveSamesyncId(conflictingEvents));
        syncId = conflictingEvents.get(0).getSyncId();
        conflictingElements = new LinkedList<>();
        // Any size other than two is only logged with a stack trace; every event still becomes an
        // element.
        if (conflictingEvents.size() != 2) {
            log.log(Level.WARNING, "Conflict constructor: Expected conflictingEvents size to be 2, but it was %d. conflictEvents: %s".formatted(conflictingEvents.size(), conflictingEvents), new Exception("Stack trace only"));

        }

        for (SyncEvent event : conflictingEvents) // for each conflict event:
        {
            conflictingElements.add(new ConflictElement(event, modstampForSyncEvent(event)));
        }

        // The set drops references shared by several events, so each node appears once, in no set
        // order.
        Set<NodeReference> tempJoins = new HashSet<>(conflictingEvents.size());
        for (SyncEvent event: conflictingEvents) {
            tempJoins.addAll(event.getSourceNodes());
        }
        nodes = new ArrayList<>(tempJoins);
    }

    /**
     * Deletes use their deletion time. A single-source hub update asks the hub's sync join for the
     * time recorded for its etag. If neither gives a value, change events fall back to their sync
     * object's timestamp and other events get 0.
     */
    private static long modstampForSyncEvent(SyncEvent event) {

        Long result = null;

        NodeReference sourceNode = event.getSourceNodes().get(0);

        if (event instanceof SyncDeleteEvent) {
            SyncDeleteEvent de = (SyncDeleteEvent) event;
            result = de.getWhenDeleted();
        }
        else if (sourceNode.isHub() && event.getOperationType() == OperationType.update && event.getSourceNodes().size() == 1) {
            result = sourceNode.getSyncJoin().getModificationTimestampForHubEtag(event.getSyncId(), ((SyncChangeEvent)event).getSyncObjectEtag());
        }

        if (result == null) {
            // Fall back to the modification timestamp of the sync object, or 0 if there is none
            if (event instanceof SyncChangeEvent) {
                result = ((SyncChangeEvent)event).getSyncObject().getModificationTimestamp();
            }
            else {
                result = 0L;
            }
        }


        return result;
    }

    @NotNull
    public List<ConflictElement> getConflictingElements()
    {
        return Collections.unmodifiableList(conflictingElements);
    }

    @NotNull
    public Long getSyncId()
    {
        return syncId;
    }

    /**
     * Note: This value can be null until the conflict is resolved by a conflict resolver.
     * @return The event that will be SYNCED
     */
    @Nullable
    public SyncEvent getWinner()
    {
        return winner;
    }

    /**
     * @param winner The winning event.
     */
    public void setWinner(@NotNull final SyncEvent winner)
    {
        this.winner = winner;
    }

    /**
     * Returns the first node whose database identifier equals the argument under Objects.equals,
     * so null matches a null identifier; null if none match.
     */
    public NodeReference getSyncJoinWithDatabaseId(final Object databaseId)
    {
        for (NodeReference node : this.nodes) {
            if (Objects.equals(node.getNode().getDatabase().getDatabaseIdentifier(), databaseId)) {
                return node;
            }
        }

        return null;
    }

    @NotNull
    public List<NodeReference> getNodes()
    {
        // Hands out the internal list itself, not a copy, so edits by callers change this
        // conflict.
        return nodes;
    }

    @Override
    public String toString()
    {
        return "Conflict between " + conflictingElements + " for syncId " + this.syncId + " with winner " + winner;
    }

    private boolean assertAllEventsHaveSamesyncId(List<SyncEvent> events)
    {
        long firstsyncId = events.get(0).getSyncId();
        for (SyncEvent event : events)
        {
            if (event.getSyncId() != firstsyncId)
                return false;
        }
        return true;
    }

    /**
     * Stays true until setWinner is called, since the constructor never sets a winner.
     */
    public boolean isUnresolved()
    {
        return winner == null;
    }
}
