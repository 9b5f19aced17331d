package com.nortetix.sync;

import com.nortetix.data.MultiMap;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Engine {
    private static final Logger log = Logger.getLogger(Engine.class.getName());
    private final List<Exception> fatalWriteExceptions = new LinkedList<>();
    private DebugTimer syncTimer;

    public class SyncRun {
        private final List<NodeGroup> nodeGroupsInSyncOrder;

        // Corrections of unwritten fields, noted during the sync and written in one
        // correction pass.
        private final Map<CorrectionKey, CorrectionRequest> correctionRequests = new ConcurrentHashMap<>();
        private final Set<CorrectionKey> insertedCopies = ConcurrentHashMap.newKeySet();
        private final Map<Operation, Boolean> correctionChanged = new ConcurrentHashMap<>();
        private final Set<Operation> correctionsRefused = ConcurrentHashMap.newKeySet();
        private final AtomicInteger correctionsWritten = new AtomicInteger();

        // Names of the hub nodes of groups that are in their initial sync.
        final Set<String> initialSyncNodeNames = new HashSet<>();

        /**
         * The nodes that this sync reads from, writes to, or both.
         */
        final NodeConfiguration whichNodes;

        // Notes a record whose source copy holds unwritten fields, so that the correction
        // pass can rewrite it in the source from its counterparts.
        private void noteUnwrittenFields(Operation op, WriteResult writeResult) {
            // A runtime exception here is logged and the record is not noted; it is not fatal
            // to the sync.
            try {
                // Correction writes and operations that do not write are never noted. Without
                // this, a correction could note its own record again.
                if (!(op instanceof WriteOperation writeOp) || writeOp.isCorrection() || !op.isWrite()) {
                    return;
                }
                List<NodeReference> sources = op.getSyncEvent().getSourceNodes();
                if (sources.size() != 1) {
                    // Only an event with a single source node is noted.
                    return;
                }
                NodeReference source = sources.get(0);
                String counterpartNodeId = writeResult.getNodeId();
                // Hub sources are skipped here; hub records are corrected by hubCorrectionPass. A
                // target that is the source itself has no counterpart to give values. An empty
                // counterpart key leaves nothing to read the counterpart by.
                if (source.isHub() || source == op.getTargetNode() || StringUtils.isEmpty(counterpartNodeId)) {
                    return;
                }
                Object data = writeOp.getData();
                if (data == null || !source.getNode().hasUnwrittenFields(data)) {
                    return;
                }
                long syncId = op.getSyncEvent().getSyncId();
                // The inserted copy is remembered by its target node and syncId, so that
                // correctionOperation can leave it out when the same record is corrected from its
                // other copies.
                if (writeResult instanceof InsertResult) {
                    // A copy that this write inserted is not used as a counterpart for a correction.
                    insertedCopies.add(new CorrectionKey(op.getTargetNode().getNode(), syncId));
                    return;
                }
                if (!source.getNode().getDatabase().isSkippingFieldsAllowed()) {
                    // Without a way to tell the database to leave a field alone, the correction
                    // cannot be written.
                    Engine.log.info("syncId " + syncId + " in " + source + " holds unwritten fields, but that database cannot be told to leave a field alone, so it is not corrected");
                    return;
                }
                if (initialSyncNodeNames.contains(op.getTargetNode().getNodeGroup().getHubNode().getName())
                        || whichNodes.isRecoveryNeeded(source.getNode().getDatabase())
                        || whichNodes.isRecoveryNeeded(op.getTargetNode().getNode().getDatabase())) {
                    // The sync data is being rebuilt (initial sync or recovery mode), so the record
                    // is not corrected this sync.
                    Engine.log.info("syncId " + syncId + " in " + source + " holds unwritten fields, but the sync data is being rebuilt (initial sync or recovery mode), so it is not corrected this sync");
                    return;
                }
                // The key is the source node plus the syncId, so several targets of one event
                // share one request. Its data comes from the first write noted for it. For each
                // node, only the first counterpart key is kept.
                correctionRequests.computeIfAbsent(new CorrectionKey(source.getNode(), syncId),
                        key -> new CorrectionRequest(source, key.syncId(), data))
                        .addCounterpart(op.getTargetNode(), counterpartNodeId);
            } catch (RuntimeException e) {
                Engine.log.log(Level.WARNING, "Could not check syncId " + op.getSyncEvent().getSyncId() + " for unwritten fields; it is not corrected this sync", e);
            }
        }

        // Rewrites the records that hold unwritten fields from their counterparts in the
        // other copies.
        private void correctionPass() throws AbortException {
            if (correctionRequests.isEmpty()) {
                return;
            }
            List<CorrectionRequest> requests = new ArrayList<>(correctionRequests.values());
            // The pass works on this copy. The map is emptied so that the same requests are not
            // handled a second time.
            correctionRequests.clear();
            // No read or write is started for a sync that has already failed.
            if (!fatalWriteExceptions.isEmpty()) {
                // This sync has already failed; the records are noted again when next read.
                Engine.log.info("Not correcting unwritten fields in " + requests.size() + " records, because this sync has already failed; they are tried again the next time they are read");
                return;
            }
            Engine.this.logAndMarkTime(Level.INFO, "== Correcting unwritten fields in " + requests.size() + " records ==");
            // One read per node, of all the counterparts in it.
            Map<NodeReference, LinkedHashMap<String, SyncObject>> copiesByNode = new LinkedHashMap<>();
            for (CorrectionRequest request : requests) {
                request.counterparts().forEach((nodeRef, nodeId) ->
                        copiesByNode.computeIfAbsent(nodeRef, n -> new LinkedHashMap<>()).put(nodeId, null));
            }
            Set<NodeReference> unreadable = new HashSet<>();
            for (Map.Entry<NodeReference, LinkedHashMap<String, SyncObject>> entry : copiesByNode.entrySet()) {
                try {
                    getSyncObjects(entry.getKey(), entry.getValue(), true, false, false,
                            "Reading other copies of records that hold unwritten fields");
                } catch (AbortException e) {
                    // An abort started by the client, or an interrupt, ends the whole sync. Any
                    // other abort only marks this node as unreadable, and the other nodes are
                    // still read.
                    if (e.isClientInitiated() || Thread.currentThread().isInterrupted()) {
                        throw e;
                    }
                    Engine.log.log(Level.WARNING, "Could not read " + entry.getValue().size() + " records from " + entry.getKey()
                            + " to correct unwritten fields; they are tried again the next time they are read", e);
                    unreadable.add(entry.getKey());
                } catch (DatabaseException | RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not read " + entry.getValue().size() + " records from " + entry.getKey()
                            + " to correct unwritten fields; they are tried again the next time they are read", e);
                    unreadable.add(entry.getKey());
                }
            }
            // Work out every correction before any is written.
            MultiMap<NodeReference, Operation> corrections = new MultiMap<>();
            for (CorrectionRequest request : requests) {
                try {
                    correctionOperation(request, copiesByNode, unreadable)
                            .ifPresent(operation -> corrections.addValue(request.damagedNode, operation));
                } catch (RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not work out the correction of unwritten fields for syncId "
                            + request.syncId + " in " + request.damagedNode + "; it is left as it is", e);
                }
            }
            if (corrections.isEmpty()) {
                return;
            }
            // The total number of operations across all damaged nodes. The report at the end
            // compares this with the number that were written.
            int correctionCount = corrections.values().stream().mapToInt(Collection::size).sum();
            Engine.this.syncTimer.markTime("Writing " + correctionCount + " corrections");
            // Set to zero so that the count read after the write covers only the corrections
            // written in this pass.
            correctionsWritten.set(0);
            // A correction that cannot be written is not fatal: its failures are removed from
            // fatalWriteExceptions, and the record is tried again when it changes.
            int failuresBefore = fatalWriteExceptions.size();
            try {
                writeOperations(corrections, null, false, false, OperationType.update);
            } catch (AbortException e) {
                if (e.isClientInitiated() || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                Engine.log.log(Level.WARNING, "Could not write corrections of unwritten fields; their records are tried again when they change", e);
                // Only failures added during this write are looked at. Any that were already in
                // the list before it stay there and are still reported.
                for (Iterator<Exception> i = fatalWriteExceptions.listIterator(failuresBefore); i.hasNext();) {
                    Exception failure = i.next();
                    if (failure instanceof AbortException || failure instanceof DatabaseException) {
                        // These failures were being thrown, and now are not; so they should not be
                        // reported; any other failure must have occurred separately, and should be reported
                        i.remove();
                    }
                }
            }
            int written = correctionsWritten.get();
            // Corrections that were worked out but not written are reported as the difference
            // between the two counts. For example, 5 worked out and 3 written leaves 2.
            Engine.log.info("Wrote " + written + " corrections of unwritten fields, out of " + requests.size()
                    + " records found holding them"
                    + (written < correctionCount ? "; " + (correctionCount - written)
                    + " more changed nothing, because their keys could not be translated or the write was refused,"
                    + " and are tried again when their records change" : ""));
        }

        private Optional<Operation> correctionOperation(CorrectionRequest request,
                Map<NodeReference, LinkedHashMap<String, SyncObject>> copiesByNode,
                Set<NodeReference> unreadable) throws AbortException {
            NodeReference damaged = request.damagedNode;
            Map<NodeReference, String> counterparts = request.counterparts();
            // A node this configuration only reads from cannot take a correction.
            if (!whichNodes.getSyncDirection(damaged.getNode()).isWriteable()) {
                Engine.log.info("syncId " + request.syncId + " in " + damaged
                        + " holds unwritten fields, but that node is not written to by this configuration");
                return Optional.empty();
            }
            // If any node holding a counterpart could not be read, the record is not corrected at
            // all, rather than corrected from only some of its counterparts.
            if (!Collections.disjoint(counterparts.keySet(), unreadable)) {
                return Optional.empty();
            }
            List<NodeReference> sources = new ArrayList<>(counterparts.size());
            List<Node> counterpartNodes = new ArrayList<>(counterparts.size());
            List<Object> counterpartData = new ArrayList<>(counterparts.size());
            counterparts.forEach((nodeRef, nodeId) -> {
                // A node that was unreadable never gets here, because of the disjoint check above,
                // so the inner map exists for every counterpart node.
                SyncObject copy = copiesByNode.get(nodeRef).get(nodeId);
                // Only copies that still exist and that this sync did not insert can give values.
                if (copy != null && copy.getData() != null
                        && !insertedCopies.contains(new CorrectionKey(nodeRef.getNode(), request.syncId))) {
                    sources.add(nodeRef);
                    counterpartNodes.add(nodeRef.getNode());
                    counterpartData.add(copy.getData());
                }
            });
            // Copies inserted by this sync, or missing, gave nothing to correct from.
            if (sources.isEmpty()) {
                // Every other copy of this record is gone; deletion handling takes it from here.
                Engine.log.info("syncId " + request.syncId + " in " + damaged
                        + " holds unwritten fields, but its other copies no longer exist; deletion handling takes it from here");
                return Optional.empty();
            }
            // The damaged node works out the correction from its counterparts' data.
            Object correction = damaged.getNode().correctionFor(request.ownData, counterpartData, counterpartNodes, whichNodes);
            if (correction == null) {
                return Optional.empty();
            }
            // Deleted sync states are left out, so a record deleted in the damaged node is not
            // corrected.
            SyncState damagedState = damaged.getSyncJoin().getSyncStateForSyncId(request.syncId, damaged.isHub(), HsqlSyncJoin.SyncStateFilter.OmitDeleted);
            if (damagedState == null || StringUtils.isEmpty(damagedState.getNodeId())) {
                Engine.log.info("syncId " + request.syncId + " holds unwritten fields in " + damaged + ", but the sync data has no key for it there");
                return Optional.empty();
            }
            Optional<Operation> operation = new SyncChangeEvent(sources, request.syncId, correction, this, false)
                    .convertToOperation(this, damaged, damagedState, true);
            // Marking the operation as a correction makes noteUnwrittenFields skip it when it is
            // written, so a correction never leads to another correction.
            operation.ifPresent(op -> ((WriteOperation) op).setCorrection(damagedState.getModCount()));
            return operation;
        }

        // One hub record offered for correction, with the spoke it is corrected from
        private record HubCorrectionCandidate(HubCorrection correction, NodeReference spoke,
                                              NodeReference hub, SyncState hubState, String spokeNodeId) {
        }

        // Corrects hub records that a spoke left unwritten: reads the hub copies, keeps those
        // that still hold unwritten fields, and writes into them the offered fields from the
        // spoke's own copy. Nothing is done once this sync has failed.
        private void hubCorrectionPass() throws AbortException {
            // Once this sync has failed, no hub record is judged or given an outcome.
            if (!fatalWriteExceptions.isEmpty()) {
                return;
            }
            List<HubCorrectionCandidate> candidates = new ArrayList<>();
            for (NodeGroup group : nodeGroupsInSyncOrder) {
                for (HsqlSyncJoin join : whichNodes.getJoinsForGroup(group)) {
                    NodeReference spoke = join.getSpokeNodeRef();
                    NodeReference hub = join.getHubNodeRef();
                    // The hub is not corrected while its group is in initial sync, when either
                    // database needs recovery, when the hub cannot skip fields, or when it is not
                    // written to.
                    if (initialSyncNodeNames.contains(group.getHubNode().getName())
                            || whichNodes.isRecoveryNeeded(hub.getNode().getDatabase())
                            || whichNodes.isRecoveryNeeded(spoke.getNode().getDatabase())
                            || !hub.getNode().getDatabase().isSkippingFieldsAllowed()
                            || !whichNodes.getSyncDirection(hub.getNode()).isWriteable()) {
                        Engine.log.config("Hub records in " + hub + " are not corrected from " + spoke
                                + " this sync (initial sync, recovery mode, a hub that cannot skip fields, or one not written to)");
                        continue;
                    }
                    Collection<HubCorrection> offered;
                    try {
                        offered = hubCorrectionsFrom(spoke);
                    } catch (RuntimeException e) {
                        Engine.log.log(Level.WARNING, "Could not find hub records to correct from " + spoke, e);
                        continue;
                    }
                    if (offered.isEmpty()) {
                        continue;
                    }
                    for (HubCorrection each : offered) {
                        // Both the hub key and the spoke key are needed: the hub key to read and
                        // write the hub copy, and the spoke key to read the values from.
                        SyncState hubState = join.getSyncStateForSyncId(each.syncId(), true, HsqlSyncJoin.SyncStateFilter.OmitDeleted);
                        SyncState spokeState = join.getSyncStateForSyncId(each.syncId(), false, HsqlSyncJoin.SyncStateFilter.OmitDeleted);
                        if (hubState == null || StringUtils.isEmpty(hubState.getNodeId())
                                || spokeState == null || StringUtils.isEmpty(spokeState.getNodeId())) {
                            hubCorrectionDone(spoke, each, HubCorrectionOutcome.NOT_CORRECTABLE);
                            continue;
                        }
                        candidates.add(new HubCorrectionCandidate(each, spoke,
                                hub, hubState, spokeState.getNodeId()));
                    }
                }
            }
            if (candidates.isEmpty()) {
                return;
            }
            logAndMarkTime(Level.INFO, "== Correcting " + candidates.size()
                    + " hub records from the spokes that left them unwritten ==");
            Set<NodeReference> unreadable = new HashSet<>();
            // Read the hub records, to learn which of them still hold unwritten fields
            Map<NodeReference, LinkedHashMap<String, SyncObject>> copiesByNode = new LinkedHashMap<>();
            for (HubCorrectionCandidate candidate : candidates) {
                copiesByNode.computeIfAbsent(candidate.hub(), n -> new LinkedHashMap<>())
                        .put(candidate.hubState().getNodeId(), null);
            }
            // A hub left in unreadable after this read is tried again next sync (NOT_YET), not
            // given up.
            readForHubCorrections(copiesByNode, unreadable, "Reading hub records with unwritten fields");
            List<HubCorrectionCandidate> stillUnwritten = new ArrayList<>();
            for (HubCorrectionCandidate candidate : candidates) {
                try {
                    if (unreadable.contains(candidate.hub())) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                        continue;
                    }
                    SyncObject hubCopy = copiesByNode.get(candidate.hub()).get(candidate.hubState().getNodeId());
                    // A hub copy that is gone, or that no longer holds unwritten fields, needs no
                    // correction.
                    if (hubCopy == null || hubCopy.getData() == null
                            || !candidate.hub().getNode().hasUnwrittenFields(hubCopy.getData())) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_CORRECTABLE);
                        continue;
                    }
                    stillUnwritten.add(candidate);
                } catch (RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not check hub syncId " + candidate.correction().syncId()
                            + " for unwritten fields; it is tried again next sync", e);
                    hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                }
            }
            if (stillUnwritten.isEmpty()) {
                return;
            }
            Map<NodeReference, LinkedHashMap<String, SyncObject>> spokeCopies = new LinkedHashMap<>();
            for (HubCorrectionCandidate candidate : stillUnwritten) {
                spokeCopies.computeIfAbsent(candidate.spoke(), n -> new LinkedHashMap<>())
                        .put(candidate.spokeNodeId(), null);
            }
            // The same unreadable set is used for both reads, so a spoke that cannot be read also
            // gives NOT_YET below.
            readForHubCorrections(spokeCopies, unreadable, "Reading the copies of the spokes that left hub records unwritten");
            // Merged so that the hub copy and the spoke copy are both looked up in one map below.
            copiesByNode.putAll(spokeCopies);
            MultiMap<NodeReference, Operation> writes = new MultiMap<>();
            Map<Operation, HubCorrectionCandidate> candidateByOperation = new HashMap<>();
            for (HubCorrectionCandidate candidate : stillUnwritten) {
                long syncId = candidate.correction().syncId();
                try {
                    if (unreadable.contains(candidate.spoke())) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                        continue;
                    }
                    // This is never null here, because stillUnwritten only holds candidates whose
                    // hub copy was read with data.
                    SyncObject hubCopy = copiesByNode.get(candidate.hub()).get(candidate.hubState().getNodeId());
                    SyncObject spokeCopy = copiesByNode.get(candidate.spoke()).get(candidate.spokeNodeId());
                    if (spokeCopy == null || spokeCopy.getData() == null) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_CORRECTABLE);
                        continue;
                    }
                    // Only the offered fields are corrected
                    Object correction = candidate.hub().getNode().correctionFor(hubCopy.getData(),
                            Collections.singletonList(spokeCopy.getData()),
                            List.of(candidate.spoke().getNode()), whichNodes,
                            candidate.correction().fields());
                    if (correction == null) {
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_CORRECTABLE);
                        continue;
                    }
                    Optional<Operation> operation = new SyncChangeEvent(List.of(candidate.spoke()), syncId,
                            correction, this, false).convertToOperation(this, candidate.hub(), candidate.hubState(), true);
                    if (operation.isEmpty()) {
                        // No operation could be made; judged again next sync
                        hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                        continue;
                    }
                    ((WriteOperation) operation.get()).setCorrection(candidate.hubState().getModCount());
                    writes.addValue(candidate.hub(), operation.get());
                    candidateByOperation.put(operation.get(), candidate);
                } catch (RuntimeException e) {
                    Engine.log.log(Level.WARNING, "Could not work out the correction of hub syncId " + syncId
                            + " from " + candidate.spoke() + "; it is tried again next sync", e);
                    hubCorrectionDone(candidate.spoke(), candidate.correction(), HubCorrectionOutcome.NOT_YET);
                }
            }
            if (writes.isEmpty()) {
                Engine.log.info("None of the " + candidates.size() + " hub records offered had anything to correct "
                        + "from its spoke this sync (the hub no longer held an unwritten field, the spoke's copy had "
                        + "no value, or a copy could not be read)");
                return;
            }
            // Failures recorded before this write are kept; only those added by it are looked at
            // after an abort.
            int failuresBefore = fatalWriteExceptions.size();
            try {
                writeOperations(writes, null, false, false, OperationType.update);
            } catch (AbortException e) {
                if (e.isClientInitiated() || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                Engine.log.log(Level.WARNING, "Could not write corrections of hub records; they are tried again next sync", e);
                for (Iterator<Exception> i = fatalWriteExceptions.listIterator(failuresBefore); i.hasNext();) {
                    Exception failure = i.next();
                    if (failure instanceof AbortException || failure instanceof DatabaseException) {
                        // These failures were being thrown, and now are not; so they
                        // should not be reported; any other failure must have occurred
                        // separately, and should be reported
                        i.remove();
                    }
                }
            }
            int corrected = 0;
            for (Map.Entry<Operation, HubCorrectionCandidate> entry : candidateByOperation.entrySet()) {
                // An operation with no entry counts as unchanged.
                boolean changed = Boolean.TRUE.equals(correctionChanged.get(entry.getKey()));
                if (changed) {
                    corrected++;
                }
                // Changed gives CORRECTED; refused gives NOT_CORRECTABLE; anything else, including
                // a write that aborted, gives NOT_YET and is tried again next sync.
                HubCorrectionOutcome outcome = changed ? HubCorrectionOutcome.CORRECTED
                        : correctionsRefused.contains(entry.getKey()) ? HubCorrectionOutcome.NOT_CORRECTABLE
                        : HubCorrectionOutcome.NOT_YET;
                hubCorrectionDone(entry.getValue().spoke(), entry.getValue().correction(), outcome);
            }
            Engine.log.info("Corrected " + corrected + " hub records from the spokes that left them unwritten, "
                    + "out of " + candidates.size() + " offered");
        }
    }

    /**
     * Equality covers both the node and the syncId, so the same syncId in two nodes gives two
     * separate keys.
     */
    private record CorrectionKey(Node node, long syncId) {
    }

    /**
     * The result given to hubCorrectionDone for each offered hub record. NOT_YET is used wherever
     * the record is tried again next sync. NOT_CORRECTABLE is used where there is nothing to
     * correct or the write was refused.
     */
    public enum HubCorrectionOutcome {
        CORRECTED,
        NOT_CORRECTABLE,
        NOT_YET
    }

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
         * Synchronized because notes may arrive from several threads at once, as the concurrent
         * maps in SyncRun allow.
         */
        synchronized void addCounterpart(NodeReference nodeRef, String nodeId) {
            counterpartNodeIds.putIfAbsent(nodeRef, nodeId);
        }

        /**
         * Returns a copy, so that the pass iterates a fixed set even if a counterpart is added
         * later.
         */
        synchronized Map<NodeReference, String> counterparts() {
            return new LinkedHashMap<>(counterpartNodeIds);
        }
    }

}
