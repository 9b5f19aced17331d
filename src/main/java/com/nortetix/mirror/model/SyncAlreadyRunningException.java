/*
 * Signals, as a MirrorSyncException carrying a message, that a sync cannot start while another one
 * is running.
 */
package com.nortetix.mirror.model;

/**
 * A sync of the configuration is already running, so another one cannot start.
 */
public class SyncAlreadyRunningException extends MirrorSyncException {
    public SyncAlreadyRunningException(String message) {
        super(message);
    }
}
