package com.nortetix.sync.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.sync.HsqlJoinStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HsqlSpeedTest's commands on a store in the tool's own layout, made by its blankTest.
 */
class HsqlSpeedTestTest {

    @TempDir
    File tmpDir;

    private File store() {
        return new File(tmpDir, "HsqlSpeedTest");
    }

    /** Runs a command and returns what it printed. */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            HsqlSpeedTest.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private String stateOf(int joinId) throws Exception {
        return run("rawSql", store().getPath(), "speedtest",
                "SELECT nodeId, syncId, etag, modcount, modstamp, deleted FROM SyncState WHERE joinId=" + joinId + " ORDER BY nodeId");
    }

    @AfterEach
    void shutdown() throws Exception {
        HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(store(), "speedtest", "test"), HsqlJoinStore.ShutdownMode.shutdown, "test", null);
    }

    @Test
    void duplicatesAndShowsTheJoinsOfAStoreMadeByBlankTest() throws Exception {
        // blankTest makes its store in java.io.tmpdir
        String tmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmpDir.getPath());
        // the store left by an earlier run is deleted first, but not what a link in it points to
        File kept = new File(tmpDir, "elsewhere/kept.txt");
        Files.createDirectories(kept.getParentFile().toPath());
        Files.writeString(kept.toPath(), "kept");
        Files.createDirectories(store().toPath());
        Files.createSymbolicLink(new File(store(), "link").toPath(), kept.getParentFile().toPath());
        try {
            run("blankTest", "20", "true", "10", "0");
            assertTrue(kept.exists());
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        run("createSyncJoin", store().getPath(), "speedtest", "3", "third");
        run("duplicateExistingData", store().getPath(), "speedtest", "1", "3");

        String joins = run("showSyncJoins", store().getPath(), "speedtest");
        assertTrue(joins.startsWith("JOINID\tLASTRECORDCOUNT\tNAME\tDEVICEID\n"), joins);
        assertTrue(joins.contains("\n3\t0\tthird\tnull\n") && joins.contains("\n3\t20\n"), joins);
        // Every column of join 1's rows is copied, under the new joinId
        assertEquals(stateOf(1), stateOf(3));
        assertEquals(21, stateOf(3).split("\n").length);
    }
}
