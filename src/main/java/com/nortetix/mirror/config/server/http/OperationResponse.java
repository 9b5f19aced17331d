/*
 * Turns a per-record JSON response from a sync write or delete into the sync layer's result
 * objects. fromJson reads the array of responses, and each one is then converted with the
 * operation it answers by asWriteResult or asDeleteResult. Both methods first run checkErrors.
 * checkErrors turns a nonzero recordError into a DidNotWriteRecordException, and it parses
 * fieldErrors into DidNotWriteFieldsException entries kept in fieldExceptions. The record-level
 * exception selects a failed result, while field exceptions travel inside a successful one, so
 * checkErrors must run before the result is built. checkErrors also overwrites retry from the
 * record error code.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nortetix.fm.FMDateUtils;
import com.nortetix.fmpjdbc.ErrorCodes;
import com.nortetix.fmpjdbc.util.StringUtils;
import com.nortetix.mirror.config.server.JsonRecords;
import com.nortetix.mirror.config.server.MirrorNode;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DidNotWriteFieldsException;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeReference;
import com.nortetix.sync.Operation;
import com.nortetix.sync.OperationType;
import com.nortetix.sync.SyncChangeEvent;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;

import java.io.IOException;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * The response to a sync operation
 */
public final class OperationResponse {

    private static final Logger log = Logger.getLogger(OperationResponse.class.getName());

    /**
     * Public fields are filled by Jackson from the response JSON. Keys, etag, recid and
     * creationStamp arrive as strings and are parsed only when a result is built.
     */
    public String oldKey;
    public String newKey;
    public String etag;
    public String recid;
    public Object writeback;
    /**
     * Starts false and is set by checkErrors from the record error code; field-only errors never
     * change it.
     */
    public boolean retry = false;
    public Long syncId;
    /**
     * Null or 0 means there is no record-level error.
     */
    public Integer recordError;
    /**
     * Comma-separated entries of the form column~errorCode, optionally followed by more
     * ~diagnostic parts; null or empty means there are no field errors.
     */
    public String fieldErrors;
    public String creationStamp;

    // not transmitted over the wire, only populated locally
    private List<DidNotWriteFieldsException> fieldExceptions = null;

    /**
     * Reads a JSON array of responses into a list in the order the array gives them.
     */
    public static List<OperationResponse> fromJson(Reader json) throws IOException {
        return MirrorNode.parseJson(json, new TypeReference<List<OperationResponse>>() {});
    }

    /**
     * Public entry point without a field plan, so v6 field errors fall back to the helper's column
     * index conversion.
     */
    public WriteResult asWriteResult(WriteOperation operation, HttpSyncHelperV6 httpSyncHelper) {
        return asWriteResult(operation, httpSyncHelper, null);
    }

    /**
     * Builds the result in three cases: a record-level error gives a failed Insert or
     * UpdateResult, a returned new key gives a successful InsertResult, and only an old key gives
     * a successful UpdateResult. The type of a failed result follows the operation type, but a
     * successful one follows which key came back, so an update answered with a newKey is reported
     * as an insert.
     */
    WriteResult asWriteResult(WriteOperation operation,
                               HttpSyncHelperV6 httpSyncHelper,
                               @Nullable HttpSyncHelperV6.FieldPlan plan) {
        DidNotWriteRecordException writeRecordException = checkErrors(operation, httpSyncHelper, plan);
        boolean hasOldKey = !StringUtils.isEmpty(this.oldKey);
        boolean hasNewKey = !StringUtils.isEmpty(this.newKey);
        boolean sentAsInsert = operation.getOperationType() == OperationType.insert;

        // if we received *no* primary key, mark this result as failed and don't retry it
        if (writeRecordException == null && !hasNewKey && !hasOldKey) {
            String insertOrUpdate = sentAsInsert ? "inserting a new record" : "updating an existing record";
            writeRecordException = new DidNotWriteRecordException("While " + insertOrUpdate + ", received a blank primary key. " +
                    "This can be caused by missing auto-entry options, or also from record level access privileges that do not " +
                    "allow you to view the record. Operation: " + operation, false, null);
        }

        if (writeRecordException == null) {
            // the record was written successfully
            boolean isFromThisNode = false;
            // The hash is computed from the data that was sent, not from anything in the response.
            String contentsHash = operation.getTargetNode().getNode().hashForDataObject(operation.getRecord().getData(), false, operation.getSourceNodeId(), false);
            // On success etag must be a decimal integer; null or non-numeric text throws
            // NumberFormatException out of this method.
            long modcount = Long.parseLong(this.etag);

            if (hasNewKey) {
                // 0 stands for "no usable creation stamp" and triggers the fallback below.
                long creationStampLong = 0;
                if (!StringUtils.isEmpty(this.creationStamp)) {
                    try {
                        creationStampLong = Long.parseLong(this.creationStamp);
                    } catch (NumberFormatException e) {
                        try {
                            // A value such as '12345.0' fails Long.parseLong, but DecimalFormat
                            // parses it to 12345. Text that neither can read is logged and leaves
                            // 0.
                            creationStampLong = new DecimalFormat("#").parse(this.creationStamp).longValue();
                        } catch (ParseException e1) {
                            log.log(Level.WARNING, "Could not parse creation timetamp from '"
                                    + this.creationStamp + "'; will use value from what we sent to the database", e1);
                        }
                    }
                }
                long creationStampBestGuess;
                // A stamp of 0, whether missing, unparseable or literally 0, falls back to the
                // creation timestamp of the record that was sent.
                if (creationStampLong == 0) {
                    creationStampBestGuess = operation.getRecord().getCreationTimestamp();
                } else {
                    creationStampBestGuess = FMDateUtils.fmTimestampNumberToMilliseconds(creationStampLong);
                }
                // recid becomes an insert order through JsonRecords, using the new key and the
                // target node.
                return new InsertResult(operation, this.newKey, contentsHash, modcount, this.writeback,
                        this.convertRecidToInsertOrder(operation.getTargetNode().getNode()),
                        creationStampBestGuess, true, this.fieldExceptions);
            } else {
                // -1 marks a missing or unparseable recid.
                long recidLong = -1L;
                if (this.recid != null) {
                    try {
                        recidLong = Long.parseLong(this.recid);
                    } catch (NumberFormatException e) {
                        log.log(Level.WARNING, "Could not format recid '" + this.recid + "' as a long", e);
                    }
                }
                // oldKey is passed for both key arguments of UpdateResult.
                return new UpdateResult(operation, contentsHash, modcount, this.writeback, true, this.oldKey, this.oldKey, recidLong, fieldExceptions);
            }
        } else if (sentAsInsert) {
            // something went wrong: record-level error!
            return new InsertResult(operation, writeRecordException);
        } else {
            return new UpdateResult(operation, writeRecordException);
        }
    }

    /**
     * Delegates to asWriteResult, which itself picks insert or update from the operation type and
     * the returned keys.
     */
    @Deprecated
    WriteResult asInsertResult(WriteOperation operation, @Nullable HttpSyncHelperV6 httpSyncHelper) {
        return asWriteResult(operation, httpSyncHelper);
    }

    /**
     * Same delegation as asInsertResult; the method name does not affect the result type.
     */
    @Deprecated
    WriteResult asUpdateResult(WriteOperation operation, HttpSyncHelperV6 httpSyncHelper) {
        return asWriteResult(operation, httpSyncHelper);
    }

    private Long convertRecidToInsertOrder(Node node) {
        return JsonRecords.convertRecidToInsertOrder(this.recid, this.newKey, node);
    }

    /**
     * A delete response carries the deleted record's key in oldKey, possibly wrapped in '~'
     * delimiters, and that key is checked against the operation's target node id. Errors are
     * checked first, so a failed delete never reaches the key check.
     */
    DeleteResult asDeleteResult(DeleteOperation operation, @Nullable HttpSyncHelperV6 httpSyncHelper) {
        DidNotWriteRecordException writeRecordException = checkErrors(operation, httpSyncHelper, null);
        if (writeRecordException != null) {
            return new DeleteResult(operation, writeRecordException);
        }
        String targetNodeId = operation.getTargetNodeId();
        // strip the surrounding '~' delimiters from the key
        String oldKey = this.oldKey;
        // Each '~' is stripped on its own: '~abc~' becomes 'abc', and '~abc' also becomes 'abc'.
        if (oldKey != null && oldKey.startsWith("~")) {
            oldKey = oldKey.substring(1);
        }
        if (oldKey != null && oldKey.endsWith("~")) {
            oldKey = oldKey.substring(0, oldKey.length() - 1);
        }
        // The check is skipped when either id is null or the stripped key is empty. Otherwise a
        // mismatch, such as target 'abc' against key 'abd', throws because the response answers a
        // different operation.
        if (targetNodeId != null && oldKey != null && oldKey.length() != 0 && !targetNodeId.equals(oldKey)) {
            throw new IllegalArgumentException("asDeleteResult() called with the wrong operation. " +
                    "Operation nodeId is '" + targetNodeId + "', but OperationResponse nodeId is '" + oldKey + "'");
        }
        return new DeleteResult(operation, true);
    }

    /**
     * Returns a DidNotWriteRecordException for a record-level error and null in every other case.
     * Field-level errors never make it return non-null; they fill fieldExceptions and are logged.
     * With no errors at all, fieldExceptions is left as it was.
     */
    private DidNotWriteRecordException checkErrors(Operation operation, @Nullable HttpSyncHelperV6 httpSyncHelper, @Nullable HttpSyncHelperV6.FieldPlan plan) {
        boolean isRecordError = this.recordError != null && this.recordError != 0;
        boolean isFieldError = this.fieldErrors != null && this.fieldErrors.length() > 0;
        if (!isRecordError && !isFieldError) {
            return null;
        }

        // record-level errors are returned; non-fatal field errors are collected in fieldExceptions
        String fieldErrors = this.fieldErrors;
        String verb;
        if (operation.getOperationType() == OperationType.delete) {
            verb = "deleted";
        } else if (operation.getOperationType() == OperationType.insert) {
            verb = "inserted";
        } else {
            verb = "written";
        }

        Node targetNode = operation.getTargetNode().getNode();
        List<NodeReference> sourceNodes = operation.getSyncEvent().getSourceNodes();
        String sourceNodeDescription;
        // A single source is shown by its node, and several sources are shown as the list's string
        // form.
        if (sourceNodes.size() == 1) {
            sourceNodeDescription = sourceNodes.get(0).getNode().toString();
        } else {
            sourceNodeDescription = sourceNodes.toString();
        }

        if (isRecordError) {
            // FileMakerDatabaseV6.isErrorTemporary decides retry from the record error code, and
            // that value goes into both the message and the exception.
            this.retry = FileMakerDatabaseV6.isErrorTemporary(this.recordError);
            String message;
            // Inserts, and writes expected to become inserts, name the record by the node id of
            // the sync event's object and say which sources it came from. The cast assumes that
            // event is a SyncChangeEvent. Other operations name the record by the target node id.
            if (operation.getOperationType() == OperationType.insert || (operation instanceof WriteOperation && ((WriteOperation) operation).isExpectInsert())) {
                String failedNodeId = ((SyncChangeEvent) operation.getSyncEvent()).getSyncObject().getNodeID();
                message = "Record '" + failedNodeId + "' / syncId " + this.syncId + " from "
                        + sourceNodeDescription + " could not be " + verb + " to " + targetNode;
            } else {
                String failedNodeId = operation.getTargetNodeId();
                message = "Record '" + failedNodeId + "' / syncId " + this.syncId + " in '"
                        + targetNode + "' could not be " + verb;
            }
            message += " because of an error " + this.recordError + ": " + ErrorCodes.getMessage(this.recordError);
            if (this.retry) {
                message += ". This operation will be re-tried on the next sync.";
            }
            log.log(Level.WARNING, message);
            return new DidNotWriteRecordException(message, this.retry, this.recordError);
        }

        // Only FileMakerNodeV6 targets map error column references through the field plan or the
        // helper; the other node types send 1-based column numbers.
        boolean v6 = false;
        ArrayList<ColumnInfo> dataColumnsInSyncOrder;
        if (targetNode instanceof SyncServletModel.RemoteNode) {
            dataColumnsInSyncOrder = ((SyncServletModel.RemoteNode) targetNode).getDataColumnsInSyncOrder();
        } else if (targetNode instanceof FileMakerNodeV6) {
            dataColumnsInSyncOrder = ((FileMakerNodeV6) targetNode).getDataColumnsInSyncOrder();
            v6 = true;
        } else if (targetNode instanceof FileMakerServerNode) {
            dataColumnsInSyncOrder = ((FileMakerServerNode) targetNode).getDataColumnsInSyncOrder();
        } else {
            // Any other node type has no column list to resolve field numbers against.
            throw new IllegalStateException("TargetNode " + targetNode + " is neither a RemoteNode nor a FileMakerServerNode, " +
                    "it's incompatible with OperationResponse");
        }
        Object[] dataArray;
        try {
            // Field errors are read against the sent data array, so the operation must be a
            // WriteOperation whose data is an Object[]. Any failure here is rethrown as a
            // RuntimeException.
            dataArray = (Object[]) ((WriteOperation) operation).getData();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One exception is built per comma-separated entry; '3~201' names column 3 and error 201.
        String[] eachError = fieldErrors.split(",");
        this.fieldExceptions = new ArrayList<DidNotWriteFieldsException>(eachError.length);
        // prefer the new key when one was returned
        String failedNodeId = this.newKey == null ?  operation.getTargetNodeId() : this.newKey;
        for (String s : eachError) {
            boolean retryNextSync = false;
            // Index 0 is the column reference and index 1 the error code; any further parts are
            // diagnostics logged below.
            String[] errorData = s.split("~");
            ColumnInfo column;
            Object columnValue;
            if (v6) {
                // A result of -1, which is also used when there is no plan, sends the lookup to
                // the fallback.
                int fieldNumber = plan == null ? -1 : plan.columnIndexFor(errorData[0], dataColumnsInSyncOrder);
                if (fieldNumber == -1) {
                    // fall back to converting the index using the helper's field start index
                    fieldNumber = HttpSyncHelperV6.convertColumnIndex(errorData[0], dataColumnsInSyncOrder,
                            Optional.ofNullable(httpSyncHelper).map((helper) -> helper.fieldStartIndex).orElse(0), 0);
                }
                // For v6 the resolved index is 0-based and is used directly on both the column
                // list and the data array.
                column = dataColumnsInSyncOrder.get(fieldNumber);
                columnValue = dataArray[fieldNumber];
            } else {
                // Other targets send 1-based numbers, so '3~201' reads column index 2 and
                // dataArray[2].
                int fieldNumber = Integer.parseInt(errorData[0]);
                column = dataColumnsInSyncOrder.get(fieldNumber - 1);
                columnValue = dataArray[fieldNumber - 1];
            }
            // A non-numeric code throws NumberFormatException out of checkErrors.
            int fieldError = Integer.parseInt(errorData[1]);
            String customMessage = null;
            // Only binary columns get custom messages or retries. Every other field error uses the
            // ErrorCodes message and is not retried.
            if (column.isBinary()) {
                if (fieldError == 100) {
                    customMessage = "There was a problem writing record '" + failedNodeId + "' to "
                            + targetNode + ". '" + column.getName() + "' could not be set because of an error 100. This indicates that FileMaker Pro or Go could not establish a remote connection to FileMaker Server. " +
                            "The remaining fields were written successfully. The record will be retried on the next sync. ";
                    retryNextSync = true;
                } else if (fieldError == 114) {
                    customMessage = "There was a problem writing record '" + failedNodeId + "' to "
                            + targetNode + ". '" + column.getName() + "' could not be set because of an error 114. This indicates that the external data source was deleted. " +
                            "Try re-copying the MirrorSync script steps to fix this. " +
                            "The remaining fields were written successfully. The record will be retried on the next sync. ";
                    retryNextSync = true;
                } else if (fieldError == 802) {
                    customMessage = "There was a problem writing record '" + failedNodeId + "' to "
                            + targetNode + ". '" + column.getName() + "' could not be set because of an error 802. This indicates a problem with the External Data Source; check it to make sure " +
                            "it's correct. The remaining fields were written successfully. The record will be retried on the next sync. ";
                    retryNextSync = true;
                } else if (fieldError == 1552) {
                    // 1552 gets a custom message but, unlike the other binary-column cases, is not
                    // retried.
                    customMessage = "The container data for field " + column.getName() + " in record '" + failedNodeId + "'"
                            + " was corrupted, and will not be written to " + targetNode + "."
                            + " This record will not be retried. ";
                } else if (fieldError >= 1600 && fieldError < 1700) {
                    // Every code from 1600 to 1699 is retried; 1631 and 1628 change only the
                    // message.
                    if (fieldError == 1631) {
                        customMessage = "There was a problem writing record '" + failedNodeId + "' to "
                                + targetNode + ". '" + column.getName() + "' could not be set to " + columnValue + " because of an error " + fieldError
                                + ", which means that the connection failed while pulling container data from MirrorSync server to " + targetNode
                                + ". The remaining fields were written successfully. The record will be retried on the next sync. ";
                    } else if (fieldError == 1628) {
                        customMessage = "There was a problem writing record '" + failedNodeId + "' to "
                                + targetNode + ". '" + column.getName() + "' could not be set to " + columnValue + " because of an error " + fieldError
                                + ", which means that the connection failed due to an SSL problem while pulling container data from MirrorSync server to " + targetNode
                                + ". The remaining fields were written successfully. The record will be retried on the next sync. ";
                    } else {
                        customMessage = "There was a problem writing record '" + failedNodeId + "' to "
                                + targetNode + ". '" + column.getName() + "' could not be set to " + columnValue + " because of an error " + fieldError
                                + ". The remaining fields were written successfully. The record will be retried on the next sync. ";
                    }

                    retryNextSync = true;
                } else if (fieldError == 10) {
                    // error 10 on a container field is retried on the next sync
                    retryNextSync = true;
                }
            }
            DidNotWriteFieldsException exception;
            // Without a custom message, the exception text comes from ErrorCodes.getMessage for
            // the code.
            if (customMessage == null) {
                exception = new DidNotWriteFieldsException(targetNode.toString(), failedNodeId, column.getName(),
                        columnValue, fieldError, ErrorCodes.getMessage(fieldError), retryNextSync);
            } else {
                exception = new DidNotWriteFieldsException(customMessage, targetNode.toString(), failedNodeId, column.getName(),
                        columnValue, fieldError, retryNextSync);
            }
            log.warning(exception.getLocalizedMessage());
            if (errorData.length > 2) {
                for (int i = 2; i < errorData.length; i++) {
                    log.warning("Additional diagnostic info for field write error on nodeID '" +
                            failedNodeId + "' : " + errorData[i]);
                }
            }
            // The exception is collected rather than thrown, so the record still counts as written
            // and carries these fields in its result.
            this.fieldExceptions.add(exception);
        }
        return null;
    }

    @Override
    public String toString() {
        // writeback, creationStamp and fieldExceptions are left out of the string.
        return "OperationResponse{" +
                "oldKey='" + this.oldKey + '\'' +
                ", newKey='" + this.newKey + '\'' +
                ", etag='" + this.etag + '\'' +
                ", recordError='" + this.recordError + '\'' +
                ", fieldErrors='" + this.fieldErrors + '\'' +
                ", recid='" + this.recid + '\'' +
                ", retry=" + this.retry +
                ", syncId=" + this.syncId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OperationResponse that = (OperationResponse) o;

        if (this.retry != that.retry) return false;
        if (!Objects.equals(this.oldKey, that.oldKey)) return false;
        if (!Objects.equals(this.newKey, that.newKey)) return false;
        if (!Objects.equals(this.etag, that.etag)) return false;
        if (!Objects.equals(this.recid, that.recid)) return false;
        if (!Objects.equals(this.writeback, that.writeback)) return false;
        if (!Objects.equals(this.syncId, that.syncId)) return false;
        if (!Objects.equals(this.recordError, that.recordError)) return false;
        if (!Objects.equals(this.fieldErrors, that.fieldErrors)) return false;
        if (!Objects.equals(this.creationStamp, that.creationStamp)) return false;
        // fieldExceptions is compared too. Two responses with the same wire fields therefore
        // differ once only one of them has collected field errors in checkErrors.
        return Objects.equals(this.fieldExceptions, that.fieldExceptions);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, which keeps the two consistent.
        return Objects.hash(this.oldKey, this.newKey, this.etag, this.recid, this.writeback, this.retry, this.syncId, this.recordError, this.fieldErrors, this.creationStamp, this.fieldExceptions);
    }
}
