/*
 * Pairs a sync event with the modification timestamp Conflict chose for it.
 * DefaultConflictResolver sorts elements by this value, and the last one after sorting becomes the
 * winner.
 */
package com.nortetix.sync;

public class ConflictElement {
    private final SyncEvent syncEvent;
    private final long modificationTimestamp;

    public ConflictElement(SyncEvent syncEvent, long modificationTimestamp) {
        this.syncEvent = syncEvent;
        this.modificationTimestamp = modificationTimestamp;
    }

    public SyncEvent getSyncEvent() {
        return syncEvent;
    }

    public long getModificationTimestamp() {
        return modificationTimestamp;
    }

    @Override
    public String toString() {
        return "ConflictElement{" +
                "syncEvent=" + syncEvent +
                ", modificationTimestamp=" + modificationTimestamp +
                '}';
    }
}
