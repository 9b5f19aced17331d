package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

/**
 * Supplies SyncObjects one at a time through hasNext and next.
 */
public interface SyncObjectStream {

    boolean hasNext() throws DatabaseException, AbortException;

    SyncObject next() throws DatabaseException, AbortException;

    /**
     * SyncObjectStreamNodeIterator treats -1 as an unknown count.
     */
    int getObjectCountEstimate() throws DatabaseException;

    void close();

    /** Returns the total number of SyncObjects.
     * @return the total number of SyncObjects, or null if unknown
     */
    @Nullable
    Long getAllObjectCount();

    /** True if the object count differs from the unfiltered object count.
     * @return true if the objects have been filtered
     */
    boolean isFiltered();

    Long getAllObjectUnfilteredCount();

    boolean isCached();

}
