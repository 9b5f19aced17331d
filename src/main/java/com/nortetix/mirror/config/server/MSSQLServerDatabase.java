/*
 * Adapts the generic SQL database layer to Microsoft SQL Server. It quotes tables and columns with
 * square brackets, maps JDBC types to T-SQL names, and strips the parentheses SQL Server puts
 * around column defaults. It also emits T-SQL for conditional drops, indexes, primary-key defaults
 * and a timestamp update trigger. On the first establishConnection it measures how far the
 * database clock is from the local clock and keeps that offset for getTimeOffset. Connections
 * themselves come from the superclass, while an MSSQLServerInfo built from the same properties
 * describes the server.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.database.JDBCUtils;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.OperationsSummary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Database connection to an MS SQL server database.
 */
public class MSSQLServerDatabase extends MirrorSyncSqlDatabase {

    private final MSSQLServerInfo serverInfo;
    /**
     * Null until the first successful establishConnection; after that it is never recomputed for
     * this instance.
     */
    private Long timeOffset;

    public MSSQLServerDatabase(final SqlProperties properties) {
        super(properties);
        serverInfo = new MSSQLServerInfo(properties);
    }

    public SqlServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public long getTimeOffset() {
        return timeOffset;
    }

    @Override
    public void establishConnection(final MirrorConfig mainConfig, final boolean hub, final MirrorSyncDatabase hubDatabase, @NotNull final UserInfo userInfo, final OperationsSummary operationsSummary, boolean forSync) throws DatabaseException {
        super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, forSync);
        // The connection must already be open from the superclass call above, because the clock
        // query runs on getReadConnection.
        if (timeOffset == null) {
            try (PreparedStatement callServer = getReadConnection().prepareStatement("SELECT GETDATE()");
                 ResultSet rs = callServer.executeQuery()) {
                rs.next();
                // Worked example: the database returns 10:00:05.000 while the local clock reads
                // 10:00:00.000, so timeOffset is 5000 ms. A database clock behind the local one
                // gives a negative offset. Query latency is included in the difference.
                long databaseTimeMillis = rs.getTimestamp(1).getTime();
                long mirrorsyncTimeMillis = System.currentTimeMillis();
                timeOffset = databaseTimeMillis - mirrorsyncTimeMillis;
            } catch (SQLException e) {
                throw new DatabaseException("Could not determine the current time for the MS SQL database", e);
            }
        }
    }

    @Override
    public boolean isTimeZoneAware() {
        return true;
    }

    @NotNull
    @Override
    protected String tablenameQuotedForSqlGeneration(final TableConfig table, final String idQuoteString) {
        final String schema = getProperties().getSchema();
        // Schema "dbo" and table "Orders" give [dbo].[Orders]; an empty or null schema gives just
        // [Orders]. Brackets are used whatever idQuoteString holds.
        @NotNull String s = (StringUtils.nonEmpty(schema) ? "[" + schema + "]." : "") + "[" + table.getTableName() + "]";
        return s;
    }

    @Override
    protected ColumnInfo createColumn(AutoEnter autoEnter, boolean isAutoIncrement, String columnName, int datatype, int size, int decimalDigits, @Nullable String defaultValue, boolean isWriteable, boolean isGlobal, int maxRepetitions, boolean isSummary, boolean isNullable, boolean isIndexed, boolean caseSensitive, @Nullable String typeName) {
        // MSSQL wraps number defaults in double-parentheses and text defaults in parentheses-and-single-quotes
        boolean isNumberInParentheses = JDBCUtils.isNumber(datatype) && (defaultValue != null && defaultValue.startsWith("((") && defaultValue.endsWith("))"));
        boolean isTextInParentheses = JDBCUtils.isText(datatype) && (defaultValue != null && defaultValue.startsWith("('") && defaultValue.endsWith("')"));
        if (isNumberInParentheses || isTextInParentheses) {
            // Defaults of any other shape, such as a function call in single parentheses, pass
            // through unchanged.
            defaultValue = defaultValue.substring(2, defaultValue.length() - 2);
        }
        return super.createColumn(autoEnter, isAutoIncrement, columnName, datatype, size, decimalDigits, defaultValue, isWriteable, isGlobal, maxRepetitions, isSummary, isNullable, isIndexed, caseSensitive, typeName);
    }

    @Override
    protected String sqlTypeName(final int type, @Nullable final Integer precision, @Nullable final Integer scale, final boolean primaryKey, boolean modstamp) {
        String precisionClause = (precision == null || precision == 0) ? "" : "(" + precision + ")";
        String s;
        // Only these five JDBC types get SQL Server-specific names; for example Types.DOUBLE
        // becomes FLOAT and Types.BLOB becomes VARBINARY(max). All others use the superclass
        // mapping.
        switch (type) {
            case Types.LONGNVARCHAR:
                s = "NTEXT";
                break;
            case Types.LONGVARCHAR:
                s = "TEXT";
                break;
            case Types.DOUBLE:
                s = "FLOAT";
                break;
            case Types.TIMESTAMP:
                s = "DATETIME2";
                break;
            case Types.BLOB:
                s = "VARBINARY(max)";
                break;
            default:
                s = super.sqlTypeName(type, precision, scale, primaryKey, modstamp);
                break;
        }
        return s;
    }

    @Override
    protected String dropTableConditional(final TableConfig table, final String idQuoteString) {
        // type N'U' limits the existence check to user tables, so the DROP runs only when a user
        // table with this bracketed name exists.
        return "IF EXISTS (SELECT * FROM sys.objects WHERE object_id = OBJECT_ID(N'" + tablenameQuotedForSqlGeneration(table, idQuoteString) + "') AND type in (N'U'))" +
                " DROP TABLE " + tablenameQuotedForSqlGeneration(table, idQuoteString);
    }

    @Override
    protected String addModstampIndex(final TableConfig table, final String modstampName, final String idQuoteString) {
        // The index name is always modstamp; uniqueness is per table in SQL Server, so each table
        // can have one of these.
        return "CREATE INDEX modstamp ON " + tablenameQuotedForSqlGeneration(table, idQuoteString) + " (" + "[" + modstampName + "]" + ")";
    }

    @Override
    protected void appendFieldCreationClause(final StringBuilder sql, final StringBuilder sqlTrailing, final TableConfig tableConfig, final String columnName, final int sqlType, @Nullable final Integer columnSize, @Nullable final Integer precision, final boolean nullsProhibited, final boolean isPrimaryKey,
                                             final boolean isCompositeKeys, boolean isUuid, final boolean modstamp, final boolean creationstamp, final boolean isCaseSensitive, final boolean autoIncrement, final String idQuoteString, final Map<Integer, Integer> dataTypeToPrecision) {
        // The column name is bracketed here and an empty quote string is passed, so the superclass
        // does not add a second layer of quoting.
        super.appendFieldCreationClause(sql, sqlTrailing, tableConfig, "[" + columnName + "]", sqlType, columnSize, precision, nullsProhibited, isPrimaryKey, isCompositeKeys, isUuid, modstamp, creationstamp, isCaseSensitive, autoIncrement, "", dataTypeToPrecision);
        if (isPrimaryKey) {
            sql.append(" PRIMARY KEY");
            // An auto-increment key becomes an identity starting at 1 and stepping by 1. Any other
            // key defaults to newid(), so the server generates a GUID when the insert omits the
            // key.
            if (autoIncrement) {
                sql.append(" IDENTITY (1, 1)");
            } else {
                sql.append(" DEFAULT newid()");
            }
        }
        if (modstamp) {
            // GETDATE() fills the modification stamp on insert only; keeping it current on update
            // needs the trigger from modificationSql.
            sql.append(" DEFAULT GETDATE()");
        }
    }

    /**
     * MSSQL does not support batch inserts with generated keys.
     */
    @Override
    public boolean isBatchInsertSupportedWithGetGeneratedKeys() {
        return false;
    }

    @Override
    public void createTimestamp(String columnName, String tableName, boolean modification) {
        // Always throws, since only newly created tables get the timestamp default plus trigger;
        // existing tables are left for the user to change.
        throw new UnsupportedOperationException("MS-SQL does not have built-in support for modification timestamp. MirrorSync can set this up when you are creating new MS-SQL tables, but it cannot modify an existing table. You will need to add the modification timestamp manually using an update trigger, or switch to a different database.");
    }

    /**
     * Update trigger that sets the modification timestamp column.
     */
    @Override
    protected String modificationSql(String columnName, TableConfig table, String pkName, final String idQuoteString, int tableIndex) {
        String schemaPrefix = StringUtils.isEmpty(getProperties().getSchema()) ? "" : "[" + getProperties().getSchema() + "].";
        // A random UUID in the trigger name means each call yields a distinct trigger name. The
        // trigger joins the Inserted rows to the table on the primary key and stamps only the
        // updated rows.
        return "CREATE TRIGGER " + schemaPrefix + "[MirrorSyncTrigger_" + UUID.randomUUID() + "]\n" +
                "ON " + schemaPrefix + "[" + table.getTableName() + "]\n" +
                "AFTER UPDATE\n" +
                "AS\n" +
                "SET NOCOUNT ON\n" +
                "UPDATE " + schemaPrefix + "[" + table.getTableName() + "]\n" +
                "SET [" + columnName + "] = getdate()\n" +
                "FROM Inserted i\n" +
                "WHERE i.[" + pkName + "] = " + schemaPrefix + "[" + table.getTableName() + "].[" + pkName + "]";
    }

    @Override
    public String quoteIdentifier(@NotNull final String quoteString, @Nullable final TableConfig tableConfig, @Nullable final String fieldName, final Integer repetition) {
        final String schema = getProperties().getSchema();
        final StringBuilder sb = new StringBuilder();
        // The table part is always bracketed, while the field uses the caller's quoteString.
        // Schema "dbo", table "T", field "F" and quote string " give [dbo].[T]."F". With a null
        // table only the quoted field is returned, and with both null the result is empty.
        if (tableConfig != null) {
            if (StringUtils.nonEmpty(schema)) {
                sb.append("[" + schema + "].");
            }
            sb.append("[" + tableConfig.getTableName() + "]");
            if (fieldName != null) {
                sb.append('.');
            }
        }
        if (fieldName != null) {
            sb.append(quoteString + fieldName + quoteString);
        }
        return sb.toString();
    }
}
