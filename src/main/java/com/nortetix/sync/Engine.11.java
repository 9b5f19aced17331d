package com.nortetix.sync;
import com.nortetix.data.IteratorComparator;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.misc.infrastructure.MemUtils;
import com.nortetix.shared.DebugTimer;

import java.io.File;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains most of the implementation of the
 * synchronization logic. It is responsible for reading data from
 * the various joins, and deciding what action to take.
 */
public abstract class Engine {

    private static final Logger log = Logger.getLogger(Engine.class.getName());

    /**
     * Holds the synchronization metadata for all tables in the current configuration.
     */
    private final HsqlJoinStore syncJoinStore;
    private final NodeConfiguration mainConfiguration;


    private final Map<Node, AccessibleCount> allAccessibleCounts;

    private final Logger auditLogger;

    private DebugTimer syncTimer;

    /**
     * count is the filtered total and may be null. getSyncObjects uses these totals only when
     * count and unfilteredCount are both non-null.
     */
    private static class AccessibleCount {
        @Nullable Long count;
        Long unfilteredCount;
        boolean filtered;

        public AccessibleCount(@Nullable Long count, boolean filtered, Long unfilteredCount) {
            this.count = count;
            this.filtered = filtered;
            this.unfilteredCount = unfilteredCount;
        }

        @Override
        public String toString() {
            return "AccessibleCount{" +
                    "count=" + count +
                    ", filtered=" + filtered +
                    '}';
        }
    }

    protected abstract void flagDatabaseForRecovery(Database database);

    public class SyncRun {

        private final ConcurrentMap<SyncEvent, Object> pendingEvents = new ConcurrentHashMap<>();

        private boolean headersOnly = false;



        @SuppressWarnings("unchecked")
        private void loadEventData(Map.Entry<NodeReference, Collection<SyncChangeEvent>> nodeReferenceAndSyncObjects, NodeGroup nodeGroup) throws DatabaseException, AbortException {
            NodeReference nodeRef = nodeReferenceAndSyncObjects.getKey();
            Collection<SyncChangeEvent> syncChangeEvents = nodeReferenceAndSyncObjects.getValue();
            if (syncChangeEvents.isEmpty()) {
                return;
            }
            if (syncChangeEvents.size() > 1) {
                Engine.this.logAndMarkTime(Level.CONFIG, "loadEventData called on " + nodeRef.getNode() + " with " + syncChangeEvents.size() + " requested events");
            }

            Node node = nodeRef.getNode();
            int maxBatch = node.getMaxGetSyncObjectsSize();
            // A maxBatch of -1 means the node cannot load event data. The events are left unloaded
            // and the method just logs and returns.
            if (maxBatch == -1) {
                String message = "loadEventData called, but " + node + " does not support that operation.";
                log.log(Level.INFO, message);
            } else {
                int recordsToFetch = syncChangeEvents.size();

                if (recordsToFetch <= maxBatch) {
                    nodeRef.loadEventData(syncChangeEvents, nodeGroup, Engine.this.getNodeConfiguration().isSkippingFieldsAllowed());
                } else {

                    Iterator<SyncChangeEvent> syncObjectIterator = syncChangeEvents.iterator();
                    // Events are sent in batches of at most maxBatch. For example, 250 events with
                    // a maxBatch of 100 go out as 100, 100 and 50. The shared iterator makes sure
                    // no event is sent twice.
                    for (int startingChunk = 0; startingChunk < recordsToFetch; ) {
                        // Interruption is checked once per batch, so a long load can be cancelled
                        // between round trips.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new AbortException("Thread was interrupted during loadEventData()", true);
                        }
                        int chunkSize = recordsToFetch - startingChunk;
                        chunkSize = Math.min(chunkSize, maxBatch);

                        Collection<SyncChangeEvent> tempObjs = new ArrayList<>(chunkSize);
                        while (syncObjectIterator.hasNext() && tempObjs.size() < chunkSize) {
                            SyncChangeEvent obj = syncObjectIterator.next();
                            tempObjs.add(obj);
                        }

                        if (!tempObjs.isEmpty()) {
                            nodeRef.loadEventData(tempObjs, nodeGroup, Engine.this.getNodeConfiguration().isSkippingFieldsAllowed());
                        }

                        startingChunk += chunkSize;
                    }

                }
            }
        }

        public ConcurrentMap<SyncEvent, Object> getPendingEvents() {
            return pendingEvents;
        }

        public void setHeadersOnly(boolean headersOnly) {
            this.headersOnly = headersOnly;
        }
    }

    private void waitForSyncJoinOperations(Collection<Future<?>> futures) {

    }

    /**
     * Connections are refreshed at most every five minutes (300,000 ms), and only when this method
     * happens to be called. The next deadline is measured from when the refresh finishes.
     */
    private long nextTickle = System.currentTimeMillis() + 300000;
    private void tickleDatabaseConnections() throws AbortException {
        if (System.currentTimeMillis() > nextTickle) {
            mainConfiguration.getHubDatabase().tickleConnections();
            for (Database spokeDb : mainConfiguration.getSpokeDatabases()) {
                spokeDb.tickleConnections();
            }
            nextTickle = System.currentTimeMillis() + 300000;
        }
    }

    /**
     * Determine if there is enough free RAM to continue operations. If there isn't,
     * garbage collection is attempted; if there still isn't enough free RAM after that, we throw.
     * @param operationDescription a brief description of the operation, for logging.
     * @param logLevel the level at which the memory check is logged.
     * @throws AbortException if memory stays critically low
     */
    public static void memoryCheck(String operationDescription, Level logLevel) throws AbortException {
        // The check asks for 100 MiB (104,857,600 bytes) of headroom. Headroom is maxMemory minus
        // used memory, so heap the JVM has not yet claimed still counts. For example, a 1,024 MB
        // max with 950 MB used leaves 74 MB, which fails.
        long requiredMemory = 100 * 1024 * 1024;

        // This makes at most three attempts. Runs 0 and 1 request garbage collection and pause one
        // second. Run 2 gives up. Once enough memory is found, the loop stops.
        for (int run = 0; run < 3; run++) {
            Runtime rt = Runtime.getRuntime();
            long usedMemory = rt.totalMemory() - rt.freeMemory();
            long totalAvailableMemory = rt.maxMemory() - usedMemory;
            String availMemString = new ByteLengthFormat().format(totalAvailableMemory);
            if (log.isLoggable(logLevel)) {
                log.log(logLevel, "Memory check: " + availMemString + " available memory for operation: " + operationDescription);
            }
            if (totalAvailableMemory < requiredMemory) {

                if (run == 2) {
                    // MessageFormat treats a doubled single quote as one literal quote. {0}
                    // receives the formatted available-memory string.
                    String message = "Cannot proceed with the sync because memory is critically low ({0} available). Consult the advanced MirrorSync documentation for the word ''OutOfMemory'' for recommendations on fixing this.";
                    // A failure while dumping the heap is only logged, so the AbortException below
                    // is still thrown.
                    try {
                        File dumpLocation = MemUtils.dumpHeap(null, true);
                        log.log(Level.INFO, "Memory dump was written to " + dumpLocation.getAbsolutePath());
                    } catch (Throwable t) {
                        log.log(Level.WARNING, "Could not generate memory dump", t);
                    }
                    throw new AbortException(MessageFormat.format(message, availMemString), false);
                } else {
                    log.warning("Free memory is very low (" + availMemString + "), running garbage collection");
                    System.gc();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * @param onlyIfExistsInSyncJoin if true, then we should skip any nodeIds that do not exist in the syncjoin. If false, then all ids in the nodeIds list will be populated with a sync object.
     */
    @SuppressWarnings("unchecked")
    private void getSyncObjects(NodeReference nodeRef, LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean onlyIfExistsInSyncJoin, boolean applyFilter, String reason) throws DatabaseException, AbortException {
        if (nodeIds.isEmpty()) {
            return;
        }

        syncTimer.markTime("getSyncObjects called with " + nodeIds.size() + " requested nodeIds");

        Node node = nodeRef.getNode();
        int maxBatch = node.getMaxGetSyncObjectsSize();
        if (maxBatch == -1) {
            String message = "getSyncObjects called, but " + node + " does not support that operation.";
            log.log(Level.SEVERE, message);
        } else {
            HsqlSyncJoin syncJoin = nodeRef.getSyncJoin();
            int recordsToFetch = nodeIds.size();
            AccessibleCount accessibleCount = allAccessibleCounts.get(nodeRef.getNode());
            boolean convertToFetchAll = false;
            // The 20% shortcut is used only when all count fields are known. Otherwise the chunked
            // per-ID fetch runs regardless of how many IDs are requested.
            if (accessibleCount != null && accessibleCount.count != null && accessibleCount.unfilteredCount != null) {
                // The filtered or unfiltered total is chosen to match applyFilter, so the ratio
                // compares like with like.
                long nodeCount = applyFilter ? accessibleCount.count : accessibleCount.unfilteredCount;
                nodeCount += nodeRef.getCountAdjustment();
                float syncObjectThreshold = 0.20F;
                // For example, a node count of 1,000 gives a threshold of 200. Requesting 201 IDs
                // switches to reading every record in one stream.
                convertToFetchAll = nodeIds.size() > (nodeCount * syncObjectThreshold);
                if (convertToFetchAll) {
                    log.info("Changing getSyncObjects to getModificationsSince with no timestamp threshold because we are fetching " + nodeIds.size() + " objects out of " + nodeCount + "; so it's more efficient");
                }
            }

            if (convertToFetchAll) {
                long start = System.currentTimeMillis();
                SyncObjectStream syncObjectStream = nodeRef.getModificationsSince(-1L, null, true, includeData, applyFilter);
                long duration = System.currentTimeMillis() - start;
                log.info("Estimated object count is " + syncObjectStream.getObjectCountEstimate() + "; fetched in " + duration + " milliseconds.");
                int loopCount = 0;
                while (syncObjectStream.hasNext()) {
                    loopCount++;
                    SyncObject syncObject = syncObjectStream.next();
                    String nodeID = syncObject.getNodeID();
                    // Only keys already present in nodeIds are overwritten; other streamed objects
                    // are discarded. Requested IDs that never appear in the stream keep whatever
                    // value they had.
                    if (nodeIds.containsKey(nodeID)) {
                        if (onlyIfExistsInSyncJoin) {
                            if (syncJoin.getSyncStateForNodeId(nodeID, nodeRef.isHub()) != null) {
                                nodeIds.put(nodeID, syncObject);
                            }
                        } else {
                            nodeIds.put(nodeID, syncObject);
                        }
                    }
                }
                log.info("Actual object count is " + loopCount + " objects");
            } else {
                Iterator<String> nodeIdIterator = nodeIds.keySet().iterator();
                // startingChunk advances by the full chunk size even when sync-join filtering
                // skips IDs. The inner loop keeps pulling IDs until the chunk is full, so every ID
                // is still visited by the end. Later passes may find nothing left.
                for (int startingChunk = 0; startingChunk < recordsToFetch; ) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new AbortException("Thread was interrupted during getSyncObjects()", true);
                    }
                    int chunkSize = recordsToFetch - startingChunk;
                    chunkSize = Math.min(chunkSize, maxBatch);

                    // The IDs go in with null values for nodeRef.getSyncObjects to work on.
                    // Whatever it leaves in this map is copied back to nodeIds. Updating existing
                    // keys keeps nodeIds' insertion order.
                    LinkedHashMap<String, SyncObject> tempMap = new LinkedHashMap<>(chunkSize);
                    while (nodeIdIterator.hasNext() && tempMap.size() < chunkSize) {
                        String id = nodeIdIterator.next();
                        // IDs with no sync state for this side are never sent. Their entries in
                        // nodeIds stay untouched.
                        if (onlyIfExistsInSyncJoin) {
                            if (syncJoin.getSyncStateForNodeId(id, nodeRef.isHub()) == null) {
                                continue;
                            }
                        }
                        tempMap.put(id, null);
                    }

                    if (!tempMap.isEmpty()) {
                        nodeRef.getSyncObjects(tempMap, includeData, applyFilter, reason);
                        nodeIds.putAll(tempMap);
                    }

                    startingChunk += chunkSize;
                }
            }
        }
    }

    public void rebuildSyncData(long lastSuccessfulSync) throws IllegalStateException {
        // -1 means there has never been a successful sync. It is stored as timestamp 0.
        if (lastSuccessfulSync == -1L) {
            lastSuccessfulSync = 0L;
        }

        log.warning("Rebuilding sync data");

        for (NodeGroup eachGroup : mainConfiguration.getNodeGroupsInSyncOrder()) {
            for (HsqlSyncJoin syncJoin : mainConfiguration.getJoinsForGroup(eachGroup)) {
                // Rebuilding is allowed only for joins that are still in their initial sync. Any
                // other join aborts the rebuild with IllegalStateException.
                if (!syncJoin.isInitialSync()) {
                    throw new IllegalStateException("SyncJoin " + syncJoin + " has been synced before; you can not rebuild it.");
                }

                List<SyncObject> hubObjects;
                {
                    Node node = syncJoin.getHubNodeRef().getNode();
                    setCurrentStatus("status.readingAllRecordsFromNode", new Object[]{node, eachGroup.getHubTableName()}, true);
                    try {
                        SyncObjectStream stream = syncJoin.getHubNodeRef().getModificationsSince(-1L, null, false, false, true);
                        int capacity = stream.getObjectCountEstimate();
                        // An estimate of -1 means the count is unknown, so the list starts empty
                        // and grows as needed.
                        if (capacity == -1) {
                            capacity = 0;
                        }
                        hubObjects = new ArrayList<>(capacity);
                        while (stream.hasNext()) {
                            SyncObject syncObject = stream.next();
                            // Objects without a node ID are dropped. The sort and the comparator
                            // below call compareTo on it and would fail on null.
                            if (syncObject.getNodeID() != null) {
                                hubObjects.add(syncObject);
                            }
                        }
                        // Both sides must be sorted by node ID, with the same ordering as the
                        // comparator passed to detectMissingItems. The comparison walks the two
                        // lists together and pairs records whose IDs are equal.
                        hubObjects.sort(Comparator.comparing(SyncObject::getNodeID));
                    } catch (UnsupportedOperationException e) {
                        hubObjects = Collections.emptyList();
                    } catch (Exception e) {
                        hubObjects = Collections.emptyList();
                        node.getDatabase().getDescription();
                        String message = "Couldn't read records in " + node + " in " + node.getDatabase().getDescription() + " because of an error reading from the database: " + e;
                        SQLException sqle = new SQLException(message, e);
                        log.log(Level.WARNING, message, e);
                        didWarningOccur(sqle, null);
                    }
                }
                List<SyncObject> spokeObjects;
                {
                    Node node = syncJoin.getSpokeNodeRef().getNode();
                    setCurrentStatus("status.readingAllRecordsFromNode", new Object[]{node, eachGroup.getHubTableName()}, true);
                    try {
                        SyncObjectStream stream = syncJoin.getSpokeNodeRef().getModificationsSince(-1L, null, false, false, true);
                        int capacity = stream.getObjectCountEstimate();
                        if (capacity == -1) {
                            capacity = 0;
                        }
                        spokeObjects = new ArrayList<>(capacity);
                        while (stream.hasNext()) {
                            SyncObject syncObject = stream.next();
                            if (syncObject.getNodeID() != null) {
                                spokeObjects.add(syncObject);
                            }
                        }
                        spokeObjects.sort(Comparator.comparing(SyncObject::getNodeID));
                    } catch (UnsupportedOperationException e) {
                        spokeObjects = Collections.emptyList();
                    } catch (Exception e) {
                        spokeObjects = Collections.emptyList();
                        String message = "Couldn't read records in " + node + " in " + node.getDatabase().getDescription() + " because of an error reading from the database: " + e;
                        SQLException sqle = new SQLException(message, e);
                        log.log(Level.WARNING, message, e);
                        didWarningOccur(sqle, null);
                    }
                }

                String etag = "RebuildSyncData";

                // An array is used so the anonymous comparator below can increment the counts,
                // since captured locals must be effectively final.
                int[] counts = new int[3]; // uniqueHub, uniqueSpoke, both

                int opCount = Math.max(hubObjects.size(), spokeObjects.size());

                Collection<Future<?>> resultFutures = new ArrayList<>(opCount * 4);

                new IteratorComparator<SyncObject, SyncObject>() {

                    @Override
                    protected boolean foundExtraItemA(SyncObject object) {
                        counts[0]++;
                        HsqlSyncJoin.SyncIdLookupResult lookupResult = syncJoin.fetchOrInsertSyncId(true, object.getCreationTimestamp(), object.getNodeID());
                        syncJoin.setHubDataOnly(lookupResult.syncId(), object.getNodeID(), object.getInsertOrder(), true, object.getModificationTimestamp(false), object.getCreationTimestamp(), etag, object.getModcount(), resultFutures);

                        return true;
                    }

                    @Override
                    protected boolean foundExtraItemB(SyncObject object) {
                        counts[1]++;
                        HsqlSyncJoin.SyncIdLookupResult lookupResult = syncJoin.fetchOrInsertSyncId(false, object.getCreationTimestamp(), object.getNodeID());
                        syncJoin.setSpokeDataOnly(lookupResult.syncId(), object.getNodeID(), Long.valueOf(object.getInsertOrder()), true, object.getModificationTimestamp(), object.getModcount(), etag, resultFutures);

                        return true;
                    }

                    @SuppressWarnings("ConstantConditions")
                    @Override
                    protected void foundMatchingItems(@NotNull SyncObject hubObject, @NotNull SyncObject spokeObject) {
                        counts[2]++;
                        // For a matched pair, the sync ID is keyed by the hub's creation timestamp
                        // and node ID. The modification and creation timestamps recorded come from
                        // the spoke object.
                        HsqlSyncJoin.SyncIdLookupResult lookupResult = syncJoin.fetchOrInsertSyncId(true, hubObject.getCreationTimestamp(), hubObject.getNodeID());
                        syncJoin.setHubAndSpokeData(true, lookupResult.syncId(), hubObject.getNodeID(), spokeObject.getNodeID(), hubObject.getInsertOrder(), spokeObject.getInsertOrder(), true, true, spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(), etag, etag, spokeObject.getModcount(), hubObject.getModcount(), resultFutures);
                    }
                }.detectMissingItems(hubObjects.iterator(), spokeObjects.iterator(), (a, b) -> a.getNodeID().compareTo(b.getNodeID()));

                log.info("There were " + hubObjects.size() + " objects in hub, and " + counts[0] + " of them were unique. There were " + spokeObjects.size() + " objects in the spoke, and " + counts[1] + " of them were unique. There were " + counts[2] + " objects that existed in both the hub and the spoke.");
                waitForSyncJoinOperations(resultFutures);
                // Each join gets its last-sync timestamp as soon as it is rebuilt. The store is
                // saved only once, after every group is done.
                syncJoin.setLastSyncTimestamp(lastSuccessfulSync, null, null, false);
            }
        }

        syncJoinStore.save(true);
    }

    Map<Integer, HsqlSyncJoin> hubPresyncJoins = null;

    @SuppressWarnings("ConstantConditions")
    void doHubPresyncIfNeeded() throws AbortException {

        // A null map means the presync has not run yet. After one success it is never repeated. A
        // failure leaves the map null, so the next call tries again.
        if (hubPresyncJoins == null) {
            logAndMarkTime(Level.INFO, "== Starting presync for initial sync ==");
            NodeConfiguration presyncConfig = new NodeConfiguration(mainConfiguration.getHubDatabase(), mainConfiguration.getConfigurationId(), syncJoinStore, mainConfiguration.getAdminLog(), auditLogger);
            // The presync pairs each hub with a FakeNode built from the hub node. Deletions are
            // ignored and the direction is noSync.
            presyncConfig.setInitialSyncMode(InitialSyncMode.eraseSpoke);
            for (NodeGroup group : mainConfiguration.getNodeGroups()) {
                boolean allSpokesAreEmpty = true;
                Node hubNode = group.getHubNode();
                for (Node spokeNode : group.getSpokeNodes()) {
                    boolean thisSpokeIsEmpty = spokeNode.isEmpty();
                    if (!thisSpokeIsEmpty) {
                        allSpokesAreEmpty = false;
                        break;
                    }
                }
                // Only groups with at least one non-empty spoke and at least one join still in
                // initial sync take part. A group with no spokes counts as all-empty and is left
                // out.
                if (!allSpokesAreEmpty) {
                    boolean isGroupInitialSync = mainConfiguration.getJoinsForGroup(group).stream().anyMatch(HsqlSyncJoin::isInitialSync);
                    if (isGroupInitialSync) {
                        FakeNode spokeNode = new FakeNode(hubNode);
                        presyncConfig.addGroup(group.getIdentifier(), hubNode, spokeNode);
                        presyncConfig.ignoreDeletions(spokeNode);
                        presyncConfig.setSyncDirection(spokeNode, SyncDirection.noSync);
                    }
                }
            }

            HashMap<Integer, HsqlSyncJoin> result = new HashMap<>(mainConfiguration.getNodeGroups().size());

            SyncRun syncRun = new SyncRun(presyncConfig);
            syncRun.presync = true;
            try {
                syncRun.doSync();
                for (HsqlSyncJoin syncJoin : presyncConfig.getAllSyncJoins()) {
                    // Each presync join copies the hub's insert-order tracking onto its spoke
                    // side. The joins are then stored by table ID.
                    syncJoin.setSpokeInsertOrderTracked(syncJoin.isHubInsertOrderTracked());
                    result.put(syncJoin.getTableId(), syncJoin);
                }
                log.info("== Presync finished ==");
            } catch (AbortException e) {
                log.log(Level.SEVERE, "Hub presync failed", e);
                throw e;
            } catch (Exception e) {
                log.log(Level.SEVERE, "Hub presync failed", e);
                throw new RuntimeException(e);
            }

            hubPresyncJoins = result;
        }
    }
}
