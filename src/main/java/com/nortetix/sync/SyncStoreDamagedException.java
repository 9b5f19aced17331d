/*
 * A SyncStoreException subtype that only passes its message and cause upward.
 */
package com.nortetix.sync;

public class SyncStoreDamagedException extends SyncStoreException {
    public SyncStoreDamagedException(String message, Throwable cause) {
        super(message, cause);
    }
}
