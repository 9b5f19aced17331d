package com.nortetix.sync;

import com.nortetix.data.MultiMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the events detected during a sync. Inserts are kept per source node, and updates and
 * deletes per sync id. When a second source makes a sync id a conflict, its list moves to
 * conflictsBySyncId. All public access goes through synchronized methods.
 */
class Changes {
    private static final Logger log = Logger.getLogger(Changes.class.getName());

    private final NodeConfiguration whichNodes;

    // I use linked hash map here so the order of iteration is the order of insertion
    private final Map<Long,List<SyncEvent>> conflictsBySyncId;
    /**
     * Holds only sync ids that have no conflict yet. A sync id is never in both this map and
     * conflictsBySyncId.
     */
    private final Map<Long,List<SyncEvent>> changesBySyncId;
    /**
     * The inner maps keep insertion order and are keyed by sync id, so a second insert with the
     * same sync id from the same node replaces the first.
     */
    private final Map<NodeReference,Map<Long,SyncEvent>> insertsByNode;
    /**
     * Raised once per insert added, and lowered by the number of inserts removed in
     * getInsertSyncEvents.
     */
    private final AtomicInteger insertCount = new AtomicInteger();

    /**
     * Key: The source node of the delete event
     * Value: All of the deletes for the corresponding NodeReference
     */
    private final MultiMap<NodeReference,String> deletedNodeIds = new MultiMap<>();

    private boolean didFilterUndoEvents = false;
    /**
     * Counts added events between memory checks.
     */
    private int memCheckCount = 0;
    /**
     * This map does not include Conflict events.
     * Does include both updates and deletes
     */
    private Map<NodeGroup, List<SyncEvent>> changesByNodeGroup;

    Changes(NodeConfiguration whichNodes) {
        this.whichNodes = whichNodes;
        this.conflictsBySyncId = new LinkedHashMap<>();
        this.changesBySyncId = new LinkedHashMap<>();
        this.insertsByNode = new HashMap<>(whichNodes.getNodeCount());
    }


    /**
     * Records a detected sync event. Inserts are grouped by their source node; updates and deletes are grouped by
     * sync id, and when events for the same sync id come from different sources they are moved to the list of
     * conflict events for that sync id. Changes from a write-only node other than inserts are marked to be undone.
     *
     * @param syncEvent Information on the change that was detected
     * @return true if the event was added, or false if the event was ignored
     */
    synchronized boolean addSyncEvent(final SyncEvent syncEvent) throws AbortException {
        // The per-group cache is built lazily from changesBySyncId, so any add must discard it.
        changesByNodeGroup = null;
        didFilterUndoEvents = false;
        long syncId = syncEvent.getSyncId();

        if (log.isLoggable(Level.FINE)) {
            log.fine("Detected change during sync: " + syncEvent);
        }

        // Only the first source node decides the direction and hub status. An event with no source
        // nodes throws here.
        NodeReference sourceNodeRef = syncEvent.getSourceNodes().get(0);
        Node sourceNode = sourceNodeRef.getNode();
        SyncDirection syncDirection = whichNodes.getSyncDirection(sourceNode);
        boolean externalChange = syncEvent.isExternalChange();

        /*
         * The only changes allowed on a write only node are inserts. Updates and deletes that originate there
         * are undone.
         */
        if (syncDirection == SyncDirection.writeOnlyStrict) {
            // Only external non-insert changes are undone. Inserts from this node sync normally.
            if (externalChange && syncEvent.getOperationType() != OperationType.insert) {
                log.warning("Will undo change because it originated in a write-only node: " + syncEvent);
                syncEvent.setUndo(true);
            }
       }
       else if (syncDirection == SyncDirection.writeOnlyRelaxed) {
            // -- do nothing different - just sync normally.
        }
        else if (syncDirection == SyncDirection.noSync) {
            // potentially useful for warning on metrics about nodes that we are ignoring changes for.
        }

        boolean addEvent;
        if (externalChange) {
            addEvent = true;
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, syncEvent.getOperationType() + " detected: " + syncEvent);
            }
        }
        else if (whichNodes.shouldTreatAsExternalChange(syncEvent)) {
            /*
            In recovery mode, treat the delete and update events as change events for syncing to other nodes,
            even though they are not an external change.
             */
            addEvent = true;
            log.info("Non-external change was treated as external because we are in recovery mode: " + syncEvent);
        }
        else {
            addEvent = false;
            if (log.isLoggable(Level.FINE)) {
                log.fine("Ignored this operation because etags did not change: " + syncEvent);
            }
        }

        @Nullable SyncState state = syncEvent.getState();

        // If state is null, that is only for insert operations.
        if (syncEvent.getOperationType() != OperationType.insert && state == null) {
            throw new IllegalStateException("SyncEvent " + syncEvent + " has a null state, which is only supposed to happen for insert " +
                    "events");
        }

        if (addEvent) {
            // Once a sync id has a conflict list, all further events for it go to that list.
            List<SyncEvent> conflictsList = conflictsBySyncId.get(syncId);

            if (state != null && syncEvent.getOperationType() != OperationType.insert) // This is an update or delete
            {
                if (conflictsList == null) // no conflicts of this syncId found yet
                {
                    List<SyncEvent> changeEvents = changesBySyncId.get(syncId);
                    if (changeEvents == null) {
                        // The first event for a sync id is stored even if it is an undo.
                        changeEvents = new ArrayList<>(1);
                        changesBySyncId.put(syncId, changeEvents);
                        changeEvents.add(syncEvent);
                    } else if (!syncEvent.isUndo()) {
                        // Stored undo events give way to a real change. If that empties the list,
                        // the new event is stored with no conflict.
                        changeEvents.removeIf(SyncEvent::isUndo);
                        boolean isConflict = false;
                        if (!changeEvents.isEmpty()) {
                            // Relies on SyncEvent.equals to detect repeats.
                            if (!sourceNodeRef.isHub() && changeEvents.stream().anyMatch(p -> p.equals(syncEvent))) {
                                // Do not add the same spoke event twice, but hub updates go through.
                                addEvent = false;
                            } else {
                                if (sourceNodeRef.isHub()) {
                                    // A hub event conflicts with any existing spoke event, but not with other hub events.
                                    for (SyncEvent event : changeEvents) {
                                        isConflict = !event.getSourceNodes().get(0).isHub();
                                        if (isConflict) {
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // A spoke event conflicts with events from other nodes or with multi-source events
                                    isConflict = changeEvents.stream().anyMatch(p -> {
                                        // Node identity, not equality, decides whether the sources
                                        // differ.
                                        return p.getSourceNodes().size() > 1 || syncEvent.getSourceNodes().size() > 1
                                                || p.getSourceNodes().get(0).getNode() != syncEvent.getSourceNodes().get(0).getNode()
                                                ;
                                    });
                                }

                                // Two deletions of the same record are not a conflict
                                if (isConflict && syncEvent instanceof SyncDeleteEvent) {
                                    // A delete against an existing delete is not a conflict, but a
                                    // delete against an update still is.
                                    for (SyncEvent event : changeEvents) {
                                        if (event instanceof SyncDeleteEvent) {
                                            isConflict = false;
                                            break;
                                        }
                                    }
                                }
                            }

                        }

                        if (addEvent) {
                            changeEvents.add(syncEvent);

                            if (isConflict) {
                                // A larger list is only logged here.
                                if (changeEvents.size() > 2) {
                                    log.log(Level.WARNING, "Changes: Expected changeEvents size to be 2, but it was %d. conflictEvents: %s".formatted(changeEvents.size(), changeEvents), new Exception("Stack trace only"));
                                }

                                // The same list object moves between maps. put returns the
                                // previous mapping, which is null here, so conflictsList stays
                                // null and the trimming below is skipped for this call.
                                conflictsList = conflictsBySyncId.put(syncId, changeEvents);
                                changesBySyncId.remove(syncId);
                            }
                        }
                    }

                    // Recorded whenever no conflict list existed, including repeated spoke deletes
                    // and deletes that just became conflicts.
                    if (syncEvent.getOperationType() == OperationType.delete) {
                        deletedNodeIds.addValue(sourceNodeRef, syncEvent.getNodeId());
                    }
                } else if (!syncEvent.isUndo()) // Adding to an existing list - we know it's a conflict
                {
                    if (syncEvent instanceof SyncDeleteEvent) {
                        // A deletion is only added if the conflict list does not already contain one.
                        boolean didFindDeletion = false;
                        // Only the first delete in the list is examined. If it came through the
                        // same sync join, it is marked notify-only. The new delete is never added
                        // when one already exists.
                        for (SyncEvent event : conflictsList) {
                            if (event instanceof SyncDeleteEvent) {
                                if (!event.getSourceNodes().isEmpty()) {
                                    if ((event.getSourceNodes().get(0)).getSyncJoin() == sourceNodeRef.getSyncJoin())
                                        event.setNotifyOnly(true);
                                }
                                didFindDeletion = true;
                                break;
                            }
                        }

                        if (!didFindDeletion)
                            conflictsList.add(syncEvent);
                    }
                    else
                        conflictsList.add(syncEvent);
                }
                if (conflictsList != null) {
                    // Trims the list to the first hub event and the first spoke event in insertion
                    // order. For example, [spokeA, hub1, spokeB, hub2] becomes [spokeA, hub1].
                    if (conflictsList.size() > 2) {
                        // Keep only the first hub event and the first spoke event
                        Iterator<SyncEvent> it = conflictsBySyncId.get(syncId).iterator();
                        boolean foundHub = false;
                        boolean foundFirstSpoke = false;
                        while (it.hasNext()) {
                            SyncEvent event = it.next();
                            Node node = event.getSourceNodes().get(0).getNode();
                            if (node.isHub()) {
                                if (foundHub)
                                    it.remove();
                                else
                                    foundHub = true;
                            } else {
                                if (foundFirstSpoke)
                                    it.remove();
                                else
                                    foundFirstSpoke = true;
                            }
                        }
                    }

                    log.config("Detected conflict: " + conflictsList);
                }
            } else // This is an insert
            {
                // Inserts never conflict; they are kept per source node reference.
                Map<Long,SyncEvent> submap = insertsByNode.computeIfAbsent(sourceNodeRef, k -> new LinkedHashMap<>());
                insertCount.incrementAndGet();
                submap.put(syncId, syncEvent);
            }

            // Every 1000 events that reach this point trigger a memory check.
            if (++memCheckCount >= 1000) {
                memCheckCount = 0;
                Engine.memoryCheck("Adding events to change list", Level.FINE);
            }
        }

        // Returns false for ignored non-external changes and for repeated spoke events.
        return addEvent;
    }

    public int getInsertCount() { return insertCount.get(); }

    private static void dumpMapToFile(Map<?, ?> mapToDump, String pathToFile) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(pathToFile));

            for (Map.Entry<?, ?> entry : mapToDump.entrySet()) {
                writer.write(entry.getKey() + " -> " + entry.getValue());
                writer.newLine();
            }

            writer.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the cached list itself, not a copy, and never includes conflicts. A group with no
     * changes gets an immutable empty list.
     */
    public synchronized List<SyncEvent> getUpdateDeleteSyncEvents(NodeGroup nodeGroup) {
        processChangeLists();

        List<SyncEvent> result = changesByNodeGroup.get(nodeGroup);
        if (result == null) {
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Returns a live view, so conflicts added later through addSyncEvent appear in it.
     */
    synchronized Collection<List<SyncEvent>> getConflictEvents() {
        Collection<List<SyncEvent>> result = this.conflictsBySyncId.values();

        if (log.isLoggable(Level.FINE))
            log.fine("All conflict events: " + result);

        return result;
    }

    // Groups the non-conflicting changes by the node group of their source node
    private void processChangeLists() {
        // Rebuilt only after addSyncEvent has cleared the cache.
        if (changesByNodeGroup == null) {
            changesByNodeGroup = new HashMap<>();

            for (List<SyncEvent> events: changesBySyncId.values()) {
                for (SyncEvent event : events) {
                    NodeReference ref = event.getSourceNodes().get(0);
                    NodeGroup group = ref.getNodeGroup();

                    List<SyncEvent> sublist = changesByNodeGroup.computeIfAbsent(group, k -> new ArrayList<>());
                    sublist.add(event);
                }
            }
        }
    }

    /**
     * Returns a copy. With remove set, the node's inserts are cleared and the count is lowered by
     * the number returned.
     */
    public synchronized List<SyncEvent> getInsertSyncEvents(NodeReference nodeRef, boolean remove) {
        List<SyncEvent> result;
        Map<Long,SyncEvent> insertsMap = insertsByNode.get(nodeRef);
        if (insertsMap == null) {
            result = Collections.emptyList();
        }
        else {
            result = new ArrayList<>(insertsMap.values());

            if (remove) {
                insertsMap.clear();
                insertCount.addAndGet(result.size() * -1);
            }
            if (log.isLoggable(Level.FINE))
                log.fine("Insert SyncEvents for " + nodeRef + ": " + result);
        }

        return result;
    }

    private void simplifyChangeList(List<SyncEvent> events) {
        boolean allDeletions = true;
        for (SyncEvent event : events) {
            if (event.getOperationType() != OperationType.delete) {
                allDeletions = false;
                break;
            }
        }

        if (allDeletions) {
            // Only the first of several deletions is kept
            SyncEvent firstDeletion = events.get(0);
            events.clear();
            events.add(firstDeletion);
        }
    }

    /**
     *
     * @param whichNode The nodereference relating to the node that contains deletes to fetch
     * @return The list of node ids that were deleted.
     */
    public synchronized List<String> getDeletedNodeIds(NodeReference whichNode) {
        // Returns a read-only view, so callers cannot change the stored deletes.
        List<String> list = (List<String>) deletedNodeIds.get(whichNode);
        if (list == null)
            return Collections.emptyList();
        else
            return Collections.unmodifiableList(list);
    }

}
