/*
 * Exception for a failed configuration or sync operation, built from a message, from a cause whose
 * message it reuses, or from both.
 */
package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;

/**
 * A configuration or sync operation failed; the message is meant for the administrator.
 */
public class MirrorSyncException extends FeedbackException {
    public MirrorSyncException(String message) {
        super(message);
    }

    /**
     * The message of the cause becomes the message of this exception.
     */
    public MirrorSyncException(Throwable cause) {
        super(cause);
    }

    public MirrorSyncException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
