package com.nortetix.sync;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * A sync store made by the engine, for the tests of tools outside this package that read such a store: one sync of a
 * hub node holding some records to an empty spoke node (both {@link MemoryNode}s), as {@link EngineTest} syncs them.
 */
public final class EngineMadeStore {

    private static final Logger log = Logger.getLogger(EngineMadeStore.class.getName());

    private EngineMadeStore() {
    }

    /**
     * Syncs the values from a hub table "Contacts" to an empty spoke into the store {@code <dataDir>/mirrorsync.*},
     * then shuts the store's database down, so the next open reads it from its files.
     *
     * @return the joinId of the hub and spoke
     */
    public static int syncOnce(File dataDir, String... hubValues) throws Exception {
        int joinId;
        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            MemoryNode hub = new MemoryNode(new TestDatabase("hubDb"), true, "Contacts", "h");
            MemoryNode spoke = new MemoryNode(new TestDatabase("spokeDb"), false, "Contacts", "s");
            for (String value : hubValues) {
                hub.add(value, System.currentTimeMillis());
            }
            NodeConfiguration config = new NodeConfiguration(hub.getDatabase(), UUID.randomUUID(), store, log, log);
            config.addGroup("Contacts", hub, spoke);
            config.setConflictResolver(new DefaultConflictResolver());
            Engine engine = new Engine(config) {
                @Override
                protected void flagDatabaseForRecovery(Database database) {
                }
            };
            try {
                engine.doSync();
            } finally {
                engine.close();
            }
            joinId = config.getJoinsForGroup(config.getNodeGroups().get(0)).get(0).getJoinId();
        }
        HsqlJoinStore.closeConnection(HsqlJoinStore.openConnection(dataDir, "mirrorsync", "EngineMadeStore"),
                HsqlJoinStore.ShutdownMode.shutdown, "EngineMadeStore", null);
        return joinId;
    }
}
