/*
 * A checked exception for a canceled operation, which callers must declare or catch; the
 * no-argument form gives a fixed message.
 */
package com.nortetix.exception;

/**
 * Thrown when an operation stops because it was canceled.
 */
public class CanceledException extends Exception {

    public CanceledException() {
        super("The operation was canceled");
    }

    public CanceledException(String message) {
        super(message);
    }

    public CanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
