package com.nortetix.sync.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.sync.EngineMadeStore;
import com.nortetix.sync.HsqlJoinStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HsqlSpeedTest's commands on a sync store the engine made.
 */
class HsqlSpeedTestTest {

    @TempDir
    File dataDir;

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
        return run("rawSql", dataDir.getPath(), "mirrorsync", "SELECT nodeId, syncId, spokeEtag, hubEtag, hubModCount, modcount, modstamp, "
                + "spokeInsertOrder, existsOnHub, existsOnSpoke FROM SyncState WHERE joinId=" + joinId + " ORDER BY syncId");
    }

    @AfterEach
    void shutdown() throws Exception {
        HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(dataDir, "mirrorsync", "test"), HsqlJoinStore.ShutdownMode.shutdown, "test", null);
    }

    @Test
    void showsDuplicatesAndQueriesTheJoinsOfAnEngineMadeStore() throws Exception {
        int joinId = EngineMadeStore.syncOnce(dataDir, "Ann", "Bob");

        assertEquals("JOINID\tHUBNAME\tSPOKENAME\tDEVICEID\n" + joinId + "\thubDb_Contacts\tspokeDb_Contacts\tnull\n\n"
                + "JOINID\tRECORDCOUNT\n" + joinId + "\t2\n\n", run("showSyncJoins", dataDir.getPath(), "mirrorsync"));

        run("duplicateExistingData", dataDir.getPath(), "mirrorsync", String.valueOf(joinId), "99");
        // Every column of the join's two rows is copied, under the new joinId
        assertEquals(stateOf(joinId), stateOf(99));
        assertEquals(3, stateOf(99).split("\n").length);
    }
}
