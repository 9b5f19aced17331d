/*
 * Runs the sync data actions of the admin API against one server and one pair of MariaDB databases
 * shared by the whole class. Before all tests, the hub gets Acme with Ann and Bob, the app starts
 * with the "Contacts" configuration, and a first sync copies them to the spoke. The single test
 * then applies the actions in sequence and checks each with a further sync, so every step depends
 * on the state the earlier ones leave. After all tests, the app is closed and the databases are
 * dropped.
 */
package com.nortetix.mirror.config.server;

import static com.nortetix.mirror.config.server.SqlSyncServerTest.call;
import static com.nortetix.mirror.config.server.SqlSyncServerTest.contacts;
import static com.nortetix.mirror.config.server.SqlSyncServerTest.doSync;
import static com.nortetix.mirror.config.server.SqlSyncServerTest.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.sync.MissingConfigurationException;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sync data actions (remove, rebuild, rewind, compact, repair) through the admin API, on the configuration "Contacts" of two MariaDB databases that has synced.
 */
class SyncDataAdminTest {
    /**
     * Static, so the directory lasts for the whole class, like the shared server that writes into
     * it.
     */
    @TempDir
    static File base;
    static final List<String> databases = new ArrayList<>();
    static String hub;
    static String spoke;
    static EmbeddedWebApp app;
    /** Before the rows of the hub were written. */
    static long start;

    @BeforeAll
    static void startServer() throws Exception {
        // One second before the hub rows are inserted. Rewinding the sync time to this point makes
        // every contact row count as changed again.
        start = System.currentTimeMillis() - 1000;
        hub = MySQLDatabaseSqlTest.createDatabase(databases, SqlSyncServerTest.COMPANY, SqlSyncServerTest.CONTACT, "INSERT INTO company (name) VALUES ('Acme')",
                "INSERT INTO contact (company_id, name) VALUES (1, 'Ann'), (1, 'Bob')");
        spoke = MySQLDatabaseSqlTest.createDatabase(databases, SqlSyncServerTest.COMPANY, SqlSyncServerTest.CONTACT);
        app = SqlSyncServerTest.start(base, SqlSyncServerTest.configuration(hub, spoke));
        doSync(app);
    }

    @AfterAll
    static void stopServer() throws Exception {
        app.close();
        MySQLDatabaseSqlTest.dropDatabases(databases);
    }

    /**
     * Fails with the action name and response body unless the status is 200.
     */
    private static void ok(String action, String json) throws Exception {
        HttpResponse<String> response = call(app, action, json);
        assertEquals(200, response.statusCode(), action + ": " + response.body());
    }

    /**
     * Adds a new contact on the hub, syncs, and checks that it reached the spoke and that both
     * sides match. This shows the action just run left the sync data usable.
     */
    private static void syncAndCheck(String newContact) throws Exception {
        execute(hub, "INSERT INTO contact (company_id, name) VALUES (1, '" + newContact + "')");
        doSync(app);
        assertTrue(contacts(spoke).contains(newContact + "@Acme"), contacts(spoke).toString());
        assertEquals(contacts(hub), contacts(spoke));
    }

    @Test
    void theSyncDataCanBeRewoundCompactedRepairedRebuiltAndRemoved() throws Exception {
        SyncServer server = SyncServer.getInstance();
        MirrorConfig config = server.getConfigNamed("Contacts", true);
        String configJson = MirrorConfig.jsonConfigMapper.writeValueAsString(config);
        String named = "{\"configName\": \"Contacts\"}";

        // A change that keeps its timestamp is not seen, until the sync time is rewound to before it
        execute(spoke, "UPDATE contact SET name = 'Mallory', modified = modified WHERE name = 'Ann'");
        doSync(app);
        // The rename to Mallory kept its old modified value, so this sync did not copy it and the
        // sides still differ.
        assertNotEquals(contacts(hub), contacts(spoke));
        // Rewinds only the contact table to start. The next sync then compares every contact row
        // again and brings the sides back in line.
        ok("rewindSyncTime", "{\"config\": " + configJson + ", \"until\": " + start + ", \"tableNames\": [\"contact\"]}");
        doSync(app);
        assertEquals(contacts(hub), contacts(spoke));

        // Compact, repair and rebuild each take effect between two syncs, and each is followed by
        // syncAndCheck with a fresh contact.
        ok("compactSyncData", named);
        syncAndCheck("Cy");
        ok("repairSyncData", named);
        syncAndCheck("Dee");
        // Rebuild takes the whole configuration JSON and a since time of now, not just the name.
        ok("rebuildSyncData", "{\"configuration\": " + configJson + ", \"since\": " + System.currentTimeMillis() + "}");
        syncAndCheck("Eve");

        // A configuration that is not stored has no sync data to change
        String otherId = UUID.randomUUID().toString();
        // Swapping the stored id for a random UUID gives a configuration the server has never
        // stored. Both actions must fail with MissingConfigurationException, and no sync store
        // directory may appear for the new id.
        String unstored = configJson.replace(config.getId().toString(), otherId);
        Map<String, String> calls = Map.of("rewindSyncTime", "{\"config\": " + unstored + ", \"until\": " + start + "}",
                "rebuildSyncData", "{\"configuration\": " + unstored + ", \"since\": " + start + "}");
        for (Map.Entry<String, String> each : calls.entrySet()) {
            HttpResponse<String> response = call(app, each.getKey(), each.getValue());
            assertTrue(response.statusCode() == 500 && response.body().contains(MissingConfigurationException.class.getName()), each.getKey() + ": " + response.body());
        }
        assertFalse(new File(server.syncStoreDirFor(config).getParentFile(), otherId).exists());

        // Audit log directory for the configuration; the syncs above have created it, and
        // removeAuditLog deletes it.
        File auditLog = server.auditLogDirFor(config);
        assertTrue(auditLog.isDirectory());
        ok("removeAuditLog", named);
        assertFalse(auditLog.exists());

        // Without sync data, the next sync is an initial one: a record deleted on the spoke comes back from the hub
        ok("removeSyncData", named);
        // removeSyncData deletes the configuration's sync store directory.
        assertFalse(server.syncStoreDirFor(config).exists());
        execute(spoke, "DELETE FROM contact WHERE name = 'Bob'");
        ok("doSync", "{\"configName\": \"Contacts\", \"syncMode\": \"matchById\"}");
        assertTrue(contacts(spoke).contains("Bob@Acme"), contacts(spoke).toString());
        assertEquals(contacts(hub), contacts(spoke));
    }
}
