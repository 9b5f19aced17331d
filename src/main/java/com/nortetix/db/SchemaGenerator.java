/*
 * Builds CREATE DATABASE and CREATE TABLE text for copying a table from one database to another.
 * createTableSql reads the source table's primary key and columns from JDBC metadata. It maps each
 * column's java.sql.Types code through targetTypename and hands each column to
 * appendFieldCreationClause, which appends it to a shared buffer. All three of those methods can
 * be overridden, so a subclass can change type names or per-column syntax without redoing the
 * metadata walk.
 */
package com.nortetix.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Generates SQL that creates databases and tables. A table is described from the JDBC metadata of
 * an existing table, with its column types mapped to common SQL type names; subclasses adapt the
 * SQL to their database.
 */
public class SchemaGenerator {
    /**
     * Names that need no quotes in any database.
     */
    private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * @return {@code CREATE DATABASE name}
     */
    public String createDatabaseSql(String databaseName) {
        // The name is inserted as given, with no quoting or escaping.
        return "CREATE DATABASE " + databaseName;
    }

    /**
     * Describes an existing table as a CREATE TABLE statement: its columns in order, with type,
     * size and NOT NULL, and its primary key (on the column for a single key column, as a table
     * constraint for several). The table name and the columns of a several-column key are quoted
     * with the metadata's quote string only if they are not plain identifiers.
     *
     * @param metaData describes the table, in the database (catalog) its connection is on
     * @param schema   the table's schema, or null to search all schemas
     * @throws SQLException if the table has no columns (it does not exist)
     */
    public String createTableSql(DatabaseMetaData metaData, @Nullable String schema, String tableName) throws SQLException {
        // JDBC gives a space here when the database does not support quoted identifiers, and the
        // isBlank checks below treat that as no quoting.
        String quote = metaData.getIdentifierQuoteString();
        // Both lookups use the connection's current catalog, so the table must be in the database
        // the connection is on.
        String catalog = metaData.getConnection().getCatalog();
        // Keyed by KEY_SEQ so the key columns come out in key order rather than in the order the
        // metadata rows arrive.
        TreeMap<Integer, String> keysBySequence = new TreeMap<>();
        try (ResultSet keys = metaData.getPrimaryKeys(catalog, schema, tableName)) {
            while (keys.next()) {
                keysBySequence.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
            }
        }
        List<String> keyColumns = new ArrayList<>(keysBySequence.values());

        StringBuffer sql = new StringBuffer("CREATE TABLE ").append(identifier(tableName, quote)).append(" (");
        int columnCount = 0;
        try (ResultSet columns = metaData.getColumns(catalog, schema, tableName, "%")) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                String targetTypename = targetTypename(columns.getInt("DATA_TYPE"), columns.getString("TYPE_NAME"));
                boolean nullsProhibited = columns.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls;
                // Only a single-column key is marked on its column; a key of several columns is
                // added as a table constraint after the loop.
                boolean isPrimaryKey = keyColumns.size() == 1 && keyColumns.contains(columnName);
                // The counter both places a comma before every column but the first and shows
                // afterwards whether any column was found.
                sql.append(columnCount++ == 0 ? "\n  " : ",\n  ");
                // The open ResultSet is passed so an override can read other columns of the
                // current row; it must not advance it.
                appendFieldCreationClause(sql, columnName, targetTypename, columns.getInt("COLUMN_SIZE"), columns.getInt("DECIMAL_DIGITS"), nullsProhibited, isPrimaryKey, quote, columns);
            }
        }
        // An unknown table still gives an empty column result rather than an error, so an empty
        // loop is the only sign that it is missing.
        if (columnCount == 0) {
            throw new SQLException("There is no table '" + tableName + "'" + (schema == null ? "" : " in schema '" + schema + "'"));
        }
        if (keyColumns.size() > 1) {
            List<String> quotedKeys = new ArrayList<>();
            for (String keyColumn : keyColumns) {
                quotedKeys.add(identifier(keyColumn, quote));
            }
            // For example, key columns id (KEY_SEQ 1) and Line No (KEY_SEQ 2), with a double-quote
            // quote string, give PRIMARY KEY (id, "Line No").
            sql.append(",\n  PRIMARY KEY (").append(String.join(", ", quotedKeys)).append(')');
        }
        return sql.append("\n)").toString();
    }

    /**
     * Appends one column definition: the quoted name, the type with its size ("VARCHAR(50)",
     * "DECIMAL(10,2)") for the types that take one, NOT NULL, and PRIMARY KEY.
     *
     * @param precision             the number of digits after the decimal point
     * @param identifierQuoteString the quote for the column name; " " or "" for none
     * @param columnMetaData        the metadata row of the column, for subclasses that need more of it
     */
    public void appendFieldCreationClause(StringBuffer buffer, String columnName, String targetTypename, int columnSize, int precision, boolean nullsProhibited, boolean isPrimaryKey, String identifierQuoteString, ResultSet columnMetaData) {
        // Unlike the table name, a column name is quoted whenever the quote string is not blank,
        // even if it is a plain identifier.
        if (identifierQuoteString.isBlank()) {
            buffer.append(columnName);
        } else {
            // An embedded quote is doubled, so with a double quote a"b is written as "a""b".
            buffer.append(identifierQuoteString).append(columnName.replace(identifierQuoteString, identifierQuoteString + identifierQuoteString)).append(identifierQuoteString);
        }
        buffer.append(' ').append(targetTypename);
        // Only these names from targetTypename take a size, and a source type name kept by its
        // default branch gets none. For example, VARCHAR with size 50 gives VARCHAR(50), and
        // DECIMAL with 10 and 2 gives DECIMAL(10,2).
        switch (targetTypename) {
            case "CHAR", "VARCHAR", "BINARY", "VARBINARY" -> buffer.append('(').append(columnSize).append(')');
            case "DECIMAL" -> buffer.append('(').append(columnSize).append(',').append(precision).append(')');
            default -> {
            }
        }
        // A primary key column always gets NOT NULL, even when the metadata allows nulls.
        if (nullsProhibited || isPrimaryKey) {
            buffer.append(" NOT NULL");
        }
        if (isPrimaryKey) {
            buffer.append(" PRIMARY KEY");
        }
    }

    /**
     * Maps a java.sql.Types code to a type name that MySQL, HSQLDB and most other databases accept;
     * types without one keep the source's name.
     */
    protected String targetTypename(int sqlType, String sourceTypename) {
        // National and long variants fold into the plain type, so NVARCHAR becomes VARCHAR and
        // FLOAT becomes DOUBLE; the time zone variants lose their zone.
        return switch (sqlType) {
            case Types.CHAR, Types.NCHAR -> "CHAR";
            case Types.VARCHAR, Types.NVARCHAR -> "VARCHAR";
            case Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> "TEXT";
            case Types.BINARY -> "BINARY";
            case Types.VARBINARY -> "VARBINARY";
            case Types.LONGVARBINARY, Types.BLOB -> "BLOB";
            case Types.BIT, Types.BOOLEAN -> "BOOLEAN";
            case Types.TINYINT -> "TINYINT";
            case Types.SMALLINT -> "SMALLINT";
            case Types.INTEGER -> "INTEGER";
            case Types.BIGINT -> "BIGINT";
            case Types.DECIMAL, Types.NUMERIC -> "DECIMAL";
            case Types.REAL -> "REAL";
            case Types.FLOAT, Types.DOUBLE -> "DOUBLE";
            case Types.DATE -> "DATE";
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> "TIME";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
            // A type with no case here, such as Types.OTHER, keeps the source database's type name
            // verbatim.
            default -> sourceTypename;
        };
    }

    /**
     * Quotes a name only when it is not a plain identifier and the database has a quote string,
     * doubling any quote inside it; with a double-quote quote string, Line No becomes "Line No".
     */
    private static String identifier(String name, String quote) {
        if (PLAIN_IDENTIFIER.matcher(name).matches() || quote.isBlank()) {
            return name;
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }
}
