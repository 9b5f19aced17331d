package com.nortetix.sync;

import java.util.List;
import java.util.Set;

/** Resolves each conflict in favor of the first event coming from a hub node.  If a conflict contains no hub
 * event, the sync is aborted. */
public class HubWinsConflictResolver implements ConflictResolver {
    @Override
    public void resolveConflicts(final NodeConfiguration whichNodes, final List<Conflict> conflicts,
                                 Set<String> initialSyncNodeNames) throws AbortException {
        for (Conflict eachConflict : conflicts) {
            boolean resolved = false;
            // Elements are checked in list order, and the first one with any hub source becomes
            // the winner.
            for (ConflictElement conflictElement : eachConflict.getConflictingElements()) {
                SyncEvent eachEvent = conflictElement.getSyncEvent();
                for (NodeReference nodeRef : eachEvent.getSourceNodes()) {
                    if (nodeRef.isHub()) {
                        eachConflict.setWinner(eachEvent);
                        resolved = true; // If this happens more than once, we don't care; just use the first one
                        break;
                    }
                }
                if (resolved) {
                    // Stop after the first winner so a later hub event cannot replace it.
                    break;
                }
            }
            // An empty conflict list returns without throwing, but any single conflict without a
            // hub source aborts the whole call.
            if (!resolved) { // If there is no way to arbitrate this conflict, it's an error
                throw new AbortException(eachConflict + " does not contain a hub event in " + whichNodes, false);
            }
        }
    }
}
