/*
 * Checked exception whose message is shown to the user. The cause-only constructor copies the
 * cause's message, so that text still reaches the user.
 */
package com.nortetix.core;

/**
 * A problem that is reported to the user as is, for example a configuration that does not validate.
 */
public class FeedbackException extends Exception {

    public FeedbackException(String message) {
        super(message);
    }

    public FeedbackException(String message, Throwable cause) {
        super(message, cause);
    }

    public FeedbackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
