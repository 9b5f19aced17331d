/*
 * Builds one parameterized INSERT, UPDATE or DELETE for a table, prepares it once and writes
 * queued rows through it. Callers queue value arrays with addRow and call write to bind and send
 * them. After that they may read generated keys from getStatement. The statement stays open across
 * writes until close. The fileMakerJDBC flag chooses between one JDBC batch and a loop of single
 * executes.
 */
package com.nortetix.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes rows to one table through a single prepared INSERT, UPDATE or DELETE statement, sent as a
 * JDBC batch. FileMaker's JDBC driver takes no batches and returns generated keys for one row
 * only, so with {@link #setFileMakerJDBC(boolean)} each row is executed on its own.
 */
public class DatabaseWriter implements AutoCloseable {
    private static final Logger log = Logger.getLogger(DatabaseWriter.class.getName());

    public enum OperationType {
        insert, update, delete
    }

    private final String sql;
    private final PreparedStatement statement;
    /**
     * Rows waiting for the next write. Each array's order must match the ? placeholders in sql.
     */
    private final List<Object[]> rows = new ArrayList<>();
    private boolean fileMakerJDBC;

    /**
     * Builds {@code INSERT INTO t (c1, c2) VALUES (?, ?)}, {@code UPDATE t SET c1=?, c2=? WHERE
     * k1=?} or {@code DELETE FROM t WHERE k1=?}. The names are used as given, so they must already
     * be quoted. Inserts return generated keys.
     *
     * @param columnNames the columns written by an insert or update; unused for a delete
     * @param keyColumnNames the columns that find the row for an update or delete; unused for an
     *                       insert
     */
    public DatabaseWriter(Connection connection, OperationType operationType, String tableName, List<String> columnNames, List<String> keyColumnNames) throws SQLException {
        // Shared by update and delete. For the keys [id, rev] it is "id=? AND rev=?".
        String keyClause = String.join(" AND ", keyColumnNames.stream().map(name -> name + "=?").toList());
        this.sql = switch (operationType) {
            // One placeholder per column: the columns [a, b] give "(a, b) VALUES (?, ?)".
            case insert -> "INSERT INTO " + tableName + " (" + String.join(", ", columnNames) + ") VALUES ("
                           + String.join(", ", columnNames.stream().map(name -> "?").toList()) + ")";
            case update -> "UPDATE " + tableName + " SET " + String.join(", ", columnNames.stream().map(name -> name + "=?").toList()) + " WHERE " + keyClause;
            case delete -> "DELETE FROM " + tableName + " WHERE " + keyClause;
        };
        // Only inserts ask for generated keys, since only they create rows whose keys the caller
        // reads back.
        this.statement = operationType == OperationType.insert ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
    }

    public void setFileMakerJDBC(boolean fileMakerJDBC) {
        this.fileMakerJDBC = fileMakerJDBC;
    }

    /**
     * The statement, for reading generated keys after {@link #write()}. With the FileMaker JDBC
     * driver it holds only the last row's keys.
     */
    public PreparedStatement getStatement() {
        return statement;
    }

    /**
     * Queues a row: the column values for an insert, the column values followed by the key values
     * for an update, the key values for a delete.
     */
    public void addRow(Object... values) {
        rows.add(values);
    }

    /**
     * Writes the queued rows and clears the queue.
     *
     * @return the number of rows each queued row changed
     */
    public int[] write() throws SQLException {
        if (log.isLoggable(Level.FINE)) {
            log.fine("Writing " + rows.size() + " rows: " + sql);
        }
        try {
            if (fileMakerJDBC) {
                // Each row is bound and executed on its own, and its update count is stored at the
                // same index. The result has the same shape as executeBatch's.
                int[] result = new int[rows.size()];
                for (int n = 0; n < rows.size(); n++) {
                    bind(rows.get(n));
                    result[n] = statement.executeUpdate();
                }
                return result;
            } else {
                // addBatch keeps a copy of the parameters bound at that moment, so rebinding the
                // same statement for the next row does not change rows already added.
                for (Object[] row : rows) {
                    bind(row);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        } finally {
            // Runs even when execution fails, so a failed write drops its queued rows instead of
            // sending them again on the next call.
            rows.clear();
        }
    }

    private void bind(Object[] values) throws SQLException {
        for (int n = 0; n < values.length; n++) {
            if (values[n] == null) {
                // No column type is known here, so Types.NULL is passed. The parameter index is n
                // + 1 because JDBC counts from 1.
                statement.setNull(n + 1, Types.NULL);
            } else {
                statement.setObject(n + 1, values[n]);
            }
        }
    }

    @Override
    public void close() throws SQLException {
        // Closes only the prepared statement. The connection stays open and stays with the caller.
        statement.close();
    }
}
