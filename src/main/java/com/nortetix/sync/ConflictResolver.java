package com.nortetix.sync;

import java.util.List;
import java.util.Set;

/**
 * A conflict left without a winner is reported by Conflict.isUnresolved.
 */
public interface ConflictResolver
{
	/**
	 * Implementors of this method are expected to call {@link Conflict#setWinner(SyncEvent)} on all Conflict objects
	 * in the conflicts list.
     */
	void resolveConflicts(NodeConfiguration cc, List<Conflict> conflicts, Set<String> initialSyncNodeNames) throws AbortException;
}
