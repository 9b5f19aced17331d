/*
 * Exposes a SyncObjectStream as a NodeIdIterator, turning each SyncObject into a RecordInfo that
 * keeps only its node ID and insert order. Iteration and close go straight to the stream, and
 * items are reported as buffered and not in reverse creation order.
 */
package com.nortetix.sync;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class SyncObjectStreamNodeIterator implements NodeIdIterator {

    private final SyncObjectStream stream;
    private static final Logger log = Logger.getLogger( SyncObjectStreamNodeIterator.class.getName() );

    public SyncObjectStreamNodeIterator(final SyncObjectStream stream) {
        this.stream = stream;
    }

    @Override
    public void close() {
        stream.close();
    }

    @Override
    public boolean isReverseCreationOrder() {
        return false;
    }

    /**
     * @return always true
     */
    @Override
    public boolean isNextItemBuffered() throws DatabaseException {
        return true;
    }

    @Override
    public boolean hasNext() throws DatabaseException, AbortException {
        return stream.hasNext();
    }

    /**
     * @return A {@link RecordInfo} of the next SyncObject
     * @throws DatabaseException if reading the next object fails or is aborted
     */
    @Override
    public RecordInfo next() throws DatabaseException {
        // An AbortException from the stream is wrapped in a DatabaseException, because this next
        // declares only DatabaseException.
        try {
            SyncObject next = stream.next();
            return new RecordInfo(next.getNodeID(), next.getInsertOrder());
        } catch (AbortException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    @Nullable
    public Long getCount() {
        try {
            // An estimate of -1 means unknown and maps to null, and a failure is logged and also
            // gives null. The estimate is fetched twice, once for the test and once for the value.
            return stream.getObjectCountEstimate() == -1 ? null : (long) stream.getObjectCountEstimate();
        } catch (DatabaseException e) {
            log.log(Level.WARNING, "Could not determine objectCountEstimate", e);
            return null;
        }
    }

}
