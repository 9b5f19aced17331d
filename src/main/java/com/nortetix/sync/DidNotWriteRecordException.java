/*
 * Carries the failure of one record write, with a retry flag and an optional database error code.
 * The engine may later set a description of the operation; getMessage then puts it in front of the
 * stored message, while getGroupingMessage still returns the stored message alone.
 */
package com.nortetix.sync;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * A record could not be written to a node. The write result carries it, and the sync goes on with
 * the other records.
 */
public class DidNotWriteRecordException extends Exception {
    private final boolean retryNextSync;
    @Nullable
    private final Integer errorCode;
    /**
     * Names the operation and the record; set by the engine once the write result comes back, and
     * put in front of the message.
     */
    @Nullable
    private String operationDescription;

    public DidNotWriteRecordException(String message, boolean retryNextSync, @Nullable Integer errorCode) {
        super(message);
        this.retryNextSync = retryNextSync;
        this.errorCode = errorCode;
    }

    public DidNotWriteRecordException(String message, boolean retryNextSync, @Nullable Integer errorCode, Throwable cause) {
        super(message, cause);
        this.retryNextSync = retryNextSync;
        this.errorCode = errorCode;
    }

    /**
     * The message is the one of the SQL exception.
     */
    public DidNotWriteRecordException(boolean retryNextSync, int errorCode, SQLException cause) {
        // The int error code is boxed here, so a record failure built from an SQLException always
        // has a non-null code.
        this(cause.getMessage(), retryNextSync, errorCode, cause);
    }

    /**
     * @return whether the record should be written again on the next sync.
     */
    public boolean isRetryNextSync() {
        return retryNextSync;
    }

    /**
     * @return the error code of the database, or null if there is none.
     */
    @Nullable
    public Integer getErrorCode() {
        return errorCode;
    }

    public void setOperationDescription(@Nullable String operationDescription) {
        this.operationDescription = operationDescription;
    }

    /**
     * @return the message without the description of the operation, so that failures of different
     * records for the same reason can be counted together.
     */
    public String getGroupingMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        // No separator is added, so the description carries its own spacing: a description "Insert
        // of 7: " and a message "duplicate key" read "Insert of 7: duplicate key".
        return operationDescription == null ? super.getMessage() : operationDescription + super.getMessage();
    }
}
