/*
 * Probes a table for auto-entered values by inserting a blank record and reading back its full
 * row. Non-empty columns on the TableInfo are then marked as UUID or other auto-entry. A second
 * blank record is inserted and compared with the first so that numeric values exactly one higher
 * are marked sequential, and that record is deleted at once. updateAndDeleteRow waits until at
 * least a second has passed, writes a random value into one writeable column of the first record,
 * and compares timestamp columns to find modification and creation stamps before deleting it.
 * insertRow must run first, because it fills insertResult, the record id fields and
 * timeAfterInsert, which the update step reads.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.core.FeedbackException;
import com.nortetix.database.JDBCHelper;
import com.nortetix.database.JDBCUtils;
import com.nortetix.fmpjdbc.FmConnection;
import com.nortetix.fmpjdbc.FmResultSet;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.shared.DebugTimer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Inserts empty rows into a table to detect which values are auto-entered (UUIDs, serial numbers,
 * creation and modification timestamps). The dummy records are deleted afterwards.
 *
 * The plan is: call insertRow(), followed by updateAndDeleteRow().
 */
@Deprecated
public class DummyRecordCreator {

    private static final Logger log = Logger.getLogger(DummyRecordCreator.class.getName());

    private final TableInfo tableInfo;
    private final Connection connection;
    private final String tableNameForJdbc;
    private final boolean isXmlConnection;
    /**
     * Maps column name to value for each non-null, non-empty value in the first blank record; it
     * is filled by insertRow and read by getTimestampCandidates and the update step.
     */
    private Map<String, Object> insertResult = new HashMap<>();
    /**
     * Value that identifies the first blank record in later update and delete statements: the
     * string recid on XML connections, otherwise the first generated-key column.
     */
    private Object recIdValue;
    /**
     * Column name matched against recIdValue in the update and delete SQL; it is set together with
     * recIdValue in insertRow.
     */
    private String recIdName;
    /**
     * Wall-clock millis taken just after the first insert; updateAndDeleteRow waits until one
     * second past this before updating.
     */
    private long timeAfterInsert;
    private DatabaseMetaData meta;
    /**
     * Identifier quote string reported by the driver; idQuote() wraps names in it, and it is
     * passed on to fetchFullRowAfterUpdate.
     */
    private String idQuote;

    public DummyRecordCreator(TableInfo tableInfo, Connection connection) throws SQLException {
        this.tableInfo = tableInfo;

        // XML connections address the table by its table name, other connections by the table occurrence name.
        this.isXmlConnection = connection instanceof FmConnection;
        this.tableNameForJdbc = isXmlConnection ? tableInfo.getTableName() : tableInfo.getTableOccurrenceName();

        this.connection = connection;
        meta = connection.getMetaData();
        idQuote = meta.getIdentifierQuoteString();
    }

    public void insertRow(@NotNull DebugTimer dt) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            // Any names that insertEmptyRecord places in this set are excluded from the auto-entry
            // analysis below.
            HashSet<String> requiredNonAutoEntryFields = new HashSet<>();
            dt.markTime("Insert empty record");
            JDBCUtils.insertEmptyRecord(statement, connection.getCatalog(), tableNameForJdbc, requiredNonAutoEntryFields);

            dt.markTime("Retrieve record IDs");
            // Recorded before the keys are read so that the one-second wait in updateAndDeleteRow
            // counts from just after the record was created.
            timeAfterInsert = System.currentTimeMillis();
            ResultSet rs = statement.getGeneratedKeys();
            // Without a generated key the record could not be found again for the update or the
            // delete, so the probe stops here.
            if (!rs.next()) {
                throw new SQLException("No generatedKeys rows returned for " + tableInfo);
            }
            if (isXmlConnection) {
                // XML connections identify the record by its string recid.
                recIdValue = rs.getString("recid");
                recIdName = "recid";
            } else {
                recIdValue = rs.getObject(1);
                recIdName = rs.getMetaData().getColumnName(1);
                // Other drivers return only the key column, so the whole row is queried again to
                // see every auto-entered value.
                rs = JDBCUtils.fetchFullRowAfterUpdate(rs, tableNameForJdbc, idQuote);
            }

            dt.markTime("Analyze auto-entered values");
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i=0; i<metaData.getColumnCount(); i++) {
                Object v = rs.getObject(i+1);
                // The wasNull check maps an SQL NULL to null whatever getObject returned; empty
                // strings also count as unset below, so a column left blank gets no auto-entry
                // mark.
                if (rs.wasNull())
                    v=null;
                String k = metaData.getColumnName(i+1);
                ColumnInfo columnWithName = tableInfo.getColumnWithName(k, true).orElse(null);
                if (v!=null && !"".equals(v) && !requiredNonAutoEntryFields.contains(k)) {
                    insertResult.put(k, v);
                    if (columnWithName != null) {
                        // A value that UUID.fromString accepts, such as a 36-character hyphenated
                        // string, is marked UUID; anything else, such as a number or timestamp, is
                        // marked Other and may later become Sequential or a timestamp kind.
                        columnWithName.setAutoEnter(isValidUUID(v) ? AutoEnter.UUID : AutoEnter.Other);
                    }
                }
            }
            JDBCUtils.closeQuietly(rs);

            dt.markTime("Insert second empty record");
            // A second blank record lets serial numbers show up as a step of one between the two
            // records.
            JDBCUtils.insertEmptyRecord(statement, connection.getCatalog(), tableNameForJdbc);

            dt.markTime("Analyzing second record to detect serial numbers");
            ResultSet secondInsertResultSet = statement.getGeneratedKeys();
            if (!secondInsertResultSet.next())
                throw new SQLException("No generatedKeys rows returned for " + tableInfo);

            Object secondRecId;
            if (isXmlConnection) {
                // XML connections identify the record by its string recid.
                secondRecId = secondInsertResultSet.getString("recid");
            } else {
                secondRecId = secondInsertResultSet.getObject(1);
                secondInsertResultSet = JDBCUtils.fetchFullRowAfterUpdate(secondInsertResultSet, tableNameForJdbc, idQuote);
            }
            try {
                for (Map.Entry<String, Object> eachEntry : insertResult.entrySet()) {
                    // Date values, including java.sql.Timestamp, are left for the timestamp check
                    // in updateAndDeleteRow.
                    if (eachEntry.getValue() instanceof Date)
                        continue;
                    // A column is sequential when the second record's value is exactly one more:
                    // 41 then 42 gives 41 == 42 - 1. Two non-numeric values both become 0 through
                    // intFor, and 0 == 0 - 1 fails, so they are not marked.
                    if (intFor(eachEntry.getValue()) == intFor(secondInsertResultSet.getObject(eachEntry.getKey())) - 1) {
                        tableInfo.getColumnWithName(eachEntry.getKey(), true).ifPresent(f -> {
                            f.setAutoEnter(AutoEnter.Sequential);
                        });
                    }
                }
            } finally {
                // Runs in finally so the second record is removed even if the comparison throws.
                dt.markTime("Delete second record");
                deleteRecId(secondRecId);
                JDBCUtils.closeQuietly(secondInsertResultSet);
            }
        } finally {
            statement.close();
        }
    }

    /**
     * Parses through BigDecimal, so "42" and "42.0" both give 42 and "42.7" is truncated to 42;
     * any string that does not parse, including "null", gives 0.
     */
    private long intFor(Object value) {
        try {
            return new BigDecimal(String.valueOf(value)).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Any exception from UUID.fromString, for example on a number or free text, means the value is
     * not treated as a UUID.
     */
    private boolean isValidUUID(Object v) {
        try {
            UUID.fromString(String.valueOf(v));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works on the first record from insertRow; the finally block deletes that record whether the
     * timestamp probe succeeds, finds nothing or throws.
     */
    public void updateAndDeleteRow(@NotNull DebugTimer dt) throws FeedbackException {
        if (insertResult == null)
            throw new IllegalStateException("You must call insertRow() first.");

        try {
            // Only Timestamp values read from the first record can be creation or modification
            // stamps; with none, nothing is updated and the record is only deleted.
            List<String> timestampCandidates = getTimestampCandidates();
            if (!timestampCandidates.isEmpty()) {
                // Update a field in the current table to see which timestamp fields are auto-entered.
                // Timestamps may only have a resolution of one second, so wait until more than one second
                // has passed since the first insert before updating.
                long delay = (timeAfterInsert + 1000) - System.currentTimeMillis();
                // Worked case: the insert was at t and now is t+300, so delay is 700 and the sleep
                // is 720 ms, which leaves a 20 ms margin past the one-second mark.
                if (delay>0) {
                    try {
                        String msg = "Sleeping for " + (delay + 20) + "ms before updating record";
                        dt.markTime(msg);
                        log.log(Level.INFO, msg);
                        Thread.sleep(delay + 20);
                    } catch (InterruptedException e) {
                        // Interruption ends the probe with a FeedbackException; the finally block
                        // still deletes the record.
                        throw new FeedbackException("Sync field check was interrupted; canceling");
                    }
                }

                dt.markTime("Update each column to determine modification timestamps");
                // Fields are tried in order until one update succeeds; the break after the first
                // success means at most one field is changed.
                for (ColumnInfo field : tableInfo.getColumns(false)) {
                    if (!field.isWriteable()) // Skip fields we can't write to anyway!
                        continue;
                    // Also skip global fields
                    if (field.isGlobal()) continue;

                    // Skip fields that already received a value on insert.
                    if (insertResult.containsKey(field.getName()))
                        continue;
                    Object valueToSet = JDBCUtils.randomValueForType(field.getDataType());
                    if (valueToSet == null) {
                        // Don't know how to generate a value for this field; try another field.
                        continue;
                    }
                    try {
                        // Table and column names are wrapped in the driver's quote string while
                        // recIdName is inserted as is; with a double-quote driver this gives
                        // update "T" set "F"=? where recid=?.
                        String sql = String.format("update %s set %s=? where " + recIdName + "=?", idQuote(tableNameForJdbc), idQuote(field.getName()));
                        new JDBCHelper(connection).executeUpdateWithGeneratedKeys(new JDBCHelper.RowHandler<Object>() {
                            @Override
                            public Object handle(ResultSet currentRow) throws SQLException {
                                if (!(currentRow instanceof FmResultSet)) {
                                    // Other drivers only return the generated keys, so requery the full row.
                                    currentRow = JDBCUtils.fetchFullRowAfterUpdate(currentRow, tableNameForJdbc, idQuote);
                                }

                                long nowMillis = System.currentTimeMillis();
                                // Check for updated row correction timestamps
                                for (String eachTimestamp : timestampCandidates) {
                                    // The cast holds because getTimestampCandidates lists only
                                    // keys whose stored value is a Timestamp.
                                    Timestamp insertedValue = (Timestamp) insertResult.get(eachTimestamp);
                                    Timestamp updatedValue = currentRow.getTimestamp(eachTimestamp);
                                    ColumnInfo columnWithName = tableInfo.getColumnWithName(eachTimestamp, true).orElse(null);
                                    if (columnWithName == null)
                                        continue;

                                    // A value later than the inserted one was changed by the
                                    // update, so the column is a modification stamp; an unchanged
                                    // value marks a creation stamp; an earlier value leaves the
                                    // column as it was.
                                    if (updatedValue.after(insertedValue)) {
                                        // This is a modification timestamp
                                        columnWithName.setAutoEnter(AutoEnter.ModificationTimestamp);
                                        tableInfo.setModStampColumn(columnWithName);
                                    } else if (insertedValue.equals(updatedValue)) {
                                        // Candidate creation timestamp
                                        columnWithName.setAutoEnter(AutoEnter.CreationTimestamp);
                                        tableInfo.setCreationStampColumn(columnWithName);
                                    }
                                }
                                return null; // Terminate immediately; we've done everything that needed to be done.
                            }
                        }, sql, valueToSet, recIdValue);

                        break; // Successful -- we have detected modification & creation timestamps.
                    } catch (SQLException e) {
                        // The field may be a calculation, auto-entered or summary field. Try the next field.
                        log.info("Error while trying to write random value to field " + field + "; continue looping to try other fields ("+e+")");
                    }
                }
            }
        }
        finally {
            // recIdValue stays null when insertRow never read a key, and then there is no first
            // record to remove.
            if (recIdValue != null)
                deleteRecId(recIdValue);
        }
    }

    /**
     * Logs failures instead of throwing them, so the finally blocks that call it keep the caller's
     * own result or exception. Error code 110 gets a message about cascading deletes into another
     * file; any other code is logged as a likely earlier cascading deletion.
     */
    private void deleteRecId(Object recIdToDelete) {
        try {
            String sql = String.format("delete from \"%s\" where " + recIdName + "=?", tableNameForJdbc);
            new JDBCHelper(connection).executeUpdate(sql, recIdToDelete);
        } catch (SQLException e) {
            int errorCode = e.getErrorCode();
            String message = "Couldn't delete recid " + recIdToDelete + " from table " + tableInfo;
            if (errorCode == 110) {
                message += ", this is usually because it has a cascading delete rule to a table in another file " +
                        "without the FMXML extended privilege enabled " +
                        "(error code " + errorCode + ")";
            } else {
                message += ", this is usually because a cascading deletion in another table already removed it " +
                        "(error code " + errorCode + ")";
            }
            log.log(Level.WARNING, message);
        }

    }

    /**
     * Wraps a name in the driver's quote string: with a double-quote driver, Notes becomes
     * "Notes".
     */
    private String idQuote(String s) {
        return idQuote+s+idQuote;
    }

    public long getTimestampOffset() {
        throw new AbstractMethodError("Not Implemented");
    }

    @Override
    public String toString() {
        return "DummyRecordCreator{" +
                "tableInfo=" + tableInfo +
                '}';
    }

    /**
     * Builds the list that updateAndDeleteRow checks after its update: only insertResult entries
     * whose value is a java.sql.Timestamp qualify.
     */
    private List<String> getTimestampCandidates() {
        LinkedList<String> result = new LinkedList<>();
        for (Map.Entry<String, Object> eachEntry : insertResult.entrySet()) {
            if (eachEntry.getValue() instanceof java.sql.Timestamp)
                result.add(eachEntry.getKey());
        }
        return result;
    }

}
