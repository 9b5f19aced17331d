package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.AbstractMirrorNode;
import com.nortetix.mirror.config.server.FmDataConverter;
import com.nortetix.mirror.config.server.SqlSyncHelper;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.Engine;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.NodeIdIterator;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.OperationType;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;
import com.nortetix.sync.WritebackMode;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.serial.SerialBlob;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the records of one table of a FileMaker file before version 6 through the MirrorSync script in
 * that file: the script on FileMaker Server ({@link FileMakerServerNode} over HTTP), or the script of a FileMaker
 * Pro/Go client ({@link SyncServletModel.RemoteNode}). Subclasses say how commands reach the script
 * ({@link #sendCommand}). The commands, each a {@link MessageToClient} with {@code $table} set:
 * <ul>
 * <li>{@code getModifications} ($since: a FileMaker timestamp number or -1, $includeData, $limit) and
 * {@code getRecords} ($ids, return-separated; $useTemporaryRecords) answer
 * {@code {"count": n, "totalCount": n, "records": [{"id", "recid", "modcount", "mod", "created", "data": [...]}]}}:
 * "count" the records the script can see, "totalCount" all records of the table, "mod" and "created" FileMaker
 * timestamp numbers, and "data" the values as text in the order of the table's fields in the initial request
 * ({@link TableProperties#getCols()}), which the column map places among the data columns.</li>
 * <li>{@code insert} and {@code update} are followed by one message per record ($id or $newId, $syncId, and
 * {@code $f[n]}/{@code $v[n]} for each field to set, n counting the data columns from 1) and answer a list of
 * {@link OperationResponse}, in which field errors name a field by that n.</li>
 * <li>{@code delete} is followed by one message per record ($id, $syncId) and answers a list of
 * {@link OperationResponse}; {@code deleteAll} answers {@code {"deleted": n}}.</li>
 * </ul>
 * Container data goes to the script as the URLs it downloads it from ({@link BinaryTransfer}) and comes from it as
 * its file name and Base64 data on two lines, unless a subclass reads it otherwise.
 */
public abstract class HttpSyncHelper implements Closeable {
    private static final Logger log = Logger.getLogger(HttpSyncHelper.class.getName());
    /** The FileMaker timestamp number 0: 0001-01-01 00:00:00 */
    private static final LocalDateTime FM_SECOND_ZERO = LocalDateTime.of(1, 1, 1, 0, 0);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final TableConfig tableConfig;
    private final List<ColumnInfo> dataColumnsInSyncOrder;
    /** For each data column, its position among the fields the script reports, or -1 if it reports none */
    private final int[] columnMap;
    private final MirrorConfig mirrorConfig;
    private final String sessionUid;
    private final FileMakerDatabase db;
    private final ForeignKeyInfo[] foreignKeys;
    private final AbstractMirrorNode node;
    /** The most records one command asks for or sends */
    private final int maxRecordsPerCommand;
    private final FmDataConverter converter = new FmDataConverter();
    private final NumberFormat numberFormat;
    private final DateFormat dayFormat;
    private final DateFormat timeFormat;
    private final DateFormat timestampFormat;

    /**
     * @param columnMap            see {@link #columnMap}
     * @param sessionUid           the sync session, under which container data is published
     * @param maxRecordsPerCommand the most records one command asks for or sends
     */
    public HttpSyncHelper(TableConfig tableConfig, List<ColumnInfo> dataColumnsInSyncOrder, int[] columnMap, MirrorConfig mirrorConfig,
                          String sessionUid, FileMakerDatabase db, ForeignKeyInfo[] foreignKeys, AbstractMirrorNode node, int maxRecordsPerCommand) {
        this.tableConfig = tableConfig;
        this.dataColumnsInSyncOrder = dataColumnsInSyncOrder;
        this.columnMap = columnMap;
        this.mirrorConfig = mirrorConfig;
        this.sessionUid = sessionUid;
        this.db = db;
        this.foreignKeys = foreignKeys;
        this.node = node;
        this.maxRecordsPerCommand = maxRecordsPerCommand;
        final InitialRequest request = db.getInitialRequest();
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(request != null && request.usesCommaNumericDelimiter ? ',' : '.');
        numberFormat = new DecimalFormat("0.###############", symbols);
        numberFormat.setGroupingUsed(false);
        // Dates and times are written in the formats of the file, as its sample timestamp shows
        final DateFormatFactory formats = request == null || StringUtils.isEmpty(request.formatTime)
                ? DateFormatFactory.sqlInstance() : DateFormatFactory.forSampleTimeStamp(request.formatTime);
        dayFormat = formats.createDayFormat();
        timeFormat = formats.createTimeFormat();
        timestampFormat = formats.createTimestampFormat();
        // A timestamp is written in the FileMaker users' time zone; dates and times are local values
        timestampFormat.setTimeZone(timeZone());
    }

    /**
     * Places the data columns among the fields the script reports for a table.
     *
     * @param fieldNames            the fields, in the order the script sends values
     * @param dataColumnsInSyncOrder the data columns
     * @return for each data column, the position of the field of that name (case ignored), or -1 if there is none
     */
    static int[] columnMap(@Nullable List<String> fieldNames, List<ColumnInfo> dataColumnsInSyncOrder) {
        final int[] result = new int[dataColumnsInSyncOrder.size()];
        Arrays.fill(result, -1);
        if (fieldNames != null) {
            for (int n = 0; n < result.length; n++) {
                for (int i = 0; i < fieldNames.size(); i++) {
                    if (dataColumnsInSyncOrder.get(n).getName().equalsIgnoreCase(fieldNames.get(i))) {
                        result[n] = i;
                        break;
                    }
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // What subclasses give

    /**
     * Sends commands to the script and returns its answer.
     */
    protected abstract ClientResponse sendCommand(List<MessageToClient> messages) throws DatabaseException;

    /**
     * @return the value the script sets a container field from: container data becomes the URLs it downloads it
     * from; anything else goes as it is
     */
    protected Object substituteContainerValueOnWrite(final Object value, final ColumnInfo column) throws DatabaseException {
        if (value instanceof Blob) {
            final BinaryTransfer.ContainerFetchData fetchData = new BinaryTransfer.ContainerFetchData();
            fetchData.blob = (Blob) value;
            fetchData.filename = value instanceof BlobAndMetaData2 && ((BlobAndMetaData2) value).getFilename() != null
                    ? ((BlobAndMetaData2) value).getFilename() : column.getName() + ".bin";
            final InitialRequest request = db.getInitialRequest();
            final String clientAddress = request == null || request.clientIpAddress == null ? "127.0.0.1" : request.clientIpAddress;
            return BinaryTransfer.publishContainerData(fetchData, mirrorConfig, sessionUid, clientAddress);
        }
        return value;
    }

    /**
     * @param recordId the record ID in FileMaker
     * @return the container data from the text the script sent: its file name and Base64 data on two lines;
     * null if empty. Text of one line is kept as it is.
     */
    protected Object substituteContainerValueOnRead(final Object value, final ColumnInfo column, final String recordId) {
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            return null;
        }
        final String text = (String) value;
        final int lineEnd = text.indexOf('\r') != -1 ? text.indexOf('\r') : text.indexOf('\n');
        if (lineEnd == -1) {
            return text;
        }
        final String filename = text.substring(0, lineEnd);
        try {
            return new BlobAndMetaData2(new SerialBlob(IOUtils.base64Decode(text.substring(lineEnd + 1).trim())), filename, null);
        } catch (SQLException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The container data of field '" + column.getName() + "' in record " + recordId + " of " + node + " is not valid Base64", e);
        }
    }

    /**
     * @return true if the container data of records is fetched another way, so that records of a table with
     * container fields are read here without their data
     */
    protected boolean isSeparateFetchRequiredForContainers() {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Reading

    /**
     * @return an empty stream if the counts of the initial request show that the table has no records or no
     * changes since the time; null if it must be queried
     */
    @Nullable
    public SyncObjectStream checkIfQueryIsNeeded(final long timeInMilliseconds) {
        final TableProperties properties = db.getTableProperties(tableConfig.getTableName());
        if (properties != null && !db.isQueryNeeded(timeInMilliseconds, properties)) {
            return new SyncObjectCollection(Collections.emptyList(), properties.getCount(), properties.getTotalDbCount(), true);
        }
        return null;
    }

    public SyncObjectStream getModificationsSince(final long timeInMilliseconds, final boolean includeEtag, final boolean includeData) throws DatabaseException {
        // Records with container data fetched another way are read without data, which loadEventData then loads
        final boolean readData = includeData && !(isSeparateFetchRequiredForContainers() && node.hasBinaryColumns());
        final MessageToClient message = command("getModifications");
        message.set("$since", timeInMilliseconds == -1L ? -1L : toFmTimestamp(timeInMilliseconds), false, false);
        message.set("$includeData", readData, false, false);
        if (maxRecordsPerCommand != Integer.MAX_VALUE) {
            message.set("$limit", maxRecordsPerCommand, false, false);
        }
        final Records records = readRecords(message, includeEtag, readData);
        return new SyncObjectCollection(records.objects, records.count, records.totalCount, false);
    }

    /**
     * Fills in the map with the records of those node IDs; IDs with no record stay mapped to null.
     */
    public void getSyncObjects(@NotNull final LinkedHashMap<String, SyncObject> nodeIds, final boolean includeData, final boolean includeEtag,
                               final boolean useTemporaryRecords, final boolean applyFilter) throws DatabaseException {
        final List<String> ids = new ArrayList<>(nodeIds.keySet());
        for (int start = 0; start < ids.size(); start += maxRecordsPerCommand) {
            final List<String> batch = ids.subList(start, (int) Math.min(ids.size(), (long) start + maxRecordsPerCommand));
            final MessageToClient message = command("getRecords");
            message.set("$ids", String.join("\r", batch), false, false);
            message.set("$includeData", includeData, false, false);
            message.set("$useTemporaryRecords", useTemporaryRecords, false, false);
            message.set("$applyFilter", applyFilter, false, false);
            for (SyncObject object : readRecords(message, includeEtag, includeData).objects) {
                if (nodeIds.containsKey(object.getNodeID())) {
                    nodeIds.put(object.getNodeID(), object);
                } else {
                    log.warning(node + " returned record '" + object.getNodeID() + "', which was not asked for");
                }
            }
        }
    }

    /**
     * Reads the data of the objects that have none.
     *
     * @param useTemporaryRecords whether the script puts container data into temporary records of its MirrorSync
     *                            table and sends their IDs, for clients too old to download it
     */
    public void loadEventData(final List<SyncObject> objects, final boolean useTemporaryRecords) throws DatabaseException {
        final LinkedHashMap<String, SyncObject> missing = new LinkedHashMap<>();
        for (SyncObject object : objects) {
            if (object.getData() == null) {
                missing.put(object.getNodeID(), null);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        getSyncObjects(missing, true, false, useTemporaryRecords, true);
        for (SyncObject object : objects) {
            if (object.getData() == null) {
                final SyncObject loaded = missing.get(object.getNodeID());
                if (loaded == null) {
                    throw new DatabaseException("Record '" + object.getNodeID() + "' could not be read from " + node + "; it may have been deleted, or be hidden by record-level access privileges");
                }
                object.setData(loaded.getData());
            }
        }
    }

    /**
     * @return the node IDs of all records, oldest first
     */
    public NodeIdIterator getNodeIds() throws DatabaseException {
        final SyncObjectStream all = getModificationsSince(-1L, false, false);
        final List<NodeIdIterator.RecordInfo> records = new ArrayList<>();
        try {
            while (all.hasNext()) {
                final SyncObject object = all.next();
                records.add(new NodeIdIterator.RecordInfo(object.getNodeID(), object.getInsertOrder() == -1 ? null : object.getInsertOrder()));
            }
        } catch (AbortException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        final Long count = all.getAllObjectCount();
        final Iterator<NodeIdIterator.RecordInfo> iterator = records.iterator();
        return new NodeIdIterator() {
            @Override
            public boolean isReverseCreationOrder() {
                return false;
            }

            @Override
            public boolean isNextItemBuffered() {
                return true;
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public RecordInfo next() {
                return iterator.next();
            }

            @Override
            public Long getCount() {
                return count == null ? records.size() : count;
            }
        };
    }

    private MessageToClient command(final String command) {
        final MessageToClient message = new MessageToClient(command, sessionUid, tableConfig.getTableName(), node, clientVersion());
        HttpSyncHelperV6.setKeyFields(message, tableConfig);
        return message;
    }

    private float clientVersion() {
        final InitialRequest request = db.getInitialRequest();
        if (request == null || StringUtils.isEmpty(request.version)) {
            return 0f;
        }
        try {
            return request.getScriptVersionNumeric();
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static final class Records {
        final List<SyncObject> objects = new ArrayList<>();
        Long count;
        Long totalCount;
    }

    private Records readRecords(final MessageToClient message, final boolean includeEtag, final boolean includeData) throws DatabaseException {
        final JsonNode root = readJson(Collections.singletonList(message));
        if (root == null || !root.isObject()) {
            throw new DatabaseException(node + ": the script answered '" + message.getCommand() + "' with no records");
        }
        final Records result = new Records();
        if (root.hasNonNull("count")) {
            result.count = root.get("count").asLong();
        }
        if (root.hasNonNull("totalCount")) {
            result.totalCount = root.get("totalCount").asLong();
        }
        final TimeZone timeZone = timeZone();
        for (JsonNode record : root.path("records")) {
            final String nodeId = record.path("id").asText("");
            final String recordId = record.path("recid").asText("");
            final long modcount = record.path("modcount").asLong(-1L);
            final long modified = fromFmTimestamp(record.path("mod").asText(""), timeZone);
            final long created = fromFmTimestamp(record.path("created").asText(""), timeZone);
            final long insertOrder = record.path("recid").asLong(-1L);
            final Object[] data = includeData && record.has("data") ? dataFromScript(record.get("data"), nodeId, recordId) : null;
            String etag = null;
            if (includeEtag && modcount != -1L) {
                etag = String.valueOf(modcount);
            } else if (data != null) {
                etag = SqlSyncHelper.etagForDataObject(data, -1);
            }
            result.objects.add(new SyncObject(data, modified, created, nodeId, etag, modcount, insertOrder));
        }
        return result;
    }

    /**
     * Converts the values of a record, in the order of the table's fields, to the data columns' types.
     */
    private Object[] dataFromScript(final JsonNode values, final String nodeId, final String recordId) throws DatabaseException {
        final Object[] data = new Object[dataColumnsInSyncOrder.size()];
        for (int n = 0; n < data.length; n++) {
            final ColumnInfo column = dataColumnsInSyncOrder.get(n);
            final int position = columnMap == null ? n : columnMap[n];
            final JsonNode value = position == -1 ? null : values.get(position);
            Object result;
            if (value == null || value.isNull()) {
                result = null;
            } else if (column.isBinary()) {
                result = substituteContainerValueOnRead(value.asText(), column, recordId);
            } else {
                result = converter.convertFmStringToJavaType(value.asText(), column, "record '" + nodeId + "' of " + node, false);
            }
            if (foreignKeys != null && n < foreignKeys.length && foreignKeys[n] != null && result != null) {
                result = new ForeignKeyValue(String.valueOf(result), foreignKeys[n], node);
            }
            data[n] = result;
        }
        return data;
    }

    @Nullable
    private JsonNode readJson(final List<MessageToClient> messages) throws DatabaseException {
        final ClientResponse response = sendCommand(messages);
        try (Reader reader = response.reader) {
            return reader == null ? null : MAPPER.readTree(reader);
        } catch (IOException e) {
            throw new DatabaseException(node + ": the script's answer to '" + messages.get(0).getCommand() + "' is not valid JSON: " + e.getMessage(), e);
        }
    }

    private List<OperationResponse> readResponses(final List<MessageToClient> messages) throws DatabaseException {
        final ClientResponse response = sendCommand(messages);
        try (Reader reader = response.reader) {
            final List<OperationResponse> result = reader == null ? null : OperationResponse.fromJson(reader);
            return result == null ? Collections.emptyList() : result;
        } catch (IOException e) {
            throw new DatabaseException(node + ": the script's answer to '" + messages.get(0).getCommand() + "' is not valid JSON: " + e.getMessage(), e);
        }
    }

    private TimeZone timeZone() {
        return FmDataConverter.fmsUsersTimeZone == null ? TimeZone.getDefault() : FmDataConverter.fmsUsersTimeZone;
    }

    /**
     * @return the FileMaker timestamp number, in the FileMaker users' time zone
     */
    private long toFmTimestamp(final long millis) {
        return ChronoUnit.SECONDS.between(FM_SECOND_ZERO, LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), timeZone().toZoneId()));
    }

    private static long fromFmTimestamp(final String fmTimestamp, final TimeZone timeZone) {
        if (StringUtils.isEmpty(fmTimestamp)) {
            return -1L;
        }
        try {
            return FM_SECOND_ZERO.plusSeconds(new BigDecimal(fmTimestamp.trim().replace(',', '.')).longValue()).atZone(timeZone.toZoneId()).toInstant().toEpochMilli();
        } catch (NumberFormatException e) {
            log.log(Level.WARNING, "'" + fmTimestamp + "' is not a FileMaker timestamp number", e);
            return -1L;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Writing

    public void insert(@NotNull final List<WriteOperation> inserts, @NotNull final OperationCallback callback, final boolean skipWritebackValue) throws AbortException {
        write("insert", inserts, skipWritebackValue ? WritebackMode.setAllButWriteback : WritebackMode.ignoreWriteback, callback);
    }

    public void update(@NotNull final List<WriteOperation> updates, final WritebackMode writebackMode, @NotNull final OperationCallback callback) throws AbortException {
        write("update", updates, writebackMode, callback);
    }

    private void write(final String command, final List<WriteOperation> operations, final WritebackMode writebackMode, final OperationCallback callback) throws AbortException {
        for (int start = 0; start < operations.size(); start += maxRecordsPerCommand) {
            final List<WriteOperation> batch = operations.subList(start, (int) Math.min(operations.size(), (long) start + maxRecordsPerCommand));
            final List<MessageToClient> messages = new ArrayList<>(batch.size() + 1);
            final MessageToClient commandMessage = command(command);
            commandMessage.set("$recordCount", batch.size(), false, false);
            commandMessage.setOperationsCount(batch.size());
            messages.add(commandMessage);
            for (WriteOperation operation : batch) {
                final MessageToClient recordMessage = new MessageToClient(MessageToClient.EscapeMode.minimal, numberFormat, operation, clientVersion());
                if (operation.getOperationType() == OperationType.update) {
                    recordMessage.set("$id", operation.getTargetNodeId(), false, false);
                } else if (tableConfig.isUUID()) {
                    recordMessage.set("$newId", operation.getSourceNodeId(), false, false);
                }
                recordMessage.set("$syncId", operation.getSyncId(), false, false);
                setFields(operation, recordMessage, writebackMode);
                messages.add(recordMessage);
            }
            final List<OperationResponse> rows;
            try {
                rows = readResponses(messages);
            } catch (DatabaseException e) {
                throw new AbortException("Could not " + command + " " + batch.size() + " records in " + node + ": " + e.getMessage(), false, e);
            } finally {
                // The counts and modification times of the initial request no longer hold
                db.invalidateCaches();
            }
            for (int n = 0; n < batch.size(); n++) {
                final WriteOperation operation = batch.get(n);
                final WriteResult result;
                if (n < rows.size()) {
                    result = rows.get(n).asWriteResult(operation, null);
                } else {
                    final DidNotWriteRecordException e = new DidNotWriteRecordException("The script did not report on record " + (n + 1) + " of " + batch.size()
                            + " sent to " + node + "; it will be tried again on the next sync", true, null);
                    result = operation.getOperationType() == OperationType.insert ? new InsertResult(operation, e) : new UpdateResult(operation, e);
                }
                callback.operationDidExecute(result);
            }
        }
    }

    /**
     * Puts the fields to set on the record's message as {@code $f[n]} (name) and {@code $v[n]} (value), n counting
     * the data columns from 1.
     */
    private void setFields(final WriteOperation operation, final MessageToClient recordMessage, final WritebackMode writebackMode) throws AbortException {
        final Object[] data = operation.getData();
        final ColumnInfo writeback = tableConfig.getWriteback();
        int count = 0;
        for (int n = 0; n < dataColumnsInSyncOrder.size(); n++) {
            final ColumnInfo column = dataColumnsInSyncOrder.get(n);
            if (!column.isWriteable()) {
                continue;
            }
            final boolean isWriteback = writeback != null && writeback.equals(column);
            Object value = data == null || n >= data.length ? null : data[n];
            if (isWriteback && writebackMode != WritebackMode.ignoreWriteback) {
                if (writebackMode == WritebackMode.setAllButWriteback || operation.getWritebackValue() == null) {
                    continue;
                }
                value = operation.getWritebackValue();
            } else if (writebackMode == WritebackMode.setWritebackOnly) {
                continue;
            }
            try {
                if (value instanceof ForeignKeyValue) {
                    value = ForeignKeyValue.valueToWrite(((ForeignKeyValue) value).translateTo(mirrorConfig, operation), db.isSkippingFieldsAllowed());
                }
                if (value == Engine.SKIP_FIELD_WRITE || ForeignKeyValue.isSkipWriteMarker(value)) {
                    continue;
                }
                if (column.isBinary() && value != null) {
                    value = substituteContainerValueOnWrite(value, column);
                }
            } catch (DatabaseException e) {
                throw new AbortException("Could not write field '" + column.getName() + "' of record '" + operation.getSourceNodeId() + "' to " + node + ": " + e.getMessage(), false, e);
            }
            recordMessage.set("$f[" + (n + 1) + "]", column.getName(), false, false);
            recordMessage.set("$v[" + (n + 1) + "]", valueToScript(value, column), false, false);
            count++;
        }
        recordMessage.set("$fieldCount", count, false, false);
    }

    /**
     * @return the text the script sets a field from: numbers with the file's decimal separator, dates and times in
     * the file's formats, URLs of container data as they are
     */
    private Object valueToScript(@Nullable final Object value, final ColumnInfo column) {
        if (value == null) {
            return "";
        } else if (value instanceof URL[]) {
            return value;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString().replace('.', ((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator());
        } else if (value instanceof Number) {
            synchronized (numberFormat) {
                return numberFormat.format(value);
            }
        } else if (value instanceof Date) {
            final DateFormat format = column.isTime() || value instanceof java.sql.Time ? timeFormat
                    : column.isDate() || value instanceof java.sql.Date ? dayFormat : timestampFormat;
            synchronized (format) {
                return format.format((Date) value);
            }
        }
        return value.toString();
    }

    public void delete(@NotNull final List<DeleteOperation> deletions, @NotNull final OperationCallback callback) throws AbortException {
        for (int start = 0; start < deletions.size(); start += maxRecordsPerCommand) {
            final List<DeleteOperation> batch = deletions.subList(start, (int) Math.min(deletions.size(), (long) start + maxRecordsPerCommand));
            final List<MessageToClient> messages = new ArrayList<>(batch.size() + 1);
            final MessageToClient commandMessage = command("delete");
            commandMessage.set("$recordCount", batch.size(), false, false);
            commandMessage.setOperationsCount(batch.size());
            messages.add(commandMessage);
            for (DeleteOperation deletion : batch) {
                final MessageToClient recordMessage = new MessageToClient(MessageToClient.EscapeMode.minimal, numberFormat, deletion, clientVersion());
                recordMessage.set("$id", deletion.getTargetNodeId(), false, false);
                recordMessage.set("$syncId", deletion.getSyncId(), false, false);
                messages.add(recordMessage);
            }
            final List<OperationResponse> rows;
            try {
                rows = readResponses(messages);
            } catch (DatabaseException e) {
                throw new AbortException("Could not delete " + batch.size() + " records in " + node + ": " + e.getMessage(), false, e);
            } finally {
                db.didDeleteRecords();
            }
            for (int n = 0; n < batch.size(); n++) {
                final DeleteOperation deletion = batch.get(n);
                if (n < rows.size()) {
                    callback.operationDidExecute(rows.get(n).asDeleteResult(deletion, null));
                } else {
                    callback.operationDidExecute(new DeleteResult(deletion, new DidNotWriteRecordException("The script did not report on the deletion of '"
                            + deletion.getTargetNodeId() + "' in " + node + "; it will be tried again on the next sync", true, null)));
                }
            }
        }
    }

    public void deleteAll() throws AbortException {
        try {
            final JsonNode root = readJson(Collections.singletonList(command("deleteAll")));
            log.info("Deleted " + (root == null ? "?" : root.path("deleted").asText()) + " records in " + node);
        } catch (DatabaseException e) {
            throw new AbortException("Could not delete all records in " + node + ": " + e.getMessage(), false, e);
        } finally {
            db.didDeleteRecords();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Hashing and descriptions

    /**
     * Hashes the values as {@link SqlSyncHelper} does, so that the same values from any node give the same hash:
     * foreign keys by their value, numbers without trailing zeros, times in milliseconds, files by their size.
     */
    public String hashForDataObject(@NotNull final Object data, final boolean fromThisNode, final String sourceNodeId, final boolean logStringValues) {
        final Object[] values = (Object[]) data;
        final StringBuilder sb = new StringBuilder();
        for (int n = 0; n < values.length && n < dataColumnsInSyncOrder.size(); n++) {
            sb.append(SqlSyncHelper.hashString(dataColumnsInSyncOrder.get(n), values[n], tableConfig.getTableName())).append('\u0001');
        }
        if (logStringValues) {
            log.info("Hash string for record '" + sourceNodeId + "' in " + node + " (from this node: " + fromThisNode + "): " + sb);
        }
        return StringUtils.generateMD5HashString(sb.toString());
    }

    public String getDataDescription(@NotNull final Object data) {
        if (!(data instanceof Object[])) {
            return String.valueOf(data);
        }
        final Object[] values = (Object[]) data;
        final StringBuilder sb = new StringBuilder();
        for (int n = 0; n < values.length; n++) {
            sb.append(n == 0 ? "" : ", ").append(n < dataColumnsInSyncOrder.size() ? dataColumnsInSyncOrder.get(n).getName() : String.valueOf(n)).append('=').append(values[n]);
        }
        return sb.toString();
    }

    /**
     * Nothing is held open; the session belongs to the database.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "HttpSyncHelper{" + node + '}';
    }
}
