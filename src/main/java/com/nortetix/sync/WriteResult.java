/*
 * Holds the outcome of writing one Operation. It is either a success, carrying a changed flag, an
 * optional writeback value, optional per-field failures and a modcount, or a whole-record failure
 * that carries nothing else. Subclasses supply the node id, etag, timestamps and insert order.
 * retry() combines both kinds of failure into a single decision about the next sync.
 */
package com.nortetix.sync;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WriteResult {
    public final static String RESYNC_ETAG = "RESYNC_ETAG";
    private final boolean nodeChanged;
    @Nullable private final DidNotWriteRecordException writeRecordException;
    @Nullable private final List<DidNotWriteFieldsException> fieldExceptions;
    @NotNull private final Operation operation;
    private final long modcount;
    @Nullable private final Object writebackValue;

    /**
     * Success form: the record exception is always null, but the field list may still name fields
     * that were not written, so a success can still ask for a retry.
     */
    public WriteResult(@NotNull final Operation operation,
                       final boolean nodeChanged,
                       @Nullable final Object writebackValue,
                       @Nullable final List<DidNotWriteFieldsException> fieldsExceptions,
                       final long modcount) {

        this.nodeChanged = nodeChanged;
        this.operation = operation;
        this.modcount = modcount;
        this.writeRecordException = null;
        this.fieldExceptions = fieldsExceptions;
        this.writebackValue = writebackValue;
    }

    /**
     * Record-failure form: nothing was written, so nodeChanged is false, there is no writeback
     * value or field list, and modcount is set to -1.
     */
    public WriteResult(@NotNull final Operation operation, @NotNull final DidNotWriteRecordException writeRecordException) {
        this.operation = operation;
        this.writeRecordException = writeRecordException;
        this.fieldExceptions = null;
        this.nodeChanged = false;
        this.writebackValue = null;
        this.modcount = -1;
    }

    abstract public @Nullable String getNodeId();

    public @Nullable DidNotWriteRecordException getWriteRecordException() {
        return writeRecordException;
    }

    public @Nullable List<DidNotWriteFieldsException> getFieldExceptions() {
        return fieldExceptions;
    }

    abstract public @NotNull String getEtag();

    public long getModcount() {
        return modcount;
    }

    public @Nullable Object getWritebackValue() {
        return writebackValue;
    }

    public @NotNull Operation getOperation() {
        return operation;
    }

    public boolean isNodeChanged() {
        return nodeChanged;
    }

    abstract public long getModificationTimestamp(boolean writeback);
    abstract public long getInsertOrder();

    public String toString() {
        return "WriteResult{" +
                "nodeChanged=" + nodeChanged +
                ", writeException=" + writeRecordException +
                ", operation=" + operation +
                '}';
    }

    /**
     * Returns true as soon as the record exception or any single field exception asks to retry on
     * the next sync. A null field list counts as having no field failures.
     */
    public boolean retry() {
        if (writeRecordException != null && writeRecordException.isRetryNextSync())
            return true;

        if (fieldExceptions != null) {
            for (DidNotWriteFieldsException fieldException : fieldExceptions) {
                if (fieldException.isRetryNextSync()) {
                    return true;
                }
            }
        }

        return false;
    }
}
