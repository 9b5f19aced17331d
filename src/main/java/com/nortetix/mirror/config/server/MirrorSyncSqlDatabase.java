/*
 * Gives JDBC databases one shared layer for connections, structure and DDL. A read connection
 * opens at connect time and is kept until close. A write connection and two single-thread
 * executors open lazily, the write connection through the same server info the read connection
 * used. Table structure is read from DatabaseMetaData into TableInfo objects with a hash of their
 * schema. createTableSQL produces blank-line separated statements that executeSql splits and runs
 * on the write connection. Subclasses change the generated SQL by overriding the protected hooks
 * such as sqlTypeName, appendFieldCreationClause, dropSequence and modificationSql.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.database.JDBCUtils;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationsSummary;
import com.nortetix.thread.MyThreadFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the databases reached through JDBC (MySQL, MS SQL Server, Oracle, custom JDBC, and the
 * FileMaker databases). It holds a read connection, opened when the database is connected, and a
 * write connection, opened when it is first asked for; each has a single-thread executor on which
 * the nodes run their SQL, so that a canceled sync need not wait for it. It reads tables, columns,
 * keys and timestamps from the JDBC metadata, and generates and runs the DDL that the admin API
 * asks for; subclasses adapt the SQL to their database through the protected hooks.
 */
public abstract class MirrorSyncSqlDatabase extends MirrorSyncDatabase {
    private static final Logger log = Logger.getLogger(MirrorSyncSqlDatabase.class.getName());

    /**
     * The server info that opened the read connection, which also opens the write connection.
     */
    @Nullable
    private SqlServerInfo connectedServerInfo;
    /**
     * Opened at most once per connect by openReadConnection and set back to null by close; every
     * metadata read goes through it via connection().
     */
    @Nullable
    private Connection readConnection;
    /**
     * Stays null until getWriteConnection is first called, so a sync or admin call that only reads
     * never opens a second connection.
     */
    @Nullable
    private Connection writeConnection;
    /**
     * Created on first use by getReadExecutor and shut down by close; a single thread keeps the
     * nodes' reads on the read connection one at a time.
     */
    @Nullable
    private ExecutorService readExecutor;
    @Nullable
    private ExecutorService writeExecutor;
    /**
     * Kept for the time this object is connected; a SQL database has no place of its own to keep
     * them between syncs.
     */
    @Nullable
    private Long lastSyncSuccess;
    /**
     * Held only in memory, like lastSyncSuccess, so a new instance of this class starts with all
     * three values null.
     */
    @Nullable
    private Long lastSyncCompletion;
    @Nullable
    private Long lastSyncWriteTime;

    protected MirrorSyncSqlDatabase(SqlProperties properties) {
        super(properties);
    }

    /**
     * The cast holds because the only constructor takes SqlProperties and hands them to the
     * superclass.
     */
    @Override
    public SqlProperties getProperties() {
        return (SqlProperties) super.getProperties();
    }

    /**
     * @return the server info that opens this database's connections, or null for a database that
     * opens none of its own
     */
    @Nullable
    public SqlServerInfo getServerInfo() {
        // With null, only the admin overload of establishConnection, which is handed its server
        // info, opens a connection; the sync overload opens nothing.
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Connections and executors

    /**
     * Opens the read connection through the given server info, for the admin API.
     */
    @Override
    public void establishConnection(ServerInfo serverInfo) throws DatabaseException {
        // The cast requires the admin API to pass a SqlServerInfo; any other ServerInfo fails here
        // with a ClassCastException.
        openReadConnection((SqlServerInfo) serverInfo);
    }

    /**
     * Opens the read connection through {@link #getServerInfo()}, if the database has one, for a
     * sync.
     */
    @Override
    protected void establishConnection(MirrorConfig mainConfig, boolean hub, @Nullable MirrorSyncDatabase hubDatabase, @NotNull UserInfo userInfo, @Nullable OperationsSummary operationsSummary, boolean useForSync) throws DatabaseException {
        // The superclass runs first, so its own setup is done before any connection is opened; if
        // it throws, no connection is opened.
        super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, useForSync);
        SqlServerInfo serverInfo = getServerInfo();
        if (serverInfo != null) {
            // A second call with a connection already open keeps the first connection and its
            // server info, as openReadConnection checks for null.
            openReadConnection(serverInfo);
        }
    }

    /**
     * Synchronized together with getReadConnection and close, so two threads connecting at once
     * open only one read connection.
     */
    private synchronized void openReadConnection(SqlServerInfo serverInfo) throws DatabaseException {
        if (readConnection == null) {
            readConnection = serverInfo.openConnection(true);
            // Recorded only when a connection is actually opened, so the write connection later
            // uses the same server info that the read connection used.
            connectedServerInfo = serverInfo;
        }
    }

    /**
     * @return the connection that reads, or null if the database is not connected
     */
    @Nullable
    public synchronized Connection getReadConnection() {
        return readConnection;
    }

    /**
     * Opens the write connection the first time it is asked for, through the server info that
     * opened the read connection, or else through {@link #getServerInfo()}.
     *
     * @throws IllegalStateException if the connection cannot be opened
     */
    public synchronized Connection getWriteConnection() {
        if (writeConnection == null) {
            // The server info kept from the read connection wins; getServerInfo is the fallback,
            // for example when only the sync overload could have connected.
            SqlServerInfo serverInfo = connectedServerInfo != null ? connectedServerInfo : getServerInfo();
            if (serverInfo == null) {
                // An unchecked exception, so callers such as executeSql and createPrimaryKey do
                // not catch it as a SQLException; it passes through them as it is.
                throw new IllegalStateException(getDescription() + " has no connection of its own to write with");
            }
            try {
                writeConnection = serverInfo.openConnection(true);
            } catch (DatabaseException e) {
                // The DatabaseException is wrapped with its message and cause because this getter
                // declares no checked exceptions.
                throw new IllegalStateException("Could not open a connection to write to " + getDescription() + ": " + e.getMessage(), e);
            }
            log.config("Opened write connection to " + getDescription());
        }
        return writeConnection;
    }

    /**
     * @return the single thread on which the nodes run their reads
     */
    public synchronized ExecutorService getReadExecutor() {
        if (readExecutor == null) {
            // The thread name carries the database name from the properties, which tells the read
            // and write threads of several databases apart; the flag passed to MyThreadFactory is
            // the same for both executors.
            readExecutor = Executors.newSingleThreadExecutor(new MyThreadFactory("SQL read " + getProperties().getName(), true));
        }
        return readExecutor;
    }

    /**
     * @return the single thread on which the nodes run their writes
     */
    public synchronized ExecutorService getWriteExecutor() {
        if (writeExecutor == null) {
            // A separate thread from the reader, so a long write does not hold up reads queued for
            // the read connection.
            writeExecutor = Executors.newSingleThreadExecutor(new MyThreadFactory("SQL write " + getProperties().getName(), true));
        }
        return writeExecutor;
    }

    /**
     * Closes the nodes, then the connections, and stops the executors.
     */
    @Override
    public void close() {
        // Nodes are closed first, while connections and executors still exist, so anything they do
        // while closing can still use them.
        super.close();
        synchronized (this) {
            for (ExecutorService executor : new ExecutorService[] {readExecutor, writeExecutor}) {
                if (executor != null) {
                    // shutdownNow interrupts whatever task is running and drops queued ones, so a
                    // canceled sync does not wait for the SQL in flight.
                    executor.shutdownNow();
                }
            }
            for (Connection connection : new Connection[] {readConnection, writeConnection}) {
                if (connection != null) {
                    try {
                        // A failure to close one connection is only logged, so the other is still
                        // closed and the fields are still cleared below.
                        connection.close();
                    } catch (SQLException e) {
                        log.log(Level.WARNING, "Could not close connection to " + getDescription(), e);
                    }
                }
            }
            // Clearing the fields lets a later connect open new connections and a later getter
            // make new executors. connectedServerInfo is not cleared, so a write connection asked
            // for after close opens through the old server info.
            readExecutor = null;
            writeExecutor = null;
            readConnection = null;
            writeConnection = null;
        }
    }

    @NotNull
    private Connection connection() throws DatabaseException {
        Connection result = getReadConnection();
        if (result == null) {
            throw new DatabaseException(getDescription() + " is not connected");
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Database

    @Override
    protected Node _createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig) throws SQLException {
        // Every table gets the same generic MirrorNode, typed to this database and its
        // SqlProperties.
        return new MirrorNode<MirrorSyncSqlDatabase, SqlProperties>(mainConfig, tableConfig, this);
    }

    /**
     * @return the server, port, database and schema
     */
    @Nullable
    @Override
    public String getDatabaseIdentifier() {
        // Taken from the properties, not from the open connection, so the identifier is available
        // before connecting.
        return getProperties().getSyncStoreIdentifier();
    }

    @Nullable
    @Override
    public Long getLastSyncCompletion() {
        return lastSyncCompletion;
    }

    @Override
    public void setLastSyncComplete(long lastSyncComplete) {
        // Stored only in this object; the next instance starts again with null.
        this.lastSyncCompletion = lastSyncComplete;
    }

    @Nullable
    @Override
    public Long getLastSyncSuccess() {
        return lastSyncSuccess;
    }

    @Override
    public void setLastSyncSuccess(Long lastSyncSuccess) {
        this.lastSyncSuccess = lastSyncSuccess;
    }

    @Nullable
    @Override
    public Long getLastSyncWriteTime() {
        return lastSyncWriteTime;
    }

    @Override
    public void setLastSyncWrite(long lastReadTimestamp) {
        // The value passed in is stored as the last write time, under the parameter's name
        // lastReadTimestamp.
        this.lastSyncWriteTime = lastReadTimestamp;
    }

    /**
     * A SQL database holds its data as it is; there is no download to start from.
     */
    @Nullable
    @Override
    public String getDatabaseInitialSyncToken() {
        return null;
    }

    /**
     * @return false, so that inserts whose keys the database generates are written one row at a
     * time and each key is read back
     */
    public boolean isBatchInsertSupportedWithGetGeneratedKeys() {
        // Subclasses whose drivers return generated keys for batched inserts override this to
        // return true.
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Reading the structure

    @NotNull
    @Override
    public Collection<String> getTableNames() throws DatabaseException {
        List<String> result = new LinkedList<>();
        // The catalog and schema come from the properties, and views are listed along with tables;
        // a null pattern for the name lists every name.
        try (ResultSet rs = connection().getMetaData().getTables(getProperties().getDatabase(), getProperties().getSchema(), null, new String[] {"TABLE", "VIEW"})) {
            while (rs.next()) {
                result.add(rs.getString("TABLE_NAME"));
            }
        } catch (SQLException e) {
            // SQLException is turned into DatabaseException, the type the rest of the sync code
            // catches.
            throw new DatabaseException("Could not read the table names of " + getDescription() + ": " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Describes each table as the JDBC metadata reports it: its columns, its primary key (one or
     * two columns; a key of more columns is left unset), the modification timestamp of
     * {@link #getModstampColumn}, the creation timestamp of {@link #isCreationTimestamp}, and
     * the foreign keys it declares.
     *
     * @throws NoSuchTableException if a table has no columns, so does not exist
     */
    @Override
    public Collection<TableInfo> getTableDetails(Collection<String> tables) throws DatabaseException, NoSuchTableException {
        // Catalog and schema are read once and used for every metadata call below, so all tables
        // are looked up in the same place.
        final String catalog = getProperties().getDatabase();
        final String schema = getProperties().getSchema();
        final List<TableInfo> result = new ArrayList<>(tables.size());
        try {
            final DatabaseMetaData metaData = connection().getMetaData();
            for (String table : tables) {
                // Keyed by KEY_SEQ, so the key columns come out in key order whatever order the
                // driver returns the rows. For example, rows (2, "line") then (1, "order") give
                // ["order", "line"].
                final TreeMap<Short, String> keys = new TreeMap<>();
                try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, table)) {
                    while (rs.next()) {
                        keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
                final Set<String> indexed = new HashSet<>();
                // unique=false asks for every index, not only unique ones. approximate=true lets
                // the driver return cached statistics. Rows without a column name, such as
                // statistics rows, are skipped below.
                try (ResultSet rs = metaData.getIndexInfo(catalog, schema, table, false, true)) {
                    while (rs.next()) {
                        if (rs.getString("COLUMN_NAME") != null) {
                            indexed.add(rs.getString("COLUMN_NAME"));
                        }
                    }
                }
                // Read before the column loop so each column can be compared with it; a failure in
                // that lookup only logs and leaves the table without a modification timestamp.
                final String modstamp = getModstampColumn(metaData, catalog, schema, table);
                String creationStamp = null;
                final List<ColumnInfo> columns = new ArrayList<>();
                final StringBuilder schemaDescription = new StringBuilder();
                try (ResultSet rs = metaData.getColumns(catalog, schema, table, null)) {
                    while (rs.next()) {
                        final String columnName = rs.getString("COLUMN_NAME");
                        final int dataType = rs.getInt("DATA_TYPE");
                        final String typeName = rs.getString("TYPE_NAME");
                        final int size = rs.getInt("COLUMN_SIZE");
                        final int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                        // Only columnNoNulls counts as not nullable; columnNullableUnknown is
                        // treated as nullable.
                        final boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                        final String defaultValue = rs.getString("COLUMN_DEF");
                        final boolean autoIncrement = "YES".equals(rs.getString("IS_AUTOINCREMENT"));
                        final boolean generated = "YES".equals(rs.getString("IS_GENERATEDCOLUMN"));
                        final boolean isModstamp = columnName.equals(modstamp);
                        // Asked at most once per table and never for the modification timestamp
                        // column, so the first matching column becomes the creation timestamp and
                        // later matches are ignored.
                        final boolean isCreationStamp = creationStamp == null && !isModstamp && isCreationTimestamp(rs, metaData, catalog, schema, table);
                        if (isCreationStamp) {
                            creationStamp = columnName;
                        }
                        final AutoEnter autoEnter;
                        // The order decides a column that fits several cases. An auto-increment
                        // column is Sequential even if it has a default, and a modification
                        // timestamp with a default is still ModificationTimestamp.
                        if (autoIncrement) {
                            autoEnter = AutoEnter.Sequential;
                        } else if (isModstamp) {
                            autoEnter = AutoEnter.ModificationTimestamp;
                        } else if (isCreationStamp) {
                            autoEnter = AutoEnter.CreationTimestamp;
                        } else if (defaultValue != null) {
                            autoEnter = AutoEnter.Other;
                        } else {
                            autoEnter = AutoEnter.None;
                        }
                        // Generated and auto-increment columns are marked not writable, so the
                        // sync never sends values for them. Repetitions are fixed at 1 because SQL
                        // columns do not repeat.
                        columns.add(createColumn(autoEnter, autoIncrement, columnName, dataType, size, decimalDigits, defaultValue, !generated && !autoIncrement,
                                false, 1, false, nullable, indexed.contains(columnName), false, typeName));
                        // Each column adds "name:type:size:digits:nullable;" to the description.
                        // For example, "id:INT:10:0:false;" for a required INT(10), so a change to
                        // any of these values changes the hash below.
                        schemaDescription.append(columnName).append(':').append(typeName).append(':').append(size).append(':').append(decimalDigits).append(':').append(nullable).append(';');
                    }
                }
                if (columns.isEmpty()) {
                    // The metadata returns no columns for a name it does not know, so an empty
                    // column list is taken as a missing table; no TableInfo is built for it.
                    throw new NoSuchTableException("There is no table named '" + table + "' in " + getDescription(), table);
                }
                final List<ForeignKeyInfo> foreignKeys = new ArrayList<>();
                try (ResultSet rs = metaData.getImportedKeys(catalog, schema, table)) {
                    while (rs.next()) {
                        // Each imported key row gives one ForeignKeyInfo, so a foreign key over
                        // two columns yields two entries naming the same parent table.
                        foreignKeys.add(new ForeignKeyInfo(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME")));
                    }
                }
                final List<String> keyColumns = new ArrayList<>(keys.values());
                // A key of one column fills pk1 only, and a key of two fills both. A key of three
                // or more columns, or a table with no key, leaves both null.
                final String pk1 = keyColumns.size() == 1 || keyColumns.size() == 2 ? keyColumns.get(0) : null;
                final String pk2 = keyColumns.size() == 2 ? keyColumns.get(1) : null;
                // The key columns are part of the hash too, so making a column the key, or
                // changing key order, changes the schema hash even if no column changed.
                schemaDescription.append("keys:").append(keyColumns);
                // The table name is passed twice, for both name arguments of TableInfo, and the
                // description is reduced to an MD5 string by StringUtils.
                result.add(new TableInfo(table, table, pk1, pk2, modstamp, creationStamp, columns, foreignKeys,
                        StringUtils.generateMD5HashString(schemaDescription.toString()), null, false));
            }
        } catch (SQLException e) {
            // One failing table ends the whole call; tables already described are dropped with the
            // result list.
            throw new DatabaseException("Could not read the structure of tables " + tables + " in " + getDescription() + ": " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * @return the column that the database itself sets to the time of each change: the first
     * timestamp column among the table's version columns, or null
     */
    @Nullable
    protected String getModstampColumn(DatabaseMetaData metaData, String catalog, String schema, String table) {
        // Version columns are those the database updates itself on any change to the row. Only a
        // TIMESTAMP one qualifies, so a numeric row-version column is passed over.
        try (ResultSet rs = metaData.getVersionColumns(catalog, schema, table)) {
            while (rs.next()) {
                final int dataType = rs.getInt("DATA_TYPE");
                if (dataType == Types.TIMESTAMP || dataType == Types.TIMESTAMP_WITH_TIMEZONE) {
                    return rs.getString("COLUMN_NAME");
                }
            }
        } catch (SQLException e) {
            // A failure is logged and treated as no modification timestamp, so tables can still be
            // described on drivers that do not support this call.
            log.log(Level.WARNING, "Could not read the version columns of " + table + " in " + getDescription(), e);
        }
        return null;
    }

    /**
     * @param columnInfo the row of {@link DatabaseMetaData#getColumns} that describes the column
     * @return whether the column holds the time its record was created; JDBC has no general way
     * to tell, so false unless a subclass knows its database
     */
    protected boolean isCreationTimestamp(ResultSet columnInfo, DatabaseMetaData metaData, String catalog, String schema, String table) throws SQLException {
        // Subclasses read the current row of columnInfo, for example its default or type name; the
        // cursor must not be moved, since getTableDetails is still reading that row.
        return false;
    }

    protected ColumnInfo createColumn(AutoEnter autoEnter, boolean isAutoIncrement, String columnName, int datatype, int size, int decimalDigits, @Nullable String defaultValue,
            boolean isWriteable, boolean isGlobal, int maxRepetitions, boolean isSummary, boolean isNullable, boolean isIndexed, boolean caseSensitive, @Nullable String typeName) {
        // The arguments fixed here (false, null, null, true) are the same for every column this
        // class describes.
        return new ColumnInfo(columnName, datatype, size, decimalDigits, isWriteable, isIndexed, isAutoIncrement, isNullable, caseSensitive, autoEnter,
                maxRepetitions, false, isSummary, defaultValue, isGlobal, null, null, true, typeName);
    }

    /**
     * @return the product, its version and the driver of the database
     */
    @Override
    public Serializable getMetaData() throws MirrorSyncException {
        try {
            final DatabaseMetaData metaData = connection().getMetaData();
            final LinkedHashMap<String, String> result = new LinkedHashMap<>();
            // A LinkedHashMap keeps the entries in insertion order, and it is Serializable as the
            // return type requires.
            result.put("databaseProductName", metaData.getDatabaseProductName());
            result.put("databaseProductVersion", metaData.getDatabaseProductVersion());
            result.put("driverName", metaData.getDriverName());
            result.put("driverVersion", metaData.getDriverVersion());
            result.put("identifierQuoteString", metaData.getIdentifierQuoteString());
            result.put("userName", metaData.getUserName());
            return result;
        } catch (SQLException | DatabaseException e) {
            // Both a missing connection and a driver error reach the admin API as
            // MirrorSyncException.
            throw new MirrorSyncException("Could not read the metadata of " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks that each table of this side of the configuration exists, and has the key, timestamp,
     * write-back and data columns the configuration names.
     *
     * @throws MirrorSyncException naming the first table or column that is missing
     */
    @Override
    public void validateConfiguration(MirrorConfig mirrorConfig, @Nullable EnumSet<ValidationParam> expectedParams, boolean hub) throws MirrorSyncException {
        // The superclass checks run first; only if they pass are the tables looked up here.
        super.validateConfiguration(mirrorConfig, expectedParams, hub);
        // Only the tables on this database's side are checked: the hub tables when this is the
        // hub, otherwise the spoke tables.
        for (TableConfig tableConfig : hub ? mirrorConfig.getHubTables() : mirrorConfig.getSpokeTables()) {
            final TableInfo tableInfo;
            try {
                // Each table is read separately, so the first missing table stops the check before
                // later tables are read.
                tableInfo = getTableDetail(tableConfig.getTableName());
            } catch (NoSuchTableException e) {
                throw new MirrorSyncException(e.getMessage(), e);
            } catch (DatabaseException e) {
                throw new MirrorSyncException(e.getMessage(), e);
            }
            // A copy, so adding the key and timestamp columns does not change the list the table
            // configuration holds.
            final List<ColumnInfo> configured = new ArrayList<>(tableConfig.getDataColumns());
            for (ColumnInfo column : new ColumnInfo[] {tableConfig.getPrimaryKey1(), tableConfig.getPrimaryKey2(), tableConfig.getModTimeColumn(),
                    tableConfig.getCreationTimestampColumn(), tableConfig.getWriteback()}) {
                // Optional columns the configuration leaves unset are null and are skipped. A
                // configured column that is also a data column is simply checked twice.
                if (column != null) {
                    configured.add(column);
                }
            }
            for (ColumnInfo column : configured) {
                // The second argument to getColumnWithName is passed as true for every lookup; the
                // first configured column that finds no match ends the check with its name in the
                // message.
                if (tableInfo.getColumnWithName(column.getName(), true).isEmpty()) {
                    throw new MirrorSyncException("Table '" + tableConfig.getTableName() + "' in " + getDescription() + " has no column named '" + column.getName() + "'.");
                }
            }
        }
    }

    /**
     * Counts the records that the table configuration reads: those its custom filter lets
     * through for the connected user, modified at or after the given time if the table has a
     * modification timestamp.
     *
     * @param modTime the earliest modification time, or null for all records
     */
    public int runExampleQuery(TableConfig tableConfig, @Nullable Date modTime) throws MirrorSyncException {
        try {
            final Connection connection = connection();
            // The quote string comes from the driver through getIdQuoteString, so a subclass
            // override also applies to this query.
            final String quote = getIdQuoteString(connection.getMetaData());
            final StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(quoteIdentifier(quote, tableConfig, null, null));
            // The custom filter may use the connected user's name and token; getUserInfo must
            // already be set, as it is by the sync establishConnection.
            SqlSyncHelper.appendCustomFilter_default(sql, tableConfig, getUserInfo().username, getUserInfo().usertoken);
            // A time given for a table without a modification timestamp is ignored and all records
            // are counted.
            final boolean filterByTime = modTime != null && tableConfig.getModTimeColumn() != null;
            if (filterByTime) {
                // The joining keyword comes from SqlSyncHelper for this table configuration, so
                // the time condition joins onto whatever the filter step has added.
                sql.append(' ').append(SqlSyncHelper.searchQualifierKeyword(tableConfig)).append(' ')
                        .append(quoteIdentifier(quote, tableConfig, tableConfig.getModTimeColumn().getName(), null)).append(" >= ?");
            }
            log.info("Example query for " + tableConfig + " in " + getDescription() + ": " + sql);
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                if (filterByTime) {
                    // The Date's milliseconds become a JDBC Timestamp bound to the only
                    // placeholder, so the value is never placed in the SQL text.
                    statement.setTimestamp(1, new Timestamp(modTime.getTime()));
                }
                try (ResultSet rs = statement.executeQuery()) {
                    // COUNT(*) always returns one row, so the single next() moves to it.
                    rs.next();
                    return rs.getInt(1);
                }
            }
        } catch (SQLException | DatabaseException e) {
            // Connection, SQL and driver errors all come back as MirrorSyncException naming the
            // table.
            throw new MirrorSyncException("The query for table '" + tableConfig.getTableName() + "' failed in " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // SQL generation and DDL

    /**
     * Quotes a table, a column, or a column of a table.
     *
     * @param tableConfig the table, or null for a column alone
     * @param fieldName   the column, or null for the table alone
     * @param repetition  the 0-based repetition of a FileMaker repeating field, or null
     */
    public String quoteIdentifier(@NotNull String quoteString, @Nullable TableConfig tableConfig, @Nullable String fieldName, @Nullable Integer repetition) {
        // Schema and table are dropped together when tableConfig is null, so a lone column is
        // quoted without a prefix; a null fieldName quotes the table alone.
        final String result = JDBCUtils.quoteIdentifier(quoteString, tableConfig == null ? null : getProperties().getSchema(), tableConfig == null ? null : tableConfig.getTableName(), fieldName);
        // The 0-based repetition becomes a 1-based subscript after the quoted name. For example,
        // repetition 0 gives the quoted name followed by "[1]".
        return repetition == null ? result : result + "[" + (repetition + 1) + "]";
    }

    /**
     * @return the string that quotes identifiers in this database
     */
    @NotNull
    protected String getIdQuoteString(DatabaseMetaData metaData) throws SQLException {
        // Subclasses override this where the driver's answer differs from what their SQL needs; a
        // driver that does not quote reports a single space.
        return metaData.getIdentifierQuoteString();
    }

    @NotNull
    protected String tablenameQuotedForSqlGeneration(TableConfig table, String idQuoteString) {
        // Qualifies the table with the configured schema; all DDL that createTableSQL builds names
        // tables through this.
        return JDBCUtils.quoteIdentifier(idQuoteString, getProperties().getSchema(), table.getTableName(), null);
    }

    protected String dropTableConditional(TableConfig table, String idQuoteString) {
        // IF EXISTS lets the script run against a database that does not have the table yet; a
        // database without that syntax overrides this.
        return "DROP TABLE IF EXISTS " + tablenameQuotedForSqlGeneration(table, idQuoteString);
    }

    /**
     * @param tableIndex the 1-based position of the table among those the SQL creates
     * @return the statement that drops the sequence that fills the table's key, or null if the
     * database needs none
     */
    @Nullable
    protected String dropSequence(TableConfig table, int tableIndex) {
        // Null means no statement, and createTableSQL then adds nothing before dropping the table.
        return null;
    }

    protected String addModstampIndex(TableConfig table, String modstampName, String idQuoteString) {
        // The index is named from the table and column joined by an underscore. For example, table
        // Orders and column modified give an index named Orders_modified, quoted with the same
        // string.
        return "CREATE INDEX " + JDBCUtils.quoteIdentifier(idQuoteString, null, table.getTableName() + "_" + modstampName, null) + " ON "
                + tablenameQuotedForSqlGeneration(table, idQuoteString) + " (" + JDBCUtils.quoteIdentifier(idQuoteString, null, modstampName, null) + ")";
    }

    /**
     * @param tableIndex the 1-based position of the table among those the SQL creates
     * @return SQL that keeps the modification timestamp up to date, such as a trigger, or null if
     * the column definition already does
     */
    @Nullable
    protected String modificationSql(String columnName, TableConfig table, String pkName, String idQuoteString, int tableIndex) {
        // Called only for a table with a modification timestamp; the key column name passed in is
        // null when the table has no first key.
        return null;
    }

    /**
     * Appends a column definition: the quoted name, the type of {@link #sqlTypeName}, the time of
     * the insert as the default of a creation timestamp, and NOT NULL for a required column. A text or binary column without a size gets the largest size the
     * database reports for its type. Subclasses append what their database needs after it.
     *
     * @param sqlTrailing         SQL to run after the table is created, such as triggers
     * @param multipleKeys        whether the table's primary key has two columns
     * @param uuid                whether the key holds generated UUIDs
     * @param autoAssignedId      whether the database numbers the key
     * @param dataTypeToPrecision the largest size of each java.sql.Types type in this database
     */
    protected void appendFieldCreationClause(StringBuilder sql, StringBuilder sqlTrailing, TableConfig tableConfig, String fieldName,
            int dataType, @Nullable Integer columnSize, @Nullable Integer decimalDigits, boolean required, boolean isPrimaryKey, boolean multipleKeys, boolean uuid,
            boolean modStamp, boolean createStamp, boolean caseSensitive, boolean autoAssignedId, String quoteIdentifier, Map<Integer, Integer> dataTypeToPrecision) {
        // A missing or zero size is filled in only for fixed and variable text and binary types.
        // Other types keep the null, and sqlTypeName then writes no size or a default.
        if (columnSize == null || columnSize <= 0) {
            switch (dataType) {
                // If the type info had no row for this type, get returns null, and sqlTypeName
                // falls back to 1 for CHAR or 255 for the others.
                case Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.NVARCHAR, Types.BINARY, Types.VARBINARY -> columnSize = dataTypeToPrecision.get(dataType);
                default -> {
                }
            }
        }
        sql.append(JDBCUtils.quoteIdentifier(quoteIdentifier, null, fieldName, null)).append(' ')
                .append(sqlTypeName(dataType, columnSize, decimalDigits, isPrimaryKey, modStamp || createStamp));
        if (createStamp) {
            // Only the creation timestamp gets a default here; keeping the modification timestamp
            // current is left to modificationSql or a subclass.
            sql.append(" DEFAULT CURRENT_TIMESTAMP");
        }
        if (required) {
            sql.append(" NOT NULL");
        }
    }

    /**
     * @param type       the java.sql.Types code
     * @param precision  the size of text and binary types, or the digits of a decimal
     * @param scale      the digits after the decimal point
     * @param primaryKey whether the column is a primary key
     * @param modstamp   whether the column is the modification or creation timestamp
     * @return the name of the type, with its size where the type takes one
     * @throws IllegalArgumentException if the type has no SQL name
     */
    protected String sqlTypeName(int type, @Nullable Integer precision, @Nullable Integer scale, boolean primaryKey, boolean modstamp) {
        // A precision of zero or less counts as none. For example, VARCHAR with precision 0
        // becomes VARCHAR(255), and CHAR becomes CHAR(1).
        final boolean hasPrecision = precision != null && precision > 0;
        switch (type) {
            case Types.CHAR:
            case Types.NCHAR:
                return "CHAR(" + (hasPrecision ? precision : 1) + ")";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return "VARCHAR(" + (hasPrecision ? precision : 255) + ")";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                // A long text key becomes VARCHAR(255), because many databases cannot use an
                // unbounded TEXT column in a primary key.
                return primaryKey ? "VARCHAR(255)" : "TEXT";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.DECIMAL:
            case Types.NUMERIC:
                // The scale is added only if positive. For example, precision 10 with scale 2
                // gives DECIMAL(10,2), with scale 0 gives DECIMAL(10), and with no precision gives
                // plain DECIMAL.
                return "DECIMAL" + (hasPrecision ? "(" + precision + (scale != null && scale > 0 ? "," + scale : "") + ")" : "");
            case Types.REAL:
                return "REAL";
            case Types.FLOAT:
            case Types.DOUBLE:
                // FLOAT and DOUBLE both map to the standard double-precision type, and REAL keeps
                // single precision.
                return "DOUBLE PRECISION";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                // The time-zone variants lose their zone in the generic names, so TIME and
                // TIMESTAMP are emitted either way.
                return "TIME";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            case Types.BINARY:
                return "BINARY(" + (hasPrecision ? precision : 255) + ")";
            case Types.VARBINARY:
                return "VARBINARY(" + (hasPrecision ? precision : 255) + ")";
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "BLOB";
            default:
                // Types such as ARRAY, OTHER or JAVA_OBJECT land here; createTableSQL catches this
                // and reports it as MirrorSyncException.
                throw new IllegalArgumentException("Unknown type code for SQL type name lookup: " + type);
        }
    }

    /**
     * Generates the SQL that creates the given tables in this database: for each table, the
     * statements that drop it if it exists, the CREATE TABLE with its keys, timestamps,
     * write-back and data columns, an index on the modification timestamp and whatever keeps that
     * timestamp and the keys up to date. Statements are separated by blank lines, as
     * {@link #executeSql} expects.
     */
    public String createTableSQL(List<TableConfig> tableConfigs) throws MirrorSyncException {
        try {
            final DatabaseMetaData metaData = connection().getMetaData();
            final String quote = getIdQuoteString(metaData);
            // The largest size per java.sql.Types code, used by appendFieldCreationClause for text
            // and binary columns given no size.
            final Map<Integer, Integer> dataTypeToPrecision = new HashMap<>();
            try (ResultSet rs = metaData.getTypeInfo()) {
                while (rs.next()) {
                    // Several native types can share one JDBC code, for example VARCHAR and a
                    // national variant. putIfAbsent keeps the first row the driver reports for
                    // each code.
                    dataTypeToPrecision.putIfAbsent(rs.getInt("DATA_TYPE"), rs.getInt("PRECISION"));
                }
            }
            final StringBuilder result = new StringBuilder();
            int tableIndex = 0;
            for (TableConfig table : tableConfigs) {
                // Incremented before use, so the first table is 1, matching the 1-based tableIndex
                // that dropSequence and modificationSql receive.
                tableIndex++;
                final ColumnInfo pk1 = table.getPrimaryKey1();
                final ColumnInfo pk2 = table.getPrimaryKey2();
                final ColumnInfo modstamp = table.getModTimeColumn();
                final ColumnInfo creationStamp = table.getCreationTimestampColumn();
                final LinkedHashMap<String, ColumnInfo> columns = new LinkedHashMap<>();
                // Insertion order fixes the column order: keys, then data columns, then
                // write-back, creation and modification timestamps. putIfAbsent keeps a column
                // that is configured in two roles once, at its first place.
                for (ColumnInfo column : new ColumnInfo[] {pk1, pk2}) {
                    if (column != null) {
                        columns.putIfAbsent(column.getName(), column);
                    }
                }
                for (ColumnInfo column : table.getDataColumns()) {
                    columns.putIfAbsent(column.getName(), column);
                }
                for (ColumnInfo column : new ColumnInfo[] {table.getWriteback(), creationStamp, modstamp}) {
                    if (column != null) {
                        columns.putIfAbsent(column.getName(), column);
                    }
                }
                // Only the second key decides, so a configuration with pk2 but no pk1 still counts
                // as a two-column key.
                final boolean multipleKeys = pk2 != null;

                // The sequence is dropped before the table, so a database that fills keys from a
                // sequence starts the new table with a fresh one.
                final String dropSequence = dropSequence(table, tableIndex);
                if (dropSequence != null) {
                    result.append(dropSequence).append("\n\n");
                }
                result.append(dropTableConditional(table, quote)).append("\n\n");

                final StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tablenameQuotedForSqlGeneration(table, quote)).append(" (");
                final StringBuilder sqlTrailing = new StringBuilder();
                String delimiter = "\n  ";
                for (ColumnInfo column : columns.values()) {
                    final String name = column.getName();
                    final boolean isPrimaryKey = (pk1 != null && name.equals(pk1.getName())) || (pk2 != null && name.equals(pk2.getName()));
                    final boolean isModstamp = modstamp != null && name.equals(modstamp.getName());
                    final boolean isCreationStamp = creationStamp != null && name.equals(creationStamp.getName());
                    // Timestamp columns are always created as TIMESTAMP, whatever type their
                    // ColumnInfo carries.
                    final int dataType = isModstamp || isCreationStamp ? Types.TIMESTAMP : column.getDataType();
                    // The database numbers the key only when it is the single key, the table does
                    // not use UUIDs, and the type is numeric. For example, an INTEGER id in a
                    // one-key table qualifies, while the same id in a two-column key does not.
                    final boolean autoAssignedId = isPrimaryKey && !multipleKeys && !table.isUUID() && JDBCUtils.isNumber(dataType);
                    // A text key that the database does not number is marked as a UUID, so a
                    // subclass can give it a generated default.
                    final boolean uuid = isPrimaryKey && !autoAssignedId && JDBCUtils.isText(dataType);
                    sql.append(delimiter);
                    // The first column follows "(" with a newline and indent, and every later one
                    // with a comma before the newline, so no trailing comma is left before ")".
                    delimiter = ",\n  ";
                    // Key columns are always required; other columns are required only if their
                    // ColumnInfo is not nullable. The column's precision is passed as
                    // decimalDigits.
                    appendFieldCreationClause(sql, sqlTrailing, table, name, dataType, column.getSize(), column.getPrecision(), isPrimaryKey || !column.isNullable(),
                            isPrimaryKey, multipleKeys, uuid, isModstamp, isCreationStamp, column.isCaseSensitive(), autoAssignedId, quote, dataTypeToPrecision);
                }
                if (multipleKeys) {
                    // A two-column key is declared as a table constraint after the columns. The
                    // base appendFieldCreationClause adds no key clause for a single key, leaving
                    // that to subclasses.
                    sql.append(delimiter).append("PRIMARY KEY (").append(JDBCUtils.quoteIdentifier(quote, null, pk1.getName(), null)).append(", ")
                            .append(JDBCUtils.quoteIdentifier(quote, null, pk2.getName(), null)).append(')');
                }
                sql.append("\n)");
                result.append(sql).append("\n\n");
                if (modstamp != null) {
                    result.append(addModstampIndex(table, modstamp.getName(), quote)).append("\n\n");
                    // The trigger or other SQL comes after the index, so the table and index exist
                    // before anything that refers to them.
                    final String modificationSql = modificationSql(modstamp.getName(), table, pk1 == null ? null : pk1.getName(), quote, tableIndex);
                    if (modificationSql != null) {
                        result.append(modificationSql).append("\n\n");
                    }
                }
                // SQL that appendFieldCreationClause put aside for after the table, such as
                // triggers, follows the table's other statements.
                if (sqlTrailing.length() > 0) {
                    result.append(sqlTrailing).append("\n\n");
                }
            }
            // trim removes the final blank-line separator, so executeSql finds no empty trailing
            // statement.
            return result.toString().trim();
        } catch (SQLException | DatabaseException | IllegalArgumentException e) {
            // IllegalArgumentException is caught too, because sqlTypeName throws it for a type it
            // cannot name.
            throw new MirrorSyncException("Could not generate the SQL for tables " + tableConfigs + " in " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs SQL statements separated by blank lines, each as {@link #processSqlString} leaves it,
     * on the write connection; the first that fails ends the run, but for a DROP, which may find nothing to drop
     * (Oracle's table script drops its sequence and table without checking that they exist).
     */
    public void executeSql(String sql) throws MirrorSyncException {
        // Kept outside the loop so the error message can show the statement that failed.
        String current = null;
        // One Statement on the write connection runs every chunk in order; it is closed when the
        // run ends or fails.
        try (Statement statement = getWriteConnection().createStatement()) {
            // The pattern splits at a blank line, including one holding only spaces or tabs, so a
            // single statement may span several lines as long as none is blank.
            for (String chunk : sql.split("\\n\\s*\\n")) {
                current = processSqlString(chunk.trim());
                // Empty chunks, such as those from several blank lines in a row, are skipped
                // instead of being sent to the driver.
                if (current.isEmpty()) {
                    continue;
                }
                log.info("Executing SQL in " + getDescription() + ":\n" + current);
                try {
                    statement.execute(current);
                } catch (SQLException e) {
                    // The check ignores case and needs "DROP " with its space at the very start,
                    // so only a failed DROP is logged and passed over.
                    if (!current.regionMatches(true, 0, "DROP ", 0, 5)) {
                        throw e;
                    }
                    log.info("Nothing dropped: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            // A failed statement stops the run. Statements already executed stay as they are;
            // nothing here rolls them back.
            throw new MirrorSyncException("Could not execute SQL in " + getDescription() + ": " + e.getMessage() + "\nSQL: " + current, e);
        }
    }

    /**
     * @param eachLine one statement of SQL given to {@link #executeSql}
     * @return the statement as the database runs it; as given by default
     */
    protected String processSqlString(String eachLine) {
        // Subclasses override this to change each statement before it runs, such as removing what
        // their driver does not accept.
        return eachLine;
    }

    /**
     * Adds a timestamp column to an existing table.
     *
     * @param modification true for a modification timestamp, false for a creation timestamp
     */
    public abstract void createTimestamp(String tableName, String columnName, boolean modification) throws MirrorSyncException;

    /**
     * Makes a column the primary key of an existing table.
     *
     * @param isAutoCreated true to add the column, filled with generated UUIDs for the existing
     *                      records and for new ones ({@link #createPrimaryKeyUUID}); false to make
     *                      an existing column the key
     */
    public void createPrimaryKey(String tableName, String columnName, boolean isAutoCreated) throws MirrorSyncException {
        try {
            // Schema changes go through the write connection, which is opened here if this is its
            // first use.
            final Connection connection = getWriteConnection();
            final String quote = getIdQuoteString(connection.getMetaData());
            try (Statement stmt = connection.createStatement()) {
                if (isAutoCreated) {
                    createPrimaryKeyUUID(tableName, columnName, stmt);
                } else {
                    // Plain ALTER TABLE ... ADD PRIMARY KEY; it fails if the column holds
                    // duplicate values or nulls, and the driver's message comes back in the
                    // MirrorSyncException.
                    stmt.execute("ALTER TABLE " + JDBCUtils.quoteIdentifier(quote, getProperties().getSchema(), tableName, null) + " ADD PRIMARY KEY (" + JDBCUtils.quoteIdentifier(quote, null, columnName, null) + ")");
                }
            }
            // Logged only after the statement has run without error.
            log.info("Created primary key " + columnName + " in table " + tableName + " of " + getDescription());
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not make '" + columnName + "' the primary key of table '" + tableName + "' in " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Adds a primary key column filled with UUIDs, for the existing records and for new ones.
     *
     * @throws SQLException if the column cannot be added; by default, since generic SQL has no
     *                      way to fill it
     */
    protected void createPrimaryKeyUUID(String tableName, String columnName, Statement stmt) throws SQLException {
        // SQLFeatureNotSupportedException is a SQLException, so createPrimaryKey reports it as
        // MirrorSyncException naming the table and column.
        throw new SQLFeatureNotSupportedException(getProperties().getName() + " cannot add a primary key column filled with UUIDs; add the key to table '" + tableName + "' yourself");
    }

    @Override
    public String toString() {
        // Uses the concrete subclass name, so log lines show which kind of database is meant.
        return getClass().getSimpleName() + "{" + getDescription() + "}";
    }
}
