/*
 * Runs full syncs between two MemoryNode instances and checks four things: inserts, updates and
 * deletes cross in both directions; the two resolvers settle one conflict differently; a join kept
 * in an HsqlJoinStore is reused by a later engine; and spoke data stored without an insert order
 * reads back as -1. Each test builds its NodeConfiguration through configuration(), which keeps
 * one hub and one spoke for the whole test. Each sync() makes and closes a fresh engine, so only
 * the store and the nodes carry state from one sync to the next.
 */
package com.nortetix.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the engine between a hub node and a spoke node held in memory, with the sync store in a temporary folder.
 */
class EngineTest {

    private static final Logger log = Logger.getLogger(EngineTest.class.getName());
    /**
     * One fixed ID, so every configuration made during a test carries the same ID, including one
     * made over a reopened store.
     */
    private static final UUID CONFIGURATION_ID = UUID.fromString("6a1f7c2e-0d3b-4c59-9e21-5b8f0a7d4c13");

    @TempDir
    File dataDir;

    /**
     * Makes a working engine whose only change is that recovery flagging is turned off.
     */
    private static class TestEngine extends Engine {
        TestEngine(NodeConfiguration nodeConfig) {
            super(nodeConfig);
        }

        /**
         * Left empty, so a sync that would flag a database for recovery leaves it unflagged and
         * the test goes on.
         */
        @Override
        protected void flagDatabaseForRecovery(Database database) {
        }
    }

    private MemoryNode hub;
    private MemoryNode spoke;

    /** A configuration of one group; the nodes are made once per test, so each store sees the same ones. */
    private NodeConfiguration configuration(HsqlJoinStore store, ConflictResolver resolver) {
        // JUnit gives each test method a new instance, so hub is null when a test starts; later
        // calls in the same test reuse these nodes and their records.
        if (hub == null) {
            hub = new MemoryNode(new TestDatabase("hubDb"), true, "Contacts", "h");
            spoke = new MemoryNode(new TestDatabase("spokeDb"), false, "Contacts", "s");
        }
        // The hub's database serves as the configuration's database, and the one logger is passed
        // for both logging roles.
        NodeConfiguration config = new NodeConfiguration(hub.getDatabase(), CONFIGURATION_ID, store, log, log);
        config.addGroup("Contacts", hub, spoke);
        config.setConflictResolver(resolver);
        return config;
    }

    private static void sync(NodeConfiguration config) throws Exception {
        Engine engine = new TestEngine(config);
        try {
            engine.doSync();
        } finally {
            engine.close();
        }
    }

    /** A time after the last sync started, as when a user edits a record. */
    private static long later(long millis) {
        return System.currentTimeMillis() + millis;
    }

    @Test
    void insertsUpdatesAndDeletesReachTheOtherSideBothWays() throws Exception {
        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            NodeConfiguration config = configuration(store, new DefaultConflictResolver());
            String ann = hub.add("Ann", later(0));
            sync(config);
            assertEquals(List.of("Ann"), spoke.values());
            // The spoke makes its own "s" IDs, so its copy of Ann is found by taking the only key
            // it holds.
            String annOnSpoke = spoke.records.keySet().iterator().next();

            String bob = spoke.add("Bob", later(0));
            hub.change(ann, "Ann B", later(0));
            sync(config);
            // Ann sits first because the hub inserted her first; Bob is appended when the engine
            // inserts him.
            assertEquals(List.of("Ann B", "Bob"), hub.values());
            assertEquals(List.of("Ann B", "Bob"), spoke.values());

            spoke.change(bob, "Bobby", later(0));
            // Removing the spoke's copy leaves a gap in its node IDs, and the deletion scan finds
            // that gap and carries the delete to the hub.
            spoke.remove(annOnSpoke);
            sync(config);
            assertEquals(List.of("Bobby"), hub.values());
            assertEquals(List.of("Bobby"), spoke.values());

            // Only Bobby is left on the hub, so the first key is his.
            String bobOnHub = hub.records.keySet().iterator().next();
            hub.remove(bobOnHub);
            sync(config);
            assertTrue(spoke.records.isEmpty());
        }
    }

    @Test
    void theNewestChangeWinsAConflict() throws Exception {
        // The spoke's edit is one second newer, so the newest change keeps "spoke's".
        assertEquals("spoke's", valuesAfterConflict(new DefaultConflictResolver()));
    }

    @Test
    void theHubWinsAConflictWithTheHubWinsResolver() throws Exception {
        assertEquals("hub's", valuesAfterConflict(new HubWinsConflictResolver()));
    }

    /** Both sides change the same record, the spoke later than the hub; returns the value both sides end with. */
    private String valuesAfterConflict(ConflictResolver resolver) throws Exception {
        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            NodeConfiguration config = configuration(store, resolver);
            String onHub = hub.add("first", later(0));
            sync(config);
            String onSpoke = spoke.records.keySet().iterator().next();

            // The 1000 and 2000 ms offsets make the spoke's modstamp one second newer whatever the
            // clock reads, so each resolver meets the same tie.
            hub.change(onHub, "hub's", later(1000));
            spoke.change(onSpoke, "spoke's", later(2000));
            sync(config);
            assertEquals(hub.values(), spoke.values());
            assertEquals(1, hub.values().size());
            // The value is read under the hub's ID, and the previous assertion shows the spoke
            // ends with the same value.
            return hub.valueOf(onHub);
        }
    }

    @Test
    void aSecondEngineOverTheSameStoreSeesTheFirstRunsJoins() throws Exception {
        int joinId;
        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            NodeConfiguration config = configuration(store, new DefaultConflictResolver());
            // Both nodes hold a record before any join exists, so the first sync needs an initial
            // sync mode that merges them.
            config.setInitialSyncMode(InitialSyncMode.combineAllRecords);
            hub.add("Ann", later(0));
            spoke.add("Bob", later(0));
            sync(config);
            // Remembers the join made by this run, so the second store can be checked for the same
            // join.
            joinId = config.getJoinsForGroup(config.getNodeGroups().get(0)).get(0).getJoinId();
        }
        // Shut the database down, so the next store reads it from its files
        HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(dataDir, "mirrorsync", "test"),
                HsqlJoinStore.ShutdownMode.shutdown, "test", null);

        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            // No initial sync mode: a new join for a spoke with records could not be made
            NodeConfiguration config = configuration(store, new DefaultConflictResolver());
            // Bob reached the hub by an engine insert, so his hub ID is not known here and is
            // found by his value.
            String bobOnHub = hub.records.keySet().stream().filter(id -> "Bob".equals(hub.valueOf(id))).findFirst().orElseThrow();
            hub.change(bobOnHub, "Bobby", later(0));
            sync(config);
            HsqlSyncJoin join = config.getJoinsForGroup(config.getNodeGroups().get(0)).get(0);
            assertEquals(joinId, join.getJoinId());
            // The join was read back from the store's files rather than made anew, so it is past
            // its initial sync.
            assertFalse(join.isInitialSync());
            assertEquals(List.of("Ann", "Bobby"), hub.values());
            // Each side lists records in its own insert order: on the hub Ann came first, while on
            // the spoke Bob was added before Ann arrived.
            assertEquals(List.of("Bobby", "Ann"), spoke.values());
        }
    }

    @Test
    void aSpokeWriteThatKeepsTheInsertOrderKeepsAMissingOneMissing() throws Exception {
        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            NodeConfiguration config = configuration(store, new DefaultConflictResolver());
            hub.add("Ann", later(0));
            sync(config);
            HsqlSyncJoin join = config.getJoinsForGroup(config.getNodeGroups().get(0)).get(0);
            // Makes a sync row for a hub nodeId that no node holds, so the writes below touch only
            // the store.
            long syncId = join.fetchOrInsertSyncId(true, later(0), "hubOnly").syncId();
            // The hub side comes first, so the row has no spoke insert order; null keeps it so
            join.setHubDataOnly(syncId, "hubOnly", 7L, true, later(0), later(0), "e", 1, null);
            join.setSpokeDataOnly(syncId, "spokeSide", null, true, later(0), 1, "e", null);
            HsqlSyncJoin.DeletionScanData spokeData = join.getSourceNodeAndSyncIdsCopy(2);
            // The null insert order written above reads back as -1.
            assertEquals(-1L, spokeData.nodeAndSyncIds.get("spokeSide").insertOrder());
            assertFalse(spokeData.pristine);
        }
    }
}
