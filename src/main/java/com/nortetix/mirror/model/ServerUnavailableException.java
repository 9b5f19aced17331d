/*
 * MirrorSyncException for a server that cannot be used now, built from a message with or without
 * its cause.
 */
package com.nortetix.mirror.model;

/**
 * A server the operation needs cannot be used at the moment.
 */
public class ServerUnavailableException extends MirrorSyncException {
    public ServerUnavailableException(String message) {
        super(message);
    }

    public ServerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
