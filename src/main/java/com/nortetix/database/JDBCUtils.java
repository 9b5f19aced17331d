/*
 * Static JDBC helpers: quoting identifiers, dumping a result set as tab-separated text,
 * classifying java.sql.Types codes and inserting a placeholder record. insertEmptyRecord reads the
 * table's column metadata. Each column that rejects nulls and has neither a default nor an
 * automatic value gets a random value from randomValueForType, written as a SQL literal by
 * literalFor. The insert asks for generated keys, which is the input fetchFullRowAfterUpdate turns
 * into the full new row.
 */
package com.nortetix.database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Only static methods, and no state is kept between calls.
 */
public class JDBCUtils {
    private static final Logger log = Logger.getLogger(JDBCUtils.class.getName());

    /**
     * Closes the result set, logging instead of throwing a failure. Null is ignored.
     */
    public static void closeQuietly(@Nullable ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // Logged at FINE rather than thrown, so a close failure during cleanup does not
                // replace an exception already under way.
                log.log(Level.FINE, "Could not close result set", e);
            }
        }
    }

    /**
     * Joins the non-null parts (an empty schema counts as none) with '.' and wraps each in the quote string, doubling quote
     * characters inside a name. For example, quote '"', schema "dbo" and table "My Table" give
     * {@code "dbo"."My Table"}. A quote string of " " (the driver's way of saying it does not
     * quote) or null leaves the names as they are.
     */
    public static String quoteIdentifier(@Nullable String quoteString, @Nullable String schema, @Nullable String table, @Nullable String column) {
        StringBuilder result = new StringBuilder();
        // An empty schema is turned into null here, so it is skipped rather than written as an
        // empty quoted name.
        for (String part : new String[] {schema == null || schema.isEmpty() ? null : schema, table, column}) {
            if (part == null) {
                continue;
            }
            if (result.length() > 0) {
                result.append('.');
            }
            // isBlank covers the single-space quote string, and an empty quote string also leaves
            // names unquoted.
            if (quoteString == null || quoteString.isBlank()) {
                result.append(part);
            } else {
                // Quote characters inside a name are doubled: with the quote '"', the name a"b
                // becomes "a""b".
                result.append(quoteString).append(part.replace(quoteString, quoteString + quoteString)).append(quoteString);
            }
        }
        return result.toString();
    }

    /**
     * Appends the column labels and then each remaining row, values separated by tabs and rows by
     * newlines.
     *
     * @param closeWhenDone whether to close the result set afterwards
     */
    public static void dumpResultSet(ResultSet resultSet, StringBuilder sb, boolean closeWhenDone) throws SQLException {
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            for (int n = 1; n <= columnCount; n++) {
                // A tab goes before every column but the first, so no line starts or ends with a
                // tab.
                sb.append(n > 1 ? "\t" : "").append(metaData.getColumnLabel(n));
            }
            sb.append('\n');
            // Starts from the cursor's current position, so rows the caller has already read are
            // not dumped.
            while (resultSet.next()) {
                for (int n = 1; n <= columnCount; n++) {
                    // Values go through StringBuilder.append, so SQL NULL prints as "null".
                    sb.append(n > 1 ? "\t" : "").append(resultSet.getObject(n));
                }
                sb.append('\n');
            }
        } finally {
            // In finally, so the result set is closed even when a read fails, if the caller asked
            // for that.
            if (closeWhenDone) {
                resultSet.close();
            }
        }
    }

    /**
     * @return whether the java.sql.Types code is a numeric type
     */
    public static boolean isNumber(int sqlType) {
        return switch (sqlType) {
            // BIT counts as numeric here, but BOOLEAN does not.
            case Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.REAL, Types.DOUBLE,
                 Types.NUMERIC, Types.DECIMAL -> true;
            default -> false;
        };
    }

    /**
     * @return whether the java.sql.Types code is a character type
     */
    public static boolean isText(int sqlType) {
        return switch (sqlType) {
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CLOB,
                 Types.NCLOB -> true;
            default -> false;
        };
    }

    /**
     * A random value of the java.sql.Types type: a short random text, a number in the range of even
     * the smallest integer column, the current date, time or timestamp, or a boolean.
     *
     * @return null for a type with no such value (binary, arrays, ...)
     */
    @Nullable
    public static Object randomValueForType(int sqlType) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long now = System.currentTimeMillis();
        return switch (sqlType) {
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CLOB,
                 Types.NCLOB -> UUID.randomUUID().toString().substring(0, 8);
            // Gives 1 to 127, which fits even a signed TINYINT, so the value is valid for every
            // integer width.
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> random.nextInt(1, 128);
            // An unscaled value from 1 to 9999 with scale 2 gives 0.01 to 99.99. For example, 1234
            // becomes 12.34.
            case Types.FLOAT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> BigDecimal.valueOf(random.nextInt(1, 10_000), 2);
            case Types.DATE -> new java.sql.Date(now);
            case Types.TIME -> new Time(now);
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> new Timestamp(now);
            // BIT gets a boolean here, although isNumber counts BIT as numeric.
            case Types.BIT, Types.BOOLEAN -> random.nextBoolean();
            default -> null;
        };
    }

    /**
     * Inserts a record that receives only the table's default and auto-entered values. The keys are
     * then in {@code statement.getGeneratedKeys()}.
     */
    public static void insertEmptyRecord(Statement statement, @Nullable String catalog, String tableName) throws SQLException {
        // The names of the filled columns go into a set that is then discarded.
        insertEmptyRecord(statement, catalog, tableName, new HashSet<>());
    }

    /**
     * Inserts a record that receives only the table's default and auto-entered values. Columns that
     * may not be null and have neither a default nor automatic value get a random value (see
     * {@link #randomValueForType}); their names are added to {@code requiredNonAutoEntryFields}. The
     * keys are then in {@code statement.getGeneratedKeys()}.
     */
    public static void insertEmptyRecord(Statement statement, @Nullable String catalog, String tableName, Set<String> requiredNonAutoEntryFields) throws SQLException {
        DatabaseMetaData metaData = statement.getConnection().getMetaData();
        String quote = metaData.getIdentifierQuoteString();
        List<String> columnNames = new ArrayList<>();
        List<String> literals = new ArrayList<>();
        // The null schema pattern matches any schema and "%" selects every column. tableName is
        // passed as a pattern too, so any _ or % in it acts as a wildcard.
        try (ResultSet columns = metaData.getColumns(catalog, null, tableName, "%")) {
            while (columns.next()) {
                // A column needs a value only if it rejects nulls, has no default, and is neither
                // auto-increment nor generated. The flags are compared with "YES" because these
                // metadata columns hold YES, NO or an empty string.
                boolean required = columns.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls && columns.getString("COLUMN_DEF") == null
                                   && !"YES".equals(columns.getString("IS_AUTOINCREMENT")) && !"YES".equals(columns.getString("IS_GENERATEDCOLUMN"));
                if (required) {
                    Object value = randomValueForType(columns.getInt("DATA_TYPE"));
                    // Types with no random value, such as binary, are left out of both the
                    // statement and requiredNonAutoEntryFields.
                    if (value != null) {
                        String columnName = columns.getString("COLUMN_NAME");
                        // The column name goes in the table slot so that it is quoted on its own,
                        // with no schema prefix.
                        columnNames.add(quoteIdentifier(quote, null, columnName, null));
                        literals.add(literalFor(value));
                        requiredNonAutoEntryFields.add(columnName);
                    }
                }
            }
        }
        // With no column to fill, DEFAULT VALUES lets the database supply every value. Otherwise
        // the values are inlined, as in INSERT INTO "T" ("Name") VALUES ('ab12cd34').
        String sql = "INSERT INTO " + quoteIdentifier(quote, null, tableName, null)
                     + (columnNames.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", columnNames) + ") VALUES (" + String.join(", ", literals) + ")");
        log.fine(sql);
        // Keys are requested so the caller can read them from this same statement afterwards.
        statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * The SQL literal for a value made by randomValueForType; dates and times use JDBC escapes.
     */
    private static String literalFor(Object value) {
        if (value instanceof String) {
            // Single quotes are doubled, so it's becomes 'it''s'.
            return "'" + ((String) value).replace("'", "''") + "'";
        } else if (value instanceof java.sql.Date) {
            // java.sql.Date prints as yyyy-mm-dd, Time as hh:mm:ss and Timestamp as yyyy-mm-dd
            // hh:mm:ss.f, which are the forms the d, t and ts escapes expect.
            return "{d '" + value + "'}";
        } else if (value instanceof Time) {
            return "{t '" + value + "'}";
        } else if (value instanceof Timestamp) {
            return "{ts '" + value + "'}";
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        } else {
            // Integers and BigDecimal print as plain numbers, such as 42 or 12.34.
            return value.toString();
        }
    }

    /**
     * Reads the whole record whose key is in the current row of a generated-keys result. The key
     * column is the first column of the generated keys.
     *
     * @return a result set positioned on the record; closing it closes its statement
     * @throws SQLException if the record cannot be found
     */
    public static ResultSet fetchFullRowAfterUpdate(ResultSet generatedKeys, String tableName, String identifierQuote) throws SQLException {
        // The column name is read from the generated keys' metadata and used as the table's key
        // column.
        String keyColumn = generatedKeys.getMetaData().getColumnName(1);
        Object keyValue = generatedKeys.getObject(1);
        Connection connection = generatedKeys.getStatement().getConnection();
        String sql = "SELECT * FROM " + quoteIdentifier(identifierQuote, null, tableName, null) + " WHERE " + quoteIdentifier(identifierQuote, null, keyColumn, null) + "=?";
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            statement.setObject(1, keyValue);
            ResultSet result = statement.executeQuery();
            // Closing the returned result set also closes this statement, so the caller has only
            // the result set to close.
            statement.closeOnCompletion();
            if (!result.next()) {
                result.close();
                // When there is no match, the result set is closed here, and the catch below then
                // closes the statement as well.
                throw new SQLException("No record in " + tableName + " with " + keyColumn + "=" + keyValue);
            }
            return result;
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }
}
