/*
 * Signals a sequence number that did not match the expected one, and keeps both numbers together
 * with whether the mismatch can be recovered from.
 */
package com.nortetix.mirror.config.server.http;

public class OutOfSequenceException extends Exception {

    /**
     * Both sequence numbers stay null when only a message is given.
     */
    private Integer expectedSequence;
    private Integer actualSequence;
    private boolean recoverable = false;

    public OutOfSequenceException(String s) {
        super(s);
    }

    public OutOfSequenceException(String s, int expectedSequence, int actualSequence) {
        this(s, expectedSequence, actualSequence, false);
        // Recoverable only when actual is exactly one behind: expected 5 with actual 4 qualifies,
        // but actual 3 or 6 does not.
        if (actualSequence + 1 == expectedSequence) {
            this.recoverable = true;
        }
    }

    public OutOfSequenceException(String s, int expectedSequence, int actualSequence, boolean isRecoverable) {
        super(s);
        this.expectedSequence = expectedSequence;
        this.actualSequence = actualSequence;
        this.recoverable = isRecoverable;
    }

    public Integer getExpectedSequence() {
        return this.expectedSequence;
    }

    public Integer getActualSequence() {
        return this.actualSequence;
    }

    public boolean isRecoverable() {
        return this.recoverable;
    }
}
