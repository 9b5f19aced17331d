/*
 * A MirrorSyncException subclass with the two usual constructors, with and without the failure
 * that caused it.
 */
package com.nortetix.mirror.config;

import com.nortetix.mirror.model.MirrorSyncException;

/**
 * The fields of a table could not be detected, so the table cannot be configured.
 */
public class TableDetectionException extends MirrorSyncException {
    public TableDetectionException(String message) {
        super(message);
    }

    public TableDetectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
