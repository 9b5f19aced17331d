/*
 * A FeedbackException subclass that only carries its message, so callers can catch this case apart
 * from other feedback.
 */
package com.nortetix.mirror.config;

import com.nortetix.core.FeedbackException;

/**
 * A table configuration has no primary key, and none could be detected.
 */
public class MissingPrimaryKeyException extends FeedbackException {
    public MissingPrimaryKeyException(String message) {
        super(message);
    }
}
