/*
 * Exchanges the records of one table with a FileMaker client. Each operation builds a command
 * message, adds one message per record when writing, and sends them through the database's
 * readStreamFromClient. The JSON answer is then mapped back onto sync objects or write results.
 * Reading goes through readCommand and readRecords, and valueFromClient converts each value from
 * the client's text formats to the column's type. Writing goes through write, which uses
 * planFields and valueToClient to build the $f/$v pairs and keeps one FieldPlan per record, so a
 * field the client names in an answer can be traced back to a data column. The date, time and
 * number formats built in the constructor are shared by all calls and are locked while in use.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.Engine;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.OperationType;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;
import com.nortetix.sync.WritebackMode;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.sql.rowset.serial.SerialBlob;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the records of one table of a {@link FileMakerDatabaseV6} through the client's commands:
 * <ul>
 * <li>{@code getModifications} ($since, $includeData, $limit) and {@code getRecords} ($ids, a return-separated
 * list) answer {@code {"totalRecordCount": n, "allObjectUnfilteredCount": n, "records": [{"id", "recid", "modcount",
 * "mod", "created", "data": [...]}]}}, the data in the order of the {@code $field[n]} the command names.</li>
 * <li>{@code insert} and {@code update} are followed by one message per record ($id, $newId, $syncId, and
 * {@code $f[n]}/{@code $v[n]} for each field to set) and answer an {@link InsertOrUpdateResponse}.</li>
 * <li>{@code delete} is followed by one message per record ($id, $syncId) and answers a list of
 * {@link OperationResponse}; {@code deleteAll} answers {@code {"deleted": n}}.</li>
 * </ul>
 * Values travel as text in the client's formats for dates, times and numbers ({@link InitialRequest#formatTime},
 * {@link InitialRequest#usesCommaNumericDelimiter}); container values come from the client as
 * {@code {"filename", "base64"}} and go to it as URLs of {@link BinaryTransfer}. Times of records are FileMaker
 * timestamp numbers in the client's local time.
 */
public class HttpSyncHelperV6 {
    private static final Logger log = Logger.getLogger(HttpSyncHelperV6.class.getName());

    /** The client numbers the fields of a command from 1, as FileMaker numbers repetitions. */
    final int fieldStartIndex = 1;

    private final FileMakerDatabaseV6 db;
    private final FileMakerNodeV6 node;
    private final MirrorConfig mirrorConfig;
    private final TableConfig tableConfig;
    /**
     * Index n means the same column everywhere: in data arrays, in the $field[n + fieldStartIndex]
     * sent on reads and in the values the client returns.
     */
    private final List<ColumnInfo> dataColumnsInSyncOrder;
    /**
     * Indexed like dataColumnsInSyncOrder, but it may be shorter; a null entry marks a column that
     * is no foreign key, and dataFromClient checks both the length and the null.
     */
    private final ForeignKeyInfo[] foreignKeys;
    /**
     * These formats are shared by every call on this helper, and DateFormat keeps parse state, so
     * each use below synchronizes on the format it uses.
     */
    private final DateFormat dayFormat;
    private final DateFormat timeFormat;
    private final DateFormat timestampFormat;
    private final NumberFormat numberFormat;
    /**
     * True when the client writes numbers with a decimal comma. It picks the separator of
     * numberFormat and decides how decimal text is parsed and written.
     */
    private final boolean commaDecimal;

    HttpSyncHelperV6(FileMakerDatabaseV6 db, FileMakerNodeV6 node, MirrorConfig mirrorConfig, TableConfig tableConfig,
                     List<ColumnInfo> dataColumnsInSyncOrder, ForeignKeyInfo[] foreignKeys) {
        this.db = db;
        this.node = node;
        this.mirrorConfig = mirrorConfig;
        this.tableConfig = tableConfig;
        this.dataColumnsInSyncOrder = dataColumnsInSyncOrder;
        this.foreignKeys = foreignKeys;
        InitialRequest request = db.getInitialRequest();
        // Without an initial request, or without a sample in formatTime, SQL-style formats are
        // used; otherwise the formats follow the client's sample timestamp.
        DateFormatFactory formats = request == null || StringUtils.isEmpty(request.formatTime)
            ? DateFormatFactory.sqlInstance() : DateFormatFactory.forSampleTimeStamp(request.formatTime);
        dayFormat = formats.createDayFormat();
        timeFormat = formats.createTimeFormat();
        timestampFormat = formats.createTimestampFormat();
        // Reading the version notes whether the client writes numbers with a decimal comma
        db.getClientVersionNumeric();
        // Either flag of the initial request turns the decimal comma on; without an initial
        // request, a point is always used.
        commaDecimal = request != null && (request.usesCommaNumericDelimiter || ",".equals(request.numericFormat));
        // Locale.ROOT keeps every symbol except the chosen decimal separator independent of this
        // server's default locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(commaDecimal ? ',' : '.');
        // The pattern allows up to 15 fraction digits and drops trailing zeros. With grouping off,
        // 1234.5 becomes "1234,5" for a comma client, never "1.234,5".
        DecimalFormat format = new DecimalFormat("0.###############", symbols);
        format.setGroupingUsed(false);
        numberFormat = format;
    }

    // ---------------------------------------------------------------- times and dates of the client

    /**
     * When the client's file was downloaded from the server, as the client reported it and as the sync uses it.
     */
    public static final class DbDownloadDateInfo {
        /**
         * Used only by toString, so a log shows what the client sent next to what the sync made of
         * it.
         */
        @Nullable
        private final String rawValue;
        private final long dateToUse;

        DbDownloadDateInfo(@Nullable String rawValue, long dateToUse) {
            this.rawValue = rawValue;
            this.dateToUse = dateToUse;
        }

        /**
         * @return when the client's file was downloaded, in milliseconds; -1 if it is not known, or not a copy
         */
        public long getDateToUse() {
            return dateToUse;
        }

        @Override
        public String toString() {
            return "DbDownloadDateInfo{rawValue='" + rawValue + "', dateToUse=" + (dateToUse == -1 ? "none" : new Date(dateToUse)) + '}';
        }
    }

    /**
     * Reads when the client's file was downloaded from the server, a FileMaker timestamp number in the client's
     * local time. A file of a schema-mapped configuration is no copy of the hub, so it has no download date.
     */
    public static DbDownloadDateInfo readDbDownloadDate(InitialRequest initialRequest, boolean schemaMapped) {
        String raw = initialRequest.dbDownloadDate;
        // Schema-mapped files and blank values give -1 without a warning; only a non-empty value
        // that cannot be parsed is logged.
        if (schemaMapped || StringUtils.isEmpty(raw, true)) {
            return new DbDownloadDateInfo(raw, -1L);
        }
        Long millis = fmLocalTimestampToJava(raw, initialRequest);
        if (millis == null) {
            log.warning("Could not read the dbDownloadDate '" + raw + "' of " + initialRequest.clientName + "; it is treated as unknown");
            return new DbDownloadDateInfo(raw, -1L);
        }
        return new DbDownloadDateInfo(raw, millis);
    }

    /**
     * @param fmUtcMilliseconds milliseconds since 0001-01-01 UTC, as FileMaker's Get(CurrentTimeUTCMilliseconds)
     * @return milliseconds since 1970-01-01 UTC, or null for an empty or unreadable value
     */
    @Nullable
    static Long fmUtcMillisecondsToJava(@Nullable String fmUtcMilliseconds) {
        BigDecimal value = parseNumber(fmUtcMilliseconds);
        // The value is already in milliseconds, so only the epoch offset is subtracted; longValue
        // drops any fraction.
        return value == null ? null : value.longValue() - FileMakerDatabaseV6.FM_EPOCH_OFFSET_MILLIS;
    }

    /**
     * @return how far the client's local time is ahead of UTC, from its clock readings in the initial request,
     * rounded to a quarter of an hour; the zone of this server if they are missing
     */
    static long clientUtcOffsetMillis(@Nullable InitialRequest request) {
        if (request != null) {
            BigDecimal local = parseNumber(request.clientTime);
            Long utc = fmUtcMillisecondsToJava(request.clientTimeUTC);
            if (local != null && utc != null) {
                // clientTime is in seconds and must be scaled to milliseconds before the epoch
                // shift. After that, both readings count from the Java epoch, and their difference
                // is the zone offset plus the small delay between the two readings.
                long localMillis = local.multiply(BigDecimal.valueOf(1000)).longValue() - FileMakerDatabaseV6.FM_EPOCH_OFFSET_MILLIS;
                long quarter = 15 * 60 * 1000L;
                // Rounding removes that delay. For example, a difference of 3,599,000 ms divided
                // by 900,000 is 3.999, which rounds to 4, giving an offset of 3,600,000 ms
                // (UTC+1).
                return Math.round((localMillis - utc) / (double) quarter) * quarter;
            }
        }
        // Falls back to the server's zone at the current instant, so the daylight-saving state of
        // today applies, not the one at the converted time.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * @param fmSeconds a FileMaker timestamp number: seconds since 0001-01-01 in the client's local time
     * @return milliseconds since 1970-01-01 UTC, or null for an empty or unreadable value
     */
    @Nullable
    static Long fmLocalTimestampToJava(@Nullable String fmSeconds, @Nullable InitialRequest request) {
        BigDecimal value = parseNumber(fmSeconds);
        if (value == null) {
            return null;
        }
        // Subtracting the client's offset turns its local time into UTC. For a client at UTC+2,
        // the result is 7,200,000 ms earlier than a plain epoch shift. The offset is recomputed
        // from the initial request on each call.
        return value.multiply(BigDecimal.valueOf(1000)).longValue() - FileMakerDatabaseV6.FM_EPOCH_OFFSET_MILLIS - clientUtcOffsetMillis(request);
    }

    @Nullable
    private static BigDecimal parseNumber(@Nullable String s) {
        if (StringUtils.isEmpty(s, true)) {
            return null;
        }
        try {
            // A comma is turned into a point, so "63834,5" and "63834.5" give the same number.
            // Text with grouping, such as "1,234.5", becomes "1.234.5" and gives null.
            return new BigDecimal(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- field numbering

    /**
     * The fields set for one record, in the order they were sent as {@code $f[n]}: the client names a field by
     * that position (from {@link #fieldStartIndex}) or by its name when it reports a field error.
     */
    static final class FieldPlan {
        /**
         * columnIndexes[k] is the data-column index of the field sent as $f[k + fieldStartIndex];
         * its length equals the $fieldCount of that record.
         */
        private final int[] columnIndexes;
        private final int fieldStartIndex;

        FieldPlan(int[] columnIndexes, int fieldStartIndex) {
            this.columnIndexes = columnIndexes;
            this.fieldStartIndex = fieldStartIndex;
        }

        int size() {
            return columnIndexes.length;
        }

        int columnIndexAt(int position) {
            return columnIndexes[position];
        }

        /**
         * @return the index among the data columns of the field the client named, or -1 if it was not sent
         */
        int columnIndexFor(String fieldReference, List<ColumnInfo> dataColumnsInSyncOrder) {
            String ref = fieldReference.trim();
            // A reference made only of digits is a position among the fields sent, not among all
            // data columns.
            if (ref.matches("\\d+")) {
                int position = Integer.parseInt(ref) - fieldStartIndex;
                // With columnIndexes {0, 3, 5} and a start of 1, "2" gives position 1 and column
                // 3. "4" gives position 3, which is out of range, so the result is -1.
                return position >= 0 && position < columnIndexes.length ? columnIndexes[position] : -1;
            }
            for (int columnIndex : columnIndexes) {
                // Names are matched exactly and only among the fields that were sent, so naming a
                // column that was left out gives -1.
                if (dataColumnsInSyncOrder.get(columnIndex).getName().equals(ref)) {
                    return columnIndex;
                }
            }
            return -1;
        }
    }

    /**
     * Converts a field the client named into an index among the data columns, without knowing which fields were
     * sent: a number counts the data columns from fieldStartIndex, moved by offset; a name is looked up.
     *
     * @throws IllegalArgumentException if no data column fits
     */
    static int convertColumnIndex(String fieldReference, List<ColumnInfo> dataColumnsInSyncOrder, int fieldStartIndex, int offset) {
        String ref = fieldReference.trim();
        int index = -1;
        if (ref.matches("\\d+")) {
            // Digits count over all data columns. With fieldStartIndex 1 and offset 0, "3" gives
            // index 2; with offset 1, it gives 3.
            index = Integer.parseInt(ref) - fieldStartIndex + offset;
        } else {
            // When two columns share a name, the first one in sync order wins.
            for (int n = 0; n < dataColumnsInSyncOrder.size(); n++) {
                if (dataColumnsInSyncOrder.get(n).getName().equals(ref)) {
                    index = n;
                    break;
                }
            }
        }
        // One check covers both cases: a position out of range, and a name that was not found,
        // which leaves the index at -1.
        if (index < 0 || index >= dataColumnsInSyncOrder.size()) {
            throw new IllegalArgumentException("The client named field '" + fieldReference + "', which is none of the " + dataColumnsInSyncOrder.size() + " data columns");
        }
        return index;
    }

    // ---------------------------------------------------------------- reading

    /**
     * @return an empty stream if the counts the client gave show that nothing changed since the timestamp, or that
     * the table has no records; null if the table must be queried
     */
    @Nullable
    SyncObjectStream checkIfQueryIsNeeded(long timeInMilliseconds) {
        InitialRequest request = db.getInitialRequest();
        // When the client sent per-table properties, they alone decide. A table missing from them
        // means a query is needed, and the stored table counts are not consulted.
        if (request != null && request.tables != null) {
            TableProperties properties = request.tables.get(tableConfig.getTableName());
            if (properties != null && !properties.isQueryNeeded(timeInMilliseconds)) {
                return new SyncObjectCollection(Collections.emptyList(), properties.getCount(), properties.getTotalDbCount(), true);
            }
            return null;
        }
        TableCounts counts = db.getTableCounts(tableConfig.getTableName());
        if (counts == null) {
            return null;
        }
        // The counts are boxed, and null means unknown, which never counts as zero.
        boolean noRecords = counts.getAllObjectCount() != null && counts.getAllObjectCount() == 0;
        // Nothing changed only when the counts were taken at or before the given time and they
        // report zero modifications. For example, counts taken at time T1 with a modified count of
        // 0 answer a request since T2 >= T1. A -1 on either time means unknown, so the table is
        // queried.
        boolean noChanges = timeInMilliseconds != -1L && counts.getForTimestamp() != -1L && counts.getForTimestamp() <= timeInMilliseconds
            && counts.getModifiedCount() != null && counts.getModifiedCount() == 0;
        if (noRecords || noChanges) {
            log.config("No query needed for " + node + " since " + new Date(timeInMilliseconds) + ": " + counts);
            return new SyncObjectCollection(Collections.emptyList(), counts.getAllObjectCount(), counts.getAllObjectUnfilteredCount(), true);
        }
        return null;
    }

    SyncObjectStream getModificationsSince(long timeInMilliseconds, boolean includeData, int limit) throws DatabaseException, AbortException {
        MessageToClient message = readCommand("getModifications", includeData);
        // -1 is passed through as it is; any other time is converted to a FileMaker timestamp
        // first.
        message.set("$since", timeInMilliseconds == -1L ? -1L : db.javaMillisToFmTimestamp(timeInMilliseconds), false, false);
        // A limit of zero or less sends no $limit at all.
        if (limit > 0) {
            message.set("$limit", limit, false, false);
        }
        RecordsReply reply = readRecords(message, includeData);
        return new SyncObjectCollection(reply.objects, reply.allObjectCount, reply.allObjectUnfilteredCount, false);
    }

    /**
     * Fills in the map with the records the client has of those node IDs; IDs it has not stay mapped to null.
     */
    void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> nodeIds, boolean includeData) throws DatabaseException, AbortException {
        if (nodeIds.isEmpty()) {
            return;
        }
        MessageToClient message = readCommand("getRecords", includeData);
        // The IDs are joined with carriage returns into the return-separated list the client
        // expects; an ID that itself holds a return would split in two.
        message.set("$ids", String.join("\r", nodeIds.keySet()), false, false);
        for (SyncObject object : readRecords(message, includeData).objects) {
            // Records the client returns without being asked for are logged and dropped, so the
            // map keeps exactly the keys it was given.
            if (nodeIds.containsKey(object.getNodeID())) {
                nodeIds.put(object.getNodeID(), object);
            } else {
                log.warning(node + " returned record '" + object.getNodeID() + "', which was not asked for");
            }
        }
    }

    private MessageToClient readCommand(String command, boolean includeData) {
        MessageToClient message = new MessageToClient(command, db.getInitialRequest().sessionId, tableConfig.getTableName(), node, db.getClientVersionNumeric());
        setKeyFields(message, tableConfig);
        message.set("$includeData", includeData, false, false);
        // The client returns data values in the order of $field[n], and dataFromClient relies on
        // this: $field[1] is data column 0.
        message.set("$fieldCount", dataColumnsInSyncOrder.size(), false, false);
        for (int n = 0; n < dataColumnsInSyncOrder.size(); n++) {
            message.set("$field[" + (n + fieldStartIndex) + "]", dataColumnsInSyncOrder.get(n).getName(), false, false);
        }
        return message;
    }

    static void setKeyFields(MessageToClient message, TableConfig tableConfig) {
        // $pk1 is always sent, as empty text when there is no primary key; $pk2 and the timestamp
        // fields are sent only when the configuration has them.
        message.set("$pk1", tableConfig.getPrimaryKey1() == null ? "" : tableConfig.getPrimaryKey1().getName(), false, false);
        if (tableConfig.getPrimaryKey2() != null) {
            message.set("$pk2", tableConfig.getPrimaryKey2().getName(), false, false);
        }
        if (tableConfig.getModTimeColumn() != null) {
            message.set("$modstamp", tableConfig.getModTimeColumn().getName(), false, false);
        }
        if (tableConfig.getCreationTimestampColumn() != null) {
            message.set("$creationstamp", tableConfig.getCreationTimestampColumn().getName(), false, false);
        }
    }

    /**
     * Counts stay null when the client's answer omits them.
     */
    private static final class RecordsReply {
        final List<SyncObject> objects = new ArrayList<>();
        Long allObjectCount;
        Long allObjectUnfilteredCount;
    }

    private RecordsReply readRecords(MessageToClient message, boolean includeData) throws DatabaseException {
        RecordsReply reply = new RecordsReply();
        JsonNode root;
        // Both the response and its reader are closed by the try block. The whole answer is parsed
        // into a tree before any record is handled.
        try (ClientResponseV6 response = db.readStreamFromClient(Collections.singletonList(message), readTimeoutSeconds(), node, null, null);
             Reader reader = response.getReader()) {
            root = FileMakerDatabaseV6.mapper.readTree(reader);
        } catch (IOException e) {
            throw new DatabaseException("Could not read the records of " + node + " from the client", e);
        }
        if (root == null) {
            throw new DatabaseException(node + ": the client answered '" + message.getCommand() + "' with nothing");
        }
        // path gives a missing node, whose asInt(0) is 0, so only an error field present and
        // non-zero aborts the read.
        if (root.path("error").asInt(0) != 0) {
            int error = root.get("error").asInt();
            throw new DatabaseException(node + ": the client could not read its records because of error " + error + ": " + com.nortetix.fmpjdbc.ErrorCodes.getMessage(error));
        }
        // allObjectCount takes precedence; totalRecordCount is used only when it is absent.
        if (root.hasNonNull("allObjectCount")) {
            reply.allObjectCount = root.get("allObjectCount").asLong();
        } else if (root.hasNonNull("totalRecordCount")) {
            reply.allObjectCount = root.get("totalRecordCount").asLong();
        }
        if (root.hasNonNull("allObjectUnfilteredCount")) {
            reply.allObjectUnfilteredCount = root.get("allObjectUnfilteredCount").asLong();
        }
        InitialRequest request = db.getInitialRequest();
        for (JsonNode record : root.path("records")) {
            String nodeId = record.path("id").asText("");
            // Missing modcount and recid become -1, and missing or unreadable times become -1 when
            // the SyncObject is built.
            long modcount = record.path("modcount").asLong(-1L);
            Long modified = fmLocalTimestampToJava(record.path("mod").asText(""), request);
            Long created = fmLocalTimestampToJava(record.path("created").asText(""), request);
            long insertOrder = record.path("recid").asLong(-1L);
            Object[] data = null;
            String etag;
            // With data, the etag is a hash of the normalized values, which can be compared across
            // nodes. Without data, it is derived from the modcount, so the two forms never equal
            // each other.
            if (includeData && record.has("data")) {
                data = dataFromClient(record.get("data"), nodeId);
                etag = hashForDataObject(data, true, nodeId, false);
            } else {
                etag = "modcount:" + modcount;
            }
            reply.objects.add(new SyncObject(data, modified == null ? -1L : modified, created == null ? -1L : created, nodeId, etag, modcount, insertOrder));
        }
        return reply;
    }

    private int readTimeoutSeconds() {
        // The default is 600 seconds; a setting that is not an integer throws
        // NumberFormatException.
        return Integer.parseInt(com.nortetix.core.AppSettings.getSharedInstance().getProperty("clientReadTimeoutSeconds", "600"));
    }

    /**
     * Converts the values of a record from the client to the types of the columns.
     */
    Object[] dataFromClient(JsonNode values, String nodeId) throws DatabaseException {
        // The count must match exactly, because a missing or extra value would shift every later
        // value onto the wrong column.
        if (!values.isArray() || values.size() != dataColumnsInSyncOrder.size()) {
            throw new DatabaseException("Record '" + nodeId + "' of " + node + " has " + values.size() + " values, but " + dataColumnsInSyncOrder.size() + " fields were asked for");
        }
        Object[] data = new Object[dataColumnsInSyncOrder.size()];
        for (int n = 0; n < data.length; n++) {
            Object value = valueFromClient(values.get(n), dataColumnsInSyncOrder.get(n), nodeId);
            // Only non-null values are wrapped, and foreignKeys may be shorter than the columns.
            if (foreignKeys.length > n && foreignKeys[n] != null && value != null) {
                value = new ForeignKeyValue(String.valueOf(value), foreignKeys[n], node);
            }
            data[n] = value;
        }
        return data;
    }

    @Nullable
    private Object valueFromClient(@Nullable JsonNode value, ColumnInfo column, String nodeId) throws DatabaseException {
        if (value == null || value.isNull()) {
            return null;
        }
        if (column.isBinary()) {
            // A container sent as an object with base64 becomes a blob that carries its filename;
            // a decode failure aborts the read of this record set.
            if (value.isObject() && value.hasNonNull("base64")) {
                String filename = value.path("filename").asText(null);
                try {
                    return new BlobAndMetaData2(new SerialBlob(IOUtils.base64Decode(value.get("base64").asText())), filename, null);
                } catch (SQLException | IllegalArgumentException e) {
                    throw new DatabaseException("The container data of field '" + column.getName() + "' in record '" + nodeId + "' of " + node + " could not be read", e);
                }
            }
            String text = value.asText("");
            // Otherwise the container is taken as text, and empty text and "0" both mean no
            // container.
            return text.isEmpty() || "0".equals(text) ? null : text;
        }
        if (value.isNumber()) {
            // JSON numbers stay as their text for text columns; for other columns they become
            // BigDecimal, which keeps the exact decimal digits.
            return column.isText() ? value.asText() : value.decimalValue();
        }
        String text = value.asText();
        // Text columns keep blank text, while blank text in any other column becomes null.
        if (column.isText()) {
            return text;
        }
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            if (column.isTimestamp()) {
                synchronized (timestampFormat) {
                    return new Timestamp(timestampFormat.parse(text.trim()).getTime());
                }
            }
            if (column.isDate()) {
                synchronized (dayFormat) {
                    return new java.sql.Date(dayFormat.parse(text.trim()).getTime());
                }
            }
            if (column.isTime()) {
                synchronized (timeFormat) {
                    return new Time(timeFormat.parse(text.trim()).getTime());
                }
            }
            if (column.isNumber()) {
                // With a comma client, "12,5" becomes 12.5; without one, the text is parsed as it
                // stands, so "12,5" fails.
                return new BigDecimal(commaDecimal ? text.trim().replace(',', '.') : text.trim());
            }
        } catch (ParseException | NumberFormatException e) {
            log.warning("Field '" + column.getName() + "' of record '" + nodeId + "' in " + node + " holds '" + text + "', which is not a valid "
                + column.getDataType() + " value; it is synced as text");
        }
        return text;
    }

    // ---------------------------------------------------------------- writing

    void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException {
        // Without a mode, the writeback value is written along with the data, if there is one
        write("insert", inserts, callback, skipWritebackValue ? WritebackMode.setAllButWriteback : null);
    }

    void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException {
        write("update", updates, callback, writebackMode);
    }

    private void write(String command, List<WriteOperation> operations, OperationCallback callback, @Nullable WritebackMode writebackMode) throws AbortException {
        // An empty list sends nothing and reports no results.
        if (operations.isEmpty()) {
            return;
        }
        // The command message comes first, then one message per record in the order of the
        // operations; the answer rows are matched to operations by this position.
        List<MessageToClient> messages = new ArrayList<>(operations.size() + 1);
        MessageToClient commandMessage = new MessageToClient(command, db.getInitialRequest().sessionId, tableConfig.getTableName(), node, db.getClientVersionNumeric());
        setKeyFields(commandMessage, tableConfig);
        commandMessage.set("$recordCount", operations.size(), false, false);
        commandMessage.setOperationsCount(operations.size());
        messages.add(commandMessage);
        List<FieldPlan> plans = new ArrayList<>(operations.size());
        for (WriteOperation operation : operations) {
            MessageToClient recordMessage = new MessageToClient(MessageToClient.EscapeMode.minimal, numberFormat, operation, db.getClientVersionNumeric());
            // Updates name their target record. Inserts into UUID tables carry the source's key,
            // and other inserts send no ID, leaving the key to the client.
            if (operation.getOperationType() == OperationType.update) {
                recordMessage.set("$id", operation.getTargetNodeId(), false, false);
            } else if (tableConfig.isUUID()) {
                // Developer-managed keys: the new record gets the key of the source record
                recordMessage.set("$newId", operation.getSourceNodeId(), false, false);
            }
            recordMessage.set("$syncId", operation.getSyncId(), false, false);
            // Each record's plan is kept at the operation's index, so asWriteResult can turn a
            // field the client names back into a data column.
            FieldPlan plan = planFields(operation, recordMessage, writebackMode);
            plans.add(plan);
            messages.add(recordMessage);
        }
        InsertOrUpdateResponse response;
        // The timeout grows by one second per record sent.
        try (ClientResponseV6 clientResponse = db.readStreamFromClient(messages, writeTimeoutSeconds(operations.size()), node, callback, null);
             Reader reader = clientResponse.getReader()) {
            response = InsertOrUpdateResponse.fromJson(reader);
        } catch (DatabaseException | IOException e) {
            throw new AbortException("Could not " + command + " " + operations.size() + " records in " + node + ": " + e.getMessage(), false, e);
        } finally {
            db.tableWasWritten(tableConfig.getTableName());
            node.incrementTotalBytesToDevice(messagesLength(messages));
        }
        // With no answer rows, every record takes the branch for records that were not reported
        // on.
        List<OperationResponse> rows = response == null || response.rows == null ? Collections.emptyList() : response.rows;
        for (int n = 0; n < operations.size(); n++) {
            WriteOperation operation = operations.get(n);
            WriteResult result;
            if (n < rows.size()) {
                OperationResponse row = rows.get(n);
                // A differing syncId is only logged; the result is still matched by position.
                if (row.syncId != null && row.syncId != operation.getSyncId()) {
                    log.warning(node + " answered record " + (n + 1) + " with syncId " + row.syncId + ", but it was sent with syncId " + operation.getSyncId());
                }
                result = row.asWriteResult(operation, this, plans.get(n));
            } else {
                DidNotWriteRecordException e = new DidNotWriteRecordException("The client did not report on record " + (n + 1) + " of " + operations.size()
                    + " sent to " + node + "; it will be tried again on the next sync", true, null);
                result = operation.getOperationType() == OperationType.insert ? new InsertResult(operation, e) : new UpdateResult(operation, e);
            }
            callback.operationDidExecute(result);
        }
        // The rescan is requested only after every operation has been reported to the callback.
        if (response != null && response.didServerChange == 1) {
            log.info(node + " changed other records while writing; asking for a rescan");
            callback.triggerRescan();
        }
    }

    private int writeTimeoutSeconds(int recordCount) {
        // For example, with the default of 600 seconds and 50 records, the timeout is 650 seconds.
        return Integer.parseInt(com.nortetix.core.AppSettings.getSharedInstance().getProperty("clientWriteTimeoutSeconds", "600")) + recordCount;
    }

    private static long messagesLength(List<MessageToClient> messages) {
        long length = 0;
        for (MessageToClient message : messages) {
            // Counts the characters of the values' text, not bytes, and leaves out the keys.
            for (Object value : message.values.values()) {
                length += value == null ? 0 : value.toString().length();
            }
        }
        return length;
    }

    /**
     * Puts the fields to set on the record's message, and returns which data columns they are.
     *
     * @param writebackMode null to write the data and, if there is one, the writeback value
     */
    private FieldPlan planFields(WriteOperation operation, MessageToClient recordMessage, @Nullable WritebackMode writebackMode) throws AbortException {
        Object[] data = operation.getData();
        ColumnInfo writeback = tableConfig.getWriteback();
        List<Integer> indexes = new ArrayList<>(dataColumnsInSyncOrder.size());
        for (int n = 0; n < dataColumnsInSyncOrder.size(); n++) {
            ColumnInfo column = dataColumnsInSyncOrder.get(n);
            boolean isWriteback = writeback != null && writeback.equals(column);
            // Non-writeable columns are skipped before any writeback rule, so a writeback column
            // that is not writeable is never sent.
            if (!column.isWriteable()) {
                continue;
            }
            Object value = data == null || n >= data.length ? null : data[n];
            // With no mode, the operation's writeback value replaces the data value when it has
            // one; otherwise the data value is written.
            if (isWriteback && writebackMode == null) {
                if (operation.getWritebackValue() != null) {
                    value = operation.getWritebackValue();
                }
            } else if (isWriteback && writebackMode != WritebackMode.ignoreWriteback) {
                if (writebackMode == WritebackMode.setAllButWriteback || operation.getWritebackValue() == null) {
                    continue;
                }
                value = operation.getWritebackValue();
            } else if (writebackMode == WritebackMode.setWritebackOnly) {
                continue;
            }
            if (value instanceof ForeignKeyValue foreignKey) {
                value = ForeignKeyValue.valueToWrite(foreignKey.translateTo(mirrorConfig, operation), db.isSkippingFieldsAllowed());
            }
            // Skipped fields take no position, so positions stay consecutive.
            if (value == Engine.SKIP_FIELD_WRITE || ForeignKeyValue.isSkipWriteMarker(value)) {
                continue;
            }
            indexes.add(n);
            // If only columns 0 and 3 are sent, column 3 goes out as $f[2]/$v[2], and the plan
            // records {0, 3}.
            int position = indexes.size() - 1 + fieldStartIndex;
            recordMessage.set("$f[" + position + "]", column.getName(), false, false);
            recordMessage.set("$v[" + position + "]", valueToClient(value, column), false, false);
        }
        // The count of fields actually sent, which can be zero.
        recordMessage.set("$fieldCount", indexes.size(), false, false);
        int[] columnIndexes = new int[indexes.size()];
        for (int n = 0; n < columnIndexes.length; n++) {
            columnIndexes[n] = indexes.get(n);
        }
        return new FieldPlan(columnIndexes, fieldStartIndex);
    }

    /**
     * Converts a value to the text the client sets its field from; container data becomes the URLs the client
     * downloads it from.
     */
    Object valueToClient(@Nullable Object value, ColumnInfo column) throws AbortException {
        if (value == null) {
            // Null becomes empty text, so the client's field is cleared.
            return "";
        }
        if (value instanceof Blob || value instanceof byte[]) {
            BinaryTransfer.ContainerFetchData fetchData = new BinaryTransfer.ContainerFetchData();
            try {
                Blob blob = value instanceof byte[] bytes ? new SerialBlob(bytes) : (Blob) value;
                if (blob instanceof BlobAndMetaData2 withName) {
                    fetchData.filename = withName.getFilename();
                    // A named blob with no filename and no bytes is written as empty text,
                    // clearing the container without publishing anything.
                    if (fetchData.filename == null && withName.length() == 0) {
                        return "";
                    }
                }
                if (fetchData.filename == null) {
                    // For example, a column named Photo gets the filename "Photo.bin".
                    fetchData.filename = column.getName() + ".bin";
                }
                fetchData.blob = blob;
            } catch (SQLException e) {
                throw new AbortException("Could not read the container data for field '" + column.getName() + "' of " + node, false, e);
            }
            InitialRequest request = db.getInitialRequest();
            // This branch returns the array of URLs rather than text; the loopback address is used
            // when the client's address is unknown.
            URL[] urls = BinaryTransfer.publishContainerData(fetchData, mirrorConfig, request.sessionId,
                request.clientIpAddress == null ? "127.0.0.1" : request.clientIpAddress);
            return urls;
        }
        if (value instanceof Boolean b) {
            return b ? "1" : "0";
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return value.toString();
        }
        if (value instanceof BigDecimal decimal) {
            // For example, 1.500 becomes "1.5", or "1,5" for a comma client. 100 stays "100",
            // because toPlainString never writes an exponent.
            String plain = decimal.stripTrailingZeros().toPlainString();
            return commaDecimal ? plain.replace('.', ',') : plain;
        }
        // Other numbers go through double and numberFormat, so at most 15 fraction digits are
        // written.
        if (value instanceof Number number) {
            synchronized (numberFormat) {
                return numberFormat.format(number.doubleValue());
            }
        }
        // Timestamp and Time are checked before plain Date because both are Dates; a plain
        // java.util.Date takes its format from the column type and falls back to a day.
        if (value instanceof Timestamp || (value instanceof Date && column.isTimestamp())) {
            synchronized (timestampFormat) {
                return timestampFormat.format((Date) value);
            }
        }
        if (value instanceof Time || (value instanceof Date && column.isTime())) {
            synchronized (timeFormat) {
                return timeFormat.format((Date) value);
            }
        }
        if (value instanceof Date date) {
            synchronized (dayFormat) {
                return dayFormat.format(date);
            }
        }
        // java.time values become their java.sql counterparts and take the branches above.
        if (value instanceof java.time.LocalDate localDate) {
            return valueToClient(java.sql.Date.valueOf(localDate), column);
        }
        if (value instanceof java.time.LocalDateTime localDateTime) {
            return valueToClient(Timestamp.valueOf(localDateTime), column);
        }
        return value.toString();
    }

    void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws AbortException {
        if (deletions.isEmpty()) {
            return;
        }
        List<MessageToClient> messages = new ArrayList<>(deletions.size() + 1);
        MessageToClient commandMessage = new MessageToClient("delete", db.getInitialRequest().sessionId, tableConfig.getTableName(), node, db.getClientVersionNumeric());
        setKeyFields(commandMessage, tableConfig);
        commandMessage.set("$recordCount", deletions.size(), false, false);
        commandMessage.setOperationsCount(deletions.size());
        messages.add(commandMessage);
        // Each record sends only its target ID and syncId; no field data is sent.
        for (DeleteOperation deletion : deletions) {
            MessageToClient recordMessage = new MessageToClient(MessageToClient.EscapeMode.minimal, numberFormat, deletion, db.getClientVersionNumeric());
            recordMessage.set("$id", deletion.getTargetNodeId(), false, false);
            recordMessage.set("$syncId", deletion.getSyncId(), false, false);
            messages.add(recordMessage);
        }
        List<OperationResponse> rows;
        try (ClientResponseV6 clientResponse = db.readStreamFromClient(messages, writeTimeoutSeconds(deletions.size()), node, callback, null);
             Reader reader = clientResponse.getReader()) {
            // The answer rows are matched to the deletions by position, as in write.
            rows = OperationResponse.fromJson(reader);
        } catch (DatabaseException | IOException e) {
            throw new AbortException("Could not delete " + deletions.size() + " records in " + node + ": " + e.getMessage(), false, e);
        } finally {
            db.tableWasWritten(tableConfig.getTableName());
        }
        for (int n = 0; n < deletions.size(); n++) {
            DeleteOperation deletion = deletions.get(n);
            if (rows != null && n < rows.size()) {
                callback.operationDidExecute(rows.get(n).asDeleteResult(deletion, this));
            } else {
                callback.operationDidExecute(new com.nortetix.sync.DeleteResult(deletion, new DidNotWriteRecordException(
                    "The client did not report on the deletion of '" + deletion.getTargetNodeId() + "' in " + node + "; it will be tried again on the next sync", true, null)));
            }
        }
    }

    void deleteAll() throws AbortException {
        MessageToClient message = new MessageToClient("deleteAll", db.getInitialRequest().sessionId, tableConfig.getTableName(), node, db.getClientVersionNumeric());
        // A record count of 0 gives only the base write timeout; no key fields are sent with this
        // command.
        try (ClientResponseV6 response = db.readStreamFromClient(Collections.singletonList(message), writeTimeoutSeconds(0), node, null, null);
             Reader reader = response.getReader()) {
            JsonNode root = FileMakerDatabaseV6.mapper.readTree(reader);
            // The count is only logged, and "?" is logged when the answer is empty.
            log.info("Deleted " + (root == null ? "?" : root.path("deleted").asText()) + " records in " + node);
        } catch (DatabaseException | IOException e) {
            throw new AbortException("Could not delete all records in " + node + ": " + e.getMessage(), false, e);
        } finally {
            db.tableWasWritten(tableConfig.getTableName());
        }
    }

    // ---------------------------------------------------------------- hashing and descriptions

    /**
     * Hashes the values of a record in a form that does not depend on the node they came from: numbers without
     * trailing zeros, dates as milliseconds, booleans as 1 or 0, container data by name and size, and empty text
     * like no value.
     *
     * @param logStringValues whether the text that is hashed is logged
     */
    String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues) {
        // The data must be an Object[]; anything else fails the cast.
        Object[] values = (Object[]) data;
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // The unit separator after each value keeps {"ab", ""} and {"a", "b"} apart. Null and
            // empty text both add nothing before it, so they hash alike.
            sb.append(normalizedText(value)).append('\u001f');
        }
        if (logStringValues) {
            log.info("Hashing record '" + sourceNodeId + "' for " + node + (fromThisNode ? "" : " (from another node)") + ": " + sb);
        }
        return StringUtils.generateMD5HashString(sb.toString());
    }

    private static String normalizedText(@Nullable Object value) {
        // A foreign key hashes as its plain value, so a wrapped record and an unwrapped one
        // compare equal.
        if (value instanceof ForeignKeyValue foreignKey) {
            value = foreignKey.getValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean b) {
            return b ? "1" : "0";
        }
        if (value instanceof Number number) {
            try {
                BigDecimal decimal = number instanceof BigDecimal bd ? bd : new BigDecimal(number.toString());
                // Any zero gives "0", and other numbers lose their trailing zeros, so 2.50, 2.5
                // and a double 2.5 all give "2.5".
                return decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                // Numbers whose text BigDecimal rejects, such as a double's NaN or Infinity, are
                // hashed by that text.
                return number.toString();
            }
        }
        if (value instanceof Date date) {
            // Dates, times and timestamps all hash as epoch milliseconds, so their formatting
            // plays no part.
            return String.valueOf(date.getTime());
        }
        if (value instanceof BlobAndMetaData2 blob) {
            try {
                return "container:" + blob.getFilename() + ":" + blob.length();
            } catch (SQLException e) {
                return "container:" + blob.getFilename();
            }
        }
        if (value instanceof Blob blob) {
            try {
                return "container:" + blob.length();
            } catch (SQLException e) {
                return "container";
            }
        }
        // Line endings are unified, so "a\r\nb", "a\rb" and "a\nb" hash alike.
        return value.toString().replace("\r\n", "\n").replace('\r', '\n');
    }

    String getDataDescription(@NotNull Object data) {
        Object[] values = (Object[]) data;
        StringBuilder sb = new StringBuilder("{");
        for (int n = 0; n < values.length; n++) {
            if (n > 0) {
                sb.append(", ");
            }
            // Values beyond the known columns are labelled "#n" by their index.
            sb.append(n < dataColumnsInSyncOrder.size() ? dataColumnsInSyncOrder.get(n).getName() : "#" + n).append('=');
            Object value = values[n];
            // Containers are described through their auditable string, and other values are cut to
            // 200 characters.
            sb.append(value instanceof BlobAndMetaData2 blob ? blob.toAuditableString() : StringUtils.truncate(String.valueOf(value), 200));
        }
        return sb.append('}').toString();
    }

    @Override
    public String toString() {
        return "HttpSyncHelperV6{" + node + '}';
    }
}
