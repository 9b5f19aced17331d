/*
 * Checked exception that carries only a message about a missing record.
 */
package com.nortetix.sync;

public class NoSuchRecordException extends Exception {
    public NoSuchRecordException(String msg) {
        super(msg);
    }
}
