package com.nortetix.sync;

import com.nortetix.core.AppSettings;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * <p> The sync engine. </p>
 *
 **/
public abstract class Engine
{
    private static final Logger log = Logger.getLogger(Engine.class.getName());
    private final HsqlJoinStore syncJoinStore;
    /**
     * A node with no entry here is never scanned for deletions.
     */
    private final Map<Node, AccessibleCount> allAccessibleCounts;
    private DebugTimer syncTimer;
    private long startTime;
    /**
     * May be null, and every use checks for that.
     */
    private OperationsSummary operationSummary = null;

    /**
     * The number of records accessible in a node, and whether that number is the result of a filter.
     */
    private static class AccessibleCount
    {
        /**
         * Null means the count is unknown, and no deletion scan can run.
         */
        @Nullable Long count;
        Long unfilteredCount;
        boolean filtered;

        public AccessibleCount(@Nullable Long count, boolean filtered, Long unfilteredCount)
        {
            this.count = count;
            this.filtered = filtered;
            this.unfilteredCount = unfilteredCount;
        }

        @Override
        public String toString() { return "AccessibleCount{" + "count=" + count + ", filtered=" + filtered + '}'; }
    }

    /**
     * Uses the enclosing Engine's store, counts, timer and summary.
     */
    public class SyncRun
    {
        final NodeConfiguration whichNodes;

        /**
         * Works out which records of the node were deleted and which extra records exist since the
         * last sync. Returns an empty DeletionInfo when scanning is disabled, the count is
         * unknown, or the node cannot be scanned.
         */
        private DeletionInfo deriveDeletions(NodeReference nodeRef, Changes changes) throws DatabaseException, AbortException
        {
            boolean initialSync = nodeRef.getSyncJoin().isInitialSync();

            DeletionInfo result = new DeletionInfo();
            Node node = nodeRef.getNode();

            AccessibleCount accessibleCount = allAccessibleCounts.get(nodeRef.getNode());
            // A missing setting becomes "null", which matches none of the options below, so the
            // default path is taken.
            String deletionScanningSetting = String.valueOf(AppSettings.getSharedInstance().get("deletionScanning"));

            // "never" is checked before anything else and skips scanning for every node.
            if ("never".equalsIgnoreCase(deletionScanningSetting))
            {
                // Delete scanning has been completely disabled
                log.log(Level.INFO,  "Skipping deletion scanning because the 'deletionScanning' xml config parameter is set to 'never'.");
                return result;
            } else if ("spokeToHub".equalsIgnoreCase(deletionScanningSetting) && nodeRef.getSyncDirection() == SyncDirection.readOnly)
            {
                // Deletion scanning can happen, even though we're going spoke to hub, because deletionScanning is set to 'spokeToHub'
                log.config("Deletion scanning on node " + nodeRef.getNode() + " even though it is one-way from spoke to hub, because " +
                    "'deletionScanning' xml config parameter is set to 'spokeToHub'");
            } else if (whichNodes.isDeletionIgnore(nodeRef.getNode()))
            {
                // Single node has been explicitly configured to not detect deletions
                log.config("Ignoring any deletions that may have occurred in " + nodeRef.getNode() + " because they were specifically set to ignore deletes in the node configuration");
                return result;
            }

            boolean forceFullScan = false;
            // "always" is matched case-sensitively, unlike "never" and "spokeToHub". It forces a
            // full scan whatever the counts say.
            if ("always".equals(deletionScanningSetting))
            {
                forceFullScan = true;
            } else if (accessibleCount != null)
            {
                if (accessibleCount.filtered)
                {
                    // A null count becomes -1, so an unknown count never forces a full scan here.
                    if (Optional.ofNullable(accessibleCount.count).orElse(-1L) == 1)
                    {
                        // If there is one record left after a filter, do a full scan
                        forceFullScan = true;
                        log.info("Accessible count is 1, and filtering is true, so forceFullScan is true");
                    } else if (nodeRef.isHub() && nodeRef.getNodeGroup().getSpokeNodes().get(0) instanceof FakeNode)
                    {
                        // Do a full scan if this node's name is listed in initialSyncScanTableNames
                        String initialSyncScanTableNames = (String) AppSettings.getSharedInstance().getOrDefault("initialSyncScanTableNames", "");
                        // Names are comma-separated, trimmed and compared case-insensitively with
                        // the node name.
                        for (String eachTable : initialSyncScanTableNames.split(","))
                        {
                            if (eachTable.trim().equalsIgnoreCase(nodeRef.getNode().getName()))
                            {
                                forceFullScan = true;
                                log.info("initialSyncScanTableNames contains '" + nodeRef.getNode().getName() + ", so forceFullScan is set to true");
                                break;
                            }
                        }
                    }
                }
            }

            // This is an estimated count. If insertions are happening during a sync, there may be more actual records
            // than this.
            @Nullable Long startingCount = accessibleCount == null ? null : accessibleCount.count;

            // Without a count no scan runs, and an empty DeletionInfo is returned.
            if (startingCount == null)
            {
                log.info("Cannot scan for deletions in " + node + " because accessible record count is unknown.");
            } else if (node instanceof DeleteScanningNode deleteScanningNode)
            {
                setCurrentStatus("status.checkingForDeletions", new Object[] { nodeRef.getNode() }, true);

                List<String> deletedNodeIds = changes.getDeletedNodeIds(nodeRef);

                HsqlSyncJoin syncJoin = nodeRef.getSyncJoin();

                result.startingCount = startingCount;

                boolean hub = nodeRef.isHub();
                syncTimer.markTime("Getting size of syncJoin for " + node.getName() + "; hub: " + hub);

                result.deletedCount = deletedNodeIds.size();

                result.adjustmentCount = nodeRef.getCountAdjustment();
                // Records inserted during this sync are added to the estimated starting count.
                result.actualCount = result.startingCount + result.adjustmentCount;
                result.sizeFromSyncJoin = syncJoin.getSize(hub);

                syncTimer.markTime("Size from cache is " + result.sizeFromSyncJoin + "; proceeding with deletion scanning");

                result.expectedSize = result.sizeFromSyncJoin - result.deletedCount;
                // A positive value means records are missing (deleted); a negative value means
                // extra records. Example: 100 in syncJoin minus 3 deleted gives expectedSize 97;
                // 90 starting plus 2 inserted gives actualCount 92; expectedMissingCount is 5.
                result.expectedMissingCount = (int) (result.expectedSize - result.actualCount);

                boolean similarSpokeInitialSync = syncJoin.isInitialSync() && (syncJoin.getInitialSyncMode() == InitialSyncMode.matchById || syncJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords);

                // A full scan is costly, so it runs only when forced or when the expected and
                // actual counts differ.
                if (forceFullScan || result.expectedMissingCount != 0)
                {
                    // This local shadows the startTime field, which is not changed here.
                    long startTime = System.currentTimeMillis();

                    // Get list of nodeIds stored in syncJoin
                    int mode = hub ? 1 : 2;
                    HsqlSyncJoin.DeletionScanData deletionScanData = syncJoin.getSourceNodeAndSyncIdsCopy(mode);
                    LinkedHashMap<String, HsqlSyncJoin.SyncIdAndInsertOrder> knownHubNodeIds = deletionScanData.nodeAndSyncIds;

                    // During a matchById or mergeRecords initial sync on the spoke, a size
                    // difference is expected and not checked.
                    if (knownHubNodeIds.size() != result.sizeFromSyncJoin && !similarSpokeInitialSync)
                    {
                        log.warning("knownHubNodeIds.size is " + knownHubNodeIds.size() + ", but result.sizeFromSyncJoin is " + result.sizeFromSyncJoin + ". These two values should always match. knownHubNodeIds is the real value from counting records in SyncJoin. Setting result.sizeFromSyncJoin to knownHubNodeIds count.");
                        // These sizes should never differ. Fail if assertions are enabled; otherwise repair the
                        // cached size.
                        try
                        {
                            // With assertions enabled this always throws, after dumping all sync
                            // data for diagnosis. With assertions disabled the catch never runs,
                            // and execution falls through to repair the cached size below.
                            assert false;
                        } catch (AssertionError e)
                        {
                            syncJoinStore.dumpAllSyncData(true);
                            throw e;
                        }
                        syncJoin.setCachedSize(hub, knownHubNodeIds.size());
                        result.sizeFromSyncJoin = syncJoin.getSize(hub);
                        syncTimer.markTime(
                            "Size from syncJoin is " + result.sizeFromSyncJoin + "; proceeding with deletion scanning");
                        result.expectedSize = result.sizeFromSyncJoin - result.deletedCount;
                        result.expectedMissingCount = (int) (result.expectedSize - result.actualCount);
                        log.info("After adjusting cache, result.expectedMissingCount is %d".formatted(result.expectedMissingCount));
                    }

                    long retrieveNodeIdsFromSyncJoinsTime = System.currentTimeMillis() - startTime;

                    // Check again, because repairing the cached size can bring
                    // expectedMissingCount to 0, and then no scan is needed.
                    if (forceFullScan || result.expectedMissingCount != 0)
                    {
                        if (operationSummary != null)
                        {
                            operationSummary.incrementDeletionScanCount();
                        }

                        logAndMarkTime(Level.FINE, "Beginning actual deletion scanning for " + nodeRef);

                        // Scans all records in the target node for primary keys, compares them with the primary keys in the cached
                        // syncJoin, and deleted records can be calculated.
                        if (result.actualCount == 0)
                        {
                            log.warning("Expected to find " + result.expectedSize + " records; but found none. Either every record in '" +
                                node.getName() + "' was deleted by the user, or an empty table replaced the one which previously had data. Proceeding to delete all records");
                        }

                        // Mismatches are expected on a spoke during its initial sync, so they are
                        // logged at a lower level.
                        boolean spokeInitialSync = initialSync && !hub;

                        if (result.expectedMissingCount > 0)
                        {
                            log.info("We expected to find " + result.expectedSize + " records (" + result.sizeFromSyncJoin + " from SyncJoin - " + result.deletedCount + " deleted ) in " + deleteScanningNode + ", but there are only " + result.actualCount + " (" + startingCount + " starting + " + result.adjustmentCount + " inserted). " + result.expectedMissingCount + " records are missing from " + deleteScanningNode + "; scanning all records to detect which ones were deleted");
                        } else if (result.expectedMissingCount != 0)
                        {
                            Level level;
                            if (spokeInitialSync)
                            {
                                level = Level.INFO; // not a severe error if this is a spoke undergoing initial
                                // sync
                            } else
                            {
                                level = Level.WARNING;
                            }

                            log.log(level,
                                "We expected to find " + result.expectedSize + " records (" + result.sizeFromSyncJoin + " from SyncJoin - " + result.deletedCount + " deleted ) in " + deleteScanningNode + ", but there are " + result.actualCount + " (" + startingCount + " starting + " + result.adjustmentCount + " inserted). There are " + (-1 * result.expectedMissingCount) + " extra records that were not treated as insertions. This is usually caused by 1) a record access change where previously restricted records are now visible, 2) a record being deleted from the hub between the dbDownloadDate and initial sync of the spoke, 3) records created in the 25 hour span prior to the dbDownloadDate, 4) records in the spoke that are copied over from the hub on initial sync that do not fit filter criteria, 5) duplicate primary keys, 6) records being added very quickly while the sync runs, 7) resuming a previously aborted initial sync.");
                        }

                        // With a FakeNode spoke, the status only says primary keys are being
                        // listed.
                        if (nodeRef.getSyncJoin().getSpokeNodeRef().getNode() instanceof FakeNode)
                        {
                            setCurrentStatus("status.gettingListOfPrimaryKeys", new Object[] { nodeRef.getNode() }, false);
                        } else
                        {
                            if (result.expectedMissingCount > 0)
                                setCurrentStatus("status.recordsAreMissing", new Object[] { deleteScanningNode }, false);
                            else if (spokeInitialSync)
                                setCurrentStatus("status.nodeContainsRecordsThatDoNotExistOnServer", new Object[] {
                                    deleteScanningNode }, false);
                            else
                                setCurrentStatus("status.extraRecordsNotRecentlyModified", new Object[] { deleteScanningNode }, false);
                        }

                        startTime = System.currentTimeMillis();

                        // Call getNodeIds() once, because that can sometimes (not always) be expensive
                        NodeIdIterator actualNodeIds;
                        // This stub reports a count of 0, so the count assertion below still
                        // holds. It avoids running the nodeIds query when there are no records.
                        if (result.actualCount == 0)
                        {
                            // If there are no actual records, then don't run the actual nodeIds query
                            actualNodeIds = new NodeIdIterator()
                            {
                                @Override
                                public boolean isReverseCreationOrder()
                                {
                                    return true;
                                }

                                @Override
                                public boolean isNextItemBuffered() { return false; }

                                @Override
                                public boolean hasNext() { return false; }

                                @Override
                                public RecordInfo next() { return null; }

                                @Override
                                public Long getCount() { return 0L; }
                            };
                        } else
                        {
                            actualNodeIds = nodeRef.getNodeIds();
                        }

                        long retrieveNodeIteratorTime = System.currentTimeMillis() - startTime;

                        try
                        {
                            try
                            {
                                // A null count means the iterator does not know its size, and the
                                // check is skipped.
                                assert actualNodeIds.getCount() == null || actualNodeIds.getCount() ==
                                    (result.actualCount) : "When scanning node " + nodeRef.getNode() + " for deletions, actual node count is " + actualNodeIds.getCount() + " but result.actualCount is " + result.actualCount + ". Deletion result: " + result;
                            } catch (AssertionError e)
                            {
                                syncJoinStore.dumpAllSyncData(true);
                                throw e;
                            }

                            // Fast scanning is possible if actualNodeIds() iterator returns insert order records descending,
                            // and we have insert order records stored
                            boolean syncJoinTracksInsertOrder = hub ? syncJoin.isHubInsertOrderTracked() :
                                syncJoin.isSpokeInsertOrderTracked();

                            boolean fastScanning;
                            // The order of these checks matters: a non-pristine syncJoin, a forced
                            // scan or a similar-spoke initial sync each rule out fast scanning
                            // before iteration order is considered.
                            if (!deletionScanData.pristine)
                            {
                                // If the sync join was already dirty when the sync operation began, then don't try to use fast
                                // scanning, since it may be missing insertOrders
                                log.warning("deletionScanData.pristine = false; doing full deletion scan");
                                fastScanning = false;
                            } else if (forceFullScan)
                            {
                                log.warning("forceFullScan is true. Accessible count info: " + accessibleCount);
                                fastScanning = false;
                            } else if (similarSpokeInitialSync)
                            {
                                fastScanning = false;
                            } else if (actualNodeIds.isReverseCreationOrder() && syncJoinTracksInsertOrder)
                            {
                                log.info("Enabling fast scanning for " + syncJoin);
                                fastScanning = true;
                            } else if (actualNodeIds.isReverseCreationOrder())
                            {
                                fastScanning = false;
                                log.warning("The node " + deleteScanningNode + " is returning nodeIds in strict reverse creation order, but they are not stored that way in the HsqlSyncJoin: " + syncJoin + ". Fast deletion scanning will be disabled.");
                            } else if (syncJoinTracksInsertOrder)
                            {
                                fastScanning = false;
                                log.warning("The HsqlSyncJoin " + syncJoin + " stores records in strict reverse creation order, but the node " + deleteScanningNode + " is not returning nodeIds in strict reverse creation order. Fast deletion scanning will be disabled.");
                            } else
                            {
                                fastScanning = false;
                                log.fine("Neither node " + deleteScanningNode + " nor HsqlSyncJoin " + syncJoin + " is returning records by insertion order, don't attempt fast deletion scanning.");
                            }

                            result.inReverseInsertOrder = fastScanning;

                            startTime = System.currentTimeMillis();

                            if (fastScanning)
                            {
                                try
                                {
                                    fastDeletionScan(result, deleteScanningNode, deletedNodeIds, syncJoin, deletionScanData, actualNodeIds, hub);
                                } catch (FastScanException e)
                                {
                                    log.log(Level.WARNING, "Fast deletion scanning failed; falling back to slow deletion scanning", e);
                                    // Clear results
                                    result.getDeletedSyncIds().clear();
                                    result.getExtraNodeIds().clear();
                                    actualNodeIds.close();
                                    actualNodeIds = nodeRef.getNodeIds(); // re-obtain a fresh iterator
                                    slowDeletionScan(result, deleteScanningNode, deletedNodeIds, knownHubNodeIds, actualNodeIds, syncJoin, hub);
                                }
                            } else
                            {
                                // Insert orders are repaired only when the syncJoin was not
                                // pristine. The slow scan already visits every record, so this
                                // adds no extra pass.
                                HsqlSyncJoin syncJoinToRepair = deletionScanData.pristine ? null : syncJoin;
                                slowDeletionScan(result, deleteScanningNode, deletedNodeIds, knownHubNodeIds, actualNodeIds, syncJoinToRepair, hub);
                            }
                        } finally
                        {
                            // This closes whichever iterator is current, including the replacement
                            // taken in the fast-scan fallback.
                            actualNodeIds.close();
                        }

                        long findMissingNodeIdsTime = System.currentTimeMillis() - startTime;

                        // A mismatch means the stored size and the node count still disagree, so
                        // the next sync will scan again.
                        if (result.deletedSyncIds.size() != result.expectedMissingCount)
                        {
                            log.log(Level.WARNING, "Deletion scanning mismatch in " + nodeRef + ". Deleted record count (" + result.deletedSyncIds.size() + ") does not equal expected missing count (" + result.expectedMissingCount + "). This will probably lead to false deletion scans on every sync after this.\nDelete results: " + result);
                            if (operationSummary != null)
                            {
                                operationSummary.incrementDeletionMismatch();
                            }
                        }

                        // Put the lists into a consistent order
                        Collections.reverse(result.deletedSyncIds);
                        // extraNodeIds is reversed only when it was collected newest-first. After
                        // a fast-scan fallback this checks the replacement iterator.
                        if (actualNodeIds.isReverseCreationOrder() && !result.extraNodeIds.isEmpty())
                            Collections.reverse(result.extraNodeIds);

                        log.log(Level.INFO, "Detected " + result.deletedSyncIds.size() + " record(s) deleted from " +
                            deleteScanningNode + " and " + result.extraNodeIds.size() + " extra records that " +
                            "will be added to the sync");

                        didScanForDeletions(nodeRef, retrieveNodeIdsFromSyncJoinsTime, retrieveNodeIteratorTime,
                            findMissingNodeIdsTime, result);
                    }
                }
            } else
            {
                log.info("Skipping deletion scan on node " + node + " because it doesn't implement the DeleteScanningNode interface.");
            }

            return result;
        }

        /**
         * Compares every record ID in the node with the IDs known to the sync join. It removes
         * entries from knownHubNodeIds, and when syncJoinToRepair is non-null it writes each
         * record's insert order into it.
         */
        private void slowDeletionScan(
            final DeletionInfo result, final DeleteScanningNode scanNode, final List<String> deletedNodeIds,
            final LinkedHashMap<String, HsqlSyncJoin.SyncIdAndInsertOrder> knownHubNodeIds, final NodeIdIterator actualNodeIds,
            @Nullable HsqlSyncJoin syncJoinToRepair, boolean hub) throws DatabaseException, AbortException
        {
            // Sized to the known IDs, since the node usually holds about that many records.
            Set<String> dupeCheck = new HashSet<>(knownHubNodeIds.size());
            // Deletions already reported by changes are dropped first, so they are not counted
            // again as deleted syncIds.
            for (String deletedNodeId : deletedNodeIds)
            {
                knownHubNodeIds.remove(deletedNodeId);
            }

            long scanCount = 0;
            try
            {
                while (actualNodeIds.hasNext())
                {
                    ++scanCount;
                    NodeIdIterator.RecordInfo recordInfo = actualNodeIds.next();
                    String nodeId = recordInfo.nodeId;
                    if (StringUtils.isEmpty(nodeId))
                    {
                        String message = "There are one or more empty primary keys in " + scanNode + ". Sync cannot proceed until this is resolved.";
                        if (recordInfo.insertOrder != null)
                        {
                            if (recordInfo.insertOrder == 0)
                            {
                                // An insertOrder of 0 implies an empty found set
                                message = "One or more records in " + scanNode + " has an insertOrder of 0. This is a bug in MirrorSync, and might be caused by an empty found set. Please report this problem to ExampleSoft.";
                            } else
                            {
                                // If the insert order is available but not 0, it's good to report it in the message
                                message += " Internal record ID is " + recordInfo.insertOrder;
                            }
                        }
                        // An empty primary key aborts the whole scan, and no partial result is
                        // kept.
                        throw new AbortException(message, false);
                    }

                    if (syncJoinToRepair != null && recordInfo.insertOrder != null)
                    {
                        // We're already iterating over all the records, so set the insertOrder value
                        syncJoinToRepair.setInsertOrder(nodeId, recordInfo.insertOrder, hub);
                    }

                    // A duplicate always aborts on the hub, and on a spoke only when
                    // failIfDuplicatesDetected is true. Otherwise it is logged and the scan goes
                    // on.
                    if (!dupeCheck.add(nodeId))
                    {
                        boolean failIfDuplicatesDetected = Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("failIfDuplicatesDetected", "false"));
                        String msg = "There is a duplicate ID in node " + scanNode + ". Duplicate ID: '" + nodeId + "'";
                        if (failIfDuplicatesDetected || hub)
                        {
                            throw new AbortException(msg, false);
                        } else
                        {
                            log.log(Level.SEVERE, msg);
                        }
                    }

                    // Each match is removed, so entries left in knownHubNodeIds after the loop are
                    // the records that have gone. A second occurrence of a duplicate finds nothing
                    // to remove and is added to extraNodeIds.
                    if (knownHubNodeIds.remove(nodeId) == null)
                    {
                        // The nodeId is not in the sync join, so it is an extra record
                        if (log.isLoggable(Level.FINEST))
                        {
                            log.finest("While scanning records in " + scanNode + " for deletion, encountered nodeId " + nodeId + " which does not exist in the sync join.");
                        }
                        result.extraNodeIds.add(nodeId);
                    }
                }

                // dupeCheck holds distinct IDs, so duplicates or concurrent changes make this
                // differ from actualCount.
                if (dupeCheck.size() != result.actualCount)
                {
                    log.warning("Node " + scanNode + " reports " + result.actualCount + " objects as the total count but fetching all objects gives us " + dupeCheck.size() + " objects. This could happen if there are duplicate primary keys, or records are being added or removed while the sync is running.");
                }

                // The order follows the insertion order of knownHubNodeIds.
                result.deletedSyncIds = new ArrayList<>(knownHubNodeIds.values().stream().map(HsqlSyncJoin.SyncIdAndInsertOrder::syncId).toList());
            } finally
            {
                // Runs even when the scan aborts. scanCount then holds only the records read
                // before the failure.
                if (syncJoinToRepair != null)
                {
                    log.info("Updated the insert order for " + scanCount + " records in " + syncJoinToRepair);
                }
                if (operationSummary != null)
                {
                    operationSummary.incrementFullDeletionCount();
                    if (result.countsDoMatch())
                    {
                        operationSummary.addScanCounts(scanCount, scanCount);
                    } else
                    {
                        // If the deletion counts did not match up properly, then the number of records that were
                        // scanned represents wasted processing time
                        operationSummary.addWastedScanCounts(scanCount, scanCount);
                    }
                }

            }
        }

    }
}
