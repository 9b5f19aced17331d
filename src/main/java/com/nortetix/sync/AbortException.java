/*
 * Carries a stop signal for a sync as a CanceledException, with two flags: whether the client
 * asked for the stop, and whether a bug report is to be withheld. setSuppressBugReport returns the
 * exception itself, so the flag can be set inside a throw statement.
 */
package com.nortetix.sync;

import com.nortetix.exception.CanceledException;

/**
 * Signals that a sync, or part of it, has to stop. An abort started by the client (for example a
 * user who cancels the sync on a device) ends the whole sync; other aborts may only end the work
 * on one node.
 */
public class AbortException extends CanceledException {
    private final boolean clientInitiated;
    /**
     * Not final, unlike clientInitiated, because it is set after construction through the chained
     * setter; it starts as false.
     */
    private boolean suppressBugReport;

    public AbortException(String message, boolean clientInitiated) {
        super(message);
        this.clientInitiated = clientInitiated;
    }

    public AbortException(String message, boolean clientInitiated, Throwable cause) {
        super(message, cause);
        this.clientInitiated = clientInitiated;
    }

    /**
     * @return true if the client asked for the sync to stop, rather than the sync failing.
     */
    public boolean isClientInitiated() {
        return clientInitiated;
    }

    /**
     * @param suppressBugReport true if the abort is expected, so that no bug report is to be
     *                          filed for it
     * @return this exception
     */
    public AbortException setSuppressBugReport(boolean suppressBugReport) {
        this.suppressBugReport = suppressBugReport;
        return this;
    }
}
