/*
 * Wraps one Node on one side of a hub-spoke sync join and sends its reads and writes through
 * timing wrappers. Each wrapped call gets a TimerStub from markTime for its TimeType, delegates to
 * the node and stops the stub in a finally block, adding elapsed milliseconds to that type's
 * running total; getTimers and getTimerTotal sum these totals. Insert and update also record when
 * the first write happened. It also keeps a signed count adjustment, three node id lists filled by
 * callers, and a cached emptiness flag, and finds the other side of the join through the shared
 * HsqlSyncJoin.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to a Node within a NodeGroup, together with its sync join, change counters and timers.
 */
public class NodeReference {

	// ************************************************************************
	// ** Static fields and loggers
	// ************************************************************************

	private static final Logger log = Logger.getLogger(NodeReference.class.getName());

	// ************************************************************************
	// ** At construction time
	// ************************************************************************

	@NotNull
	private final NodeGroup nodeGroup;
	@NotNull
	private final Node node;
	@NotNull
	private final HsqlSyncJoin syncJoin;
	private final boolean hub;

	// ************************************************************************
	// ** Counters
	// ************************************************************************

	private final AtomicInteger countAdjustment;
	/**
	 * These lists start empty and the getters below return the same instances, so callers fill and
	 * read them in place.
	 */
	private final List<String> insertedNodeIds;
	private final List<String> updatedNodeIds;
	private final List<String> deletedNodeIds;

	// ************************************************************************
	// ** Timers
	// ************************************************************************

	public enum TimeType {
		Deleting,
		Inserting,
		Updating,
		Reading,
		ScanNode,
		Notifying
	}

	/**
	 * A LinkedHashMap keeps timer types in the order they were first used, which sets the order
	 * getTimers prints them in.
	 */
	private final Map<TimeType, AtomicInteger> times;

	// ************************************************************************
	// ** Other runtime members
	// ************************************************************************

	private Boolean isEmpty;
	/**
	 * Wall-clock milliseconds of the first insert or update; null until one of them runs, and
	 * deletes never set it.
	 */
	private Long firstWriteTime;

	// ************************************************************************
	// ** Initialization
	// ************************************************************************

	NodeReference(@NotNull final NodeGroup nodeGroup, @NotNull final Node node, @NotNull final HsqlSyncJoin syncJoin, final boolean hub) {
		this.countAdjustment = new AtomicInteger();
		this.insertedNodeIds = new ArrayList<>();
		this.updatedNodeIds = new ArrayList<>();
		this.deletedNodeIds = new ArrayList<>();
		this.times = new LinkedHashMap<>();
		// Null means the node has not been asked yet; isEmpty() fills it on first call.
		isEmpty = null;
		firstWriteTime = null;
		this.nodeGroup = nodeGroup;
		this.node = node;
		this.syncJoin = syncJoin;
		this.hub = hub;
	}

	// ************************************************************************
	// ** Properties
	// ************************************************************************

	@NotNull
	public NodeGroup getNodeGroup() {
		return nodeGroup;
	}

	@NotNull
	public Node getNode() {
		return node;
	}

	@NotNull
	public HsqlSyncJoin getSyncJoin() {
		return syncJoin;
	}

	public boolean isHub() {
		return hub;
	}

	// ************************************************************************
	// ** Counters
	// ************************************************************************

	void incrementCount() {
		// The adjustment is signed: an equal number of increments and decrements leaves it at 0,
		// and resetAdjustmentCount sets it back to 0.
		countAdjustment.incrementAndGet();
	}

	void decrementCount() {
		countAdjustment.decrementAndGet();
	}

	void resetAdjustmentCount() {
		countAdjustment.set(0);
	}

	List<String> getInsertedNodeIds() {
		return insertedNodeIds;
	}

	List<String> getUpdatedNodeIds() {
		return updatedNodeIds;
	}

	List<String> getDeletedNodeIds() {
		return deletedNodeIds;
	}

	public boolean isEmpty() {
		if (isEmpty == null) {
			// The node is queried once and the answer is cached, so writes made later through this
			// reference do not change what this method returns.
			isEmpty = node.isEmpty();
		}
		return isEmpty;
	}

	@Override
	public String toString() {
		if (hub) {
			// The text names the node on the other side of the join, taken from the shared
			// syncJoin.
			return "NodeReference for hub node " + node + " with associated spoke node " + syncJoin.getSpokeNodeRef().getNode();
		}
		return "NodeReference for spoke node " + node + " with associated hub node " + syncJoin.getHubNodeRef().getNode();
	}

	public int getCountAdjustment() {
		return countAdjustment.get();
	}

	public Long getFirstWriteTime() {
		return firstWriteTime;
	}

	public NodeReference getOtherNodeReference() {
		// A hub reference returns the spoke side of the join and a spoke reference returns the hub
		// side.
		return hub ? syncJoin.getSpokeNodeRef() : syncJoin.getHubNodeRef();
	}

	// ************************************************************************
	// ** Sync input and output operations
	// ************************************************************************

	void update(final List<WriteOperation> eventChangeList, final WritebackMode writebackMode, final OperationCallback callback) throws AbortException {
		// Only the first write sets this; later updates and inserts leave the value unchanged.
		if (firstWriteTime == null) {
			firstWriteTime = System.currentTimeMillis();
		}
		final TimerStub stub = markTime(TimeType.Updating);
		try {
		node.update(eventChangeList, writebackMode, callback);
	} finally {
			stub.stop();
		}
	}

	/**
	 * Inserts the given changes into this node, reporting the result of each one to the callback.
	 *
	 * @param eventChangeList
	 *            The list of changes to be made.
	 * @param callback
	 *            receives the result of each insert operation
	 * @param skipWritingEtag
	 *            passed through to the node's insert operation
	 * @throws AbortException if the node does not support inserts
	 */
	void insert(final ArrayList<WriteOperation> eventChangeList, final OperationCallback callback, final boolean skipWritingEtag) throws AbortException {
		if (firstWriteTime == null) {
			firstWriteTime = System.currentTimeMillis();
		}
		final TimerStub stub = markTime(TimeType.Inserting);
		try {
			node.insert(eventChangeList, callback, skipWritingEtag);
		} catch (final UnsupportedOperationException e) {
			// The node's UnsupportedOperationException becomes an AbortException carrying the node
			// name and original message, with the original kept as the cause.
			throw new AbortException("Node " + node.getName() + " does not support insert operations. Error message: " + e.getMessage(), false, e);
		} finally {
			stub.stop();
		}
	}

	void delete(@NotNull final List<DeleteOperation> deletions, @NotNull final OperationCallback callback) throws AbortException {
		final TimerStub stub = markTime(TimeType.Deleting);
		try {
		node.delete(deletions, callback);
	} finally {
			stub.stop();
		}
	}

	void deleteAll() throws UnsupportedOperationException, AbortException {
		final TimerStub stub = markTime(TimeType.Deleting);
		try {
		node.deleteAll();
	} finally {
			stub.stop();
		}
	}

	@NotNull
	NodeIdIterator getNodeIds() throws DatabaseException, AbortException {
		final TimerStub stub = markTime(TimeType.ScanNode);
		try {
			// The type check sits inside the try, so the timer is still stopped when it throws
			// IllegalStateException.
			if (!(node instanceof DeleteScanningNode)) {
				throw new IllegalStateException("getNodeIds called on a node which does not implement the DeleteScanningNode interface");
			}
			final NodeIdIterator nodeIdIterator = ((DeleteScanningNode) node).getNodeIds();
			final NodeIdIterator result = new NodeIdIterator() {
				@Override
				public boolean isReverseCreationOrder() {
					return nodeIdIterator.isReverseCreationOrder();
				}

				@Override
				public boolean isNextItemBuffered() throws DatabaseException {
					return nodeIdIterator.isNextItemBuffered();
				}

				@Override
				public boolean hasNext() throws DatabaseException, AbortException {
					// The same stub is restarted for each hasNext call, so time spent fetching ids
					// keeps adding to the ScanNode total after this method returns; next() is not
					// timed.
					stub.start();
					try {
						return nodeIdIterator.hasNext();
					} finally {
						stub.stop();
					}
				}

				@Override
				public RecordInfo next() throws DatabaseException {
					return nodeIdIterator.next();
				}

				@Override
				public Long getCount() {
					return nodeIdIterator.getCount();
				}

				@Override
				public void close() {
					nodeIdIterator.close();
				}
			};
			return result;
		} finally {
			// This stop records only the time to open the iterator; reading time is added later
			// through hasNext.
			stub.stop();
		}
	}

	Collection<String> getDeletionsSince(final long timeInMilliseconds) {
		final TimerStub stub = markTime(TimeType.Reading);
		try {
			// Only nodes that track deletions can answer; any other node gets an
			// IllegalStateException, and the timer still stops in the finally.
			if (!(node instanceof DeleteTrackingNode)) {
				throw new IllegalStateException("getDeletionsSince called on a node which does not implement the DeleteTrackingNode interface");
			}
			return ((DeleteTrackingNode) node).getDeletionsSince(timeInMilliseconds);
		} finally {
			stub.stop();
		}
	}

	public void loadEventData(Collection<SyncChangeEvent> syncChangeEvents, final NodeGroup nodeGroup, final boolean isSkippingFieldsAllowed) throws DatabaseException, AbortException {
		final TimerStub stub = markTime(TimeType.Reading);
		try {
			// Events whose SyncObjects were synthesized by merging data from both sides of a conflict are not passed
			// to the node's loadEventData.

			boolean stripSyntheticEvents = false;
			// The first pass only checks whether a synthetic event is present, so when none is
			// found the caller's collection goes to the node without being copied.
			for (final SyncChangeEvent syncChangeEvent : syncChangeEvents) {
				if ("NoETagBecauseItIsSyntheticEventFromConflict".equals(syncChangeEvent.getSyncObjectEtag())) {
					stripSyntheticEvents = true;
					log.info("One or more of the sync objects was synthesized by merging data from both sides; will not call loadEventData on them. First synthesized object: " + syncChangeEvent.getSyncObject());
					break;
				}
			}
			if (stripSyntheticEvents) {
				final Collection<SyncChangeEvent> strippedSyncObjects = new ArrayList<>(syncChangeEvents.size());
				for (final SyncChangeEvent syncChangeEvent : syncChangeEvents) {
					if (!"NoETagBecauseItIsSyntheticEventFromConflict".equals(syncChangeEvent.getSyncObjectEtag())) {
						strippedSyncObjects.add(syncChangeEvent);
					}
				}
				// Rebinding the parameter means both the node call and the null-data check below
				// see only the remaining events.
				syncChangeEvents = strippedSyncObjects;
			}
			node.loadEventData(syncChangeEvents, nodeGroup, syncJoin, isSkippingFieldsAllowed);
			// Each remaining event is expected to carry data after loading; a null is logged as
			// severe but does not throw.
			for (final SyncChangeEvent syncChangeEvent : syncChangeEvents) {
				if (syncChangeEvent.getSyncObject().getData() == null) {
					log.log(Level.SEVERE, "After calling loadEventData, this SyncObject still contains a null data value: " + syncChangeEvent.getSyncObject());
				}
			}
		} finally {
			stub.stop();
		}
	}


	SyncObjectStream getModificationsSince(final long syncStartTimeInMilliseconds, final String lastSuccessfulSynchronizationNodeId, final boolean useContentBasedUpdates, final boolean suppliedDataIsUsedAlsoForUpdateOperations, final boolean applyFilter) throws DatabaseException, AbortException {
		final TimerStub stub = markTime(TimeType.Reading);
		try {
			return node.getModificationsSince(syncStartTimeInMilliseconds, lastSuccessfulSynchronizationNodeId, useContentBasedUpdates, suppliedDataIsUsedAlsoForUpdateOperations, applyFilter);
		} finally {
			stub.stop();
		}
	}

	void getSyncObjects(final LinkedHashMap<String, SyncObject> nodeIds, final boolean includeData, final boolean applyFilter, final String reason) throws DatabaseException, AbortException {
		log.info("getSyncObjects called with " + nodeIds.size() + " nodeIds on " + node + "; includeData: " + includeData + "; applyFilter: " + applyFilter + "; reason: " + reason);
		final TimerStub stub = markTime(TimeType.Reading);
		try {
			node.getSyncObjects(nodeIds, includeData, applyFilter);
		} finally {
			stub.stop();
		}
	}

	// ************************************************************************
	// ** Timers
	// ************************************************************************

	private TimerStub markTime(final TimeType description) {
		// The total for a type is created on first use; later stubs for the same type add to the
		// same AtomicInteger.
		AtomicInteger elapsed = times.get(description);
		if (elapsed == null) {
			elapsed = new AtomicInteger();
			times.put(description, elapsed);
		}
		return new TimerStub(elapsed);
	}

	String getTimers() {
		// With no timer ever used, the result is an empty string rather than a zero total.
		if (times.isEmpty()) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		String delim = "";
		int totalTime = 0;
		for (final Map.Entry<TimeType, AtomicInteger> entry : times.entrySet()) {
			// The node name is written only before the first entry, while the delimiter is still
			// empty.
			if (delim.length() == 0) {
				sb.append(node.toString()).append(": ");
			}
			sb.append(delim).append(entry.getKey()).append(": ").append(entry.getValue());
			delim = ", ";
			totalTime += entry.getValue().get();
		}
		// The total goes in front after the loop; Inserting 30 and Reading 12 give "42
		// milliseconds / " followed by the node, ": Inserting: 30, Reading: 12".
		sb.insert(0, totalTime + " milliseconds / ");
		return sb.toString();
	}

	public int getTimerTotal() {
		int result = 0;
		for (final AtomicInteger atomicInteger : times.values()) {
			result += atomicInteger.get();
		}
		return result;
	}

	Map<TimeType, AtomicInteger> getTimes() {
		return times;
	}

	static class TimerStub {
		long startTime;
		AtomicInteger atomicInt;

		TimerStub(final AtomicInteger atomicInt) {
			this.atomicInt = atomicInt;
			// The stub starts timing as soon as it is created, so markTime both registers a type
			// and begins a measurement.
			start();
		}

		void start() {
			startTime = System.currentTimeMillis();
		}

		void stop() {
			// Elapsed time is cast to int milliseconds, and only positive values are added, so a
			// call that ends within the same millisecond, or a clock step backwards, adds nothing.
			final int elapsed = (int) (System.currentTimeMillis() - startTime);
			if (elapsed > 0) {
				atomicInt.addAndGet(elapsed);
			}
		}
	}

	public SyncDirection getSyncDirection() {
		// The direction comes from the group's shared configuration, looked up for this node.
		return nodeGroup.getNodeConfig().getSyncDirection(node);
	}
}
