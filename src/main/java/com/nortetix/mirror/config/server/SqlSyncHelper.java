package com.nortetix.mirror.config.server;

import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.database.DatabaseWriter;
import com.nortetix.database.JDBCUtils;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DidNotWriteFieldsException;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;
import com.nortetix.sync.WritebackMode;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the records of one table of a JDBC database for a node: the records changed
 * since a time, records by primary key, inserts, updates and deletes. A record's node ID is its
 * primary key, two key columns joined by '~'; its etag is its modification timestamp in
 * milliseconds (or the etag column of {@link #getETagColumn()}); its data is an array of the data
 * columns in sync order, a foreign key column holding a {@link ForeignKeyValue}.
 * <p>
 * Every SELECT starts with the same columns: the key(s), the modification timestamp, the creation
 * timestamp, the write-back column (each when the table has it), the insert order and the etag
 * column (each when a subclass names one, under the labels {@code MirrorSync_InsertOrder} and
 * {@code MirrorSync_ETag}); the data columns follow. The SQL runs on the database's read or write
 * executor, so that a sync canceled meanwhile ends with an AbortException. Subclasses adapt the
 * SQL to their database (FileMaker) through the protected methods, and say for which user a
 * custom filter is applied.
 */
public abstract class SqlSyncHelper {
    private static final Logger log = Logger.getLogger(SqlSyncHelper.class.getName());

    /**
     * Stand for the user a sync runs for in a table's custom filter; replaced by SQL strings.
     */
    static final String USERNAME_PLACEHOLDER = "$$MIRRORSYNC_USERNAME";
    static final String USERTOKEN_PLACEHOLDER = "$$MIRRORSYNC_USERTOKEN";
    private static final Pattern WHERE_WORD = Pattern.compile("\\bWHERE\\b", Pattern.CASE_INSENSITIVE);
    private static final String INSERT_ORDER_LABEL = "MirrorSync_InsertOrder";
    private static final String ETAG_LABEL = "MirrorSync_ETag";
    /**
     * The most keys put in one IN list.
     */
    private static final int KEYS_PER_QUERY = 1000;
    /**
     * Set while this thread runs a task of {@link #runSqlTaskThrowDatabaseException}, so that a
     * nested task runs in place instead of waiting for the thread it runs on.
     */
    private static final ThreadLocal<Boolean> inSqlTask = new ThreadLocal<>();

    private final Connection readConnection;
    @Nullable
    private final Connection writeConnection;
    private final TableConfig tableConfig;
    private final List<ColumnInfo> dataColumns;
    private final MirrorConfig mainConfig;
    private final MirrorSyncSqlDatabase database;
    private final ForeignKeyInfo[] foreignKeys;
    private final AbstractMirrorNode node;
    private final ExecutorService readExecutor;
    private final ExecutorService writeExecutor;
    /**
     * The string that quotes identifiers in this database.
     */
    protected final String quoteString;
    /**
     * 1-based positions of the leading columns of every SELECT; 0 if the table has no such
     * column.
     */
    private final int pk2Index;
    private final int modstampIndex;
    private final int creationIndex;
    private final int writebackIndex;
    private final int dataStartIndex;
    private final String metadataColumns;
    /**
     * The statements of the record streams that are open, closed by {@link #close()}.
     */
    private final Set<Statement> openStatements = ConcurrentHashMap.newKeySet();

    /**
     * @param writeConnection  null if the node is not written to
     * @param dataColumnsInSyncOrder the data columns, in the order of the data arrays
     * @param foreignKeys      for each data column, its foreign key or null
     * @param node             the node whose table this is
     */
    public SqlSyncHelper(Connection readConnection, @Nullable Connection writeConnection, TableConfig tableConfig, List<ColumnInfo> dataColumnsInSyncOrder,
            MirrorConfig mainConfig, MirrorSyncSqlDatabase database, ForeignKeyInfo[] foreignKeys, AbstractMirrorNode node,
            ExecutorService readExecutor, ExecutorService writeExecutor) throws SQLException {
        this.readConnection = readConnection;
        this.writeConnection = writeConnection;
        this.tableConfig = tableConfig;
        this.dataColumns = dataColumnsInSyncOrder;
        this.mainConfig = mainConfig;
        this.database = database;
        this.foreignKeys = foreignKeys;
        this.node = node;
        this.readExecutor = readExecutor;
        this.writeExecutor = writeExecutor;
        this.quoteString = database.getIdQuoteString(readConnection.getMetaData());

        final StringBuilder columns = new StringBuilder();
        int index = 1;
        columns.append(quotedFieldName(tableConfig.getPrimaryKey1()));
        if (tableConfig.getPrimaryKey2() != null) {
            columns.append(", ").append(quotedFieldName(tableConfig.getPrimaryKey2()));
            pk2Index = ++index;
        } else {
            pk2Index = 0;
        }
        if (tableConfig.getModTimeColumn() != null) {
            columns.append(", ").append(quotedFieldName(tableConfig.getModTimeColumn()));
            modstampIndex = ++index;
        } else {
            modstampIndex = 0;
        }
        if (tableConfig.getCreationTimestampColumn() != null) {
            columns.append(", ").append(quotedFieldName(tableConfig.getCreationTimestampColumn()));
            creationIndex = ++index;
        } else {
            creationIndex = 0;
        }
        if (tableConfig.getWriteback() != null) {
            columns.append(", ").append(quotedFieldName(tableConfig.getWriteback()));
            writebackIndex = ++index;
        } else {
            writebackIndex = 0;
        }
        if (getInsertOrderColumn() != null) {
            columns.append(", ").append(getInsertOrderColumn()).append(" AS ").append(INSERT_ORDER_LABEL);
            ++index;
        }
        if (getETagColumn() != null) {
            columns.append(", ").append(getETagColumn()).append(" AS ").append(ETAG_LABEL);
            ++index;
        }
        this.dataStartIndex = index + 1;
        this.metadataColumns = columns.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Hooks

    /**
     * @return the name of the user a sync runs for, for the custom filter
     */
    protected abstract String getFilterUsername();

    /**
     * @return the token of the user a sync runs for, for the custom filter
     */
    protected abstract String getFilterUserToken();

    /**
     * @return an SQL expression whose value is the record's etag, or null to use the modification
     * timestamp
     */
    @Nullable
    protected String getETagColumn() {
        return null;
    }

    /**
     * @return an SQL expression whose value is the record's insert order, or null if the table
     * has none
     */
    @Nullable
    protected String getInsertOrderColumn() {
        return null;
    }

    /**
     * @return whether the records read are limited by something besides the custom filter, such
     * as access privileges
     */
    protected boolean isFakeQueryNeeded() {
        return false;
    }

    /**
     * @return whether the driver reads times only in local time, so that they are read with the
     * calendar of {@link #getTimeZoneOverride()}
     */
    protected boolean isOnlyLocalTimeSupported(ResultSet rs) {
        return false;
    }

    /**
     * @return the time zone in which the database's times are read when only local time is
     * supported
     */
    public TimeZone getTimeZoneOverride() {
        return TimeZone.getDefault();
    }

    /**
     * @return whether the failure is the record's own (its data), so that it is reported for that
     * record and the other records are still written; other failures (lost connection, bad SQL)
     * end the write with an AbortException
     */
    protected boolean isValidationError(SQLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                final SQLException sqlException = (SQLException) t;
                if (sqlException instanceof SQLRecoverableException || sqlException instanceof SQLTransientConnectionException
                        || sqlException instanceof SQLNonTransientConnectionException || sqlException instanceof SQLSyntaxErrorException
                        || sqlException instanceof SQLTimeoutException) {
                    return false;
                }
                final String state = sqlException.getSQLState();
                if (state != null && (state.startsWith("08") || state.startsWith("42"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return whether several updates are sent as one JDBC batch
     */
    protected boolean batchUpdatesSupported() {
        return true;
    }

    /**
     * Prepares a statement and binds the parameters; the caller closes it.
     */
    protected PreparedStatement prepareStatement(Connection connection, String sql, @Nullable Object[] params) throws SQLException {
        final PreparedStatement result = connection.prepareStatement(sql);
        try {
            if (params != null) {
                for (int n = 0; n < params.length; n++) {
                    if (params[n] instanceof Timestamp) {
                        result.setTimestamp(n + 1, (Timestamp) params[n]);
                    } else {
                        result.setObject(n + 1, params[n]);
                    }
                }
            }
            return result;
        } catch (SQLException | RuntimeException e) {
            result.close();
            throw e;
        }
    }

    /**
     * Runs the query for {@link #getModificationsSince}; closing the result set's statement is the
     * caller's.
     *
     * @param params the earliest modification time, or nothing
     */
    protected ResultSet fetchModifiedRows(Connection readConnection, Timestamp[] params, String sql) throws SQLException {
        final PreparedStatement statement = prepareStatement(readConnection, sql, params);
        try {
            statement.setFetchSize(1000);
            log.config("Select SQL for " + node.getName() + ": " + sql);
            return statement.executeQuery();
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    /**
     * @param repetition the 0-based repetition of a repeating field, or null
     * @return the expression that selects the column
     */
    protected String getColumnForSelect(ColumnInfo field, @Nullable Integer repetition) throws SQLException {
        return database.quoteIdentifier(quoteString, tableConfig, field.getName(), repetition);
    }

    /**
     * @return the record's insert order, read from the insert order column, or null
     */
    @Nullable
    protected Long getInsertOrder(ResultSet rs) throws SQLException {
        if (getInsertOrderColumn() == null) {
            return null;
        }
        final long result = rs.getLong(INSERT_ORDER_LABEL);
        return rs.wasNull() ? null : result;
    }

    /**
     * @return the record's etag: the etag column, or else the modification timestamp in
     * milliseconds; null if the table has neither
     */
    @Nullable
    protected String getETag(ResultSet rs, @Nullable Long insertOrder) throws SQLException {
        if (getETagColumn() != null) {
            return rs.getString(ETAG_LABEL);
        }
        if (modstampIndex > 0) {
            final Timestamp modstamp = readTimestamp(rs, modstampIndex);
            return modstamp == null ? null : String.valueOf(modstamp.getTime());
        }
        return null;
    }

    /**
     * Adds one result per written row to tempWriteResults: the key given for it, or else the key
     * the database generated.
     *
     * @param customPkValues the keys written, or null if the database generated them
     */
    protected void appendTempResults(Statement ps, List<WriteOperation> writeBatch, ArrayList<Object> tempWriteResults, @Nullable List<String> customPkValues, boolean insert) throws DatabaseException {
        if (customPkValues != null) {
            tempWriteResults.addAll(customPkValues);
            return;
        }
        try (ResultSet keys = ps.getGeneratedKeys()) {
            for (int n = 0; n < writeBatch.size(); n++) {
                if (keys.next()) {
                    tempWriteResults.add(keys.getObject(1));
                } else {
                    tempWriteResults.add(new DidNotWriteRecordException("The database did not return the primary key of a record inserted into " + node, false, null));
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Reports the result of each insert of the batch: a failure for a DidNotWriteRecordException
     * in tempWriteResults, or else the inserted record as read back by its key, with its etag,
     * write-back value, insert order and creation time.
     */
    protected void createInsertResults(List<WriteOperation> writeBatch, OperationCallback callback, @Nullable List<DidNotWriteFieldsException> fieldsExceptions, List<?> tempWriteResults, DebugTimer dt) {
        final List<String> nodeIds = new ArrayList<>(writeBatch.size());
        for (Object tempResult : tempWriteResults) {
            if (!(tempResult instanceof DidNotWriteRecordException)) {
                nodeIds.add(String.valueOf(tempResult));
            }
        }
        dt.markTime("Read back " + nodeIds.size() + " inserted records");
        Map<String, WrittenRow> written;
        try {
            written = readWrittenRows(nodeIds);
        } catch (SQLException e) {
            for (WriteOperation write : writeBatch) {
                callback.operationDidExecute(new InsertResult(write, new DidNotWriteRecordException(true, e.getErrorCode(), e)));
            }
            return;
        }
        int n = 0;
        for (WriteOperation write : writeBatch) {
            final Object tempResult = tempWriteResults.get(n++);
            if (tempResult instanceof DidNotWriteRecordException) {
                callback.operationDidExecute(new InsertResult(write, (DidNotWriteRecordException) tempResult));
                continue;
            }
            final String nodeId = String.valueOf(tempResult);
            final WrittenRow row = written.get(nodeId);
            if (row == null) {
                callback.operationDidExecute(new InsertResult(write, new DidNotWriteRecordException("The record inserted into " + node + " with primary key '" + nodeId + "' could not be read back", true, null)));
            } else {
                callback.operationDidExecute(new InsertResult(write, nodeId, etagFor(row, write), -1, row.writebackValue, row.insertOrder == null ? -1 : row.insertOrder,
                        row.creationTimestamp, true, fieldsExceptions));
            }
        }
    }

    /**
     * Converts a value from another node to what this column is written with.
     *
     * @throws DatabaseException if the value does not fit the column
     */
    public Object convertValueToNode(String sourceNodeId, ColumnInfo columnInfo, Object value) throws DatabaseException {
        try {
            return columnInfo.convertToNode(value, tableConfig.getTableName());
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(e.getMessage() + " (source record '" + sourceNodeId + "')", e);
        }
    }

    /**
     * A writer on the write connection: an insert of the writable data columns (after the key
     * columns if the node IDs are written as the keys, and followed by the write-back column if the
     * table has one that is not a data column), an update of the writable data columns other than
     * the keys, or a delete, found by the key columns.
     *
     * @param preserveNodeIds for an insert, whether the key columns are written
     */
    public DatabaseWriter createWriter(DatabaseWriter.OperationType operationType, boolean preserveNodeIds) {
        final List<String> columns = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        for (ColumnInfo key : tableConfig.getPrimaryKeys()) {
            keys.add(unqualifiedName(key));
        }
        if (operationType == DatabaseWriter.OperationType.insert) {
            if (preserveNodeIds) {
                columns.addAll(keys);
            }
            for (ColumnInfo column : insertColumns()) {
                columns.add(unqualifiedName(column));
            }
            if (isWritebackSeparate()) {
                columns.add(unqualifiedName(tableConfig.getWriteback()));
            }
        } else if (operationType == DatabaseWriter.OperationType.update) {
            for (ColumnInfo column : updateColumns()) {
                columns.add(unqualifiedName(column));
            }
        }
        try {
            return new DatabaseWriter(requireWriteConnection(), operationType, quotedTableName(), columns, keys);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not prepare to " + operationType + " records in " + node + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // SQL pieces

    /**
     * @return the column, quoted and qualified by the table, for a SELECT
     */
    public String quotedFieldName(ColumnInfo column) {
        return database.quoteIdentifier(quoteString, tableConfig, column.getName(), null);
    }

    public String quotedTableName() {
        return database.quoteIdentifier(quoteString, tableConfig, null, null);
    }

    private String unqualifiedName(ColumnInfo column) {
        return database.quoteIdentifier(quoteString, null, column.getName(), null);
    }

    /**
     * @return the SELECT of the leading columns and the data columns, with no WHERE clause
     */
    public String getSelectSqlNoQualifier() {
        final StringBuilder sql = new StringBuilder(selectStart()).append(metadataColumns);
        try {
            for (ColumnInfo column : dataColumns) {
                if (column.getMaxRepetitions() > 1) {
                    for (int repetition = 0; repetition < column.getMaxRepetitions(); repetition++) {
                        sql.append(", ").append(getColumnForSelect(column, repetition));
                    }
                } else {
                    sql.append(", ").append(getColumnForSelect(column, null));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return sql.append(" FROM ").append(quotedTableName()).toString();
    }

    private String selectStart() {
        return tableConfig.isCustomWhereClauseDistinct() ? "SELECT DISTINCT " : "SELECT ";
    }

    private String metadataSelect() {
        return selectStart() + metadataColumns + " FROM " + quotedTableName();
    }

    /**
     * Appends the table's custom filter, if it has one, with the user's name and token put in as
     * SQL strings.
     */
    protected void appendCustomFilter(StringBuilder sql, TableConfig tableConfig, @Nullable String username, @Nullable String usertoken) {
        appendCustomFilter_default(sql, tableConfig, username, usertoken);
    }

    /**
     * Appends the table's custom filter, if it has one: after its own WHERE if it has one, or else
     * after a WHERE, with the condition in parentheses so that a condition added with AND holds
     * for all of it, also for a condition with OR. {@value #USERNAME_PLACEHOLDER} and
     * {@value #USERTOKEN_PLACEHOLDER} in it become the user's name and token as SQL strings (NULL
     * if unknown).
     */
    public static void appendCustomFilter_default(StringBuilder sql, TableConfig tableConfig, @Nullable String username, @Nullable String usertoken) {
        final String clause = tableConfig.getCustomWhereClause();
        if (StringUtils.isEmpty(clause, true)) {
            return;
        }
        final String filter = clause.trim().replace(USERNAME_PLACEHOLDER, sqlString(username)).replace(USERTOKEN_PLACEHOLDER, sqlString(usertoken));
        sql.append(' ');
        final Matcher where = WHERE_WORD.matcher(filter);
        if (!where.find()) {
            sql.append("WHERE (").append(filter).append(')');
        } else {
            sql.append(filter, 0, where.end()).append(" (").append(filter.substring(where.end()).trim()).append(')');
        }
    }

    private static String sqlString(@Nullable String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * @return the word that adds a condition after {@link #appendCustomFilter}: AND if the table
     * has a custom filter, else WHERE
     */
    protected String getSearchQualifierKeyword(TableConfig tableConfig) {
        return searchQualifierKeyword(tableConfig);
    }

    static String searchQualifierKeyword(TableConfig tableConfig) {
        return StringUtils.isEmpty(tableConfig.getCustomWhereClause(), true) ? "WHERE" : "AND";
    }

    private boolean hasCustomFilter() {
        return !StringUtils.isEmpty(tableConfig.getCustomWhereClause(), true);
    }

    /**
     * @return the condition that finds the records with the given node IDs, and appends their key
     * values to params; IDs whose key values do not fit the key columns are left out
     */
    private String keyCondition(Collection<String> nodeIds, List<Object> params) {
        final StringBuilder result = new StringBuilder();
        if (tableConfig.getPrimaryKey2() == null) {
            for (String nodeId : nodeIds) {
                try {
                    params.add(keyValues(nodeId)[0]);
                    result.append(result.length() == 0 ? "" : ", ").append('?');
                } catch (DatabaseException e) {
                    log.log(Level.FINE, "Skipping node ID that does not fit the key of " + node, e);
                }
            }
            return result.length() == 0 ? "1=0" : quotedFieldName(tableConfig.getPrimaryKey1()) + " IN (" + result + ")";
        }
        for (String nodeId : nodeIds) {
            try {
                final Object[] values = keyValues(nodeId);
                params.add(values[0]);
                params.add(values[1]);
                result.append(result.length() == 0 ? "" : " OR ").append('(').append(quotedFieldName(tableConfig.getPrimaryKey1())).append("=? AND ")
                        .append(quotedFieldName(tableConfig.getPrimaryKey2())).append("=?)");
            } catch (DatabaseException e) {
                log.log(Level.FINE, "Skipping node ID that does not fit the key of " + node, e);
            }
        }
        return result.length() == 0 ? "1=0" : "(" + result + ")";
    }

    /**
     * @return the key column values of a node ID, converted to the key columns' types
     */
    private Object[] keyValues(@Nullable String nodeId) throws DatabaseException {
        if (nodeId == null) {
            throw new DatabaseException("A record of " + node + " has no node ID");
        }
        final List<ColumnInfo> keys = tableConfig.getPrimaryKeys();
        final String[] parts = keys.size() == 2 ? nodeId.split("~", 2) : new String[] {nodeId};
        if (parts.length != keys.size()) {
            throw new DatabaseException("Node ID '" + nodeId + "' does not have a value for each of the " + keys.size() + " primary key columns of " + node);
        }
        final Object[] result = new Object[parts.length];
        for (int n = 0; n < parts.length; n++) {
            try {
                result[n] = keys.get(n).convertExternalValueToStatedDataType(parts[n], tableConfig.getTableName());
            } catch (IllegalArgumentException e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Reading

    public Connection getReadConnection() {
        return readConnection;
    }

    @Nullable
    public Connection getWriteConnection() {
        return writeConnection;
    }

    /**
     * @return the position of the modification timestamp among the data columns, or -1
     */
    public int getModstampDataColumn() {
        final ColumnInfo modstamp = tableConfig.getModTimeColumn();
        if (modstamp == null) {
            return -1;
        }
        for (int n = 0; n < dataColumns.size(); n++) {
            if (modstamp.getName().equals(dataColumns.get(n).getName())) {
                return n;
            }
        }
        return -1;
    }

    /**
     * The etag of a record from its data: its modification timestamp in milliseconds if the data
     * holds it, else a hash of the values.
     *
     * @param modstampDataColumn the position of the modification timestamp in the data, or -1
     */
    public static String etagForDataObject(Object[] data, int modstampDataColumn) {
        if (modstampDataColumn >= 0 && data[modstampDataColumn] instanceof Date) {
            return String.valueOf(((Date) data[modstampDataColumn]).getTime());
        }
        final StringBuilder sb = new StringBuilder();
        for (Object value : data) {
            sb.append(value instanceof ForeignKeyValue ? ((ForeignKeyValue) value).getValue() : value).append('\u0001');
        }
        return StringUtils.generateMD5HashString(sb.toString());
    }

    /**
     * @param includeEtag whether each record gets its etag
     * @param includeData whether each record gets its data
     * @param applyFilter whether the table's custom filter is applied
     * @return the records whose modification timestamp is at or after the time, or all records
     * for a time of -1 or a table without a modification timestamp
     */
    public SyncObjectStream getModificationsSince(final long timeInMilliseconds, final boolean includeEtag, final boolean includeData, final boolean applyFilter) throws DatabaseException, AbortException {
        final boolean readData = includeData || (includeEtag && modstampIndex == 0 && getETagColumn() == null);
        final StringBuilder sql = new StringBuilder(readData ? getSelectSqlNoQualifier() : metadataSelect());
        if (applyFilter) {
            appendCustomFilter(sql, tableConfig, getFilterUsername(), getFilterUserToken());
        }
        final Timestamp[] params;
        if (timeInMilliseconds > -1L && tableConfig.getModTimeColumn() != null) {
            sql.append(' ').append(applyFilter ? getSearchQualifierKeyword(tableConfig) : "WHERE").append(' ')
                    .append(quotedFieldName(tableConfig.getModTimeColumn())).append(" >= ?");
            params = new Timestamp[] {new Timestamp(timeInMilliseconds)};
        } else {
            params = new Timestamp[0];
        }
        final ResultSet rs = runSqlTaskThrowDatabaseException(() -> fetchModifiedRows(readConnection, params, sql.toString()), false);
        return new RecordStream(rs, includeEtag, readData, includeData, applyFilter, params.length == 0 ? null : params[0]);
    }

    /**
     * Fills in the record of each node ID in the map, with its data and etag; node IDs without a
     * record keep their value.
     */
    public void getSyncObjects(LinkedHashMap<String, SyncObject> nodeIds, boolean applyFilter) throws DatabaseException, AbortException {
        final List<String> ids = new ArrayList<>(nodeIds.keySet());
        for (int start = 0; start < ids.size(); start += KEYS_PER_QUERY) {
            final List<String> chunk = ids.subList(start, Math.min(ids.size(), start + KEYS_PER_QUERY));
            final StringBuilder sql = new StringBuilder(getSelectSqlNoQualifier());
            if (applyFilter) {
                appendCustomFilter(sql, tableConfig, getFilterUsername(), getFilterUserToken());
            }
            final List<Object> params = new ArrayList<>(chunk.size());
            sql.append(' ').append(applyFilter ? getSearchQualifierKeyword(tableConfig) : "WHERE").append(' ').append(keyCondition(chunk, params));
            final List<SyncObject> found = runSqlTaskThrowDatabaseException(() -> {
                final List<SyncObject> result = new ArrayList<>(chunk.size());
                final Calendar calendar = new GregorianCalendar(getTimeZoneOverride());
                try (PreparedStatement statement = prepareStatement(readConnection, sql.toString(), params.toArray());
                     ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        result.add(readSyncObject(rs, true, true, true, calendar));
                    }
                }
                return result;
            }, false);
            for (SyncObject syncObject : found) {
                if (nodeIds.containsKey(syncObject.getNodeID())) {
                    nodeIds.put(syncObject.getNodeID(), syncObject);
                }
            }
        }
    }

    /**
     * @return the number of records the custom filter lets through
     */
    public long getAllRecordCountFiltered() throws DatabaseException, AbortException {
        return count(true, null);
    }

    private long count(boolean applyFilter, @Nullable Timestamp since) throws DatabaseException, AbortException {
        final StringBuilder sql = new StringBuilder(selectStart()).append("COUNT(*) FROM ").append(quotedTableName());
        if (applyFilter) {
            appendCustomFilter(sql, tableConfig, getFilterUsername(), getFilterUserToken());
        }
        if (since != null) {
            sql.append(' ').append(applyFilter ? getSearchQualifierKeyword(tableConfig) : "WHERE").append(' ')
                    .append(quotedFieldName(tableConfig.getModTimeColumn())).append(" >= ?");
        }
        return runSqlTaskThrowDatabaseException(() -> {
            try (PreparedStatement statement = prepareStatement(readConnection, sql.toString(), since == null ? null : new Object[] {since});
                 ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }, false);
    }

    /**
     * Reads the data columns of the current row, in sync order: a timestamp, date or time as such
     * (with the calendar if only local time is supported), text as a String, binary data as a
     * {@link BlobAndMetaData2}, other values as the driver gives them, the repetitions of a
     * repeating field as a list, and a foreign key as a {@link ForeignKeyValue}.
     *
     * @param insertOrder the record's insert order, or null
     */
    @NotNull
    public Object[] dataValuesFromResultSet(ResultSet rs, @Nullable Long insertOrder, Calendar calendar) throws DatabaseException {
        final Object[] result = new Object[dataColumns.size()];
        int index = dataStartIndex;
        try {
            final boolean localTime = isOnlyLocalTimeSupported(rs);
            for (int n = 0; n < result.length; n++) {
                final ColumnInfo column = dataColumns.get(n);
                if (column.getMaxRepetitions() > 1) {
                    final List<Object> repetitions = new ArrayList<>(column.getMaxRepetitions());
                    for (int repetition = 0; repetition < column.getMaxRepetitions(); repetition++) {
                        repetitions.add(readValue(rs, index++, column, localTime, calendar));
                    }
                    result[n] = repetitions;
                } else {
                    final Object value = readValue(rs, index++, column, localTime, calendar);
                    result[n] = foreignKeys[n] == null ? value : new ForeignKeyValue(value == null ? null : String.valueOf(value), foreignKeys[n], node);
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return result;
    }

    @Nullable
    private static Object readValue(ResultSet rs, int index, ColumnInfo column, boolean localTime, Calendar calendar) throws SQLException {
        if (column.isTimestamp()) {
            return localTime ? rs.getTimestamp(index, calendar) : rs.getTimestamp(index);
        } else if (column.isDate()) {
            return localTime ? rs.getDate(index, calendar) : rs.getDate(index);
        } else if (column.isTime()) {
            return localTime ? rs.getTime(index, calendar) : rs.getTime(index);
        } else if (column.isText()) {
            return rs.getString(index);
        } else if (column.isBinary()) {
            // Container data, named as it is sent to a FileMaker client
            final byte[] bytes = rs.getBytes(index);
            return bytes == null ? null : new BlobAndMetaData2(new SerialBlob(bytes), column.getName() + ".bin", null);
        }
        return rs.getObject(index);
    }

    @Nullable
    private Timestamp readTimestamp(ResultSet rs, int index) throws SQLException {
        return isOnlyLocalTimeSupported(rs) ? rs.getTimestamp(index, new GregorianCalendar(getTimeZoneOverride())) : rs.getTimestamp(index);
    }

    private String nodeIdFrom(ResultSet rs) throws SQLException {
        final String pk1 = rs.getString(1);
        return pk2Index == 0 ? pk1 : pk1 + '~' + rs.getString(pk2Index);
    }

    /**
     * @param readData whether the row holds the data columns
     * @param keepData whether the record gets its data
     */
    private SyncObject readSyncObject(ResultSet rs, boolean includeEtag, boolean readData, boolean keepData, Calendar calendar) throws SQLException, DatabaseException {
        final String nodeId = nodeIdFrom(rs);
        final Long insertOrder = getInsertOrder(rs);
        final Timestamp modstamp = modstampIndex == 0 ? null : readTimestamp(rs, modstampIndex);
        final Timestamp creationStamp = creationIndex == 0 ? null : readTimestamp(rs, creationIndex);
        final Object[] data = readData ? dataValuesFromResultSet(rs, insertOrder, calendar) : null;
        String etag = null;
        if (includeEtag) {
            etag = getETag(rs, insertOrder);
            if (etag == null && data != null) {
                etag = etagForDataObject(data, -1);
            }
        }
        return new SyncObject(keepData ? data : null, modstamp == null ? -1 : modstamp.getTime(), creationStamp == null ? -1 : creationStamp.getTime(),
                nodeId, etag, -1, insertOrder == null ? -1 : insertOrder);
    }

    /**
     * The records of a query, read as they are asked for.
     */
    private final class RecordStream implements SyncObjectStream {
        private final ResultSet rs;
        private final boolean includeEtag;
        private final boolean readData;
        private final boolean keepData;
        private final boolean applyFilter;
        @Nullable
        private final Timestamp since;
        private final Calendar calendar = new GregorianCalendar(getTimeZoneOverride());
        @Nullable
        private SyncObject next;
        private boolean done;
        @Nullable
        private Integer countEstimate;
        @Nullable
        private Long allCount;
        @Nullable
        private Long unfilteredCount;

        RecordStream(ResultSet rs, boolean includeEtag, boolean readData, boolean keepData, boolean applyFilter, @Nullable Timestamp since) throws DatabaseException {
            this.rs = rs;
            this.includeEtag = includeEtag;
            this.readData = readData;
            this.keepData = keepData;
            this.applyFilter = applyFilter;
            this.since = since;
            try {
                openStatements.add(rs.getStatement());
            } catch (SQLException e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }

        @Override
        public boolean hasNext() throws DatabaseException, AbortException {
            if (next == null && !done) {
                if (Thread.currentThread().isInterrupted()) {
                    close();
                    throw new AbortException("The sync was canceled while reading from " + node, false);
                }
                try {
                    if (rs.next()) {
                        next = readSyncObject(rs, includeEtag, readData, keepData, calendar);
                    } else {
                        close();
                    }
                } catch (SQLException e) {
                    close();
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
            return next != null;
        }

        @Override
        public SyncObject next() throws DatabaseException, AbortException {
            if (!hasNext()) {
                throw new NoSuchElementException("No more records from " + node);
            }
            final SyncObject result = next;
            next = null;
            return result;
        }

        /**
         * @return the number of records the query finds, counted by a query of its own
         */
        @Override
        public int getObjectCountEstimate() throws DatabaseException {
            if (countEstimate == null) {
                try {
                    countEstimate = (int) count(applyFilter, since);
                } catch (AbortException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
            return countEstimate;
        }

        @Override
        public void close() {
            done = true;
            try {
                final Statement statement = rs.getStatement();
                JDBCUtils.closeQuietly(rs);
                if (statement != null) {
                    openStatements.remove(statement);
                    statement.close();
                }
            } catch (SQLException e) {
                log.log(Level.FINE, "Could not close the statement of a record stream of " + node, e);
            }
        }

        @Nullable
        @Override
        public Long getAllObjectCount() {
            if (allCount == null) {
                try {
                    allCount = count(applyFilter, null);
                } catch (DatabaseException | AbortException e) {
                    log.log(Level.WARNING, "Could not count the records of " + node, e);
                }
            }
            return allCount;
        }

        @Override
        public boolean isFiltered() {
            return (applyFilter && hasCustomFilter()) || isFakeQueryNeeded();
        }

        @Override
        public Long getAllObjectUnfilteredCount() {
            if (!isFiltered()) {
                return getAllObjectCount();
            }
            if (unfilteredCount == null) {
                try {
                    unfilteredCount = count(false, null);
                } catch (DatabaseException | AbortException e) {
                    log.log(Level.WARNING, "Could not count the records of " + node, e);
                }
            }
            return unfilteredCount;
        }

        @Override
        public boolean isCached() {
            return false;
        }
    }

    /**
     * A string of the data's values, the same for the same values whichever node they come from:
     * each value converted to this node's column type, foreign keys by their value, numbers
     * without trailing zeros, times in milliseconds, files by their size.
     *
     * @param fromThisNode     whether the data was read from this node
     * @param sourceNodeId     the node ID of the record, for the log
     * @param logStringValues  whether to log the string that is hashed
     * @return an MD5 hash of that string
     */
    public String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues) {
        final Object[] values = (Object[]) data;
        final StringBuilder sb = new StringBuilder();
        for (int n = 0; n < values.length && n < dataColumns.size(); n++) {
            sb.append(hashString(dataColumns.get(n), values[n], tableConfig.getTableName())).append('\u0001');
        }
        if (logStringValues) {
            log.info("Hash string for record '" + sourceNodeId + "' in " + node + " (from this node: " + fromThisNode + "): " + sb);
        }
        return StringUtils.generateMD5HashString(sb.toString());
    }

    /**
     * The text a value of the column is hashed as, the same whichever node it came from; also for the values of
     * FileMaker's HTTP side, whose container data comes as the URLs of the files.
     */
    public static String hashString(ColumnInfo column, @Nullable Object value, String tableName) {
        if (value instanceof ForeignKeyValue) {
            value = ((ForeignKeyValue) value).getValue();
        }
        if (value instanceof List) {
            final StringBuilder sb = new StringBuilder();
            for (Object each : (List<?>) value) {
                sb.append(hashString(column, each, tableName)).append('\u0002');
            }
            return sb.toString();
        }
        try {
            if (value instanceof Blob) {
                return "blob:" + ((Blob) value).length();
            } else if (value instanceof byte[]) {
                return "bytes:" + Arrays.hashCode((byte[]) value);
            } else if (value instanceof URL[]) {
                return "url:" + ((URL[]) value)[0];
            }
            value = column.convertExternalValueToStatedDataType(value, tableName);
        } catch (SQLException | IllegalArgumentException e) {
            log.log(Level.FINE, "Hashing value of " + column + " as it is", e);
        }
        if (value == null) {
            return "";
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    /**
     * @return the data's values with their column names
     */
    public String getDataDescription(Object data) {
        if (!(data instanceof Object[])) {
            return String.valueOf(data);
        }
        final Object[] values = (Object[]) data;
        final StringBuilder sb = new StringBuilder();
        for (int n = 0; n < values.length; n++) {
            sb.append(n == 0 ? "" : ", ").append(n < dataColumns.size() ? dataColumns.get(n).getName() : String.valueOf(n)).append('=').append(values[n]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Writing

    private Connection requireWriteConnection() {
        if (writeConnection == null) {
            throw new IllegalStateException(node + " is not written to, so it has no write connection");
        }
        return writeConnection;
    }

    private List<ColumnInfo> insertColumns() {
        final List<ColumnInfo> result = new ArrayList<>(dataColumns.size());
        for (ColumnInfo column : dataColumns) {
            if (column.isWriteable()) {
                result.add(column);
            }
        }
        return result;
    }

    private List<ColumnInfo> updateColumns() {
        final List<ColumnInfo> result = new ArrayList<>(dataColumns.size());
        for (ColumnInfo column : dataColumns) {
            if (column.isWriteable() && !tableConfig.getPrimaryKeys().contains(column)) {
                result.add(column);
            }
        }
        return result;
    }

    private boolean isWritebackSeparate() {
        return tableConfig.getWriteback() != null && !tableConfig.dataColumnsContain(tableConfig.getWriteback());
    }

    /**
     * @return whether every key column is a writable data column, so the keys come from the data
     */
    private boolean isKeyFromData() {
        final List<ColumnInfo> keys = tableConfig.getPrimaryKeys();
        if (keys.isEmpty()) {
            return false;
        }
        for (ColumnInfo key : keys) {
            final int index = dataColumns.indexOf(key);
            if (index == -1 || !dataColumns.get(index).isWriteable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the value a data column is written with: a foreign key translated to the key of the
     * related record on this side (null for one that was never written), container data as its bytes (which every
     * driver binds to a binary column, where PostgreSQL's takes a Blob for a large object), converted to the column's
     * type
     */
    @Nullable
    private Object valueToWrite(WriteOperation write, int index) throws DatabaseException {
        final Object[] data = write.getData();
        Object value = data[index];
        if (value instanceof ForeignKeyValue) {
            value = ForeignKeyValue.valueToWrite(((ForeignKeyValue) value).translateTo(mainConfig, write, true), database.isSkippingFieldsAllowed());
        } else if (value instanceof Blob) {
            try (InputStream in = ((Blob) value).getBinaryStream()) {
                value = in.readAllBytes();
            } catch (SQLException | IOException e) {
                throw new DatabaseException("The container data of '" + dataColumns.get(index).getName() + "' could not be read: " + e.getMessage(), e);
            }
        }
        return convertValueToNode(write.getSourceNodeId(), dataColumns.get(index), value);
    }

    /**
     * Inserts the records. The keys are the node IDs of the records if the table is
     * developer-managed (UUID), values from the table's key generation SQL if it has one, the key
     * columns' data if they are data columns, or else what the database generates. A record whose
     * data does not fit is reported as not written; the other records are written.
     *
     * @param skipWritebackValue whether the write-back column is left empty
     */
    public void insert(List<WriteOperation> inserts, OperationCallback callback, boolean skipWritebackValue) throws AbortException {
        if (inserts.isEmpty()) {
            return;
        }
        requireWriteConnection();
        final DebugTimer dt = new DebugTimer("Inserting " + inserts.size() + " records into " + node);
        try {
            final boolean customPk = !StringUtils.isEmpty(tableConfig.getPkGenerationSql());
            final boolean keyFromData = !customPk && isKeyFromData();
            final boolean preserveNodeIds = customPk || (tableConfig.isUUID() && !keyFromData);
            final boolean keysSupplied = preserveNodeIds || keyFromData;
            final int batchSize = keysSupplied || database.isBatchInsertSupportedWithGetGeneratedKeys() ? inserts.size() : 1;
            final List<ColumnInfo> columns = insertColumns();

            for (int start = 0; start < inserts.size(); start += batchSize) {
                callback.stillAlive();
                final List<WriteOperation> writeBatch = new ArrayList<>();
                final List<Object[]> rows = new ArrayList<>();
                final List<String> suppliedKeys = keysSupplied ? new ArrayList<>() : null;
                for (WriteOperation write : inserts.subList(start, Math.min(inserts.size(), start + batchSize))) {
                    try {
                        final List<Object> row = new ArrayList<>();
                        String nodeId = null;
                        if (customPk) {
                            nodeId = generateCustomPk();
                            row.addAll(Arrays.asList(keyValues(nodeId)));
                        } else if (preserveNodeIds) {
                            nodeId = write.getSourceNodeId();
                            row.addAll(Arrays.asList(keyValues(nodeId)));
                        }
                        final StringBuilder keyFromDataId = new StringBuilder();
                        for (ColumnInfo column : columns) {
                            final Object value = valueToWrite(write, dataColumns.indexOf(column));
                            row.add(value);
                            if (keyFromData && tableConfig.getPrimaryKeys().contains(column)) {
                                keyFromDataId.append(keyFromDataId.length() == 0 ? "" : "~").append(value);
                            }
                        }
                        if (isWritebackSeparate()) {
                            row.add(skipWritebackValue ? null : write.getWritebackValue());
                        }
                        if (keyFromData) {
                            nodeId = keyFromDataId.toString();
                        }
                        rows.add(row.toArray());
                        writeBatch.add(write);
                        if (suppliedKeys != null) {
                            suppliedKeys.add(nodeId);
                        }
                    } catch (DatabaseException e) {
                        callback.operationDidExecute(new InsertResult(write, new DidNotWriteRecordException(e.getMessage(), false, null, e)));
                    }
                }
                if (writeBatch.isEmpty()) {
                    continue;
                }
                dt.markTime("Write " + writeBatch.size() + " records");
                final ArrayList<Object> tempWriteResults = new ArrayList<>(writeBatch.size());
                runSqlTaskThrowDatabaseException(() -> {
                    writeInserts(writeBatch, rows, suppliedKeys, preserveNodeIds, tempWriteResults);
                    return null;
                }, true);
                createInsertResults(writeBatch, callback, null, tempWriteResults, dt);
            }
        } catch (DatabaseException | IllegalStateException e) {
            throw new AbortException("Could not insert records into " + node + ": " + e.getMessage(), false, e);
        } finally {
            dt.stop();
        }
    }

    /**
     * Runs the table's key generation SQL: the first column of its result, or else the key it
     * generated.
     */
    private String generateCustomPk() throws DatabaseException, AbortException {
        return runSqlTaskThrowDatabaseException(() -> {
            try (PreparedStatement statement = requireWriteConnection().prepareStatement(tableConfig.getPkGenerationSql(), Statement.RETURN_GENERATED_KEYS)) {
                final boolean hasResultSet = statement.execute();
                try (ResultSet rs = hasResultSet ? statement.getResultSet() : statement.getGeneratedKeys()) {
                    if (!rs.next() || rs.getString(1) == null) {
                        throw new SQLException("The primary key generation SQL of " + node + " returned no value: " + tableConfig.getPkGenerationSql());
                    }
                    return rs.getString(1);
                }
            }
        }, true);
    }

    /**
     * Writes the rows as one batch in a transaction; if the batch fails for a record's data, the
     * rows are written one at a time, so that each failure is kept for its record.
     */
    private void writeInserts(List<WriteOperation> writeBatch, List<Object[]> rows, @Nullable List<String> suppliedKeys, boolean preserveNodeIds,
            ArrayList<Object> tempWriteResults) throws SQLException, DatabaseException {
        try (DatabaseWriter writer = createWriter(DatabaseWriter.OperationType.insert, preserveNodeIds)) {
            if (rows.size() > 1 && writeConnection.getAutoCommit()) {
                writeConnection.setAutoCommit(false);
                try {
                    rows.forEach(writer::addRow);
                    writer.write();
                    appendTempResults(writer.getStatement(), writeBatch, tempWriteResults, suppliedKeys, true);
                    writeConnection.commit();
                    return;
                } catch (SQLException e) {
                    writeConnection.rollback();
                    writer.getStatement().clearBatch();
                    tempWriteResults.clear();
                    if (!isValidationError(e)) {
                        throw e;
                    }
                    log.log(Level.INFO, "A batch insert into " + node + " failed; will insert the records one at a time", e);
                } finally {
                    writeConnection.setAutoCommit(true);
                }
            }
            for (int n = 0; n < rows.size(); n++) {
                writer.addRow(rows.get(n));
                try {
                    writer.write();
                    appendTempResults(writer.getStatement(), writeBatch.subList(n, n + 1), tempWriteResults, suppliedKeys == null ? null : suppliedKeys.subList(n, n + 1), true);
                } catch (SQLException e) {
                    if (!isValidationError(e)) {
                        throw e;
                    }
                    tempWriteResults.add(new DidNotWriteRecordException(database.shouldRetry(e), e.getErrorCode(), e));
                }
            }
        }
    }

    /**
     * Updates the records found by their target node IDs: the writable data columns other than
     * the keys, or for {@link WritebackMode#setWritebackOnly} the write-back column alone. A
     * record that no longer exists is inserted if the engine forced the update (it does so for a
     * developer-managed table in a recovery sync), and else reported as not written. If the
     * writing itself fails (lost connection, canceled sync), every record is reported as not
     * written, to be tried again next sync.
     */
    public void update(List<WriteOperation> updates, WritebackMode writebackMode, OperationCallback callback) {
        if (updates.isEmpty()) {
            return;
        }
        final DebugTimer dt = new DebugTimer("Updating " + updates.size() + " records in " + node + " (" + writebackMode + ")");
        final List<WriteOperation> writeBatch = new ArrayList<>();
        try {
            requireWriteConnection();
            final boolean writebackOnly = writebackMode == WritebackMode.setWritebackOnly;
            final List<ColumnInfo> columns = writebackOnly ? (tableConfig.getWriteback() == null ? List.of() : List.of(tableConfig.getWriteback())) : updateColumns();
            final List<Object[]> rows = new ArrayList<>();
            for (WriteOperation write : updates) {
                try {
                    final List<Object> row = new ArrayList<>();
                    if (writebackOnly) {
                        if (!columns.isEmpty()) {
                            row.add(convertValueToNode(write.getSourceNodeId(), tableConfig.getWriteback(), write.getWritebackValue()));
                        }
                    } else {
                        for (ColumnInfo column : columns) {
                            row.add(valueToWrite(write, dataColumns.indexOf(column)));
                        }
                    }
                    row.addAll(Arrays.asList(keyValues(write.getTargetNodeId())));
                    rows.add(row.toArray());
                    writeBatch.add(write);
                } catch (DatabaseException e) {
                    callback.operationDidExecute(new UpdateResult(write, new DidNotWriteRecordException(e.getMessage(), false, null, e)));
                }
            }
            if (writeBatch.isEmpty()) {
                return;
            }
            callback.stillAlive();
            dt.markTime("Write " + writeBatch.size() + " records");
            final SQLException[] failures = new SQLException[rows.size()];
            final int[] counts;
            if (columns.isEmpty()) {
                counts = new int[rows.size()];
                Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
            } else {
                counts = runSqlTaskThrowDatabaseException(() -> {
                    if (writebackOnly) {
                        return writeEach("UPDATE " + quotedTableName() + " SET " + unqualifiedName(tableConfig.getWriteback()) + "=? WHERE " + keyClause(), rows, failures);
                    }
                    try (DatabaseWriter writer = createWriter(DatabaseWriter.OperationType.update, false)) {
                        return writeRows(writer, rows, batchUpdatesSupported(), failures);
                    }
                }, true);
            }
            dt.markTime("Read back the updated records");
            final List<String> nodeIds = new ArrayList<>(writeBatch.size());
            for (WriteOperation write : writeBatch) {
                nodeIds.add(write.getTargetNodeId());
            }
            final Map<String, WrittenRow> written = runSqlTaskThrowDatabaseException(() -> readWrittenRows(nodeIds), true);
            final List<WriteOperation> missing = new ArrayList<>();
            for (int n = 0; n < writeBatch.size(); n++) {
                final WriteOperation write = writeBatch.get(n);
                final WrittenRow row = written.get(write.getTargetNodeId());
                if (failures[n] != null) {
                    callback.operationDidExecute(new UpdateResult(write, new DidNotWriteRecordException(database.shouldRetry(failures[n]), failures[n].getErrorCode(), failures[n])));
                } else if (counts[n] == 0 || row == null) {
                    if (write.isForceUpdate()) {
                        missing.add(write);
                    } else {
                        callback.operationDidExecute(new UpdateResult(write, new DidNotWriteRecordException("There is no record with primary key '" + write.getTargetNodeId() + "' in " + node + " to update", false, null)));
                    }
                } else {
                    callback.operationDidExecute(new UpdateResult(write, etagFor(row, write), -1, row.writebackValue, true, null));
                }
            }
            writeBatch.clear();
            if (!missing.isEmpty()) {
                log.info("Inserting " + missing.size() + " records into " + node + " that were to be updated, but do not exist");
                writeBatch.addAll(missing);
                insert(missing, callback, false);
                writeBatch.clear();
            }
        } catch (DatabaseException | AbortException | IllegalStateException e) {
            reportUnwritten(writeBatch, e, write -> new UpdateResult(write, unwritten(e)), callback);
        } finally {
            dt.stop();
        }
    }

    /**
     * Deletes the records found by their target node IDs; a record that was already gone is
     * reported as deleted without a change to the node. If the deleting itself fails (lost
     * connection, canceled sync), every record is reported as not deleted, to be tried again next
     * sync.
     */
    public void delete(List<DeleteOperation> deletions, OperationCallback callback) {
        if (deletions.isEmpty()) {
            return;
        }
        final DebugTimer dt = new DebugTimer("Deleting " + deletions.size() + " records from " + node);
        final List<DeleteOperation> writeBatch = new ArrayList<>();
        try {
            requireWriteConnection();
            final List<Object[]> rows = new ArrayList<>();
            for (DeleteOperation deletion : deletions) {
                try {
                    rows.add(keyValues(deletion.getTargetNodeId()));
                    writeBatch.add(deletion);
                } catch (DatabaseException e) {
                    callback.operationDidExecute(new DeleteResult(deletion, new DidNotWriteRecordException(e.getMessage(), false, null, e)));
                }
            }
            if (writeBatch.isEmpty()) {
                return;
            }
            callback.stillAlive();
            final SQLException[] failures = new SQLException[rows.size()];
            final int[] counts = runSqlTaskThrowDatabaseException(() -> {
                try (DatabaseWriter writer = createWriter(DatabaseWriter.OperationType.delete, false)) {
                    return writeRows(writer, rows, true, failures);
                }
            }, true);
            for (int n = 0; n < writeBatch.size(); n++) {
                if (failures[n] != null) {
                    callback.operationDidExecute(new DeleteResult(writeBatch.get(n), new DidNotWriteRecordException(database.shouldRetry(failures[n]), failures[n].getErrorCode(), failures[n])));
                } else {
                    callback.operationDidExecute(new DeleteResult(writeBatch.get(n), counts[n] != 0));
                }
            }
        } catch (DatabaseException | AbortException | IllegalStateException e) {
            reportUnwritten(writeBatch, e, deletion -> new DeleteResult(deletion, unwritten(e)), callback);
        } finally {
            dt.stop();
        }
    }

    private DidNotWriteRecordException unwritten(Exception e) {
        return new DidNotWriteRecordException(e.getMessage(), true, null, e);
    }

    /**
     * Reports each operation as not written. A canceled sync keeps this thread's interrupt, so
     * the engine stops.
     */
    private <O> void reportUnwritten(List<O> operations, Exception e, Function<O, WriteResult> result, OperationCallback callback) {
        log.log(Level.WARNING, "Could not write " + operations.size() + " records to " + node + "; they will be tried again next sync", e);
        if (e instanceof AbortException) {
            Thread.currentThread().interrupt();
        }
        for (O operation : operations) {
            callback.operationDidExecute(result.apply(operation));
        }
    }

    /**
     * Deletes every record the custom filter lets through.
     */
    public void deleteAll(Connection connection) throws AbortException {
        final StringBuilder sql = new StringBuilder("DELETE FROM ").append(quotedTableName());
        appendCustomFilter(sql, tableConfig, getFilterUsername(), getFilterUserToken());
        try {
            final int count = runSqlTaskThrowDatabaseException(() -> {
                try (Statement statement = connection.createStatement()) {
                    return statement.executeUpdate(sql.toString());
                }
            }, true);
            log.info("Deleted all " + count + " records from " + node);
        } catch (DatabaseException e) {
            throw new AbortException("Could not delete all records from " + node + ": " + e.getMessage(), false, e);
        }
    }

    /**
     * Deletes the records with the given node IDs, batchSize at a time, on the calling thread and
     * in whatever transaction the write connection is in.
     *
     * @param description what is being done, for the log
     */
    public void deleteBatch(List<String> nodeIds, String description, int batchSize) throws SQLException {
        log.info(description);
        for (int start = 0; start < nodeIds.size(); start += batchSize) {
            final List<Object> params = new ArrayList<>();
            final String condition = keyCondition(nodeIds.subList(start, Math.min(nodeIds.size(), start + batchSize)), params);
            try (PreparedStatement statement = prepareStatement(requireWriteConnection(), "DELETE FROM " + quotedTableName() + " WHERE " + condition, params.toArray())) {
                statement.executeUpdate();
            }
        }
    }

    /**
     * @return the number of rows each row changed, {@link Statement#EXECUTE_FAILED} for a row
     * whose failure is put in failures
     */
    private int[] writeRows(DatabaseWriter writer, List<Object[]> rows, boolean batch, SQLException[] failures) throws SQLException {
        if (batch && rows.size() > 1 && writeConnection.getAutoCommit()) {
            writeConnection.setAutoCommit(false);
            try {
                rows.forEach(writer::addRow);
                final int[] result = writer.write();
                writeConnection.commit();
                return result;
            } catch (SQLException e) {
                writeConnection.rollback();
                writer.getStatement().clearBatch();
                if (!isValidationError(e)) {
                    throw e;
                }
                log.log(Level.INFO, "A batch write to " + node + " failed; will write the records one at a time", e);
            } finally {
                writeConnection.setAutoCommit(true);
            }
        }
        final int[] result = new int[rows.size()];
        for (int n = 0; n < rows.size(); n++) {
            writer.addRow(rows.get(n));
            try {
                result[n] = writer.write()[0];
            } catch (SQLException e) {
                if (!isValidationError(e)) {
                    throw e;
                }
                failures[n] = e;
                result[n] = Statement.EXECUTE_FAILED;
            }
        }
        return result;
    }

    /**
     * Runs the SQL once for each row of parameters.
     */
    private int[] writeEach(String sql, List<Object[]> rows, SQLException[] failures) throws SQLException {
        final int[] result = new int[rows.size()];
        for (int n = 0; n < rows.size(); n++) {
            try (PreparedStatement statement = prepareStatement(requireWriteConnection(), sql, rows.get(n))) {
                result[n] = statement.executeUpdate();
            } catch (SQLException e) {
                if (!isValidationError(e)) {
                    throw e;
                }
                failures[n] = e;
                result[n] = Statement.EXECUTE_FAILED;
            }
        }
        return result;
    }

    private String keyClause() {
        final StringBuilder result = new StringBuilder();
        for (ColumnInfo key : tableConfig.getPrimaryKeys()) {
            result.append(result.length() == 0 ? "" : " AND ").append(unqualifiedName(key)).append("=?");
        }
        return result.toString();
    }

    /**
     * What is read back of a written record.
     */
    private static final class WrittenRow {
        @Nullable
        String etag;
        long creationTimestamp = -1;
        @Nullable
        Object writebackValue;
        @Nullable
        Long insertOrder;
    }

    /**
     * Reads the leading columns of the written records, on the write connection.
     *
     * @return the records found, by node ID
     */
    private Map<String, WrittenRow> readWrittenRows(List<String> nodeIds) throws SQLException {
        final Map<String, WrittenRow> result = new HashMap<>();
        for (int start = 0; start < nodeIds.size(); start += KEYS_PER_QUERY) {
            final List<Object> params = new ArrayList<>();
            final String sql = metadataSelect() + " WHERE " + keyCondition(nodeIds.subList(start, Math.min(nodeIds.size(), start + KEYS_PER_QUERY)), params);
            try (PreparedStatement statement = prepareStatement(requireWriteConnection(), sql, params.toArray());
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    final WrittenRow row = new WrittenRow();
                    row.insertOrder = getInsertOrder(rs);
                    row.etag = getETag(rs, row.insertOrder);
                    if (creationIndex > 0) {
                        final Timestamp creationStamp = readTimestamp(rs, creationIndex);
                        row.creationTimestamp = creationStamp == null ? -1 : creationStamp.getTime();
                    }
                    if (writebackIndex > 0) {
                        row.writebackValue = rs.getObject(writebackIndex);
                    }
                    result.put(nodeIdFrom(rs), row);
                }
            }
        }
        return result;
    }

    private String etagFor(WrittenRow row, WriteOperation write) {
        if (row.etag != null) {
            return row.etag;
        }
        final Object[] data = write.getData();
        return etagForDataObject(data, getModstampDataColumn());
    }

    // ---------------------------------------------------------------------------------------
    // Running SQL

    /**
     * Runs the task on the database's read or write executor and waits for it. A task started
     * while another runs on this thread runs in place.
     *
     * @param write true for the write executor
     * @throws AbortException    if this thread is interrupted meanwhile (the sync is canceled), or
     *                           the task throws one
     * @throws DatabaseException if the task fails; an SQLException is wrapped with its message
     */
    protected <T> T runSqlTaskThrowDatabaseException(Callable<T> task, boolean write) throws DatabaseException, AbortException {
        final ExecutorService executor = write ? writeExecutor : readExecutor;
        try {
            if (Boolean.TRUE.equals(inSqlTask.get()) || executor == null) {
                return task.call();
            }
            final Future<T> future = executor.submit(() -> {
                inSqlTask.set(Boolean.TRUE);
                try {
                    return task.call();
                } finally {
                    inSqlTask.remove();
                }
            });
            try {
                return future.get();
            } catch (InterruptedException e) {
                future.cancel(true);
                Thread.currentThread().interrupt();
                throw new AbortException("The sync was canceled while waiting for " + node, false, e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        } catch (AbortException | DatabaseException e) {
            throw e;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Closes the statements of the record streams that are still open.
     */
    public void close() {
        for (Statement statement : openStatements) {
            try {
                statement.close();
            } catch (SQLException e) {
                log.log(Level.FINE, "Could not close a statement of " + node, e);
            }
        }
        openStatements.clear();
    }
}
