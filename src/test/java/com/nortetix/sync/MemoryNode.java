/*
 * Serves as a hub or a spoke in engine tests, keeping its records in an insertion-ordered map from
 * nodeId to Record. Test code writes through add, change and remove with modstamps it chooses. The
 * engine reads through getModificationsSince, getSyncObjects and getNodeIds, and it writes back
 * through insert, update and delete, which stamp the current time and report every result to the
 * callback. Every method that touches the map is synchronized on the node, so test code and engine
 * calls always see one state.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A node for tests: a table of records in memory, each holding one value. Every write raises the record's modcount,
 * and the etag is made from the modcount. Deletions are found by scanning the node IDs.
 */
class MemoryNode extends NodeAdaptor implements DeleteScanningNode {

    static final class Record {
        String value;
        /**
         * Starts at 1, so a new record's etag is "v1", and every change raises it by one.
         */
        long modcount = 1;
        long modstamp;
        /**
         * Set from the first modstamp and never changed by later writes.
         */
        final long created;
        /**
         * Taken from nextId when the record is made, so it climbs across the node and is never
         * reused.
         */
        final long insertOrder;

        Record(String value, long modstamp, long insertOrder) {
            this.value = value;
            this.modstamp = modstamp;
            this.created = modstamp;
            this.insertOrder = insertOrder;
        }
    }

    private final String name;
    private final String idPrefix;
    final Map<String, Record> records = new LinkedHashMap<>();
    /**
     * Feeds both the ID suffix and the insert order: the first add on the hub makes "h1" with
     * insert order 1 and leaves nextId at 2.
     */
    private long nextId = 1;

    MemoryNode(Database database, boolean hub, String name, String idPrefix) {
        super(database, hub);
        this.name = name;
        this.idPrefix = idPrefix;
    }

    /** Adds a record as a user would, at the given time; returns its nodeId. */
    synchronized String add(String value, long modstamp) {
        String nodeId = idPrefix + nextId;
        records.put(nodeId, new Record(value, modstamp, nextId++));
        return nodeId;
    }

    /** Changes a record as a user would, at the given time; a missing record is put back under its nodeId. */
    synchronized void change(String nodeId, String value, long modstamp) {
        Record record = records.get(nodeId);
        // A record put back under an old nodeId gets modcount 1 and a new insert order, so its
        // order may no longer match its ID suffix.
        if (record == null) {
            records.put(nodeId, new Record(value, modstamp, nextId++));
        } else {
            record.value = value;
            record.modcount++;
            record.modstamp = modstamp;
        }
    }

    synchronized void remove(String nodeId) {
        records.remove(nodeId);
    }

    synchronized String valueOf(String nodeId) {
        Record record = records.get(nodeId);
        return record == null ? null : record.value;
    }

    synchronized List<String> values() {
        List<String> result = new ArrayList<>();
        for (Record record : records.values()) {
            result.add(record.value);
        }
        return result;
    }

    private SyncObject toSyncObject(String nodeId, Record record, boolean includeData) {
        // The etag is "v" plus the modcount, and data goes out as a one-element array only when
        // includeData is set.
        return new SyncObject(includeData ? new Object[]{record.value} : null, record.modstamp, record.created, nodeId,
                "v" + record.modcount, record.modcount, record.insertOrder);
    }

    @Override
    public synchronized SyncObjectStream getModificationsSince(long since, String lastSyncToken, boolean includeEtag,
            boolean includeData, boolean applyFilter) {
        List<SyncObject> result = new ArrayList<>();
        records.forEach((nodeId, record) -> {
            // A since of -1 returns every record, and the comparison is inclusive, so a record
            // stamped in the same millisecond still counts; removed records never appear, because
            // deletions are found by the ID scan.
            if (since == -1L || record.modstamp >= since) {
                result.add(toSyncObject(nodeId, record, includeData));
            }
        });
        // Both counts give the whole table size, not the number of records returned.
        long count = records.size();
        return new SyncObjectCollection(result, count, count, false);
    }

    @Override
    public synchronized void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> syncObjectsByNodeId,
            boolean requireData, boolean checkIsActive) {
        for (Map.Entry<String, SyncObject> entry : syncObjectsByNodeId.entrySet()) {
            Record record = records.get(entry.getKey());
            // Only values are replaced, so the caller's key order stays, and a nodeId no longer
            // held maps to null.
            entry.setValue(record == null ? null : toSyncObject(entry.getKey(), record, requireData));
        }
    }

    /** Newest record first, each with its insert order, so the engine can scan for deletions in insert order. */
    @Override
    public synchronized NodeIdIterator getNodeIds() {
        List<NodeIdIterator.RecordInfo> newestFirst = new ArrayList<>();
        // Adding each entry at index 0 reverses insertion order: records h1, h2, h3 are listed as
        // h3, h2, h1. The list is a snapshot taken under the lock, so later writes do not change
        // an iteration already under way.
        records.forEach((nodeId, record) -> newestFirst.add(0, new NodeIdIterator.RecordInfo(nodeId, record.insertOrder)));
        return new NodeIdIterator() {
            int next = 0;

            @Override
            public boolean isReverseCreationOrder() {
                return true;
            }

            @Override
            public boolean isNextItemBuffered() {
                // The whole list is built in advance, so any next item is already buffered.
                return hasNext();
            }

            @Override
            public boolean hasNext() {
                return next < newestFirst.size();
            }

            @Override
            public RecordInfo next() {
                return newestFirst.get(next++);
            }

            @Override
            public Long getCount() {
                return (long) newestFirst.size();
            }
        };
    }

    private static String valueIn(WriteOperation operation) {
        // Expects the data to be an Object array with the value at index 0; a null value becomes
        // the text "null".
        return String.valueOf(((Object[]) operation.getData())[0]);
    }

    @Override
    public synchronized void insert(@NotNull List<WriteOperation> operations, @NotNull OperationCallback callback,
            boolean enableArrayErrorRecovery) {
        for (WriteOperation operation : operations) {
            // Goes through add, so the copy gets this node's own prefix and the current time as
            // its modstamp.
            String nodeId = add(valueIn(operation), System.currentTimeMillis());
            Record record = records.get(nodeId);
            // Reports the etag, modcount, insert order and creation time the new record was just
            // given.
            callback.operationDidExecute(new InsertResult(operation, nodeId, "v" + record.modcount, record.modcount, null,
                    record.insertOrder, record.created, true, null));
        }
    }

    @Override
    public synchronized void update(@NotNull List<WriteOperation> operations, WritebackMode writebackMode,
            @NotNull OperationCallback callback) {
        for (WriteOperation operation : operations) {
            String nodeId = operation.getTargetNodeId();
            // An update for a nodeId this node no longer holds re-creates the record through
            // change.
            change(nodeId, valueIn(operation), System.currentTimeMillis());
            Record record = records.get(nodeId);
            callback.operationDidExecute(new UpdateResult(operation, "v" + record.modcount, record.modcount, null, true,
                    nodeId, nodeId, record.insertOrder, null));
        }
    }

    @Override
    public synchronized void delete(@NotNull List<DeleteOperation> operations, @NotNull OperationCallback callback) {
        for (DeleteOperation operation : operations) {
            // A delete of a record that is already gone is still reported, with existed false.
            boolean existed = records.remove(operation.getTargetNodeId()) != null;
            callback.operationDidExecute(new DeleteResult(operation, existed));
        }
    }

    @Override
    public synchronized void deleteAll() {
        records.clear();
    }

    @Override
    public synchronized boolean isEmpty() {
        return records.isEmpty();
    }

    @Override
    public int getMaxBatchInsertSize() {
        return 100;
    }

    @Override
    public int getMaxBatchUpdateSize() {
        return 100;
    }

    @Override
    public int getMaxBatchDeleteSize() {
        return 100;
    }

    @Override
    public int getMaxGetSyncObjectsSize() {
        return 100;
    }

    @Override
    public boolean isUUID() {
        // Node IDs are a prefix followed by a counter, not UUIDs.
        return false;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String hashForDataObject(@NotNull Object data, boolean includeField, String leadingIdentifier,
            boolean collectionHashes) {
        // The hash is the array's text, for example "[Ann]", so records whose values match hash
        // the same.
        return Arrays.toString((Object[]) data);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return name;
    }
}
