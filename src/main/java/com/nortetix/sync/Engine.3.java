package com.nortetix.sync;

import com.nortetix.core.AppSettings;
import com.nortetix.data.MultiMap;
import com.nortetix.data.tuple.Pair;
import com.nortetix.shared.DebugTimer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.jetbrains.annotations.Nullable;

public abstract class Engine {
    private static final Logger log = Logger.getLogger(Engine.class.getName());

    private final HsqlJoinStore syncJoinStore;
    private final NodeConfiguration mainConfiguration;
    /**
     * This field is the source of temporary negative sync IDs, counting down from -1.
     */
    private final AtomicInteger temporarySyncIds = new AtomicInteger(-1);
    private final Map<Node, AccessibleCount> allAccessibleCounts;

    private Long syncStartTimestamp = null;
    private DebugTimer syncTimer;

    Map<Integer, HsqlSyncJoin> hubPresyncJoins = null;

    /**
     * Per-node record counts. The count may be null, and filtered records whether the node hides
     * some records.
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

    /**
     * Compares the spoke records modified since modstampThreshold with the hub's pre-sync join. Matching records
     * are added to the sync join; spoke records that exist on the hub but are filtered out there, or that
     * do not match in matchById mode, are queued for deletion from the spoke (or added to the sync join
     * if the spoke is read-only).
     *
     * @param syncJoin
     * @param modstampThreshold
     * @param creationThreshold
     * @param initialSyncOperations
     * @param initialSyncMode
     * @throws DatabaseException
     * @throws AbortException
     */
    private void adjustSyncJoinForRecentChanges(
            HsqlSyncJoin syncJoin,
            long modstampThreshold,
            long creationThreshold,
            MultiMap<NodeReference, Operation> initialSyncOperations,
            InitialSyncMode initialSyncMode)
            throws DatabaseException, AbortException {
        NodeReference spokeNodeRef = syncJoin.getSpokeNodeRef();
        // hubPresyncJoins must be filled, keyed by table ID, before this method runs. A missing
        // entry is treated as a state error.
        HsqlSyncJoin presyncJoin = hubPresyncJoins.get(syncJoin.getTableId());
        if (presyncJoin == null) {
            throw new IllegalStateException("No hub pre-sync join could be found for tableId " + syncJoin.getTableId());
        }
        Node spokeNode = spokeNodeRef.getNode();

        logAndMarkTime(Level.INFO, "adjustSyncJoinForRecentChanges for node " + spokeNode
                + " since " + new SimpleDateFormat("HH:mm:ss.SSS M/d/yyyy").format(new Date(modstampThreshold)) + " (adjusted for client offset)"
                + "; initialSyncMode: " + initialSyncMode + "; presyncJoin ID: " + presyncJoin.getJoinId()
        );

        Map<String, String> hubHashes = new LinkedHashMap<>();
        {
            NodeReference hubNodeRef = syncJoin.getHubNodeRef();
            Node hubNode = hubNodeRef.getNode();
            // Hub data is fetched for rebuildSyncData and matchById. It is fetched for
            // spokeIsDuplicate only when the hub's reconciliation etag requires data.
            boolean includeData =
                    initialSyncMode == InitialSyncMode.rebuildSyncData ||
                            initialSyncMode == InitialSyncMode.matchById ||
                            ((initialSyncMode == InitialSyncMode.spokeIsDuplicate) && hubNode.reconciliationEtagRequiresData());
            boolean skipContentMatching = false;
            if (includeData) {
                String skipContentMatchingLayoutsString = AppSettings.getSharedInstance()
                        .getProperty("skipContentMatchingLayouts", "");
                Set<String> skipContentMatchingLayouts = Arrays.stream(skipContentMatchingLayoutsString.split(","))
                        .map(String::trim).map(String::toLowerCase).collect(Collectors.toSet());
                if (!skipContentMatchingLayouts.isEmpty()) {
                    log.info("skipContentMatchingLayouts: " + skipContentMatchingLayouts);
                }
                // Layout names in the setting are comma-separated and compared case-insensitively,
                // after trimming, against the hub node's name.
                if (skipContentMatchingLayouts.contains(hubNode.getName().toLowerCase())) {
                    log.warning("Skipping content matching for " + hubNodeRef.getNode()
                            + " because it is specifically excluded in the context.xml skipContentMatchingLayouts setting");
                    includeData = false;
                    skipContentMatching = true;
                } else {
                    log.info("Will fetch all data from " + hubNodeRef.getNode().getName() + " in order to do content matching");
                }
            }
            Map<String, String> hubAlternateIdToNodeId;
            if (includeData) {
                log.info("Fetching all data from hub node " + hubNode.getName() + " since " + new Date(modstampThreshold)
                        + " to build hash table for spoke comparisons");
                SyncObjectStream hubObjectStream = hubNodeRef.getModificationsSince(modstampThreshold,
                        null /* availableHubIds */, true, true /* includeData */, true);
                // If the hub node and the spoke node both use UUIDs, no need to search for hub records by alternate ID
                if (hubNode.isUUID() && spokeNode.isUUID()) {
                    hubAlternateIdToNodeId = null;
                } else if ((hubNode instanceof NodeAlternateId) && ((NodeAlternateId) hubNode).supportsAlternateId()) {
                    // An estimate of -1 means the count is unknown, so the map starts at the
                    // default size.
                    hubAlternateIdToNodeId = hubObjectStream.getObjectCountEstimate() == -1 ?
                            new HashMap<>() : new HashMap<>(hubObjectStream.getObjectCountEstimate());
                } else {
                    hubAlternateIdToNodeId = null;
                }
                while (hubObjectStream.hasNext()) {
                    SyncObject hubObject = hubObjectStream.next();
                    hubHashes.put(hubObject.getNodeID(), hubNode.hashForDataObject(hubObject.getData(), true, hubObject.getNodeID(), false));
                    if (hubAlternateIdToNodeId != null) {
                        ((NodeAlternateId) hubNode).alternateIdForObject(hubObject.getData(), hubNode)
                                .ifPresent(alternateId -> hubAlternateIdToNodeId.put(alternateId, hubObject.getNodeID()));
                    }
                    // Hub data is freed right after hashing. Only hashes and alternate IDs stay in
                    // memory.
                    hubNode.free(hubObject.getData());
                }
            } else {
                hubAlternateIdToNodeId = null;
            }

            // Spoke etags are only fetched together with the data used for content comparison
            boolean includeEtag = includeData;
            SyncObjectStream syncObjectStream = spokeNodeRef.getModificationsSince(modstampThreshold,
                    null, includeEtag, includeData, true);
            int countEstimate = syncObjectStream.getObjectCountEstimate();
            log.info("Found " + countEstimate + " objects in spoke node " + spokeNode
                    + " modified since cutoff date; will compare them to see if they match records on the hub.");

            // Used to print "10%..., 20%..., " status, based on an estimate from getObjectCountEstimate().
            int matchingNoChangeCount = 0;
            int matchingChangedCount = 0;
            int nonMatchingCount = 0;
            int reportingIncrement = countEstimate / 100;
            int nextReport = reportingIncrement;
            // Progress is reported only when the estimate is 10000 or more. With an estimate of
            // 25000 the increment is 250, so a status line goes out after every 250 matched
            // records. With 5000 the increment is 50, which is below 100, and reporting is
            // switched off. An unknown estimate of -1 gives an increment of 0 and is switched off
            // the same way.
            if (nextReport < 100) nextReport = Integer.MAX_VALUE;

            // An AccessibleCount must already be recorded for the hub node, or this lookup fails
            // on the next line.
            AccessibleCount accessibleCount = allAccessibleCounts.get(hubNode);
            //noinspection ConstantConditions
            boolean hubIsFiltered = accessibleCount.filtered;
            log.info("hub node '" + hubNode + " is filtered: " + hubIsFiltered);

            Collection<Future<?>> resultFutures = new ArrayList<>();

            // The join store stays locked for the whole spoke scan and the delete handling. The
            // futures collected here are waited on only after the lock is released.
            synchronized (syncJoinStore) {
                Set<Long> extraInsertOrders = new HashSet<>();
                boolean isHubUUID = hubNode.isUUID();
                List<Pair<SyncObject, SyncObject>> definitelyDelete = new LinkedList<>();
                Map<String, SyncObject> maybeDelete = new LinkedHashMap<>();
                boolean didLogHashString = false;
                while (syncObjectStream.hasNext()) {
                    SyncObject spokeObject;
                    try {
                        spokeObject = syncObjectStream.next();
                    } catch (Exception e) {
                        // Spokes with the writeOnlyRelaxed direction skip records that cannot be read
                        if (mainConfiguration.getSyncDirection(spokeNode) == SyncDirection.writeOnlyRelaxed) {
                            continue;
                        }
                        throw e;
                    }

                    String spokeNodeId = spokeObject.getNodeID();
                    if (spokeNodeId == null) {
                        throw new AbortException("Received an empty nodeId from spoke node '" + spokeNode + "'." +
                                " This problem must be fixed.", false);
                    }

                    SyncState hubState = presyncJoin.getSyncStateForNodeId(spokeNodeId, true);
                    final boolean isMatchingRecord;
                    // Without a hub state and without an alternate-ID map there is no way to match
                    // this record. An insert order of -1 skips the uniqueness check.
                    if ((hubState == null) && (hubAlternateIdToNodeId == null)) {
                        isMatchingRecord = false;
                        // This record has no match on the hub, so its insert order must be unique on the spoke
                        if ((spokeObject.getInsertOrder() != -1) && !extraInsertOrders.add(spokeObject.getInsertOrder())) {
                            throw new AbortException("Spoke node " + spokeNode + " is returning a duplicate insert order: " + spokeObject.getInsertOrder(), false);
                        }
                    } else if (!isHubUUID || !spokeNode.isUUID() || (hubState == null)) {
                        Long hubCreationstamp = presyncJoin.getHubCreationstamp(spokeNodeId);
                        if ((hubState != null) && (hubCreationstamp == null)) {
                            throw new IllegalStateException("hubState is not null, but hubCreationstamp is null. hubState: " + hubState);
                        }
                        // A hub creationstamp of -1 means the hub has none, and the record is then
                        // treated as a match. The hubState null check comes first, so a null
                        // hubCreationstamp is never unboxed for the comparison.
                        if ((hubState == null) || ((hubCreationstamp != spokeObject.getCreationTimestamp()) && (hubCreationstamp != -1))) {
                            if (hubAlternateIdToNodeId != null) {
                                Optional<String> spokeAlternateIdOptional;
                                // If the spoke cannot compute an alternate ID itself, let the hub node compute it
                                if ((spokeNode instanceof NodeAlternateId) && ((NodeAlternateId) spokeNode).supportsAlternateId()) {
                                    spokeAlternateIdOptional = ((NodeAlternateId) spokeNode).alternateIdForObject(spokeObject.getData(), spokeNode);
                                } else {
                                    // The hub computes the alternate ID from the spoke's data,
                                    // with the spoke passed as the node argument. This cast is
                                    // reached only when hubAlternateIdToNodeId is non-null, and
                                    // that requires the hub to be a NodeAlternateId.
                                    spokeAlternateIdOptional = ((NodeAlternateId) hubNode).alternateIdForObject(spokeObject.getData(), spokeNode);
                                }

                                if (spokeAlternateIdOptional.isPresent()) {
                                    String hubNodeId = hubAlternateIdToNodeId.get(spokeAlternateIdOptional.get());
                                    if (hubNodeId == null) {
                                        isMatchingRecord = false;
                                        log.info("hubCreationTimestamp " + hubCreationstamp + " does not match syncObjectCreationTimestamp "
                                                + spokeObject.getCreationTimestamp() + " for nodeId " + spokeNodeId
                                                + " and no alternative ID in the hub matches the alternative spoke ID ('" + spokeAlternateIdOptional.get()
                                                + "'); will treat as a distinct object (not copying to SyncJoin)");
                                    } else {
                                        // From here on, hubState and hubNodeId refer to the hub
                                        // record found by alternate ID, so the join can pair two
                                        // different nodeIds.
                                        hubState = presyncJoin.getSyncStateForNodeId(hubNodeId, true);
                                        if (hubState == null) {
                                            throw new IllegalStateException("Hub nodeId '" + hubNodeId + "', looked up from alternate ID '"
                                                    + spokeAlternateIdOptional.get() + "', does not exist in the pre-sync join. "
                                                    + "This is a programming error, all hub node IDs should exist in the pre-sync join.");

                                        }
                                        isMatchingRecord = true;
                                    }
                                } else {
                                    isMatchingRecord = false;
                                    log.info("hubCreationTimestamp " + hubCreationstamp + " does not match syncObjectCreationTimestamp " + spokeObject.getCreationTimestamp()
                                            + " for nodeId " + spokeNodeId + " and no alternative ID is available for the hub; will treat as a distinct object (not copying to SyncJoin)");
                                }
                            } else {
                                isMatchingRecord = false;
                                log.info("hubCreationTimestamp " + hubCreationstamp + " does not match syncObjectCreationTimestamp " + spokeObject.getCreationTimestamp()
                                        + " for nodeId " + spokeNodeId + "; will treat as a distinct object (not copying to SyncJoin)");
                                // This record has no match on the hub, so its insert order must be unique on the spoke
                                if ((spokeObject.getInsertOrder() != -1) && !extraInsertOrders.add(spokeObject.getInsertOrder())) {
                                    throw new AbortException("Spoke node " + spokeNode + " is returning a duplicate insert order: " + spokeObject.getInsertOrder(), false);
                                }
                            }
                        } else {
                            // The creation timestamps match (or the hub has none)
                            isMatchingRecord = true;
                        }
                    } else {
                        isMatchingRecord = true;
                    }

                    if (isMatchingRecord) {
                        long hubInsertOrder = spokeObject.getInsertOrder();
                        // Modstamps are compared at whole-second precision. For example,
                        // 1700000000123 and 1700000000999 both divide down to 1700000000 and count
                        // as matching.
                        boolean modstampsMatch = (hubState.getModificationTimestamp() / 1000) == (spokeObject.getModificationTimestamp(false) / 1000);
                        String hubNodeId = hubState.getNodeId();

                        // A data-collector initial sync aborts on the first spoke record that
                        // matches the hub. Non-matching records never reach this check.
                        if (initialSyncMode == InitialSyncMode.dataCollector) {
                            throw new AbortException("For one-way syncs from spoke to hub, the spoke database cannot start off with records "
                                    + "that match existing records on the hub. The problem was first detected in the "
                                    + "'" + spokeNode.getName() + "' table. Try emptying all records from the spoke database and then sync again.", false);
                        }
                        // If the modstamps differ, compare content hashes instead
                        if (!modstampsMatch && includeData) {
                            String hubHash = hubHashes.get(hubNodeId);
                            String spokeHash = hubNode.hashForDataObject(spokeObject.getData(), false, hubNodeId, false);
                            if (hubHash != null && hubHash.equals(spokeHash)) {
                                modstampsMatch = true;
                            } else {
                                // Only the first hash mismatch is logged. The hub object has to be
                                // fetched again because its data was freed while the hashes were
                                // being built. The calls with a final true argument are made only
                                // for this logging.
                                if (!didLogHashString) {
                                    log.info("Logging first non-matching hash strings for hub nodeId: " + hubNodeId + " in node " + hubNode + " with spoke modification timestamp " + new Date(spokeObject.getModificationTimestamp(false)) + ". First log is hub hash, second log is spoke hash");
                                    LinkedHashMap<String, SyncObject> map = new LinkedHashMap<>(1);
                                    map.put(hubNodeId, null);
                                    hubNode.getSyncObjects(map, true, false);
                                    SyncObject hubObject = map.get(hubNodeId);
                                    hubNode.hashForDataObject(hubObject.getData(), true, hubNodeId, true);
                                    hubNode.hashForDataObject(spokeObject.getData(), false, hubNodeId, true);
                                    didLogHashString = true;
                                }
                            }
                        }

                        String hubEtag;
                        String spokeEtag;
                        long spokeModcount;
                        String hubHash;
                        // Unchanged pairs keep real etags. The hub etag prefers the computed
                        // content hash over the one stored in the pre-sync join. When content
                        // matching is skipped, the pair is also treated as unchanged.
                        if (modstampsMatch || skipContentMatching) {
                            hubHash = hubHashes.get(hubNodeId);
                            hubEtag = hubHash != null ? hubHash : hubState.getEtag();
                            spokeEtag = spokeObject.getEtag();
                            spokeModcount = spokeObject.getModcount();
                            matchingNoChangeCount++;
                            if (log.isLoggable(Level.FINE)) {
                                log.fine("Found matching primary key and creation timestamp for spoke nodeId " + spokeNodeId
                                        + " in " + spokeNode + "; will add to SyncJoin as an existing record on the hub and spoke (modstamps or contents match: true)");
                            }
                        } else {
                            // Changed pairs get fixed placeholder etags that differ from each
                            // other, and a spoke modcount of -1, instead of the stored values.
                            hubEtag = "hubInitialSync";
                            spokeEtag = "spokeInitialSync";
                            spokeModcount = -1;
                            matchingChangedCount++;
                            log.config("Found matching primary key and creation timestamp for spoke nodeId " + spokeNodeId
                                    + " in " + spokeNode + "; will add to SyncJoin as an existing record on the hub and spoke (modstamps and contents match: false; hub modstamp: "
                                    + new Date(hubState.getModificationTimestamp()) + "; spoke modstamp: "
                                    + new Date(spokeObject.getModificationTimestamp(false)) + ")");
                        }

                        syncJoin.setHubAndSpokeData(false, hubState.getSyncId(), hubNodeId, spokeNodeId,
                                hubInsertOrder, spokeObject.getInsertOrder(), true,
                                true,
                                spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(),
                                hubEtag, spokeEtag,
                                spokeModcount, -1L,
                                resultFutures);

                    } else {
                        // Records created before creationThreshold go to maybeDelete in every
                        // mode. Newer records depend on the mode: matchById deletes them outright
                        // with no hub object, and a filtered hub defers the decision to
                        // maybeDelete. Otherwise nothing is queued, and the log states the record
                        // will be inserted into the hub.
                        if (spokeObject.getCreationTimestamp() < creationThreshold) {
                            log.warning("Record id '" + spokeNodeId + "' on spoke node '" + spokeNode + "' was "
                                    + "modified either by the user or on the server within 24 hours prior to the initial "
                                    + "sync, but this record was either deleted on the server or it was removed by a filter. "
                                    + "This record will be deleted from the spoke (if the record exists on the hub but was filtered) "
                                    + "or inserted to the hub (if it doesn't exist there at all). Modification timestamp: "
                                    + new Date(spokeObject.getModificationTimestamp()) + "; creation timestamp: "
                                    + new Date(spokeObject.getCreationTimestamp()) + "; creationThreshold: "
                                    + new Date(creationThreshold));
                            maybeDelete.put(spokeNodeId, spokeObject);
                        } else {
                            if (syncJoin.getInitialSyncMode() == InitialSyncMode.matchById) {
                                log.info("Found non-matching record id '" + spokeNodeId + "' on spoke node '" + spokeNode
                                        + " which is not a duplicate of server file. This record will be deleted during initial sync.");
                                definitelyDelete.add(new Pair<>(null, spokeObject));
                            } else if (hubIsFiltered) {
                                // This record may or may not be filtered on the hub
                                maybeDelete.put(spokeNodeId, spokeObject);
                            } else {
                                log.info("Found a recently created, recently modified, non-matching record id '"
                                        + spokeNodeId + "' on spoke node '" + spokeNode + " which does not exist on "
                                        + "the hub. This record will be inserted into the hub node (if the hub is writeable in this sync config).");
                            }
                        }
                        nonMatchingCount++;
                    }

                    // Only matching records advance the progress count. Non-matching ones are not
                    // counted toward the reported percentage.
                    if ((matchingNoChangeCount + matchingChangedCount) >= nextReport) {
                        int completedCount = matchingNoChangeCount + matchingChangedCount;
                        setCurrentStatus("status.settingUpInitialSync", new Object[]{
                                completedCount, NumberFormat.getPercentInstance().format((float) completedCount / countEstimate),
                                countEstimate, spokeNode.getName()}, true);
                        nextReport += reportingIncrement;
                    }

                    // Spoke data is freed after each record so the stream is not kept in memory.
                    spokeNode.free(spokeObject.getData());
                }

                // This step looks up the spoke nodeIds on the hub without filtering. A missing hub
                // record leaves the spoke record alone, so it gets re-inserted. A hub record whose
                // creationstamp differs, when the nodes are not both UUID, is skipped, so nothing
                // is queued for that ID.
                if (!maybeDelete.isEmpty()) {
                    log.info("Found " + maybeDelete.size() + " records on the spoke which are created after the creationThreshold, "
                            + "and which do not exist on the hub. Calling getSyncObjects without filtering to check to see if "
                            + "these records exist on the hub, but are just hidden.");
                    LinkedHashMap<String, SyncObject> nodeIdMap = new LinkedHashMap<>(maybeDelete.size());
                    for (String spokeNodeId : maybeDelete.keySet()) {
                        nodeIdMap.put(spokeNodeId, null);
                    }
                    getSyncObjects(syncJoin.getHubNodeRef(), nodeIdMap, false,
                            false, false, "Initial sync; check to see if record is excluded by filtering");
                    for (Map.Entry<String, SyncObject> entry : nodeIdMap.entrySet()) {
                        SyncObject hubSyncObject = entry.getValue();
                        if (hubSyncObject == null) {
                            log.info("Spoke record '" + entry.getKey() + "' was either deleted on the hub after "
                                    + "the spoke copy was made or created on the spoke; it's hard to tell which "
                                    + "so it will be re-inserted to the hub.");
                        } else {
                            String spokeNodeId = entry.getKey();
                            boolean compareCreationstamps = !(isHubUUID && spokeNode.isUUID());
                            if (compareCreationstamps && (hubSyncObject.getCreationTimestamp() != maybeDelete.get(spokeNodeId).getCreationTimestamp())) {
                                continue;
                            }
                            log.info("Spoke record '" + spokeNodeId + "' exists on spoke node " + spokeNode.getName() + " as well as "
                                    + "the hub during initial sync, but it is filtered out from the hub. It will be deleted from the spoke.");
                            definitelyDelete.add(new Pair<>(hubSyncObject, maybeDelete.get(spokeNodeId)));
                        }
                    }
                }

                for (Pair<SyncObject, SyncObject> objects : definitelyDelete) {
                    // Each pair queued for deletion takes its own negative sync ID: -1 first, then
                    // -2, and so on. The counter is shared across calls on this engine.
                    int temporarySyncIdsAndDecrement = temporarySyncIds.getAndDecrement();
                    SyncObject hubObject = objects.a;
                    SyncObject spokeObject = objects.b;
                    // A writeable spoke gets a delete operation. A read-only spoke instead gets a
                    // join entry, so that the record is ignored on later syncs.
                    if (spokeNodeRef.getSyncDirection().isWriteable()) {
                        // The source state points at a freshly generated nodeId. Only the target
                        // state names the spoke record that gets deleted.
                        String nonexistentNode = UUID.randomUUID().toString();
                        SyncState sourceState = new SyncState(nonexistentNode, temporarySyncIdsAndDecrement, "DeleteMe", 0L, syncStartTimestamp, true, true);
                        SyncState targetState = new SyncState(spokeObject.getNodeID(), temporarySyncIdsAndDecrement, "DeleteMe", 0L, syncStartTimestamp, true, true);
                        DeleteOperation deleteOp = new DeleteOperation(
                                new SyncDeleteEvent(syncJoin.getHubNodeRef(), sourceState, syncStartTimestamp, null), spokeNodeRef, targetState, syncStartTimestamp,
                                true,
                                mainConfiguration);
                        initialSyncOperations.addValue(spokeNodeRef, deleteOp);
                    } else {
                        log.warning("Record " + spokeObject.getNodeID() + " will not be deleted on the spoke, because the spoke is read-only. Adding an entry to the sync join in order to ignore it on future syncs.");
                        // The hub etag is set to the spoke's etag, so both sides of the join entry
                        // carry the same etag.
                        String hubEtag = spokeObject.getEtag();
                        if (hubObject == null) {
                            // With no hub record, the spoke nodeId is used as the hub nodeId and
                            // the hub insert order is -1.
                            syncJoin.setHubAndSpokeData(false, temporarySyncIdsAndDecrement, spokeObject.getNodeID(), spokeObject.getNodeID(), -1,
                                    spokeObject.getInsertOrder(), true,
                                    true,
                                    spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(),
                                    hubEtag, spokeObject.getEtag(),
                                    spokeObject.getModcount(), -1,
                                    resultFutures);
                        } else {
                            syncJoin.setHubAndSpokeData(false, temporarySyncIdsAndDecrement, hubObject.getNodeID(), spokeObject.getNodeID(), hubObject.getInsertOrder(),
                                    spokeObject.getInsertOrder(), true,
                                    true,
                                    spokeObject.getModificationTimestamp(false), spokeObject.getCreationTimestamp(),
                                    hubEtag, spokeObject.getEtag(),
                                    spokeObject.getModcount(), hubObject.getModcount(),
                                    resultFutures);
                        }
                    }
                }

                log.info("adjustSyncJoinForRecentChanges updated/inserted in the syncJoin for " + hubNode.getName() + ": " + matchingNoChangeCount + " "
                        + "rows exactly match; " + matchingChangedCount + " rows with same nodeId and creationstamp but different modstamps; "
                        + nonMatchingCount + " spoke rows that do not have a matching record on the hub."
                );

                String spokeRecordCount;
                try {
                    // Some streams cannot report a total count, and only the log text changes in
                    // that case.
                    spokeRecordCount = String.valueOf(syncObjectStream.getAllObjectCount());
                } catch (UnsupportedOperationException e) {
                    spokeRecordCount = "<Unknown>";
                }
                logAndMarkTime(Level.INFO, "Fetch nodeIds and syncIds for SyncJoin " + syncJoin
                        + "; spoke record count is " + spokeRecordCount);
            }
            // Wait outside the synchronized block
            waitForSyncJoinOperations(resultFutures);
        }

        syncTimer.markTime("Finished adjustSyncForRecentChanges");
    }
}
