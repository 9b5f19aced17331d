package com.nortetix.sync;

import com.nortetix.core.AppSettings;
import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.MultiMap;
import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import org.jetbrains.annotations.Nullable;

public abstract class Engine {

    /**
     * Counts per hub table are updated from several threads, so every access is synchronized. With
     * armed 5 and rewritten 3, toString reports 2 as not written.
     */
    static class ForeignKeyTally {
        private int armed, rewritten;

        synchronized void countArmed() {
            armed++;
        }

        synchronized void countRewritten() {
            rewritten++;
        }

        @Override
        public synchronized String toString() {
            return armed + " operations had an unresolved foreign key (" + rewritten + " re-written on the second pass, " + (armed - rewritten) + " not written)";
        }
    }


    private static final Map<String, SyncLockInfo> syncJoinLocks = new HashMap<String, SyncLockInfo>();
    private final static Logger log = Logger.getLogger(Engine.class.getName());

    private final HsqlJoinStore syncJoinStore;

    private final AtomicInteger temporarySyncIds = new AtomicInteger(-1);
    private final List<Exception> fatalWriteExceptions = new LinkedList<Exception>();
    private final Map<Node, AccessibleCount> allAccessibleCounts;
    private final Set<HsqlSyncJoin> connectedJoins = new LinkedHashSet<HsqlSyncJoin>();
    private volatile boolean lowMem = false;
    private Long syncStartTimestamp = null;

    private DebugTimer syncTimer;
    private int additionalSyncCount = 0;
    private ExecutorService deletionScanTasks;
    private String syncDescription = "";
    private OperationsSummary operationSummary = null;

    private final Object prog_Lock = new Object();
    private BoundedRangeModel prog_RangeModel = null;
    private Long prog_WriteStartTimestamp = null;
    private Integer prog_maxForGroup = null; // the maximum progress for the CURRENT NODEGROUP
    private int prog_finishedPreviousGroups = 0; // number of completed operations for all PREVIOUS NODEGROUPS
    private byte[] emergencyBuffer;
    private boolean showProgress = true;
    private final AtomicInteger prog_maxForGroupEstimate = new AtomicInteger(0);
    private final AtomicInteger prog_finishedForGroup = new AtomicInteger(0);
    private volatile boolean syncFinished = false;

    public boolean isSyncFinished() {
        return syncFinished;
    }

    static class RecordProcessMeta {
        boolean didFlush = false;
        RecordProcessType type;
        long getSyncStateTimeNanos;
    }

    /**
     * Equality uses node and syncId, so a second request for the same pair finds the first one.
     */
    private record CorrectionKey(Node node, long syncId) {}

    private static final class CorrectionRequest {
        final NodeReference damagedNode;
        final long syncId;
        final Object ownData;
        private final Map<NodeReference, String> counterpartNodeIds = new LinkedHashMap<>();

        CorrectionRequest(NodeReference damagedNode, long syncId, Object ownData) {
            this.damagedNode = damagedNode;
            this.syncId = syncId;
            this.ownData = ownData;
        }

        /**
         * The first nodeId recorded for a reference is kept; later ones for the same reference are
         * ignored.
         */
        synchronized void addCounterpart(NodeReference nodeRef, String nodeId) {
            counterpartNodeIds.putIfAbsent(nodeRef, nodeId);
        }

        /**
         * Returns a copy in insertion order, so callers can iterate while other threads keep
         * adding.
         */
        synchronized Map<NodeReference, String> counterparts() {
            return new LinkedHashMap<>(counterpartNodeIds);
        }
    }


    public class SyncRun {

        private final List<NodeGroup> nodeGroupsInSyncOrder;

        private final List<NodeGroup> nodeGroupsInReverseSyncOrder;

        private final Changes changes;

        final Set<HsqlSyncJoin> readAgainJoins = new HashSet<HsqlSyncJoin>(syncJoinStore.getAllActiveJoins().size());

        final List<Operation> secondPassOperations = new LinkedList<Operation>();

        // Per hub table counts of operations that had an unresolved foreign key.
        final Map<String, ForeignKeyTally> foreignKeyTallies = new ConcurrentHashMap<>();

        /**
         * One tally per hub table name; computeIfAbsent creates it on first use, even under
         * concurrent callers.
         */
        private ForeignKeyTally tallyFor(Operation op) {
            return foreignKeyTallies.computeIfAbsent(op.getTargetNode().getNodeGroup().getHubTableName(),
                    name -> new ForeignKeyTally());
        }

        // Correction pass state
        private final Map<CorrectionKey, CorrectionRequest> correctionRequests = new ConcurrentHashMap<>();
        private final Set<CorrectionKey> insertedCopies = ConcurrentHashMap.newKeySet();
        private final Map<Operation, Boolean> correctionChanged = new ConcurrentHashMap<>();
        private final Set<Operation> correctionsRefused = ConcurrentHashMap.newKeySet();
        private final AtomicInteger correctionsWritten = new AtomicInteger();

        final Set<String> initialSyncNodeNames = new HashSet<>();


        final boolean singleThreadedReads = true;
        /**
         * Read once when the run is created; a later change to lowMem does not affect this run.
         */
        final boolean singleThreadedDeletionScanning = lowMem;

        final MultiMap<NodeReference, Operation> operationsByNode = new MultiMap<NodeReference, Operation>();

        boolean didWriteToHub = false;
        boolean isAdditionalSyncNeeded = false;

        final NodeConfiguration whichNodes;

        private final ConcurrentMap<SyncEvent, Object> pendingEvents = new ConcurrentHashMap<SyncEvent, Object>();

        public boolean presync = false;
        private boolean headersOnly = false;
        

        private SyncRun(NodeConfiguration whichNodes) {
            this.whichNodes = whichNodes;
            nodeGroupsInSyncOrder = this.whichNodes.getNodeGroupsInSyncOrder();
            // The reverse list is a separate copy, so reversing it leaves the sync-order list
            // untouched.
            ArrayList<NodeGroup> nodeGroupsInReverse = new ArrayList<NodeGroup>(nodeGroupsInSyncOrder);
            Collections.reverse(nodeGroupsInReverse);

            nodeGroupsInReverseSyncOrder = nodeGroupsInReverse;
            changes = new Changes(whichNodes);
        }

        public void doSync() throws DatabaseException, AbortException {

            // Every delete event and delete state created in this run uses this start time.
            syncStartTimestamp = System.currentTimeMillis();

            /////////////////////////////////////////////
            // First, figure out if anyone else is connected.

            syncTimer.markTime("Getting syncJoinLocks");

            Map<String, SyncLockInfo> lockedJoins = new HashMap<String, SyncLockInfo>();
            // Identity keys are used, since each lock object stands for one key; later spokes on
            // the same key overwrite the database entry.
            Map<SyncLockInfo, Database> lockInfoToDatabase = new IdentityHashMap<SyncLockInfo, Database>(nodeGroupsInSyncOrder.size() * 2);

            synchronized (syncJoinLocks) {

                for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {

                    for (Node spokeNode : eachGroup.getSpokeNodes()) {
                        Node hubNode = eachGroup.getHubNode();
                        // The key combines hub node, spoke node and the hub database's sync store,
                        // so only syncs over exactly this triple exclude each other.
                        String lookupKey = HsqlJoinStore.identifierFor(hubNode) + "~" + HsqlJoinStore.identifierFor(spokeNode);
                        lookupKey += "~" + whichNodes.getHubDatabase().getSyncStoreIdentifier();

                        // Lock objects are created on demand and kept in the static map across
                        // runs and Engine instances. Entries are never removed here, so every
                        // later sync on the same key shares the same lock.
                        SyncLockInfo lockInfo = syncJoinLocks.get(lookupKey);

                        if (lockInfo == null) {
                            lockInfo = new SyncLockInfo(new ReentrantReadWriteLock().writeLock());
                            syncJoinLocks.put(lookupKey, lockInfo);
                        }

                        lockInfoToDatabase.put(lockInfo, spokeNode.getDatabase());

                        lockedJoins.put(lookupKey, lockInfo);
                    }
                }
            }

            try {
                syncTimer.markTime("Checking exclusive access to syncJoinLocks");

                try {

                    for (Map.Entry<String, SyncLockInfo> entry : lockedJoins.entrySet()) {

                        SyncLockInfo syncLockInfo = entry.getValue();

                        // tryLock does not wait, so a second sync on the same hub/spoke/store key
                        // fails at once instead of queueing. If it fails partway through, the
                        // locks already taken are released by the outer finally.
                        if (!syncLockInfo.lockObject.tryLock()) {
                            log.warning("syncJoinLocks: " + lockedJoins.keySet());
                            throw new DatabasesInUseException("Another sync is currently running between the same set of databases. "
                                    + "This usually either means that 1) a sync was running, and then retried from the same device, which is not a serious "
                                    + "problem (just try again in a few minutes, or stop and start MirrorSync), or 2) multiple devices share the same databaseId, "
                                    + "which is a serious problem. " + "Running sync: " + syncLockInfo.syncDescription);
                        }

                        // The description names the spoke database and the start time. A sync
                        // blocked on this lock shows it in its error message.
                        syncLockInfo.syncDescription = lockInfoToDatabase.get(syncLockInfo).getDescription() + ". Sync started at "
                                + new SimpleDateFormat("MMM d yyyy, h:mm:ss a z").format(new Date());
                    }

                } finally {
                    // The map is only needed to build descriptions, so it is dropped once all
                    // locks are taken.
                    lockInfoToDatabase = null;
                }

                // Released if we run out of memory
                emergencyBuffer = new byte[5242880];

                try {

                    // Progress counters are reset under prog_Lock because progress readers use the
                    // same lock.
                    synchronized (prog_Lock) {
                        showProgress = true;
                        prog_finishedForGroup.set(0);
                        prog_maxForGroupEstimate.set(0);
                        prog_maxForGroup = null;
                        prog_WriteStartTimestamp = System.currentTimeMillis();
                        prog_finishedPreviousGroups = 0;
                    }

                    Collection<HsqlSyncJoin> allSyncedJoins = new LinkedList<HsqlSyncJoin>();

                    try {
                        Map<NodeGroup, Long> fetchTimesForNodeGroups = new HashMap<NodeGroup, Long>(nodeGroupsInSyncOrder.size());
                        Map<Database, Map<Node, Long>> fetchTimesForDatabaseNodes = new HashMap<Database, Map<Node, Long>>(2);

                        logAndMarkTime(Level.INFO, "== Calculating fetch times for " + nodeGroupsInSyncOrder.size() + " NodeGroups ==");

                        for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {

                            List<HsqlSyncJoin> joinsForGroup = whichNodes.getJoinsForGroup(eachGroup);

                            if (joinsForGroup.size() != 1) {
                                log.info("joinsForGroup size is " + joinsForGroup.size() + " for " + eachGroup);
                            }

                            Database hubDatabase = null;

                            for (HsqlSyncJoin eachJoin : joinsForGroup) {

                                if (hubDatabase == null) {
                                    hubDatabase = eachJoin.getHubNodeRef().getNode().getDatabase();
                                }

                                // Names are collected for every join in initial sync and later
                                // handed to the conflict resolver.
                                if (eachJoin.isInitialSync()) {
                                    String spokeName = eachJoin.getHubNodeRef().getNode().getName();
                                    initialSyncNodeNames.add(spokeName);
                                }
                            }

                            if (hubDatabase == null) {
                                throw new IllegalStateException("hubDatabase is null");
                            }

                            // Starts at Long.MAX_VALUE so that the min below picks the earliest
                            // last-sync time of any join in the group, and no join misses changes.
                            // An empty group never reaches this point, because hubDatabase stays
                            // null and the exception above is thrown.
                            long fetchTimestampTemp = Long.MAX_VALUE;

                            for (HsqlSyncJoin eachJoin : joinsForGroup) {

                                HsqlSyncJoin.LastSyncInfo lastSyncInfo = eachJoin.getLastSyncTimestamp();
                                log.log(eachJoin.getSpokeNodeRef().getNode() instanceof FakeNode ? Level.CONFIG : Level.FINE,
                                        "Last sync timestamp for " + eachJoin + ": " + new Date(lastSyncInfo.lastTimestamp));

                                Database[] databases = new Database[] {eachJoin.getHubNodeRef().getNode().getDatabase(), eachJoin.getSpokeNodeRef().getNode().getDatabase()};

                                long spokeDbDownloadDate = databases[1].getDbDownloadDate();

                                for (int n = 0; n < databases.length; n++) {

                                    Database d = databases[n];
                                    Long dbLastSyncCompletion = d.getLastSyncCompletion();
                                    boolean hub = (n == 0);

                                    if (whichNodes.isRecoveryNeeded(d)) {

                                        if (dbLastSyncCompletion != null && dbLastSyncCompletion < lastSyncInfo.lastTimestamp) {

                                            String msg = (hub ? "Hub" : "Spoke") + " database " + d.getDescription() + " is in recovery mode; ";

                                            // In recovery mode the join timestamp is moved back to
                                            // the later of the spoke's download date and this
                                            // database's last completed sync. With join 500,
                                            // completion 300 and download 400, 400 is used; with
                                            // download 200, 300 is used. The LastSyncInfo is
                                            // changed in place, so the hub pass can already have
                                            // lowered it before the spoke pass runs.
                                            if (spokeDbDownloadDate > dbLastSyncCompletion) {
                                                msg += "will use the dbDownloadDate of " + spokeDbDownloadDate + " instead of the sync join timestamp of " + new Date(lastSyncInfo.lastTimestamp);
                                                lastSyncInfo.lastTimestamp = spokeDbDownloadDate;
                                            } else {
                                                msg += "will use its last successful sync timestamp of " + new Date(dbLastSyncCompletion) + " instead of the sync join timestamp of "
                                                        + new Date(lastSyncInfo.lastTimestamp);
                                                lastSyncInfo.lastTimestamp = dbLastSyncCompletion;
                                            }

                                            log.info(msg);
                                        }
                                    }
                                }

                                fetchTimestampTemp = Math.min(fetchTimestampTemp, lastSyncInfo.lastTimestamp);
                            }

                            long fetchTimeForNodesInGroup = fetchTimestampTemp;
                            fetchTimesForNodeGroups.put(eachGroup, fetchTimeForNodesInGroup);

                            for (HsqlSyncJoin join : joinsForGroup) {

                                // Hub and spoke on the same node, or on the same database, are
                                // only logged here, not rejected; a FakeNode spoke sharing the hub
                                // database is expected.
                                if (join.getHubNodeRef().getNode().equals(join.getSpokeNodeRef().getNode())) {
                                    log.warning("The hub and spoke point to the same underlying node! : " + join.getHubNodeRef().getNode() + " / " + join.getSpokeNodeRef().getNode());
                                } else if (join.getSpokeNodeRef().getNode() instanceof FakeNode) {
                                    log.info(
                                            "Spoke %s is a FakeNode, it is normal to share the same database as the hub.".formatted(join.getSpokeNodeRef().getNode().getName()));
                                } else if (join.getHubNodeRef().getNode().getDatabase().equals(join.getSpokeNodeRef().getNode().getDatabase())) {
                                    log.warning("The hub and spoke both point to the same database: " + join.getHubNodeRef().getNode().getDatabase());
                                }

                                Database hubDb = join.getHubNodeRef().getNode().getDatabase();
                                // Fetch times are gathered per database so that each database
                                // receives all of its nodes' times in one setNodeFetchTimes call.
                                Map<Node, Long> nodeToTimestamp = fetchTimesForDatabaseNodes.computeIfAbsent(hubDb, (dbKey) -> new HashMap<Node, Long>(nodeGroupsInSyncOrder.size()));

                                // The group's fetch time is shifted into this database's clock and
                                // moved back by the node's overlap window. For example, 1,000,000
                                // + offset 2,000 - overlap 5,000 = 997,000. A value of -1 is
                                // passed through unchanged rather than shifted.
                                final long hubFetchTime = fetchTimeForNodesInGroup + (fetchTimeForNodesInGroup == -1 ? 0 : hubDb.getTimeOffset() - join.getHubNodeRef().getNode().getFetchOverlapTime());
                                nodeToTimestamp.put(join.getHubNodeRef().getNode(), hubFetchTime);

                                Database spokeDb = join.getSpokeNodeRef().getNode().getDatabase();
                                Map<Node, Long> spokeNodeToTimestamp = fetchTimesForDatabaseNodes.computeIfAbsent(spokeDb, (dbKey) -> new HashMap<Node, Long>(nodeGroupsInSyncOrder.size()));

                                // Same shift as for the hub, using the spoke database's offset and
                                // the spoke node's overlap window.
                                final long spokeFetchTime = fetchTimeForNodesInGroup + (fetchTimeForNodesInGroup == -1 ? 0 : spokeDb.getTimeOffset() - join.getSpokeNodeRef().getNode().getFetchOverlapTime());
                                spokeNodeToTimestamp.put(join.getSpokeNodeRef().getNode(), spokeFetchTime);
                            }
                        }

                        // Warn if the databases do not hold the same number of nodes
                        if (fetchTimesForDatabaseNodes.size() > 1) {
                            var it = fetchTimesForDatabaseNodes.values().iterator();

                            // Only the first two databases are compared.
                            if (it.next().size() != it.next().size()) {
                                log.warning("fetchTimesForDatabaseNodes have different numbers of nodes!\n" + fetchTimesForDatabaseNodes);
                            }
                        }


                        try (DebugTimer dt = new DebugTimer("nodeFetchTimes will be updated for " + fetchTimesForDatabaseNodes.size() + " databases")) {
                            for (Map.Entry<Database, Map<Node, Long>> entry : fetchTimesForDatabaseNodes.entrySet()) {
                                Database db = entry.getKey();
                                final String msg = "Setting nodeFetchTimes for database " + db;
                                dt.markTime(msg);
                                log.info(msg);
                                db.setNodeFetchTimes(entry.getValue());
                            }
                        }


                        // This is the main part where changes are searched for, and stuff gets done
                        for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {

                            logAndMarkTime(Level.INFO, "== Starting readChanges for NodeGroup " + eachGroup + " ==");

                            // Make sure our database connections are active
                            tickleDatabaseConnections();

                            List<HsqlSyncJoin> joinsForGroup = whichNodes.getJoinsForGroup(eachGroup);
                            allSyncedJoins.addAll(joinsForGroup);

                            logAndMarkTime(Level.FINER, "Read changes for nodes " + joinsForGroup);


                            Map<NodeReference, Collection<String>> allTrackedDeletions = new ConcurrentHashMap<NodeReference, Collection<String>>(joinsForGroup.size());
                            Vector<NodeReference> waitingNodes = new Vector<NodeReference>(joinsForGroup.size() * 2);

                            // waitingNodes holds every readable node of the group and is shared by
                            // every read task of the group.
                            for (HsqlSyncJoin syncJoin : joinsForGroup) {
                                for (NodeReference nodeReference : syncJoin.getNodes()) {
                                    var syncDirection = whichNodes.getSyncDirection(nodeReference.getNode());
                                    if (syncDirection.isReadable()) {
                                        waitingNodes.add(nodeReference);
                                    } else {
                                        log.config("Skipping read changes for " + nodeReference + " because of its sync direction: " + syncDirection);
                                    }
                                }
                            }

                            List<Callable<Void>> readChangesTasks = new ArrayList<>(joinsForGroup.size());

                            memoryCheck("Before readChanges for " + eachGroup, Level.INFO);

                            for (HsqlSyncJoin eachJoin : joinsForGroup) {

                                ArrayList<NodeReference> nodesToRead = new ArrayList<>(eachJoin.getNodes());

                                for (NodeReference nodeReference : nodesToRead) {

                                    // Every join touched is recorded as connected, including those
                                    // whose nodes are skipped for reading.
                                    connectedJoins.add(nodeReference.getSyncJoin());

                                    var syncDirection = whichNodes.getSyncDirection(nodeReference.getNode());
                                    // writeOnlyRelaxed and noSync nodes get no read task.
                                    if (syncDirection != SyncDirection.writeOnlyRelaxed && syncDirection != SyncDirection.noSync) {

                                        HsqlSyncJoin.LastSyncInfo lastSyncInfo = nodeReference.getSyncJoin().getLastSyncTimestamp();
                                        String lastSyncToken = nodeReference.isHub() ? lastSyncInfo.lastHubToken : lastSyncInfo.lastSpokeToken;

                                        readChangesTasks.add(new Callable<Void>() {

                                            @Override
                                            public String toString() {
                                                return "ReadChanges task on thread " + Thread.currentThread();
                                            }

                                            @Override
                                            public Void call() throws DatabaseException, AbortException {
                                                readChanges(nodeReference, allTrackedDeletions, fetchTimesForNodeGroups.get(eachGroup), lastSyncToken, waitingNodes);
                                                return null;
                                            }
                                        });
                                    }
                                }
                            }

                            // Read tasks run one after another on this thread. Checked sync
                            // exceptions and unchecked errors pass through unchanged; anything
                            // else is wrapped.
                            try {
                                for (Callable<Void> callable : readChangesTasks) {
                                    callable.call();
                                }

                                // Inserts buffered while reading are flushed, and their join
                                // updates awaited, before deletion scanning starts on this group.
                                Collection<Future<?>> futures = flushInserts(eachGroup);
                                waitForSyncJoinOperations(futures);

                                syncTimer.markTime("Finished read operations for " + eachGroup.getHubTableName());

                            } catch (AbortException | DatabaseException | RuntimeException | Error e) {
                                throw e;
                            } catch (Throwable e) {
                                throw new RuntimeException("Unexpected error while reading changes from database: " + e, e);
                            }

                            List<Callable<Void>> threadTasks = new LinkedList<Callable<Void>>();
                            
                            try {

                                for (HsqlSyncJoin spokeJoin : joinsForGroup) {
                                    // Task that detects deletions
                                    threadTasks.add(new Callable<Void>() {

                                        @Override
                                        public String toString() {
                                            return "DeleteScanning task on " + Thread.currentThread();
                                        }

                                        @Override
                                        public Void call() throws AbortException, DatabaseException, InvalidDataException {

                                            List<NodeReference> refs = spokeJoin.getNodes();

                                            for (NodeReference nodeRef : refs) {

                                                boolean pullFromHub = nodeRef.isHub();

                                                // During an initial sync in matchById or
                                                // mergeRecords mode, hub-side lookups use the
                                                // spoke-side sync state instead, by turning
                                                // pullFromHub off.
                                                if (pullFromHub && spokeJoin.isInitialSync() && (spokeJoin.getInitialSyncMode() == InitialSyncMode.matchById || spokeJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords)) {
                                                    pullFromHub = false;
                                                    log.info("Switching pullFromHub from true to false; spokeJoin.getInitialSyncMode() is " + spokeJoin.getInitialSyncMode());
                                                }

                                                syncTimer.markTime("Delete detection for NodeReference " + nodeRef);

                                                if (nodeRef.getNode() instanceof DeleteTrackingNode) {

                                                    // Null when the node reported no deletions for this
                                                    // reference; it is treated as an empty list.
                                                    Collection<String> deletedNodeIds = allTrackedDeletions.get(nodeRef);

                                                    if (deletedNodeIds == null) {
                                                        deletedNodeIds = new ArrayList<String>();
                                                    }

                                                    syncTimer.markTime("Queueing SyncDeleteEvents for " + deletedNodeIds.size() + " deletions");

                                                    for (String deletedNodeId : deletedNodeIds) {

                                                        SyncState state = spokeJoin.getSyncStateForNodeId(deletedNodeId, pullFromHub);

                                                        // A deleted nodeId with no sync state was never
                                                        // synced, so there is nothing to propagate.
                                                        if (state != null) {

                                                            SyncDeleteEvent syncDeleteEvent = new SyncDeleteEvent(nodeRef, state, syncStartTimestamp, SyncRun.this);
                                                            changes.addSyncEvent(syncDeleteEvent);

                                                            prog_maxForGroupEstimate.incrementAndGet();
                                                        }
                                                    }
                                                }

                                                if (nodeRef.getNode() instanceof DeleteScanningNode) {

                                                    final DeletionInfo deletions = deriveDeletions(nodeRef, changes);

                                                    boolean spokeInitialSync = spokeJoin.isInitialSync() && !nodeRef.isHub() && (spokeJoin.getInitialSyncMode() == InitialSyncMode.spokeIsDuplicate || spokeJoin.getInitialSyncMode() == InitialSyncMode.matchById || spokeJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords);


                                                    if (!deletions.deletedSyncIds.isEmpty()) {
                                                        if (!whichNodes.isDeletionIgnore(nodeRef.getNode())) {

                                                            List<Long> syncIds = deletions.deletedSyncIds;
                                                            syncTimer.markTime("Queueing SyncDeleteEvents for " + syncIds.size() + " deletions");

                                                            StringBuilder sb = new StringBuilder();
                                                            sb.append("Deleted nodeIds: ");

                                                            int n = 0;
                                                            String delim = "";

                                                            // The candidates are re-fetched to prove they are
                                                            // really gone only when the scan covered a subset; a
                                                            // full scan's results are used as they are.
                                                            LinkedHashMap<String, SyncObject> nodeIdsToCheck = deletions.didScanSubset ? new LinkedHashMap<String, SyncObject>(deletions.deletedSyncIds.size()) : null;
                                                            List<SyncState> deletedStates = new ArrayList<SyncState>(deletions.deletedSyncIds.size());

                                                            for (long eachSyncId : syncIds) {

                                                                SyncState state = spokeJoin.getSyncStateForSyncId(eachSyncId, pullFromHub, HsqlSyncJoin.SyncStateFilter.IncludeAll);

                                                                // A scan result with no sync state breaks the join's
                                                                // consistency, so it fails the run instead of being
                                                                // skipped.
                                                                if (state == null) {
                                                                    throw new IllegalStateException("syncId " + eachSyncId + " was detected as deleted in " + nodeRef + ", but the sync state for it is null.");
                                                                }

                                                                deletedStates.add(state);

                                                                if (nodeIdsToCheck != null) {
                                                                    nodeIdsToCheck.put(state.getNodeId(), null);
                                                                }
                                                            }

                                                            if (nodeIdsToCheck != null) {
                                                                getSyncObjects(nodeRef, nodeIdsToCheck, false, false, true, "Double-checking deletion results to ensure that records do not exist");

                                                                for (Map.Entry<String, SyncObject> entry : nodeIdsToCheck.entrySet()) {
                                                                    if (entry.getValue() != null) {
                                                                        log.log(Level.WARNING,
                                                                                "NodeId " + entry.getKey() + " was indicated as being deleted by fast scanning, but it is actually still present on the node (" + nodeRef
                                                                                        + ")! " + "This can be caused if the insert order for records changes, so that records that were relatively newer than other records are now older than them. "
                                                                                        + "Switching to slow deletion scanning. SyncObject: " + entry.getValue(), false);

                                                                        // Switch to slow deletion scanning
                                                                        if (nodeRef.isHub()) {
                                                                            spokeJoin.setHubInsertOrderTracked(false);
                                                                        } else {
                                                                            spokeJoin.setSpokeInsertOrderTracked(false);
                                                                        }

                                                                        // Re-run the deletion scan; the fast scan results are not used
                                                                        call();

                                                                        return null;
                                                                    }
                                                                }
                                                            }


                                                            for (SyncState deletedState : deletedStates) {

                                                                SyncDeleteEvent syncDeleteEvent = new SyncDeleteEvent(nodeRef, deletedState, syncStartTimestamp, SyncRun.this);

                                                                boolean undo = false;

                                                                // Deletions seen during a spoke initial sync, or in
                                                                // recovery mode on a writable node, are queued as
                                                                // undo events, so the record is put back rather than
                                                                // deleted elsewhere.
                                                                if (spokeInitialSync) {
                                                                    undo = true;
                                                                    log.info("Deletions found during the spoke initial sync. Because we cannot accurately detect deletions without a sync join, these will be undone "
                                                                            + "and inserted back to the spoke.");
                                                                } else if (whichNodes.isRecoveryNeeded(nodeRef.getNode().getDatabase())) {
                                                                    var isNodeWriteable = whichNodes.getSyncDirection(nodeRef.getNode()).isWriteable();
                                                                    if (isNodeWriteable) {
                                                                        undo = true;
                                                                        log.warning("Deletion of nodeId " + deletedState.getNodeId() + " / syncId " + deletedState.getSyncId() + " found in " + nodeRef.getNode()
                                                                                + " during a recovery mode sync. Recovery mode means that the last sync did not finish cleanly, so we cannot count on this deletion "
                                                                                + "info being correct. These will be undone and inserted back to where they originated.");
                                                                    } else {
                                                                        log.warning("Deletions of nodeId " + deletedState.getNodeId() + " / syncId " + deletedState.getSyncId() + " found in " + nodeRef.getNode()
                                                                                + " during a recovery mode sync. We cannot count on this deletion info being correct, but it's a one-way sync and this node is not writeable, so "
                                                                                + "we will treat these deletions normally.");
                                                                    }
                                                                }

                                                                if (undo) {
                                                                    syncDeleteEvent.setUndo(true);
                                                                }

                                                                changes.addSyncEvent(syncDeleteEvent);

                                                                prog_maxForGroupEstimate.incrementAndGet();

                                                                // Only the first 100 ids are logged, followed by one
                                                                // truncation marker. For example, 250 deletions log
                                                                // 100 ids and then "<truncated...>".
                                                                if (n < 100) {
                                                                    sb.append(delim).append(deletedState.getNodeId());
                                                                    delim = ", ";
                                                                } else if (n == 100) {
                                                                    sb.append(delim).append("<truncated...>");
                                                                }

                                                                n++;
                                                            }

                                                            log.info(sb.toString());
                                                            memoryCheck("After queueing deletions", Level.INFO);
                                                        }
                                                    }

                                                    if (!deletions.extraNodeIds.isEmpty()) {

                                                        // Integer.MAX_VALUE stands for no batch limit when
                                                        // the other node does not support one.
                                                        int insertFlushSize = Integer.MAX_VALUE;

                                                        try {
                                                            insertFlushSize = nodeRef.getOtherNodeReference().getNode().getMaxBatchInsertSize();
                                                        } catch (UnsupportedOperationException e) {
                                                            // do nothing
                                                        }
                                                        final int otherInsertFlushSize = insertFlushSize;

                                                        syncTimer.markTime("Handling " + deletions.extraNodeIds.size() + " extra nodeIds discovered during deletion scanning.");

                                                        LinkedHashMap<String, SyncObject> recordsToFetch = new LinkedHashMap<String, SyncObject>(deletions.extraNodeIds.size());

                                                        // Full record data is fetched only when the other
                                                        // side is not a FakeNode.
                                                        boolean includeData = !(nodeRef.getOtherNodeReference().getNode() instanceof FakeNode);

                                                        deletions.extraNodeIds.forEach((extraNodeId) -> recordsToFetch.put(extraNodeId, null));
                                                        log.info("Found " + recordsToFetch.size() + " records in " + nodeRef + " that do not exist in SyncJoin. Fetching them using getSyncObjects(). IDs: "
                                                                + recordsToFetch.keySet());
                                                        final boolean applyFilter = AppSettings.getSharedInstance().getBoolean("filterExtraRecordsById");
                                                        getSyncObjects(nodeRef, recordsToFetch, includeData, false, applyFilter, "Extra records found during deletion scanning; fetching");

                                                        if (nodeRef.isHub()) {

                                                            log.info("Processing " + recordsToFetch.size() + " extra records discovered in hub node " + nodeRef.getNode().getName());

                                                            for (SyncObject syncObject : recordsToFetch.values()) {

                                                                if (syncObject != null) {

                                                                    RecordProcessMeta processResult = processEachChange(nodeRef, syncObject, null, otherInsertFlushSize, false);
                                                                    log.config("Extra record processing result for record " + syncObject.getNodeID() + ": " + processResult.type);

                                                                } else {
                                                                    log.warning("Extra record processing result: Skipping one record in recordsToFetch because it is null");
                                                                }
                                                            }


                                                        } else {

                                                            if (spokeInitialSync) {
                                                                log.info(deletions.extraNodeIds.size()
                                                                        + " extra node IDs were detected during a spoke sync. This is normal if records were deleted on the hub between the time the db was copied from the hub and "
                                                                        + "then initially synced on the spoke, or when doing an initial sync with filtered record access.");
                                                            } else {
                                                                log.warning(deletions.extraNodeIds.size() + " extra node IDs were detected during a spoke sync, NOT during an initial sync. "
                                                                        + "This probably means that filtering is being done on the spoke, which is almost always a bad idea.");
                                                            }

                                                            int spokeInsertFlushSize = Integer.MAX_VALUE;
                                                            try {
                                                                spokeInsertFlushSize = nodeRef.getNode().getMaxBatchInsertSize();
                                                            } catch (UnsupportedOperationException e) {
                                                                // do nothing
                                                            }

                                                            HsqlSyncJoin syncJoin = nodeRef.getSyncJoin();

                                                            // Threshold = the join's download date plus the hub
                                                            // database's offset from
                                                            // getDbDownloadThresholdOffset.
                                                            Date dbDownloadThresholdDate = new Date(syncJoin.getDbDownloadDate() + getDbDownloadThresholdOffset(syncJoin.getHubNodeRef().getNode().getDatabase()));

                                                            Map<String, SyncObject> maybeKeep = new HashMap<String, SyncObject>();

                                                            for (Map.Entry<String, SyncObject> entry : recordsToFetch.entrySet()) {

                                                                SyncObject syncObject = entry.getValue();

                                                                if (syncObject == null) {
                                                                    log.warning(
                                                                            "Received an extra nodeId '" + entry.getKey() + "' during deletion scanning of " + nodeRef.getNode() + ", but received a null value when trying to fetch the actual object");
                                                                    continue;
                                                                }

                                                                boolean isDuplicateFromHub = syncJoin.getInitialSyncMode() == InitialSyncMode.spokeIsDuplicate;
                                                                boolean isSimilarToHub = syncJoin.getInitialSyncMode() == InitialSyncMode.matchById;
                                                                boolean createdBeforeInitialSync = syncObject.getCreationTimestamp() <= dbDownloadThresholdDate.getTime();

                                                                // Delete the spoke record
                                                                if (syncJoin.isInitialSync() && (isSimilarToHub || (isDuplicateFromHub && createdBeforeInitialSync))) {

                                                                    String nodeId = syncObject.getNodeID();

                                                                    String reason = isSimilarToHub ? " because it's a separate mobile file"
                                                                            : "because its modification timestamp " + new Date(syncObject.getModificationTimestamp()) + " is prior to dbDownloadDate threshold "
                                                                                    + dbDownloadThresholdDate + ", and therefore was probably deleted from the hub prior to initial sync ";
                                                                    log.info("nodeId " + nodeId + " existed on the spoke but not the hub during initial sync; it will be deleted from the spoke ( " + reason + " )");

                                                                    // Queue up a delete operation
                                                                    int temporarySyncIdsAndDecrement = Engine.this.temporarySyncIds.getAndDecrement();
                                                                    String deleteMarker = "deletedDuringInitialSync";
                                                                    SyncState targetState = new SyncState(nodeId, temporarySyncIdsAndDecrement, deleteMarker, 0, syncStartTimestamp, true, true);
                                                                    SyncDeleteEvent deleteEvent = new SyncDeleteEvent(nodeRef, targetState, syncStartTimestamp, SyncRun.this);
                                                                    operationsByNode.addValue(nodeRef, new DeleteOperation(deleteEvent, nodeRef, targetState, syncStartTimestamp, true, whichNodes));

                                                                } else {

                                                                    // UUID node ids may already exist on the hub under
                                                                    // the same id, so those records are checked against
                                                                    // the hub first; other ids are processed directly as
                                                                    // spoke changes.
                                                                    if (nodeRef.getNode().isUUID()) {
                                                                        maybeKeep.put(syncObject.getNodeID(), syncObject);
                                                                    } else {
                                                                        processEachChange(nodeRef, syncObject, null, spokeInsertFlushSize, false);
                                                                    }
                                                                }
                                                            }

                                                            if (!maybeKeep.isEmpty()) {

                                                                // Check whether the extra spoke records also exist on the hub
                                                                Collection<Future<?>> resultFutures = new ArrayList<Future<?>>(maybeKeep.size());
                                                                List<SyncObject> spokeObjectsToInsertToHub = new ArrayList<>();
                                                                NodeReference hubNodeRef = syncJoin.getHubNodeRef();

                                                                LinkedHashMap<String, SyncObject> hubObjects = new LinkedHashMap<String, SyncObject>(maybeKeep.size());

                                                                for (String nodeId : maybeKeep.keySet()) {
                                                                    hubObjects.put(nodeId, null);
                                                                }

                                                                getSyncObjects(hubNodeRef, hubObjects, false, false, false, "Extra records found on spoke during deletion scanning. Checking to see if they also exist on the hub.");

                                                                for (Map.Entry<String, SyncObject> entry : hubObjects.entrySet()) {
                                                                    String nodeId = entry.getKey();
                                                                    SyncObject hubObject = entry.getValue();
                                                                    SyncObject spokeObject = maybeKeep.get(nodeId);

                                                                    // A spoke record with no hub counterpart is
                                                                    // processed as a spoke change so that it gets
                                                                    // inserted to the hub.
                                                                    if (hubObject == null) {

                                                                        spokeObjectsToInsertToHub.add(spokeObject);

                                                                    } else {

                                                                        HsqlSyncJoin.SyncIdLookupResult syncIdLookupResult = syncJoin.fetchOrInsertSyncId(true, hubObject.getCreationTimestamp(),
                                                                                hubObject.getNodeID());

                                                                        // Equal modification timestamps mean both copies are
                                                                        // linked in the join with their real etags and
                                                                        // nothing is written. Otherwise both sides get the
                                                                        // same marker etag, and both records are passed on
                                                                        // as changes.
                                                                        if (hubObject.getModificationTimestamp(false) == spokeObject.getModificationTimestamp(false)) {
                                                                            syncJoin.setHubAndSpokeData(true, syncIdLookupResult.syncId(), nodeId, nodeId, hubObject.getInsertOrder(),
                                                                                    spokeObject.getInsertOrder(), true, true, spokeObject.getModificationTimestamp(false),
                                                                                    spokeObject.getCreationTimestamp(), hubObject.getEtag(), spokeObject.getEtag(), spokeObject.getModcount(), hubObject.getModcount(),
                                                                                    resultFutures);
                                                                        } else {

                                                                            String etag = "DiscoveredDuringDeleteScanning";
                                                                            syncJoin.setHubAndSpokeData(true, syncIdLookupResult.syncId(), nodeId, nodeId, hubObject.getInsertOrder(),
                                                                                    spokeObject.getInsertOrder(), true, true, spokeObject.getModificationTimestamp(false),
                                                                                    spokeObject.getCreationTimestamp(), etag, etag, spokeObject.getModcount(), hubObject.getModcount(),
                                                                                    resultFutures);

                                                                            processEachChange(hubNodeRef, hubObject, null, spokeInsertFlushSize, false);
                                                                            processEachChange(nodeRef, spokeObject, null, otherInsertFlushSize, false);
                                                                        }
                                                                    }
                                                                }

                                                                for (SyncObject syncObject : spokeObjectsToInsertToHub) {
                                                                    processEachChange(nodeRef, syncObject, null, spokeInsertFlushSize, false);
                                                                }

                                                                waitForSyncJoinOperations(resultFutures);
                                                                syncTimer.markTime("Finished sync operations in adjustSyncForRecentChanges for node " + nodeRef.getNode().getName());
                                                            }
                                                        }
                                                        memoryCheck("After queuing extra records", Level.INFO);
                                                    }
                                                }
                                            }

                                            syncTimer.markTime("Flush inserts for " + eachGroup);

                                            Collection<Future<?>> futures = flushInserts(eachGroup);
                                            waitForSyncJoinOperations(futures);

                                            syncTimer.markTime("Finished flushing inserts for " + eachGroup);
                                            return null;
                                        }
                                    });
                                }

                                logAndMarkTime(Level.FINER, "Delete detection threads for nodes " + joinsForGroup);

                                // In low-memory mode deletion scans run inline. Otherwise each
                                // task is submitted and awaited before the next one starts, so
                                // scans still run one at a time, but on the executor's threads.
                                if (singleThreadedDeletionScanning) {
                                    for (Callable<Void> callable : threadTasks) {
                                        callable.call();
                                    }
                                } else {

                                    for (Callable<Void> task : threadTasks) {

                                        Future<Void> future = deletionScanTasks.submit(task);

                                        try {
                                            future.get();
                                        } catch (ExecutionException e) {
                                            // Unwraps the task's cause and rethrows it as one of
                                            // the declared checked types.
                                            ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, AbortException.class, DatabaseException.class, InvalidDataException.class);
                                        } catch (InterruptedException e) {
                                            try {
                                                future.get(10000, TimeUnit.MILLISECONDS);
                                            } catch (TimeoutException timeoutException) {
                                                throw new AbortException("The sync was canceled during the 'DeleteScanning' phase.", true, timeoutException);
                                            }
                                        }
                                    }
                                }
                            } catch (AbortException | DatabaseException | RuntimeException | Error e) {
                                throw e;
                            } catch (TimeoutException e) {
                                throw new AbortException("Operation timed out", false, e);
                            } catch (Throwable e) {
                                throw new RuntimeException("Unexpected error while reading changes from database: " + e, e);
                            }

                            didReadChanges();

                            logAndMarkTime(Level.INFO, "== writeChanges (insert/update only) for " + eachGroup.getHubTableName() + " ==");

                            syncJoinStore.validateWritability();

                            List<SyncEvent> changesForGroup = this.changes.getUpdateDeleteSyncEvents(eachGroup);

                            log.config("There are " + changesForGroup.size() + " change operations to write for " + eachGroup.getHubTableName());

                            MultiMap<NodeReference, SyncEvent> undoEventsByNode = new MultiMap<NodeReference, SyncEvent>();

                            // Undo events collected by replicate are turned into operations only
                            // after every normal event has been replicated.
                            replicate(changesForGroup, operationsByNode, undoEventsByNode);
                            try {
                                replicateUndoEvents(operationsByNode, undoEventsByNode);
                            } catch (AbortException e) {
                                // On abort the group loop is left, but second-pass writes, deletes
                                // and conflicts below still run. If there are no second-pass
                                // operations, the interrupt flag is set again so that later code
                                // sees the cancellation.
                                if (secondPassOperations.isEmpty()) {
                                    // Register a sync cancellation event (this is normally done via Thread#interrupt)
                                    Thread.currentThread().interrupt();
                                }
                                break;
                            }

                            synchronized (prog_Lock) {
                                // The progress maximum for this group is the number of events
                                // still pending after replication.
                                prog_maxForGroup = pendingEvents.size();
                            }

                            int opCount = operationsByNode.values().stream().mapToInt(Collection::size).sum();
                            // The capacity allows about four join-update futures per queued
                            // operation.
                            Collection<Future<?>> resultFutures = new ArrayList<Future<?>>(opCount * 4);

                            // Only inserts and updates are written per group. Deletes wait until
                            // every group has been processed and are written together after the
                            // loop.
                            writeOperations(operationsByNode, resultFutures, true, true, OperationType.insert, OperationType.update);

                            waitForSyncJoinOperations(resultFutures);

                            // This group's finished count moves into the running total, and
                            // per-group counters reset for the next group.
                            synchronized (prog_Lock) {
                                showProgress = true;
                                prog_finishedPreviousGroups += prog_finishedForGroup.get();
                                prog_finishedForGroup.set(0);
                                prog_maxForGroup = null;
                                prog_maxForGroupEstimate.set(0);
                            }

                            if (presync) {

                                for (HsqlSyncJoin syncJoin : joinsForGroup) {

                                    final Node hubNode = syncJoin.getHubNodeRef().getNode();
                                    AccessibleCount accessibleCount = allAccessibleCounts.get(hubNode);

                                    // The count check runs only for hub nodes whose accessible
                                    // count is known.
                                    if (accessibleCount != null && accessibleCount.count != null) {

                                        // Compare the record count of the hub node with the SyncJoin hub count
                                        final long hubNodeCount = accessibleCount.count, syncJoinCount;
                                        long localSyncJoinCount = 0;

                                        // A failed size read is logged and leaves the join count
                                        // at 0, so the mismatch warning below then reports 0.
                                        try {
                                            localSyncJoinCount = syncJoin.getSize(true);
                                        } catch (Exception e) {
                                            log.log(Level.SEVERE, "Error reading syncJoinCount: " + e.getLocalizedMessage(), e);
                                        }

                                        syncJoinCount = localSyncJoinCount;

                                        if (hubNodeCount != syncJoinCount) {

                                            log.log(Level.WARNING,
                                                    "After presync, the hub node " + hubNode + " contains " + hubNodeCount + " records, but the SyncJoin hub count is " + syncJoinCount);
                                        }
                                    }
                                }
                            } else if (!headersOnly && !isAdditionalSyncNeeded) {

                                outer_for_join_nodes:

                                for (HsqlSyncJoin syncJoin : joinsForGroup) {

                                    for (NodeReference nodeRef : syncJoin.getNodes()) {

                                        if (nodeRef.getFirstWriteTime() != null) {

                                            long duration = System.currentTimeMillis() - nodeRef.getFirstWriteTime();
                                            // The re-sync threshold is twice the node's overlap
                                            // window, but at least 10 seconds. For example,
                                            // overlap 3,000 gives 10,000, and overlap 8,000 gives
                                            // 16,000.
                                            int resyncThreshold = nodeRef.getNode().getFetchOverlapTime() * 2;
                                            // Add a minimum re-sync threshold of 10 seconds.
                                            resyncThreshold = Math.max(resyncThreshold, 10000);

                                            // A header-only resync is requested only when no fatal
                                            // write error occurred and no join is waiting to be
                                            // read again. The first slow node found ends the
                                            // search.
                                            if (duration > resyncThreshold && getFatalWriteExceptions().isEmpty() && readAgainJoins.isEmpty()) {

                                                isAdditionalSyncNeeded = true;
                                                log.log(Level.WARNING, "Executing operations for " + nodeRef.getNode() + " took " + duration
                                                        + " milliseconds. This is longer than the re-sync threshold of " + resyncThreshold
                                                        + " milliseconds and will trigger a header-only resync operation. Setting additionalSyncNeeded to true.");
                                                break outer_for_join_nodes;
                                            }
                                        }
                                    }
                                }
                            }

                            // The initial-sync flag is cleared once the group's first pass is
                            // done, so later passes treat these joins as regular syncs.
                            for (HsqlSyncJoin syncJoin : joinsForGroup) {
                                syncJoin.setInitialSync(false);
                            }

                            // Now update last sync timestamps
                            boolean secondPassWrites = !secondPassOperations.isEmpty();
                            boolean conflicts = !this.changes.getConflictEvents().isEmpty();

                            // Conflicts or pending second-pass writes keep per-group timestamps
                            // unchanged. Every synced join is still updated after all groups are
                            // written, further below.
                            if (conflicts) {
                                log.info("Because of conflicts in this or some previous group, last sync timestamp will not be updated for any "
                                        + "nodes in the first pass (node group " + eachGroup + ")");
                            } else if (secondPassWrites) {
                                log.info("Because of second pass writes that need to occur in one or more node groups, last sync timestamp will not be updated for any "
                                        + "nodes in the first pass");
                            } else {
                                for (HsqlSyncJoin syncJoin : joinsForGroup) {
                                    updateLastSyncTimestamp(syncJoin);
                                }
                            }

                        } // readChanges for each NODE GROUP

                        // Operations deferred because of unresolved foreign keys are written once
                        // every group has been processed.
                        secondPassWrite();

                        logAndMarkTime(Level.INFO, "== Writing all delete operations for all nodes ==");
                        int opCount = operationsByNode.values().stream().mapToInt(Collection::size).sum();
                        Collection<Future<?>> resultFutures = new ArrayList<Future<?>>(opCount * 4);

                        // Deletes for all groups are written in one pass after all inserts and
                        // updates.
                        writeOperations(operationsByNode, resultFutures, true, true, OperationType.delete);

                        List<Conflict> conflictsForAllNodes = new LinkedList<Conflict>();

                        for (List<SyncEvent> events : this.changes.getConflictEvents()) {
                            conflictsForAllNodes.add(new Conflict(events));
                        }

                        if (!conflictsForAllNodes.isEmpty()) {

                            synchronized (prog_Lock) {
                                prog_maxForGroup = conflictsForAllNodes.size();
                            }

                            logAndMarkTime(Level.INFO, "== Resolving and writing conflicts ==");
                            setCurrentStatus("status.resolvingAndWritingConflicts", null, false);

                            String conflictsDescription = "[" + StringUtils.join(", ", 1024 * 1024, conflictsForAllNodes) + "]";
                            log.config(conflictsForAllNodes.size() + " conflicts: " + conflictsDescription);

                            int objectCount = 0;
                            MultiMap<NodeReference, SyncChangeEvent> syncEventsByNode = new MultiMap<NodeReference, SyncChangeEvent>();

                            for (Conflict conflict : conflictsForAllNodes) {

                                for (ConflictElement element : conflict.getConflictingElements()) {

                                    SyncEvent syncEvent = element.getSyncEvent();

                                    if (syncEvent instanceof SyncChangeEvent) {
                                        syncEventsByNode.addValue(syncEvent.getSourceNodes().get(0), (SyncChangeEvent) syncEvent);
                                        objectCount++;
                                    }
                                }
                            }

                            syncTimer.markTime("Loading full event data for " + objectCount + " objects");

                            try {
                                // Load the full event data
                                for (Map.Entry<NodeReference, Collection<SyncChangeEvent>> entry : syncEventsByNode.entrySet()) {
                                    try {
                                    	loadEventData(entry, whichNodes.getNodeGroupForNode(entry.getKey().getNode()));
                                    } catch (AbortException e) {
                                        log.log(Level.SEVERE, "Could not load event data from " + entry.getKey() + " for " + entry.getValue().size() + " SyncObjects", e);
                                        throw e;
                                    } catch (Exception e) {
                                        log.log(Level.SEVERE, "Could not load event data from " + entry.getKey() + " for " + entry.getValue() + " SyncObjects", e);
                                        throw new AbortException("An error occurred while loading event data to resolve conflicts", false, e);
                                    }
                                }

                                log.info("Resolving conflicts using " + whichNodes.getConflictResolver());

                                syncTimer.markTime("Resolving conflicts");

                                // Resolve all conflicts for this set
                                whichNodes.getConflictResolver().resolveConflicts(whichNodes, conflictsForAllNodes, initialSyncNodeNames);

                                // Any conflict the resolver left without a winner aborts the run
                                // before any winner is written.
                                int unresolvedConflictCount = 0;

                                for (Conflict conflict : conflictsForAllNodes) {
                                    if (conflict.getWinner() == null) {
                                        unresolvedConflictCount++;
                                    }
                                }

                                if (unresolvedConflictCount > 0) {
                                    throw new IllegalStateException(
                                            "Out of " + conflictsForAllNodes.size() + " conflicts; " + unresolvedConflictCount + " were not resolved. Please file a problem report to report this to Northwind Software.");
                                }

                                if (operationSummary != null) {
                                    operationSummary.incrementConflictCount(conflictsForAllNodes.size());
                                }

                                // Now deal with the actual winners
                                List<SyncEvent> conflictWinners = new ArrayList<SyncEvent>(conflictsForAllNodes.size());

                                for (Conflict conflictResult : conflictsForAllNodes) {

                                    SyncEvent theEvent = conflictResult.getWinner();

                                    if (theEvent == null) {
                                        throw new IllegalStateException("Conflict was not resolved: " + conflictResult);
                                    }

                                    // The winner carries the full set of elements it beat, for use
                                    // when its operations are written.
                                    theEvent.setConflictingElements(conflictResult.getConflictingElements());
                                    conflictWinners.add(theEvent);
                                }

                                MultiMap<NodeReference, SyncEvent> undoEventsByNode = new MultiMap<NodeReference, SyncEvent>();
                                replicate(conflictWinners, operationsByNode, undoEventsByNode);

                                replicateUndoEvents(operationsByNode, undoEventsByNode);
                                // Winners can need any operation type, so all types are written
                                // here.
                                writeOperations(operationsByNode, resultFutures, true, true, OperationType.values());

                                waitForSyncJoinOperations(resultFutures);

                                syncTimer.markTime("Finished writing all conflicts");

                            } finally {

                                // Free the loaded event data
                                syncEventsByNode.forEach((node, syncEvents) -> {
                                    syncEvents.forEach((syncEvent) -> {
                                        node.getNode().free(syncEvent.getSyncObject().getData());
                                    });
                                });

                            }
                        }

                        setCurrentStatus("status.finishedWritingChanges", null, true);

                        waitForSyncJoinOperations(resultFutures);

                        syncTimer.markTime("Finished writing all conflicts and deletions");


                        // The correction passes run only after all normal and conflict writes have
                        // finished.
                        correctionPass();
                        hubCorrectionPass();


                    } finally {
                        // See if any events are still present
                        if (!pendingEvents.isEmpty()) {
                            String message = "pendingEvents contains " + pendingEvents.size() + " SyncEvents that were not cleaned up normally";
                            log.warning(message);

                            for (SyncEvent pendingEvent : pendingEvents.keySet()) {
                                pendingEvent.doCleanup(null);
                            }
                        }

                        synchronized (prog_Lock) {
                            prog_RangeModel = null;
                        }
                    }

                    assert pendingEvents.isEmpty();

                    logAndMarkTime(Level.FINER, "Update sync timestamps");

                    for (HsqlSyncJoin join : allSyncedJoins) {
                        updateLastSyncTimestamp(join);
                    }

                    assert pendingEvents.isEmpty();


                    // Only the first recorded fatal write exception is thrown. Checked exceptions
                    // other than AbortException are wrapped in a RuntimeException.
                    if (!fatalWriteExceptions.isEmpty()) {

                        Exception exception = fatalWriteExceptions.get(0);

                        if (exception instanceof AbortException) {
                            throw (AbortException) exception;
                        } else if (exception instanceof RuntimeException) {
                            throw (RuntimeException) exception;
                        } else {
                            throw new RuntimeException("Tell Alex that Robin was right and he was wrong!", exception);
                        }
                    }

                    if (!isAdditionalSyncNeeded) {
                        // Writing to the hub while more than one database takes part needs another
                        // pass, so that the other databases also receive those writes.
                        isAdditionalSyncNeeded = didWriteToHub && whichNodes.getDatabaseCount() > 1;

                        if (isAdditionalSyncNeeded) {
                            log.info("Did write to shared node and there are " + whichNodes.getNodeGroups().size() + " groupings. Setting additionalSyncNeeded to true.");
                        }
                    }


                    if (isAdditionalSyncNeeded) {

                        // At most 3 additional passes are made. additionalSyncCount is an Engine
                        // field, so it counts across the runs this Engine makes; once it reaches
                        // 3, the flag is cleared to end the loop.
                        if (additionalSyncCount == 3) {
                            log.severe(
                                    "We seem to be stuck in an infinite sync loop. This can happen if the customization script in FileMaker modifies the records as they are written, " + "and if the other database has more changes each time that happens. Sync has not finished after the initial pass plus " + additionalSyncCount + " more retries; exiting.");

                            isAdditionalSyncNeeded = false;

                        } else {
                            additionalSyncCount++;
                            log.warning("== Additional sync is true; we will run another pass through the sync method " + "(additional sync number " + additionalSyncCount + "). ==");
                            if (additionalSyncCount > 1) {
                                log.warning("This is retry number " + additionalSyncCount + "; this should rarely happen unless spokes are being rapidly modified mid-sync.");
                            }
                        }
                    }


                    assert syncJoinStore.assertSyncDataIsCorrect();

                } catch (OutOfMemoryError e) {
                    log.info("Releasing emergency buffer " + System.identityHashCode(emergencyBuffer));
                    emergencyBuffer = null;
                    System.gc();
                    throw e;
                }

            } finally {
                // Every collected lock is unlocked, including any that tryLock never got.
                // Unlocking a lock that is not held throws, and that is logged and ignored here,
                // so one failure does not stop the others from being released.
                for (Map.Entry<String, SyncLockInfo> entry : lockedJoins.entrySet()) {
                    try {
                        entry.getValue().lockObject.unlock();
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Failed to release lock " + entry.getKey() + ". This is probably because we never got it in the first place, which is harmless.", e);
                    }
                }
            }
        }



    }

    /**
     * count can be null when no accessible count is known; toString leaves out unfilteredCount.
     */
    private static class AccessibleCount {

        @Nullable
        Long count;

        Long unfilteredCount;
        boolean filtered;

        public AccessibleCount(@Nullable Long count, boolean filtered, Long unfilteredCount) {
            this.count = count;
            this.filtered = filtered;
            this.unfilteredCount = unfilteredCount;
        }

        @Override
        public String toString() {
            return "AccessibleCount{" + "count=" + count + ", filtered=" + filtered + '}';
        }
    }

    /**
     * syncDescription is set only after the lock is acquired and is read by a sync that fails to
     * get it.
     */
    private static class SyncLockInfo {

        Lock lockObject;
        String syncDescription;

        private SyncLockInfo(Lock lockObject) {
            this.lockObject = lockObject;
        }

    }
}
