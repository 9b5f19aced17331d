/*
 * Holds one target node's changed-record results, split into insert, update and deletion lists
 * that OperationsBatch fills directly through the getters.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OperationsForNode {
    private final List<InsertResult> inserts = new LinkedList<InsertResult>();
    private final List<UpdateResult> updates = new LinkedList<UpdateResult>();
    private final List<DeleteResult> deletions = new LinkedList<DeleteResult>();

    OperationsForNode() {
    }

    public List<InsertResult> getInserts() {
        return inserts;
    }

    public List<UpdateResult> getUpdates() {
        return updates;
    }

    public List<DeleteResult> getDeletions() {
        return deletions;
    }

    /**
     * Builds a new list on each call with inserts first, then updates, then deletions; changing
     * the returned list does not affect the buckets.
     */
    public List<WriteResult> getAllOperations() {
        ArrayList<WriteResult> result = new ArrayList<WriteResult>(inserts.size() + updates.size() + deletions.size());
        result.addAll(inserts);
        result.addAll(updates);
        result.addAll(deletions);
        return result;
    }
}
