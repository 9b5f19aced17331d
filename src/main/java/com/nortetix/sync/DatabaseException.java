/*
 * Checked exception for database failures; the constructors pass message and cause straight to
 * Exception, and the subclasses narrow the reason.
 */
package com.nortetix.sync;

/**
 * A database could not be reached, read or written.
 */
public class DatabaseException extends Exception {
    public DatabaseException(String message) {
        super(message);
    }

    /**
     * The message of the cause becomes the message of this exception.
     */
    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
