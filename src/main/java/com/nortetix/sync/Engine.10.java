package com.nortetix.sync;

import com.nortetix.core.AppSettings;
import com.nortetix.data.IteratorComparatorDissimilar;
import com.nortetix.data.MultiMap;
import com.nortetix.shared.Bool;
import com.nortetix.shared.StringUtils;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Engine {
	private static final Logger log = Logger.getLogger(Engine.class.getName());

	private OperationsSummary operationSummary = null;



	/**
	 * Represents a single synchronization run.
	 */
	public class SyncRun {
		final MultiMap<NodeReference, Operation> operationsByNode = new MultiMap<>();
		final NodeConfiguration whichNodes;



		/**
		 * Compares the node IDs delivered by the node, newest first, against the SyncJoin entries in insert order, and
		 * stores in <code>result</code> the sync IDs of the records that are no longer present in the node.
		 * Throws a FastScanException if the fast scan cannot be trusted, for example because insert orders don't match.
		 */
		private void fastDeletionScan(final DeletionInfo result, final DeleteScanningNode node, final List<String> deletedNodeIds, final HsqlSyncJoin syncJoin, HsqlSyncJoin.DeletionScanData deletionScanData, final NodeIdIterator actualNodeIds, final boolean hub)
			throws FastScanException, AbortException {

			class NodeIdAndInsertOrder {
				final String nodeId;
				final long insertOrder;

				NodeIdAndInsertOrder(String nodeId, long insertOrder) {
					this.nodeId = nodeId;
					this.insertOrder = insertOrder;
				}

				@Override
				public String toString() {
					return nodeId;
				}
			}

			// The comparator walks the SyncJoin in this map's iteration order.
			LinkedHashMap<String, HsqlSyncJoin.SyncIdAndInsertOrder> knownHubNodeIds = deletionScanData.nodeAndSyncIds; //value: the sync id and insert order
			// expectedMissingCount can be negative, and a negative initial capacity makes the set
			// constructor throw IllegalArgumentException.
			Set<Long> deletedSyncIds = new LinkedHashSet<Long>(Math.max(0, result.expectedMissingCount)); //this is the resulting set of records that are missing: they were deleted from the node
			Set<String> dupeCheck = new HashSet<String>(knownHubNodeIds.size());
			final AtomicBoolean foundAllExpectedDeletions = new AtomicBoolean(false);
			final AtomicBoolean areInsertOrdersHosed = new AtomicBoolean(false);
			final AtomicReference<FastScanException> fastScanException = new AtomicReference<FastScanException>();



			IteratorComparatorDissimilar<NodeIdAndInsertOrder, NodeIdAndInsertOrder> comparator = new IteratorComparatorDissimilar<NodeIdAndInsertOrder, NodeIdAndInsertOrder>() {

				protected boolean foundExtraItemA(NodeIdAndInsertOrder extraDatabaseRow) {
					boolean keepScanning = true;

					HsqlSyncJoin.SyncIdAndInsertOrder matchingItemFromSyncJoin = knownHubNodeIds.get(extraDatabaseRow.nodeId);
					if(matchingItemFromSyncJoin != null) {
						//Check node insertOrder is legit: verify node insertOrder against sync join value
						log.warning("Node ID " + extraDatabaseRow.nodeId + " was reported as an extra item in node '" + String.valueOf(node) + "', but a record with that nodeId exists in the SyncJoin. Something is wrong with the insert order. Insert order from node: " + extraDatabaseRow.insertOrder + "; insert order from SyncJoin: " + matchingItemFromSyncJoin.insertOrder());
						areInsertOrdersHosed.set(true);
						// Stops the comparison; the flag turns into a FastScanException once
						// detectMissingItems returns. The extra ID is still recorded below.
						keepScanning = false;
					}

					if(log.isLoggable(Level.FINE)) log.fine("Found nodeId '" + extraDatabaseRow + "' in " + String.valueOf(node) + " which is not in the SyncJoin. This could be caused by a record becoming visible that was previously filtered by scripting or record level access privileges.");
					result.getExtraNodeIds().add(extraDatabaseRow.nodeId);
					if(extraDatabaseRow.insertOrder > deletionScanData.highestInsertOrder) {
						log.info("During deletion scanning, found an extra record created after the last fetchModificationsSince finished: " + extraDatabaseRow);
					} else {
						// Post-increment, so the previous value is the count before this row. Each
						// visible row that predates the newest SyncJoin record raises the expected
						// deletions by one, e.g. from 2 to 3, so the early stop waits for one more
						// missing record.
						int previousExpectedMissingCount = result.expectedMissingCount++;
						log.warning("During deletion scanning, found an extra record created prior to a more recent record in our sync data. This indicates that it was previously filtered and is now visible. Incrementing expected missing count from " + previousExpectedMissingCount + " to " + result.expectedMissingCount + ". Extra row: " + extraDatabaseRow);
					}

					// Recomputed after a possible raise, so an earlier "all found" state can turn
					// false again.
					foundAllExpectedDeletions.set(deletedSyncIds.size() == result.expectedMissingCount);

					return keepScanning;
				}

				protected boolean foundExtraItemB(NodeIdAndInsertOrder extraSyncJoinRecord) {
					// IDs already known as deleted are not counted again, so they never count
					// towards expectedMissingCount twice.
					if(!deletedNodeIds.contains(extraSyncJoinRecord.nodeId)) {   //not already known as deleted
						if(log.isLoggable(Level.FINE)) log.fine("Found nodeId '" + extraSyncJoinRecord + "' in the SyncJoin which is not in " + String.valueOf(node) + "; this means it was deleted in the node.");
						deletedSyncIds.add(knownHubNodeIds.get(extraSyncJoinRecord.nodeId).syncId());
						foundAllExpectedDeletions.set(deletedSyncIds.size() == result.expectedMissingCount);
					}
					return true;
				}

				protected boolean foundMatchingItems(NodeIdAndInsertOrder databaseRow, NodeIdAndInsertOrder syncJoinRecord) {
					boolean keepScanning;

					//Check node insertOrder is legit: verify node insertOrder against sync join value
					if(databaseRow.insertOrder != syncJoinRecord.insertOrder) {
						log.warning("Node insertOrder mismatch for ID '" + databaseRow.nodeId + ": insertOrder in node is " + databaseRow.insertOrder + ", but value stored in syncJoin is " + syncJoinRecord.insertOrder);
						// The SyncJoin value is corrected, but the fast scan still fails
						// afterwards; scanning is not stopped by this mismatch.
						syncJoin.setInsertOrder(databaseRow.nodeId, databaseRow.insertOrder, hub);
						areInsertOrdersHosed.set(true);
					}

					// Stopping only when the next item is not buffered lets the scan end without
					// fetching more node IDs; the shortfall shows up as didScanSubset.
					if(foundAllExpectedDeletions.get()) {
						//All expected deletions were found: keep scanning only while the next item is already buffered.
						try {
							if(actualNodeIds.isNextItemBuffered()) {
								keepScanning = true;
							} else {
								keepScanning = false;
							}
						} catch(Exception e) {
							log.log(Level.WARNING, "Could not determine whether next item is buffered or not; will keep scanning.", e);
							keepScanning = true;
						}
					} else {
						keepScanning = true; //keep scanning
					}

					return keepScanning;
				}

				protected boolean itemsAreEqual(@NotNull NodeIdAndInsertOrder itemA, @NotNull NodeIdAndInsertOrder itemB) {
					return Bool.equals(itemA.nodeId, itemB.nodeId);
				}
			};

			// A one-element array so the anonymous iterator can increment a captured counter.
			final int[] scannedRecordCount = new int[] { 0 };
			Iterator<NodeIdAndInsertOrder> nodeIdIterator = new Iterator<NodeIdAndInsertOrder>() {
				public boolean hasNext() {
					try {
						return actualNodeIds.hasNext();
					} catch(Exception e) {
						log.log(Level.SEVERE, "Error occurred while fetching node ids from " + String.valueOf(node), e);
						throw new RuntimeException(e);
					}
				}

				public NodeIdAndInsertOrder next() {
					try {
						NodeIdIterator.RecordInfo recordInfo = actualNodeIds.next();
						String nodeId = recordInfo.nodeId;

						scannedRecordCount[0]++;

						// An empty primary key aborts the sync. An insertOrder of 0 gets its own
						// message, and a null insertOrder adds no record ID.
						if(StringUtils.isEmpty(nodeId)) {
							String message = "There are one or more empty primary keys in " + String.valueOf(node) + ". Sync cannot proceed until this is resolved.";
							if(recordInfo.insertOrder != null) {
								if(recordInfo.insertOrder == 0) {
									message = "One or more records in " + String.valueOf(node) + " has an insertOrder of 0. This is a bug in MirrorSync, and might be caused by an empty found set. Please report this problem to 360Works.";
								} else {
									message += " Internal record ID is " + recordInfo.insertOrder;
								}
							}
							throw new AbortException(message, false);
						}


						//check for duplicate
						if(!dupeCheck.add(nodeId)) {
							boolean failIfDuplicatesDetected = Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("failIfDuplicatesDetected", "false"));
							String msg = "There is a duplicate ID in node " + String.valueOf(node) + ". Duplicate ID: '" + nodeId + "'";
							// The hub, or the failIfDuplicatesDetected setting, aborts the whole
							// sync; otherwise only the fast scan fails.
							if(failIfDuplicatesDetected || hub) {
								throw new AbortException(msg, false);
							} else {
								throw new FastScanException(msg);
							}
						}

						// -1 is treated the same as a missing insertOrder.
						if(recordInfo.insertOrder == null || recordInfo.insertOrder == -1L) throw new RuntimeException("insertOrder is null for nodeId " + nodeId + " in node " + node.getName() + ", but the NodeIdIterator returns true for isReverseCreationOrder");

						return new NodeIdAndInsertOrder(nodeId, recordInfo.insertOrder);
					} catch(Exception e) {
						// Iterator.next cannot throw checked exceptions, so AbortException and
						// FastScanException travel wrapped here and are unwrapped by the catch
						// around detectMissingItems.
						throw new RuntimeException(e.getMessage(), e);
					}
				}

				public void remove() {
					throw new AbstractMethodError("This feature has not been implemented yet.");
				}
			};

			try {
				final Iterator<Map.Entry<String, HsqlSyncJoin.SyncIdAndInsertOrder>> delegate = (knownHubNodeIds.entrySet().iterator());
				Iterator<NodeIdAndInsertOrder> syncJoinIterator = new Iterator<NodeIdAndInsertOrder>() {
					public boolean hasNext() {
						return delegate.hasNext();
					}

					public NodeIdAndInsertOrder next() {
						Map.Entry<String, HsqlSyncJoin.SyncIdAndInsertOrder> entry = delegate.next();
						return new NodeIdAndInsertOrder(entry.getKey(), entry.getValue().insertOrder());
					}

					public void remove() {
						throw new AbstractMethodError("This feature has not been implemented yet.");
					}
				};

				boolean checkSortOrder = false;
				if(nodeIdIterator.hasNext()) {
					try {
						comparator.detectMissingItems(nodeIdIterator, syncJoinIterator, checkSortOrder);
						if(areInsertOrdersHosed.get()) {
							throw new FastScanException("Insert orders do not match between node and SyncJoin, re-run with slow deletion scanning enabled.");
						}
					} catch(IllegalArgumentException e) {
						throw new FastScanException(e);
					} catch(RuntimeException e) {
						//unwrap exceptions thrown from inside the iterators
						if(e.getCause() instanceof AbortException) {
							throw (AbortException) e.getCause();
						} else if(e.getCause() instanceof FastScanException) {
							throw (FastScanException) e.getCause();
						} else {
							throw e;
						}
					}

					if(fastScanException.get() != null) throw fastScanException.get();
				} else {
					// The comparator is never run here, so scannedRecordCount stays 0.
					log.info("There are no records in node " + node + "; will treat all known records in syncjoin as having been deleted.");
					while(syncJoinIterator.hasNext()) {
						String eachNodeIdInSyncJoin = syncJoinIterator.next().nodeId;
						deletedSyncIds.add(knownHubNodeIds.get(eachNodeIdInSyncJoin).syncId());
					}
				}



				// Used only for the log line: 250 of 1000 gives 0.25, shown as "25%". With an
				// actualCount of 0 the result is not a finite number.
				float percentScanned = ((float) scannedRecordCount[0] / (float) result.actualCount);
				log.info("Fast deletion scanned " + scannedRecordCount[0] + " records out of " + result.actualCount + " records in " + node + " (" + (new DecimalFormat("##.##%").format(percentScanned)) + ")");

				actualNodeIds.close();

				// Set when the scan stopped early, or when the counts differ for any other reason.
				if(scannedRecordCount[0] != result.actualCount) {
					result.didScanSubset = true;
				}
				result.deletedSyncIds = new ArrayList<Long>(deletedSyncIds);


			} finally {
				// Runs even when the scan throws, so every scan attempt is counted as useful or
				// wasted.
				if(operationSummary != null) {
					if(result.countsDoMatch()) {
						operationSummary.addScanCounts(scannedRecordCount[0], result.actualCount);
					} else {
						operationSummary.addWastedScanCounts(scannedRecordCount[0], result.actualCount);
					}
				}
			}
		}







		private void replicate(List<SyncEvent> syncEvents, MultiMap<NodeReference, Operation> operationsByNode, MultiMap<NodeReference, SyncEvent> undoEventsByNode) {
			for(SyncEvent syncEvent : syncEvents) {
				// With several source nodes, writes also go back to the sources themselves.
				boolean writeToAll = syncEvent.getSourceNodes().size() > 1;
				// The first source decides readability and is the only node that queues an undo.
				NodeReference firstSourceNode = syncEvent.getSourceNodes().get(0);
				SyncDirection sourceDirection = whichNodes.getSyncDirection(firstSourceNode.getNode());

				//Collect every node that is joined to a source node, plus the source nodes of conflicting events; the hub is included at most once through conflicts.
				Set<NodeReference> nodesToReplicateTo = new HashSet<NodeReference>(2);
				boolean didReplicateToHub = false;
				for(NodeReference eachSourceNode : syncEvent.getSourceNodes()) {
					for(NodeReference eachAssociatedNode  : eachSourceNode.getSyncJoin().getNodes()) {
						if(eachAssociatedNode.isHub()) didReplicateToHub = true;
						nodesToReplicateTo.add(eachAssociatedNode);
					}
				}
				if(syncEvent.getConflictingElements() != null) {
					for(ConflictElement conflictElement : syncEvent.getConflictingElements()) {
						for(NodeReference nodeReference : conflictElement.getSyncEvent().getSourceNodes()) {
							// A hub reference from a conflicting event is added only if no hub has
							// been included yet.
							if(!nodeReference.isHub() || !didReplicateToHub) {
								nodesToReplicateTo.add(nodeReference);
								if(nodeReference.isHub()) didReplicateToHub = true;
							}
						}
					}
				}
				List<Operation> operationsForEvent = new ArrayList<Operation>(2);

				for(NodeReference targetNodeRef : nodesToReplicateTo) {
					boolean isHubTarget = targetNodeRef.isHub();
					@Nullable SyncState targetState = targetNodeRef.getSyncJoin().getSyncStateForSyncId(syncEvent.getSyncId(), isHubTarget, HsqlSyncJoin.SyncStateFilter.IncludeDeleted);

					if(targetState != null && syncEvent.getOperationType() == OperationType.insert) {}

					// Queued only while visiting the first source node, so each undo event is
					// queued at most once and only if that node is a target.
					if(syncEvent.isUndo()) { //isUndo == true means the sync event does not need to be replicated, but actually undone.
						if(firstSourceNode == targetNodeRef) {
							undoEventsByNode.addValue(syncEvent.getSourceNodes().get(0), syncEvent);
						}
					} else {
						boolean shouldWrite = true;

						// These still go through convertToOperation with shouldWrite false, so
						// they may yield a non-writing operation.
						if(syncEvent.isNotifyOnly() || (firstSourceNode == targetNodeRef && !writeToAll)) {
							shouldWrite = false;
						} else if(!whichNodes.getSyncDirection(targetNodeRef.getNode()).isWriteable()
							|| !sourceDirection.isReadable()) {
							//the sync directions don't allow this write; skip the target entirely
							continue;
						}

						if(shouldWrite) {
							if(syncEvent.getConflictingElements() != null && syncEvent instanceof SyncChangeEvent) {
								//Don't write to a target that is itself one of the sources when the source contents are identical
								if(((SyncChangeEvent) syncEvent).isSourceNodeContentsAreIdentical()
									&& syncEvent.getSourceNodes().stream().map(NodeReference::getNode).anyMatch(node -> node == targetNodeRef.getNode())) {
									shouldWrite = false;
								}
							}
						}

						// convertToOperation may return nothing, in which case neither list gets
						// an entry.
						syncEvent.convertToOperation(this, targetNodeRef, targetState, shouldWrite).ifPresent(operation -> {
							operationsByNode.addValue(targetNodeRef, operation);
							operationsForEvent.add(operation);
						});
					}

				}

				List<Operation> notifications = operationsForEvent.stream().filter(Operation::isNotification).toList();
				List<Operation> writes = operationsForEvent.stream().filter(Operation::isWrite).toList();
				// Pairing is done only when it is unambiguous: exactly one write and one
				// notification.
				if(writes.size() == 1 && notifications.size() == 1) {
					writes.get(0).setAssociatedNotification(notifications.get(0));
				}
			}
		}








		/**
		 * Undoes changes in nodes that could not receive them, by restoring each affected record from another node
		 * in the same group. Events whose record cannot be found in any other node are converted to operations
		 * without writing.
		 */
		private void replicateUndoEvents(MultiMap<NodeReference, Operation> operationsByNode, MultiMap<NodeReference, SyncEvent> undoEventsByNode) throws DatabaseException, AbortException {
			for(Map.Entry<NodeReference, Collection<SyncEvent>> entry : undoEventsByNode.entrySet()) {
				NodeReference undoNodeReference = entry.getKey();

				List<SyncEvent> undoEventsForNode = new ArrayList<SyncEvent>(entry.getValue());
				// Keyed by sync ID, so a later event for the same ID replaces an earlier one.
				// Insertion order is kept for the warnings at the end.
				Map<Long, SyncEvent> missingSyncIds = new LinkedHashMap<Long, SyncEvent>(undoEventsForNode.size());
				for(SyncEvent undoEvent : undoEventsForNode) missingSyncIds.put(undoEvent.getSyncId(), undoEvent);


				//Look for each record in the other nodes of the same group
				for(HsqlSyncJoin restoreJoin : whichNodes.getJoinsForGroup(undoNodeReference.getNodeGroup())) {
					for(NodeReference restoreNode : restoreJoin.getNodes()) {
						if(restoreNode == undoNodeReference) continue;
						// Only leaves the inner loop; later joins still loop but break at once.
						if(missingSyncIds.isEmpty()) break;


						// If two sync IDs resolve to the same node ID, the later one wins.
						Map<String, Long> nodeIdToSyncId = new HashMap<String, Long>(missingSyncIds.size());
						LinkedHashMap<String, SyncObject> recordsByNodeId = new LinkedHashMap<String, SyncObject>(missingSyncIds.size());
						for(Long syncId : missingSyncIds.keySet()) {
							SyncState restoreState = restoreJoin.getSyncStateForSyncId(syncId, restoreNode.isHub());
							if(restoreState != null) {
								nodeIdToSyncId.put(restoreState.getNodeId(), syncId);
								recordsByNodeId.put(restoreState.getNodeId(), null);
							}
						}




						if(!recordsByNodeId.isEmpty()) {
							log.info("Fetching " + recordsByNodeId.size() + " records from '" + restoreNode.getNode() + "' to undo changes in " + undoNodeReference.getNode());
							getSyncObjects(restoreNode, recordsByNodeId, true, false, true, "Undo change");

							//Records that could not be fetched stay null in recordsByNodeId
							ArrayList<SyncObject> restoreObjects = new ArrayList<SyncObject>(recordsByNodeId.values());
							for(SyncObject restoreObject : restoreObjects) {
								if(restoreObject == null) continue;
								Long restoredSyncId = nodeIdToSyncId.get(restoreObject.getNodeID());

								// Removing the event stops later nodes from fetching it again and
								// keeps it out of the unrestorable list.
								SyncEvent undoEvent = missingSyncIds.remove(restoredSyncId);

								//write the restored record back into the node that is being undone
								SyncChangeEvent restoreEvent = new SyncChangeEvent(restoreNode, null, restoredSyncId, restoreObject, this, OperationType.insert);
								WriteOperation undoOperation = new WriteOperation(restoreEvent, undoNodeReference, undoEvent.getState(), true, null, whichNodes);
								// A delete being undone during the initial sync must come back as
								// an insert.
								if(undoEvent instanceof SyncDeleteEvent && undoNodeReference.getSyncJoin().isInitialSync()) {
									undoOperation.setExpectInsert(true);
								}
								operationsByNode.addValue(undoNodeReference, undoOperation);
							}
						}
					}
				}

				//The remaining events could not be restored from any other node
				for(SyncEvent unrestorableEvent : missingSyncIds.values()) {
					log.warning("Could not undo the operation " + unrestorableEvent + " because that record could not be found in any other node to restore from.");
					// Converted without writing, so any notification for it can still be produced.
					unrestorableEvent.convertToOperation(this, undoNodeReference, unrestorableEvent.getState(), false).ifPresent((op) -> {
						operationsByNode.addValue(undoNodeReference, op);
					});
				}
			}
		}
	}


}
