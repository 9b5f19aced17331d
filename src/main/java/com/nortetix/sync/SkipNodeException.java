package com.nortetix.sync;

/**
 * Signals that the given sync node should be skipped.
 */
public class SkipNodeException extends Exception {
    /**
     * Checked exception: callers must catch it or declare it.
     */
    public SkipNodeException() {
    }

    public SkipNodeException(String s) {
        super(s);
    }

    public SkipNodeException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
