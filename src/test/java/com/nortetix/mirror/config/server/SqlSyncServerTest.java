/*
 * Runs SQL syncs end to end against a running embedded server. Each test creates a hub and a spoke
 * MariaDB database with the company and contact tables, builds the "Contacts" configuration from
 * their live table details, starts the app and drives it only through POSTs to the admin API. The
 * static helpers (configuration, start, call, doSync, execute, contacts, count) are also imported
 * by other tests in the package, so their request shapes and result formats are relied on
 * elsewhere. Every database made through createDatabase goes into the per-test list, so the
 * after-each hook drops it even when a test fails.
 */
package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL syncs and their control on the running server: a configuration of two related MariaDB tables, synced and controlled through the
 * admin API as the configuration client does it.
 */
class SqlSyncServerTest {
    /**
     * The modified column is set by MariaDB on insert and on every update, with millisecond
     * precision. An update that assigns modified to itself keeps the old value, which is how the
     * data admin test makes a change an ordinary sync does not see.
     */
    static final String COMPANY = "CREATE TABLE company (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
            + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))";
    /**
     * The foreign key makes a database reject a contact whose company row is not there yet. A sync
     * therefore has to write the companies before the contacts that point to them.
     */
    static final String CONTACT = "CREATE TABLE contact (id INT AUTO_INCREMENT PRIMARY KEY, company_id INT, name VARCHAR(80), "
            + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3), "
            + "FOREIGN KEY (company_id) REFERENCES company (id))";

    @TempDir
    File base;
    /**
     * createDatabase adds the name of each database it makes to this list, and dropDatabases reads
     * it after each test.
     */
    private final List<String> databases = new ArrayList<>();

    @AfterEach
    void dropDatabases() throws Exception {
        MySQLDatabaseSqlTest.dropDatabases(databases);
    }

    /**
     * The configuration "Contacts": company and contact of the hub with those of the spoke, the hub winning conflicts.
     */
    static MirrorConfig configuration(String hub, String spoke) throws Exception {
        SqlProperties hubProperties = MySQLDatabaseSqlTest.properties(hub, MySQLDatabaseSqlTest.PASSWORD);
        SqlProperties spokeProperties = MySQLDatabaseSqlTest.properties(spoke, MySQLDatabaseSqlTest.PASSWORD);
        MirrorConfig config = new MirrorConfig();
        config.setHubDatabaseProperties(hubProperties);
        config.setSpokesDatabaseProperties(List.of(spokeProperties));
        // These connections are used only to read table details. The finally block closes them
        // even if a column lookup throws, so the returned configuration holds no open connection.
        MirrorSyncDatabase hubDatabase = DatabaseFactory.createConnectedDatabase(hubProperties, false);
        MirrorSyncDatabase spokeDatabase = DatabaseFactory.createConnectedDatabase(spokeProperties, false);
        try {
            // Each call pairs the hub table with the spoke table of the same name. Company is
            // added before contact, the table whose foreign key references it.
            config.addTablesToSync(table(hubDatabase, "company", "name"), table(spokeDatabase, "company", "name"));
            config.addTablesToSync(table(hubDatabase, "contact", "company_id", "name"), table(spokeDatabase, "contact", "company_id", "name"));
        } finally {
            hubDatabase.close();
            spokeDatabase.close();
        }
        // The round trip through the JSON mapper sets the name "Contacts" that every action in
        // these tests addresses. It also yields the configuration in the form the server
        // deserializes from a client.
        ObjectNode json = MirrorConfig.jsonConfigMapper.valueToTree(config);
        json.put("name", "Contacts");
        return MirrorConfig.jsonConfigMapper.treeToValue(json, MirrorConfig.class);
    }

    /**
     * Builds a table config from the live table detail and adds the named columns as data columns.
     * orElseThrow fails at once if a name is not found in the table. The conflict strategy is set
     * to HubWins; the id and modified columns are never passed in as data columns.
     */
    private static TableConfig table(MirrorSyncDatabase database, String name, String... dataColumns) throws Exception {
        TableInfo info = database.getTableDetail(name);
        TableConfig result = new TableConfig(info);
        for (String column : dataColumns) {
            result.addDataColumn(info.getColumnWithName(column, true).orElseThrow());
        }
        result.setConflictStrategy(ConflictStrategy.HubWins);
        return result;
    }

    /**
     * Starts the server, logs in and adds the configuration (see {@link EmbeddedWebApp#addConfiguration}).
     */
    static EmbeddedWebApp start(File base, MirrorConfig config) throws Exception {
        EmbeddedWebApp app = EmbeddedWebApp.start(base);
        // Login answers 204 with no body. The later calls carry no credentials, so they depend on
        // the session this login opens for app.client.
        assertEquals(204, app.login().statusCode());
        app.addConfiguration(config);
        return app;
    }

    /**
     * Same as the four-argument call, with no invocation id.
     */
    static HttpResponse<String> call(EmbeddedWebApp app, String action, String json) throws Exception {
        return call(app, action, json, null);
    }

    /**
     * @param invocationId lets a call that takes longer than the servlet waits be continued, or null
     */
    static HttpResponse<String> call(EmbeddedWebApp app, String action, String json, String invocationId) throws Exception {
        // The action name becomes the last path segment under api/v6/ of the app's base URL, for
        // example api/v6/doSync.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(app.url + "api/v6/" + action));
        if (invocationId != null) {
            request.header("x-invocation-id", invocationId);
        }
        // A null json sends an empty body with no Content-Type. Otherwise the string is sent as
        // application/json. The tests expect failures as status 500 with a JSON body whose "type"
        // is the exception class name.
        request = json == null ? request.POST(HttpRequest.BodyPublishers.noBody())
                : request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        return app.client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Syncs "Contacts" and, on any status but 200, fails the test with the response body as
     * message.
     */
    static void doSync(EmbeddedWebApp app) throws Exception {
        HttpResponse<String> response = call(app, "doSync", "{\"configName\": \"Contacts\"}");
        assertEquals(200, response.statusCode(), response.body());
    }

    static void execute(String database, String... statements) throws Exception {
        // The statements run in the given order on one connection, so each sees the ones before
        // it. The spoke's Dee insert, for instance, selects the Initech id inserted just before
        // it.
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(database); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Each contact as "name@company", sorted.
     */
    static List<String> contacts(String database) throws Exception {
        List<String> result = new ArrayList<>();
        // The LEFT JOIN keeps a contact whose company is missing, and string concatenation turns
        // the null company name into "Ann@null". A broken reference therefore shows up as a
        // different string, not as a missing row.
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(database); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT contact.name, company.name FROM contact LEFT JOIN company ON company.id = contact.company_id ORDER BY contact.name")) {
            while (rs.next()) {
                result.add(rs.getString(1) + "@" + rs.getString(2));
            }
        }
        return result;
    }

    /**
     * Each step builds on the one before. The first sync copies three contacts to the empty spoke.
     * The second merges changes made on both sides. The third edits the same row on both sides and
     * expects the hub's value to win.
     */
    @Test
    void syncsChangesOfBothSidesAndResolvesConflictsAsConfigured() throws Exception {
        // Auto-increment ids start at 1 in a new table, so Acme gets 1 and Globex gets 2, the ids
        // the contact rows refer to.
        String hub = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT, "INSERT INTO company (name) VALUES ('Acme'), ('Globex')",
                "INSERT INTO contact (company_id, name) VALUES (1, 'Ann'), (2, 'Bob'), (1, 'Eve')");
        String spoke = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT);
        try (EmbeddedWebApp app = start(base, configuration(hub, spoke))) {
            HttpResponse<String> unknown = call(app, "doSync", "{\"configName\": \"Nobody\"}");
            assertEquals(500, unknown.statusCode());
            assertEquals("com.nortetix.sync.MissingConfigurationException", MirrorConfig.jsonConfigMapper.readTree(unknown.body()).get("type").asText());
            // While syncs are paused, doSync answers with a message instead of syncing.
            // startAllSync has to come before the real syncs below.
            assertEquals(200, call(app, "pauseAllSync", "{\"pausePending\": false}").statusCode());
            HttpResponse<String> paused = call(app, "doSync", "{\"configName\": \"Contacts\"}");
            assertTrue(paused.body().contains("Syncs are paused on this server"), paused.body());
            assertEquals(200, call(app, "startAllSync", null).statusCode());

            doSync(app);
            assertEquals(List.of("Ann@Acme", "Bob@Globex", "Eve@Acme"), contacts(spoke));

            // Between the two syncs the hub adds Cy, renames Globex and deletes Ann. The spoke
            // renames Bob to Bobby, adds the new company Initech with its contact Dee, and deletes
            // Eve.
            execute(hub, "INSERT INTO contact (company_id, name) VALUES (2, 'Cy')", "UPDATE company SET name = 'Globex Corp' WHERE name = 'Globex'",
                    "DELETE FROM contact WHERE name = 'Ann'");
            execute(spoke, "UPDATE contact SET name = 'Bobby' WHERE name = 'Bob'", "INSERT INTO company (name) VALUES ('Initech')",
                    "INSERT INTO contact (company_id, name) SELECT id, 'Dee' FROM company WHERE name = 'Initech'", "DELETE FROM contact WHERE name = 'Eve'");
            doSync(app);
            // All merged: Ann and Eve are gone from both sides. Bobby combines the spoke's rename
            // with the hub's company rename, giving "Bobby@Globex Corp". Dee reaches the hub
            // together with her new company.
            assertEquals(List.of("Bobby@Globex Corp", "Cy@Globex Corp", "Dee@Initech"), contacts(hub));
            assertEquals(contacts(hub), contacts(spoke));

            // Taken a second before the conflicting edits, as the lower bound for fetching audit
            // batches. This keeps the batch the next sync writes inside the window read below.
            Date beforeConflict = new Date(System.currentTimeMillis() - 1000);
            // Both rows change after the last sync and before the next one, so the sync sees a
            // conflict. HubWins then writes "Cy on the hub" to both sides.
            execute(spoke, "UPDATE contact SET name = 'Cy on the spoke' WHERE name = 'Cy'");
            execute(hub, "UPDATE contact SET name = 'Cy on the hub' WHERE name = 'Cy'");
            doSync(app);
            assertEquals(List.of("Bobby@Globex Corp", "Cy on the hub@Globex Corp", "Dee@Initech"), contacts(spoke));
            assertEquals(contacts(spoke), contacts(hub));

            JsonNode status = MirrorConfig.jsonConfigMapper.readTree(call(app, "getServerStatus", null).body());
            // The conflict is resolved by writing the hub's value over the spoke's row, which the
            // status reports as one update to the spoke's contact table.
            assertTrue(status.at("/lastFinishedSyncStatus/text").asText().contains("Spoke 'contact': 1 update."), status.toString());
            // The audit log is read in-process through the server singleton rather than through
            // the API. invokeNow runs the lambda on the log and returns the lambda's result.
            SyncServer server = SyncServer.getInstance();
            AuditLogService auditLog = server.getAuditLogServiceFor(server.getConfigNamed("Contacts", true), false);
            // Gathers every value of every row recorded in each batch since beforeConflict, across
            // all affected tables. The resolved name must be among them.
            List<Object> written = auditLog.invokeNow(log -> {
                List<Object> values = new ArrayList<>();
                for (AuditLog.Batch batch : log.fetchBatches(beforeConflict, new Date())) {
                    for (AuditLog.TableEdits edits : log.fetchBatchDetails(batch.id).affectedTables()) {
                        edits.rows().forEach(row -> values.addAll(row.values()));
                    }
                }
                return values;
            });
            assertTrue(written.contains("Cy on the hub"), written.toString());
        }
    }

    static int count(String database, String table) throws Exception {
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(database); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) always returns exactly one row, so next() is called without checking its
            // result.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * The hub gets 5000 contacts from MariaDB's seq_1_to_5000 sequence table, enough that a sync
     * can be cancelled midway. The test waits until the spoke has its first contact, cancels, and
     * expects a CancellationException answer with fewer than 5000 rows written and no rows added
     * afterwards.
     */
    @Test
    void cancelCurrentSyncsStopsARunningSync() throws Exception {
        String hub = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT, "INSERT INTO company (name) VALUES ('Acme')",
                "INSERT INTO contact (company_id, name) SELECT 1, CONCAT('Person ', seq) FROM seq_1_to_5000");
        String spoke = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT);
        try (EmbeddedWebApp app = start(base, configuration(hub, spoke))) {
            CompletableFuture<HttpResponse<String>> sync = doSyncInBackground(app, null);
            // Polls every 50 ms until rows appear on the spoke, so the cancel reaches a sync that
            // is already writing.
            while (count(spoke, "contact") == 0) {
                Thread.sleep(50);
            }
            assertEquals(200, call(app, "cancelCurrentSyncs", null).statusCode());
            // Waits up to 30 seconds for the cancelled doSync call to answer.
            HttpResponse<String> response = sync.get(30, TimeUnit.SECONDS);
            assertEquals("java.util.concurrent.CancellationException", MirrorConfig.jsonConfigMapper.readTree(response.body()).get("type").asText());
            int written = count(spoke, "contact");
            // The count must not move during this second, which shows the writing stopped and not
            // just the HTTP call.
            Thread.sleep(1000);
            assertEquals(written, count(spoke, "contact"));
            assertTrue(written < 5000, written + " contacts were written");
            JsonNode status = MirrorConfig.jsonConfigMapper.readTree(call(app, "getServerStatus", null).body());
            assertEquals("The sync of 'Contacts' was canceled", status.at("/lastFinishedSyncStatus/text").asText());

            // The next sync runs in recovery mode for both databases, and finishes the work
            File recovery = new File(app.syncDataDir(), SyncServer.RECOVERY_FILE);
            // The recovery file holds two entries here.
            assertEquals(2, MirrorConfig.jsonConfigMapper.readTree(recovery).size());
            doSync(app);
            // The next sync brings the spoke to exactly 5000 contacts, so the rows written before
            // the cancel are not inserted twice. It also leaves the recovery file empty.
            assertEquals(5000, count(spoke, "contact"));
            assertEquals(0, MirrorConfig.jsonConfigMapper.readTree(recovery).size());
        }
    }

    /**
     * supplyAsync without an executor runs the call on the common fork-join pool. Checked
     * exceptions are wrapped in CompletionException, which get() reports as an ExecutionException.
     */
    private static CompletableFuture<HttpResponse<String>> doSyncInBackground(EmbeddedWebApp app, String invocationId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(app, "doSync", "{\"configName\": \"Contacts\"}", invocationId);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * The sync waits for a table that another client has locked, longer than the servlet waits for an action.
     */
    @Test
    void aLongSyncIsShownAsRunningAndItsResultFetchedLater() throws Exception {
        String hub = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT, "INSERT INTO company (name) VALUES ('Acme')",
                "INSERT INTO contact (company_id, name) VALUES (1, 'Ann')");
        String spoke = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT);
        try (EmbeddedWebApp app = start(base, configuration(hub, spoke));
             Connection otherClient = MySQLDatabaseSqlTest.adminConnection(hub); Statement statement = otherClient.createStatement()) {
            // This other connection holds a write lock on the hub's contact table, so the sync
            // blocks on that table until UNLOCK TABLES runs.
            statement.execute("LOCK TABLES contact WRITE");
            // The invocation id "sync-1" is what the later continueLongOperation call uses to
            // reach this same sync.
            CompletableFuture<HttpResponse<String>> sync = doSyncInBackground(app, "sync-1");
            JsonNode running;
            // Polls the status every 200 ms until the sync shows as running. runningSyncs is keyed
            // by the configuration name in single quotes.
            do {
                Thread.sleep(200);
                running = MirrorConfig.jsonConfigMapper.readTree(call(app, "getServerStatus", null).body()).get("runningSyncs");
            } while (running.isEmpty());
            assertTrue(running.has("'Contacts'"), running.toString());

            // The servlet stops waiting while the lock is still held. Instead of a result it
            // answers with x-processing set to "true".
            HttpResponse<String> response = sync.get(60, TimeUnit.SECONDS);
            assertEquals("true", response.headers().firstValue("x-processing").orElse(null), response.body());
            // Releasing the lock lets the sync finish. Continuing under "sync-1" then returns the
            // final result, without the x-processing header.
            statement.execute("UNLOCK TABLES");
            HttpResponse<String> result = call(app, "com.nortetix.continueLongOperation", null, "sync-1");
            assertEquals(200, result.statusCode(), result.body());
            assertTrue(result.headers().firstValue("x-processing").isEmpty());
            assertEquals(List.of("Ann@Acme"), contacts(spoke));
        }
    }

    @Test
    void aScheduleSyncsByItself() throws Exception {
        String hub = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT, "INSERT INTO company (name) VALUES ('Acme')",
                "INSERT INTO contact (company_id, name) VALUES (1, 'Ann')");
        String spoke = MySQLDatabaseSqlTest.createDatabase(databases, COMPANY, CONTACT);
        try (EmbeddedWebApp app = start(base, configuration(hub, spoke))) {
            // A zero-minute schedule is refused with a 500, and no schedule is stored.
            HttpResponse<String> refused = call(app, "setSchedule", "{\"configName\": \"Contacts\", \"minutes\": 0}");
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("at least 1 minute"), refused.body());
            assertEquals("{}", call(app, "getSchedules", null).body());
            assertEquals(200, call(app, "setSchedule", "{\"configName\": \"Contacts\", \"minutes\": 1}").statusCode());
            assertEquals("{\"Contacts\":1}", call(app, "getSchedules", null).body());
            // Gives a one-minute schedule up to 90 seconds to fire, polling every half second. If
            // it never fires, the assertion after the loop fails.
            long deadline = System.currentTimeMillis() + 90_000;
            while (contacts(spoke).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertEquals(List.of("Ann@Acme"), contacts(spoke));
            assertEquals(200, call(app, "removeScheduledSync", "{\"configName\": \"Contacts\"}").statusCode());
            assertEquals("{}", call(app, "getSchedules", null).body());
        }
    }
}
