/*
 * A SyncObjectStream that holds no objects, handed out as one shared instance by emptyStream.
 * Counts are null, the estimate is 0, hasNext is always false and close does nothing.
 */
package com.nortetix.sync;

import java.util.Comparator;

public class EmptySyncObjectStream implements SyncObjectStream {
    private static final EmptySyncObjectStream sharedInstance = new EmptySyncObjectStream();

    public static <T> SyncObjectStream emptyStream() {
        return sharedInstance;
    }

    @Override
    public Long getAllObjectCount() {
        return null;
    }

    @Override
    public Long getAllObjectUnfilteredCount() {
        return null;
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public SyncObject next() {
        // Callers must check hasNext first, because next always throws here.
        throw new IllegalStateException("This SyncObjectStream is empty; you cannot call next() on it");
    }

    @Override
    public int getObjectCountEstimate() {
        return 0;
    }

    @Override
    public void close() {

    }

    public Comparator<String> getNodeIdComparator() {
        // Node IDs are ordered without regard to case.
        return String.CASE_INSENSITIVE_ORDER;
    }

    @Override
    public boolean isFiltered() {
        return false;
    }
}
