/*
 * Gives a DeleteScanningNode node-ID scanning and existence checks by reading every record it has.
 * getNodeIds drains a full modification stream into memory and then serves the stored ids through
 * a NodeIdIterator whose count is the stream's estimate, or null when that is unknown.
 * checkRecordsExist calls the node's own getNodeIds, gathers every id into a set and marks the
 * position of each requested id that is found in a BitSet.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implements node ID scanning and record existence checks for a node by reading all of its records.
 */
public class NodeHelper<E> {

	private static final Logger log = Logger.getLogger(NodeHelper.class.getName());

	private final DeleteScanningNode node;

	public NodeHelper(final DeleteScanningNode node) {
		this.node = node;
	}

	/**
	 * Retrieve all node ids. This is a potentially slow (and memory-intensive) operation.
	 */
	public NodeIdIterator getNodeIds() throws DatabaseException, AbortException {
		log.info("Fetching all record headers to get nodeIds");
		// A start time of -1 requests records from before any change, so every record's header is
		// read.
		final SyncObjectStream allObjects = node.getModificationsSince(-1L, null, false, false,  true);
		final Integer count;
		final List<String> nodeIds;
		// An estimate of -1 means the size is unknown: the count stays null and a LinkedList grows
		// as needed; otherwise an ArrayList is presized to the estimate.
		if (allObjects.getObjectCountEstimate() == -1) {
			count = null;
			nodeIds = new LinkedList<>();
		} else {
			count = allObjects.getObjectCountEstimate();
			nodeIds = new ArrayList<>(count);
		}
		// The whole stream is drained before the iterator is returned, so memory grows with the
		// number of records.
		while (allObjects.hasNext()) {
			nodeIds.add(allObjects.next().getNodeID());
		}
		final ListIterator<String> delegate = nodeIds.listIterator();
		return new NodeIdIterator() {
            @Override
            public boolean isReverseCreationOrder() {
                return false;
            }

            @Override
			public void close() {
				allObjects.close();
			}

			@Override
			public boolean isNextItemBuffered() {
				// Every id is already in memory, so the next one is buffered whenever one remains.
				return hasNext();
			}

			@Override
			public boolean hasNext() {
				return delegate.hasNext();
			}

			@Override
			public RecordInfo next() {
				// Each record carries only its node ID; the second RecordInfo value is null.
				return new RecordInfo(delegate.next(), null);
			}

			@Override
			public Long getCount() {
				return count == null ? null : count.longValue();
			}
		};
	}

	public BitSet checkRecordsExist(final List<String> nodeIds, final boolean inInsertOrder) throws DatabaseException, AbortException {
		log.warning("Getting nodeIds from the database to see if these records exist. This is not efficient. Node IDs: " + nodeIds);
		// 1024 is only the set's initial capacity; it grows past that for larger nodes.
		final int MAX_SIZE = 1024;
		final Set<String> allNodeIdsSet = new HashSet<>(MAX_SIZE);

		{
			final NodeIdIterator allNodeIds = node.getNodeIds();
			try {
				while (allNodeIds.hasNext()) {
					final String next = allNodeIds.next().nodeId;
					// Set.add returns false for an id already seen, so a duplicate is logged and
					// counted once.
					if (!allNodeIdsSet.add(next)) {
						log.warning("Warning, duplicate nodeId detected while scanning all IDs: " + next);
					}
				}
			} finally {
				// The finally closes the scan even if reading fails partway.
				allNodeIds.close();
			}
		}

		// Bit n matches the n-th requested id; requested [a, b, c] with only b present gives bit 1
		// set and bits 0 and 2 clear.
		final BitSet result = new BitSet(nodeIds.size());
		int n = 0;
		for (final String nodeId : nodeIds) {
			result.set(n++, allNodeIdsSet.contains(nodeId));
		}
		return result;
	}
}
