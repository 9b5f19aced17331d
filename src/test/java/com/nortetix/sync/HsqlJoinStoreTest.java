package com.nortetix.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HsqlJoinStoreTest {

    @TempDir
    File parentDir;

    private File dataDir() {
        return new File(parentDir, "SyncData");
    }

    /** Closes every connection to the store, so the next open reads it from its files. */
    private void shutdown() throws SyncStoreException {
        HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test"),
                HsqlJoinStore.ShutdownMode.shutdown, "test", null);
    }

    private int schemaVersion(Statement statement) throws SQLException {
        try (ResultSet rs = statement.executeQuery("SELECT schemaVersion FROM SyncJoinSettings")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void theUpdaterCreatesAStoreAndUpgradesAnOlderOne() throws Exception {
        HsqlJoinStoreUpdater.main(new String[]{dataDir().getAbsolutePath()});
        shutdown();
        // Take the store back to schema version 5, which had no hubModCount
        Connection connection = HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test");
        try (Statement statement = connection.createStatement()) {
            assertEquals(6, schemaVersion(statement));
            statement.execute("ALTER TABLE SyncState DROP COLUMN hubModCount");
            statement.execute("UPDATE SyncJoinSettings SET schemaVersion=5");
            connection.commit();
        }
        HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.shutdown, "test", null);

        HsqlJoinStoreUpdater.main(new String[]{dataDir().getAbsolutePath()});
        shutdown();
        connection = HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test");
        try (Statement statement = connection.createStatement()) {
            assertEquals(6, schemaVersion(statement));
            statement.executeQuery("SELECT hubModCount FROM SyncState").close();
        } finally {
            HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.shutdown, "test", null);
        }
    }

    @Test
    void aFileVersionErrorRewritesTheStoreInAnotherJvm() throws Exception {
        new HsqlJoinStore(dataDir(), "mirrorsync").close();
        shutdown();
        assertTrue(new File(dataDir(), "mirrorsync.data").exists());

        HsqlJoinStore.rewriteDatabase(new SQLException("wrong database file version"), dataDir(), "mirrorsync", "", "");

        // Rewritten as a script in place, not rebuilt from the logs (which moves the folder aside)
        assertFalse(new File(dataDir(), "mirrorsync.data").exists());
        assertFalse(new File(parentDir, "SyncData_damaged").exists());
        Connection connection = HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test");
        try (Statement statement = connection.createStatement()) {
            assertEquals(6, schemaVersion(statement));
        } finally {
            HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.shutdown, "test", null);
        }
    }
}
