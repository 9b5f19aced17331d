/*
 * Adapts an in-memory collection of SyncObjects to the SyncObjectStream interface, handing out
 * elements in the collection's iteration order and reporting its size as the count estimate. The
 * two optional totals from the caller drive isFiltered, which compares them; no resource is held,
 * so close does nothing.
 */
package com.nortetix.sync;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class SyncObjectCollection implements SyncObjectStream {

    private final static Logger log = Logger.getLogger(SyncObjectCollection.class.getName() );

    /**
     * The iterator and size are both taken once at construction, so the stream can be read through
     * only once and the estimate is the size at that moment.
     */
    private final Iterator<SyncObject> iterator;
    private final int size;

    private final boolean isCached;
    private final Long allObjectCount;
    private final Long allObjectUnfilteredCount;

    public SyncObjectCollection(Collection<SyncObject> objects, @Nullable Long allObjectCount, @Nullable Long allObjectUnfilteredCount, boolean isCached) {
        this.iterator = objects.iterator();
        this.allObjectCount = allObjectCount;
        this.allObjectUnfilteredCount = allObjectUnfilteredCount;
        this.size = objects.size();
        this.isCached = isCached;
    }

    @Override
    @Nullable
    public Long getAllObjectCount() {
        return allObjectCount;
    }

    @Override
    public Long getAllObjectUnfilteredCount() {
        return allObjectUnfilteredCount;
    }

    @Override
    public boolean isCached() {
        return isCached;
    }

    @Override
    public boolean isFiltered() {
        // A missing count makes filtering unknown, which is reported as not filtered. Example:
        // counts 40 and 50 give true, 50 and 50 give false, null and 50 give false with a warning.
        if (allObjectCount == null) {
            log.warning("filtering is false because " +
                        "allObjectCount is null. This is always true for getSyncObjects.");
            return false;
        }
        if (allObjectUnfilteredCount == null) {
            log.warning("filtering is false because allObjectUnfilteredCount is null");
            return false;
        }
        // Long.equals compares values, whereas == on boxed Longs would compare references.
        if (!allObjectCount.equals(allObjectUnfilteredCount)) {
            log.info("filtering is true." +
                    " allObjectCount: " + allObjectCount +
                    "; allObjectUnfilteredCount: " + allObjectUnfilteredCount);
            return true;
        } else {
            log.config("filtering is false" +
                    " - allObjectCount and allObjectUnfilteredCount are both " + allObjectCount);
            return false;
        }
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public SyncObject next() {
        return iterator.next();
    }

    @Override
    public int getObjectCountEstimate() {
        return size;
    }

    @Override
    public void close() {

    }
}
