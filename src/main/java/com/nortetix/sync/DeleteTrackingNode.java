package com.nortetix.sync;

import java.util.Collection;

/** Implemented by nodes which can directly list the records deleted since a given timestamp,
 so deletions can be found without scanning by ID. */
public interface DeleteTrackingNode {
    /** Get a list of the IDs of every row deleted since the given timestamp */
    Collection<String> getDeletionsSince(long sinceTimestamp);
}
