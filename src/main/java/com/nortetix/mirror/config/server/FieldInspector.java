package com.nortetix.mirror.config.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inspects fields to see whether we can read and write them.
 * Creates a test row in the table and then tries to write to each field, one by one.
 * Results are cached per table.
 */
public class FieldInspector {

    private static final Logger log = Logger.getLogger(FieldInspector.class.getName());
    /**
     * Keyed by "dbName~tableName" and filled once per key; entries are never removed.
     */
    private Map<String, Set<String>> writeableFields = new HashMap<>();
    private Map<String, Set<String>> readableFields = new HashMap<>();

    /**
     * @return a list of privileges, one or more of {"SELECT", "UPDATE", "INSERT"}, always in that order.
     * @throws java.sql.SQLException
     */
    public List<String> getFieldPrivileges(Connection conn, String dbName, String tableName, String fieldName, boolean isFileMakerJdbc) throws SQLException {
        // E.g. dbName "Sales" and tableName "Invoices" give "Sales~Invoices".
        String lookup = dbName + "~" + tableName;
        Set<String> writeable = writeableFields.get(lookup);
        Set<String> readable = readableFields.get(lookup);

        // Both sets are always created and cached together, so checking one covers both.
        if (writeable == null) {
            writeable = new HashSet<>();
            readable = new HashSet<>();

            // We will insert our test record with an id value in the first text column we find,
            // otherwise in the first decimal column.
            String tempIdColumn = null;
            int tempIdType = 0;
            if (isFileMakerJdbc) {
                ResultSet columns = conn.getMetaData().getColumns(dbName, null, tableName, null);
                while (columns.next()) {
                    // Per the JDBC getColumns layout, column 5 is DATA_TYPE and column 4 is
                    // COLUMN_NAME. The first VARCHAR wins immediately; otherwise the first DECIMAL
                    // is kept.
                    int dataType = columns.getInt(5);
                    if (dataType == java.sql.Types.VARCHAR) {
                        tempIdColumn = columns.getString(4);
                        tempIdType = dataType;
                        break;
                    } else if (dataType == java.sql.Types.DECIMAL && tempIdColumn == null) {
                        tempIdColumn = columns.getString(4);
                        tempIdType = dataType;
                    }
                }
                columns.close();
            }

            // This second result set drives the update loop; the first one only chose the id
            // column.
            ResultSet columns = conn.getMetaData().getColumns(dbName, null, tableName, null);
            Statement stmt = conn.createStatement();

            try {
                boolean insertWorked = false;
                String uuid = null;
                String recid = "0";

                // For FM JDBC, we generate a random id value to use when we test whether each field is writeable.
                if (isFileMakerJdbc) {
                    // A VARCHAR id gets a random UUID. A DECIMAL id gets a random integer from 0
                    // to 999999, used unquoted in the WHERE clauses.
                    if (tempIdType == java.sql.Types.VARCHAR)
                        uuid = UUID.randomUUID().toString();
                    else
                        recid = String.valueOf((int) (Math.random() * 1000000));
                }

                // First insert a new row into the table
                try {
                    if (isFileMakerJdbc) {
                        String sql = "INSERT INTO \"" + tableName + "\" (\"" + tempIdColumn + "\")";
                        if (uuid == null)
                            sql += " VALUES('" + recid + "')";
                        else
                            sql += " VALUES('" + uuid + "')";

                        stmt.executeUpdate(sql);

                        writeable.add(tempIdColumn);
                        readable.add(tempIdColumn);

                        insertWorked = true;
                    } else {
                        // Here tempIdColumn stays null, so every WHERE below matches on the
                        // generated "recid" value.
                        stmt.executeUpdate("INSERT INTO \"" + tableName + "\"", Statement.RETURN_GENERATED_KEYS);
                        ResultSet rs = stmt.getGeneratedKeys();
                        if (rs.next()) {
                            recid = rs.getString("recid");
                            insertWorked = true;
                        }
                    }
                } catch (SQLException e) {
                    log.log(Level.WARNING, "Error while creating new row to test which fields are writeable", e);
                    insertWorked = false;
                }

                if (insertWorked) {
                    try {
                        // Now loop through fields, trying to "UPDATE" one at a time
                        while (columns.next()) {
                            String columnName = columns.getString(4);

                            // The field used for the "id" needs to be skipped.
                            // (Remember that our table will now have one row in it.)
                            if (tempIdColumn != null && tempIdColumn.equals(columnName))
                                continue;

                            int sqlType = columns.getInt(5);
                            try {
                                Object value;

                                // FileMaker JDBC gets typed SQL literals; other connections get
                                // plain text values.
                                if (sqlType == java.sql.Types.DATE) {
                                    if (isFileMakerJdbc)
                                        value = "DATE '2000-01-01'";
                                    else
                                        value = "1/1/2000";
                                } else if (sqlType == java.sql.Types.TIMESTAMP) {
                                    if (isFileMakerJdbc)
                                        value = "TIMESTAMP '2000-01-01 11:08:00'";
                                    else
                                        value = "1/1/2000 11:08am";
                                } else if (sqlType == java.sql.Types.TIME) {
                                    if (isFileMakerJdbc)
                                        value = "TIME '11:08:00'";
                                    else
                                        value = "11:08am";
                                } else if (sqlType == java.sql.Types.BLOB) {
                                    // We'll skip BLOB columns.
                                    continue;
                                } else if (sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.DOUBLE) {
                                    value = "4289134";
                                } else {
                                    value = "'somerandomtext'";
                                }

                                String sql = "UPDATE \"" + tableName + "\" SET \"" + columnName + "\"= " + value;
                                if (tempIdColumn == null)
                                    sql += " WHERE " + "recid" + "=" + recid;
                                else if (uuid == null)
                                    sql += " WHERE \"" + tempIdColumn + "\"=" + recid;
                                else
                                    sql += " WHERE \"" + tempIdColumn + "\"='" + uuid + "'";

                                // A successful update marks the column as both readable and
                                // writeable.
                                stmt.executeUpdate(sql);
                                writeable.add(columnName);
                                readable.add(columnName);
                            } catch (SQLException e) {
                                // 201 or 507 (by code or in the message) marks the column readable
                                // only. 102 leaves it in neither set. Any other error ends the
                                // inspection, and the finally block still deletes the test row.
                                if (e.getErrorCode() == 201 || e.getErrorCode() == 507 || e.getMessage().contains("(201)") || e.getMessage().contains("507")) {
                                    // Note: maybe they can write to the field, but inserting some kind of value has made
                                    // the new record invalid.
                                    readable.add(columnName);
                                } else if (e.getErrorCode() == 102) {
                                    // Ignore this column.
                                } else
                                    throw e;
                            }
                        }
                    } finally {
                        // Remove the test row that we just created.
                        String sql = "DELETE FROM \"" + tableName + "\"";
                        if (tempIdColumn == null)
                            sql += " WHERE " + "recid" + "=" + recid;
                        else if (uuid == null)
                            sql += " WHERE \"" + tempIdColumn + "\"=" + recid;
                        else
                            sql += " WHERE \"" + tempIdColumn + "\"='" + uuid + "'";
                        // Uses the same WHERE clause as the updates, so only the test row is
                        // removed.
                        stmt.executeUpdate(sql);
                    }
                } else {
                    // Fallback for cases in which we can't write to the database:
                    // assume all fields are both readable and writeable
                    columns = conn.getMetaData().getColumns(dbName, null, tableName, null);
                    log.warning("Could not create a test row in the database for checking field permissions; will assume that all rows are writeable");
                    while (columns.next()) {
                        String columnName = columns.getString(4);
                        writeable.add(columnName);
                        readable.add(columnName);
                    }
                }
            } finally {
                stmt.close();
                columns.close();
            }

            // Cached even in the fallback case, so later calls for this table also see every
            // column as writeable.
            writeableFields.put(lookup, writeable);
            readableFields.put(lookup, readable);
        }

        // Always in the order SELECT, UPDATE, INSERT. The list is empty for a field found in
        // neither set.
        List<String> result = new LinkedList<>();
        if (readable.contains(fieldName))
            result.add("SELECT");
        if (writeable.contains(fieldName)) {
            result.add("UPDATE");
            result.add("INSERT");
        }
        return result;
    }
}
