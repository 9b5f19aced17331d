/*
 * Unchecked, so sync store failures pass through methods that don't declare them; each constructor
 * hands its message, cause or both to RuntimeException.
 */
package com.nortetix.sync;

/**
 * The sync store, which records which records of the hub and spokes belong together, could not
 * be read or written.
 */
public class SyncStoreException extends RuntimeException {
    public SyncStoreException(String message) {
        super(message);
    }

    public SyncStoreException(Throwable cause) {
        super(cause);
    }

    public SyncStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
