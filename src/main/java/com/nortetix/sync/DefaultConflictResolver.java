package com.nortetix.sync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The algorithm in this default resolver is to take the most recent sync event and declare it the winner.
 * Events from write-only nodes lose, and changes win over deletions.
 */
public class DefaultConflictResolver implements ConflictResolver
{
	private static final Logger log = Logger.getLogger(DefaultConflictResolver.class.getName());


	@Override
	public void resolveConflicts(final NodeConfiguration whichNodes, final List<Conflict> conflicts, 
	    Set<String> initialSyncNodeNames) 
	        throws AbortException
	{
	    // The entries are sorted in ascending order on a copy, so the conflict's own list is
	    // untouched, and the last entry wins.
	    for (Conflict conflict : conflicts)
	    {
	    	List<ConflictElement> conflictEntries = new ArrayList<>(conflict.getConflictingElements());
	    	conflictEntries.sort(new Comparator<ConflictElement>() {
	    		@Override
	    		public int compare(ConflictElement e1, ConflictElement e2) {
	    			SyncEvent o1 = e1.getSyncEvent();
	    			SyncEvent o2 = e2.getSyncEvent();

	    			Node o1SourceNode = o1.getSourceNodes().get(0).getNode();
	    			Node o2SourceNode = o2.getSourceNodes().get(0).getNode();

	    			/*
					 * If one of the sync objects or events is from a write-only node, then give it very low
					 * precedence.
					 */
					if (whichNodes.getSyncDirection(o1SourceNode) == SyncDirection.writeOnlyStrict) {
						return -1;
					} else if (whichNodes.getSyncDirection(o2SourceNode) == SyncDirection.writeOnlyStrict) {
						return 1;
					}
	    			
	    			// The long difference is reduced to its sign rather than cast to int. A gap of
	    			// 3,000,000,000 ms therefore still gives 1 instead of a wrapped negative
	    			// value.
	    			long comparison = e1.getModificationTimestamp() - e2.getModificationTimestamp();
	    			
	    			/*
	    			 * whichever is older goes in the first spot, and so is less than, so that the newest one
	    			 * comes out the top after sorting it in ascending order.
	    			 */
	    			if (o1 instanceof SyncChangeEvent && o2 instanceof SyncChangeEvent)
	    			{
		    			/*
		    			 * A difference outside the integer range is only logged
		    			 */
		    			if (comparison > Integer.MAX_VALUE || comparison < Integer.MIN_VALUE)
		    			{
		                    log.warning("While comparing modstamps for conflict resolution, comparison exceeds "
		                            + "integer range. This probably indicates a bug in the modification timestamp. "
		                            + "Events: " + o1 + ", " + o2);
		    			}
		    			
		    			return comparison > 0 ? 1 : (comparison < 0 ? -1 : 0);
	    			}
	    			else if (o1 instanceof SyncDeleteEvent && o2 instanceof SyncDeleteEvent)
	    			{
	    				/*
	    				 * Prefer the newer delete in the event of a delete conflict.
	    				 */
	    				return comparison > 0 ? 1 : (comparison < 0 ? -1 : 0);
	    			}
	    			else if (o1 instanceof SyncChangeEvent)
	    			{
	    				return 1;
	    			}
	    			else	//e2 is a change
	    			{
	    				return -1;
	    			}
	    		}
	    	});
	    	// Assumes the conflict has at least one element.
	    	SyncEvent result = conflictEntries.get(conflictEntries.size()-1).getSyncEvent();
	    	conflict.setWinner(result);
	    }
	}

	@Override
	public String toString()
	{
		return "DefaultConflictResolver";
	}
}
