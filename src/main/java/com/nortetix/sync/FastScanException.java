package com.nortetix.sync;

/** Thrown when the engine needs to perform a fast scan, but fails. */
public class FastScanException extends Exception {
    /**
     * Carries only a message.
     */
    public FastScanException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying cause.
     */
    public FastScanException(Throwable e) {
        super(e);
    }
}
