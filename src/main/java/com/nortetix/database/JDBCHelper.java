/*
 * Runs parameterized SQL on one connection and turns the results into handler values, in-memory
 * rows or update counts. Every public method follows the same path: prepare, bind, execute, then
 * release in a finally block. prepare takes the statement from the optional cache, keyed by SQL
 * text and by whether generated keys are wanted. release closes the statement only when there is
 * no cache. A cached statement is shared by every call with the same SQL, and binding overwrites
 * its parameters, so two calls must not use it at the same time.
 */
package com.nortetix.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Runs SQL on one connection with the values bound as parameters. With a prepared-statement cache,
 * each statement is prepared once per SQL text and kept open in the cache (whoever owns the cache
 * closes them); without one, each statement is closed after use.
 */
public class JDBCHelper {
    private static final Logger log = Logger.getLogger(JDBCHelper.class.getName());
    /**
     * Cache key prefix for statements prepared to return generated keys, so that they do not
     * collide with a plain statement of the same SQL.
     */
    private static final String GENERATED_KEYS_PREFIX = "RETURN_GENERATED_KEYS:";

    private final Connection connection;
    /**
     * Null until withPreparedStatementCache is called. While it is null, every statement is closed
     * after use.
     */
    @Nullable
    private Map<String, PreparedStatement> preparedStatementCache;

    /**
     * Turns the current row of a result set into a value.
     */
    public interface RowHandler<T> {
        /**
         * Called with the cursor already on the row. The caller advances the cursor, so calling
         * next inside the handler would skip rows.
         */
        T handle(ResultSet currentRow) throws SQLException;
    }

    /**
     * The column labels and row values of a query result.
     */
    public static class QueryData {
        private final List<String> columnNames;
        private final List<List<Object>> rows;

        public QueryData(List<String> columnNames, List<List<Object>> rows) {
            this.columnNames = columnNames;
            this.rows = rows;
        }

        public List<String> getColumnNames() {
            return columnNames;
        }

        public List<List<Object>> getRows() {
            return rows;
        }

        /**
         * @return one map per row from column label to value, in column order
         */
        public List<Map<String, Object>> toMaps() {
            // Each row must have at least as many values as there are labels, as executeQueryRows
            // builds them. With duplicate labels, the later column's value wins because put
            // overwrites.
            List<Map<String, Object>> result = new ArrayList<>(rows.size());
            for (List<Object> row : rows) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int n = 0; n < columnNames.size(); n++) {
                    map.put(columnNames.get(n), row.get(n));
                }
                result.add(map);
            }
            return result;
        }

        @Override
        public String toString() {
            // Prints only the row count, so logging a large result stays short.
            return "QueryData{columnNames=" + columnNames + ", rows=" + rows.size() + '}';
        }
    }

    public JDBCHelper(Connection connection) {
        this.connection = connection;
    }

    /**
     * @param cache holds the prepared statements by SQL text; the caller closes them
     * @return this helper
     */
    public JDBCHelper withPreparedStatementCache(Map<String, PreparedStatement> cache) {
        // The map is used as given, so statements prepared later are added to the caller's own
        // map.
        this.preparedStatementCache = cache;
        return this;
    }

    /**
     * @return the handler's result for each row, leaving out null results
     */
    public <T> List<T> executeQuery(RowHandler<T> handler, String sql, Object... params) throws SQLException {
        PreparedStatement statement = prepare(sql, false);
        try {
            bind(statement, params);
            List<T> result = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    T value = handler.handle(resultSet);
                    // Dropping null results lets a handler filter rows by returning null, so the
                    // list can be shorter than the result.
                    if (value != null) {
                        result.add(value);
                    }
                }
            }
            return result;
        } finally {
            release(statement);
        }
    }

    /**
     * @return the handler's result for the first row, or null if there is no row
     */
    @Nullable
    public <T> T executeQuerySingleRow(RowHandler<T> handler, String sql, Object... params) throws SQLException {
        PreparedStatement statement = prepare(sql, false);
        try {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read. Any further rows are discarded when the result set
                // closes.
                return resultSet.next() ? handler.handle(resultSet) : null;
            }
        } finally {
            release(statement);
        }
    }

    /**
     * @return the first column of the first row, or null if there is no row or the value is null
     */
    @Nullable
    public Integer executeQuerySingleIntNullable(String sql, Object... params) throws SQLException {
        return executeQuerySingleRow(currentRow -> {
            int value = currentRow.getInt(1);
            // getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 from a missing
            // value.
            return currentRow.wasNull() ? null : value;
        }, sql, params);
    }

    /**
     * @return the first column of the first row
     * @throws SQLException if there is no row or the value is null
     */
    public int executeQuerySingleInt(String sql, Object... params) throws SQLException {
        Integer result = executeQuerySingleIntNullable(sql, params);
        if (result == null) {
            throw new SQLException("No integer value returned by " + sql);
        }
        return result;
    }

    /**
     * Reads the whole result into memory.
     */
    public QueryData executeQueryRows(String sql, Object... params) throws SQLException {
        PreparedStatement statement = prepare(sql, false);
        try {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                List<String> columnNames = new ArrayList<>(columnCount);
                for (int n = 1; n <= columnCount; n++) {
                    // Labels rather than names, so a column alias given with AS is what callers
                    // see.
                    columnNames.add(metaData.getColumnLabel(n));
                }
                List<List<Object>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    List<Object> row = new ArrayList<>(columnCount);
                    for (int n = 1; n <= columnCount; n++) {
                        row.add(resultSet.getObject(n));
                    }
                    // The rows and both lists are wrapped unmodifiable, so callers cannot change
                    // the returned result.
                    rows.add(Collections.unmodifiableList(row));
                }
                return new QueryData(Collections.unmodifiableList(columnNames), Collections.unmodifiableList(rows));
            }
        } finally {
            release(statement);
        }
    }

    /**
     * @return the number of rows changed
     */
    public int executeUpdate(String sql, Object... params) throws SQLException {
        PreparedStatement statement = prepare(sql, false);
        try {
            bind(statement, params);
            return statement.executeUpdate();
        } finally {
            release(statement);
        }
    }

    /**
     * Runs the update and hands the first row of its generated keys to the handler. Some drivers
     * return the whole written row as the generated keys.
     *
     * @return the handler's result, or null if no keys were generated
     */
    @Nullable
    public <T> T executeUpdateWithGeneratedKeys(RowHandler<T> handler, String sql, Object... params) throws SQLException {
        PreparedStatement statement = prepare(sql, true);
        try {
            bind(statement, params);
            // The update count is discarded. Callers get only what the handler makes of the keys.
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? handler.handle(keys) : null;
            }
        } finally {
            release(statement);
        }
    }

    private PreparedStatement prepare(String sql, boolean returnGeneratedKeys) throws SQLException {
        if (log.isLoggable(Level.FINEST)) {
            log.finest(sql);
        }
        if (preparedStatementCache == null) {
            return newStatement(sql, returnGeneratedKeys);
        }
        // For example, "SELECT 1" is cached under "SELECT 1" for plain use and under
        // "RETURN_GENERATED_KEYS:SELECT 1" when keys are wanted, because the two are prepared
        // differently.
        String key = returnGeneratedKeys ? GENERATED_KEYS_PREFIX + sql : sql;
        PreparedStatement statement = preparedStatementCache.get(key);
        // A cached statement that was closed elsewhere is replaced in the cache rather than
        // reused.
        if (statement == null || statement.isClosed()) {
            statement = newStatement(sql, returnGeneratedKeys);
            preparedStatementCache.put(key, statement);
        }
        return statement;
    }

    private PreparedStatement newStatement(String sql, boolean returnGeneratedKeys) throws SQLException {
        return returnGeneratedKeys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
    }

    private void release(PreparedStatement statement) throws SQLException {
        if (preparedStatementCache == null) {
            // Cached statements stay open for reuse, and the cache's owner closes them.
            statement.close();
        }
    }

    /**
     * A java.util.Date that is not already a JDBC type is bound as a Timestamp.
     */
    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int n = 0; n < params.length; n++) {
            Object value = params[n];
            if (value == null) {
                statement.setNull(n + 1, Types.NULL);
            } else if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
                statement.setTimestamp(n + 1, new Timestamp(((java.util.Date) value).getTime()));
            } else {
                statement.setObject(n + 1, value);
            }
        }
    }
}
