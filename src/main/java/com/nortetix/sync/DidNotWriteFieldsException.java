/*
 * Reports one field that a write left unset while the rest of its record was written. It keeps the
 * node name, record id, column, value, database error code and retry flag for the caller to read
 * back. The seven-argument constructor builds the message and hands it to the constructor that
 * stores the values, so both constructors fill the same fields.
 */
package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

/**
 * A field of a record could not be written; the other fields of the record were written.
 */
public class DidNotWriteFieldsException extends Exception {
    private final String targetNodeName;
    private final String targetNodeId;
    private final String columnName;
    @Nullable
    private final Object failedData;
    @Nullable
    private final Integer errorCode;
    private final boolean retryNextSync;

    /**
     * The message names the field, the record, the node and the value, followed by the error
     * message.
     */
    public DidNotWriteFieldsException(String targetNodeName, String targetNodeId, String columnName, @Nullable Object failedData,
                                      @Nullable Integer errorCode, @Nullable String errorMessage, boolean retryNextSync) {
        // Example: column name, record 42, node Hub, value x, error 1 and message too long give
        // "Field 'name' of record '42' in Hub could not be set to 'x' because of error 1: too
        // long"; a null code or message drops its part, and a null value prints as null.
        this("Field '" + columnName + "' of record '" + targetNodeId + "' in " + targetNodeName + " could not be set to '" + failedData + "'"
                        + (errorCode == null ? "" : " because of error " + errorCode) + (errorMessage == null ? "" : ": " + errorMessage),
                targetNodeName, targetNodeId, columnName, failedData, errorCode, retryNextSync);
    }

    public DidNotWriteFieldsException(String message, String targetNodeName, String targetNodeId, String columnName, @Nullable Object failedData,
                                      @Nullable Integer errorCode, boolean retryNextSync) {
        super(message);
        this.targetNodeName = targetNodeName;
        this.targetNodeId = targetNodeId;
        this.columnName = columnName;
        this.failedData = failedData;
        this.errorCode = errorCode;
        this.retryNextSync = retryNextSync;
    }

    public String getTargetNodeName() {
        return targetNodeName;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public String getColumnName() {
        return columnName;
    }

    @Nullable
    public Object getFailedData() {
        return failedData;
    }

    @Nullable
    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * @return whether the record should be written again on the next sync.
     */
    public boolean isRetryNextSync() {
        return retryNextSync;
    }
}
