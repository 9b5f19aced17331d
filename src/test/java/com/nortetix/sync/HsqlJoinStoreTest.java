/*
 * Tests how an HsqlJoinStore folder is opened and upgraded. HsqlJoinStoreUpdater creates a store
 * in an empty folder, and it raises a store cut back to schema version 5 to version 6, which adds
 * hubModCount again. openConnection accepts a folder written in the HSQLDB 1.8 text format and
 * rewrites it in place, without moving it to SyncData_damaged. Between steps the store is closed
 * in shutdown mode and reopened, so every check reads what reached the files and not a database
 * still open in memory.
 */
package com.nortetix.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
        // The store lives one level under the temporary folder, so a SyncData_damaged sibling
        // would appear beside it in parentDir.
        return new File(parentDir, "SyncData");
    }

    /** Closes every connection to the store, so the next open reads it from its files. */
    private void shutdown() throws SyncStoreException {
        // Opens a connection only to close it in shutdown mode, which works whether or not another
        // connection is still open.
        HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test"),
                HsqlJoinStore.ShutdownMode.shutdown, "test", null);
    }

    private int schemaVersion(Statement statement) throws SQLException {
        try (ResultSet rs = statement.executeQuery("SELECT schemaVersion FROM SyncJoinSettings")) {
            // The settings table is expected to hold one row; with none, getInt has no current row
            // and throws SQLException.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void theUpdaterCreatesAStoreAndUpgradesAnOlderOne() throws Exception {
        // The only argument is the data folder's path; the folder does not exist yet, so this run
        // creates the store.
        HsqlJoinStoreUpdater.main(new String[]{dataDir().getAbsolutePath()});
        shutdown();
        // Take the store back to schema version 5, which had no hubModCount
        Connection connection = HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test");
        try (Statement statement = connection.createStatement()) {
            assertEquals(6, schemaVersion(statement));
            // Dropping the column and lowering the version makes the store look like one made
            // before hubModCount existed.
            statement.execute("ALTER TABLE SyncState DROP COLUMN hubModCount");
            statement.execute("UPDATE SyncJoinSettings SET schemaVersion=5");
            connection.commit();
        }
        HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.shutdown, "test", null);

        // This second run finds version 5 and has to add hubModCount back and set the version to
        // 6.
        HsqlJoinStoreUpdater.main(new String[]{dataDir().getAbsolutePath()});
        shutdown();
        connection = HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test");
        try (Statement statement = connection.createStatement()) {
            assertEquals(6, schemaVersion(statement));
            // The query fails unless the column exists, and its result set is closed at once
            // because only success matters.
            statement.executeQuery("SELECT hubModCount FROM SyncState").close();
        } finally {
            HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.shutdown, "test", null);
        }
    }

    @Test
    void aStoreOfHsqldb18IsRewrittenByNortetixSyncUtilsWhenOpened() throws Exception {
        // A store as HSQLDB 1.8 writes it (memory tables only, so no binary data file), which this HSQLDB refuses
        // with "wrong database file version"
        assertTrue(dataDir().mkdir());
        // Only the properties and script files are written, because 1.8 memory tables keep their
        // rows in the script.
        Files.writeString(new File(dataDir(), "mirrorsync.properties").toPath(), String.join("\n",
                "version=1.8.0", "hsqldb.compatible_version=1.8.0", "hsqldb.original_version=1.8.0",
                "hsqldb.cache_version=1.7.0", "hsqldb.script_format=0", "modified=no", ""));
        Files.writeString(new File(dataDir(), "mirrorsync.script").toPath(), String.join("\n",
                "CREATE SCHEMA PUBLIC AUTHORIZATION DBA",
                "CREATE MEMORY TABLE SYNCJOINSETTINGS(SCHEMAVERSION INTEGER)",
                "CREATE USER SA PASSWORD \"\"",
                "GRANT DBA TO SA",
                "SET WRITE_DELAY 10",
                "SET SCHEMA PUBLIC",
                "INSERT INTO SYNCJOINSETTINGS VALUES(6)", ""));

        Connection connection = HsqlJoinStore.openConnection(dataDir(), "mirrorsync", "test");
        try (Statement statement = connection.createStatement()) {
            // Rewritten in place with its rows, not rebuilt from the logs (which moves the folder aside)
            assertEquals(6, schemaVersion(statement));
            // Moving the folder to SyncData_damaged would mean it was rebuilt from the logs rather
            // than converted in place.
            assertFalse(new File(parentDir, "SyncData_damaged").exists());
        } finally {
            HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.shutdown, "test", null);
        }
    }
}
