/*
 * Opens one connection with the fixed test credentials and runs the statements in order on a
 * single Statement. A failing statement throws and the rest do not run.
 */
package com.nortetix.mirror;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** The databases that .ci/run sets up for the tests: MariaDB and PostgreSQL on localhost, user mirrorsync / mirrorsync. */
public final class TestDatabases {
    private TestDatabases() {
    }

    /** Runs the statements, in order, on the database at the JDBC URL. */
    public static void execute(String url, String... statements) throws Exception {
        // try-with-resources closes the statement and then the connection, even when a statement
        // fails.
        try (Connection connection = DriverManager.getConnection(url, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
