/*
 * Drives the admin API over HTTP against an embedded web app and MariaDB databases made for each
 * test, checking both each action's JSON answer and its effect on files and tables. Each test
 * records the databases it makes in databases, so stop can drop them after closing the app. start
 * must run before any call, because call reads the app's client and URL. call posts the parameters
 * as one JSON object to api/v6/<action>; result and failure check for status 200 or 500 and parse
 * the body. tableConfig builds a table configuration from the server's own getTableDetailInfo
 * answer.
 */
package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin API's discovery, configuration and schema actions, through /api/v6 of the web app in an
 * embedded Tomcat, on MariaDB databases of their own (see {@link MySQLDatabaseSqlTest}).
 */
class AdminApiSqlTest {
    private static final ObjectMapper json = MirrorConfig.jsonConfigMapper;
    /** Two related tables, each with a key and timestamps, and two companies with a contact. */
    private static final String[] RELATED_TABLES = {
            "CREATE TABLE company (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80) NOT NULL, modified TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)",
            "CREATE TABLE contact (id INT AUTO_INCREMENT PRIMARY KEY, company_id INT, email VARCHAR(120), "
                    + "modified TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, FOREIGN KEY (company_id) REFERENCES company (id))",
            "INSERT INTO company (name) VALUES ('Acme'), ('Globex')", "INSERT INTO contact (company_id, email) VALUES (1, 'ann@acme.test')"};

    /**
     * Names of every database a test makes, so that stop drops them even when an assertion failed
     * partway through the test.
     */
    private final List<String> databases = new ArrayList<>();
    private EmbeddedWebApp app;

    @AfterEach
    void stop() throws Exception {
        // Null when a test failed before start, as the discovery and configuration tests make
        // their databases first.
        if (app != null) {
            app.close();
        }
        // Runs even when app is null, so databases made before a failed start are still dropped.
        MySQLDatabaseSqlTest.dropDatabases(databases);
    }

    private void start(File base) throws Exception {
        app = EmbeddedWebApp.start(base);
        // Each test logs in once and expects 204 (no content); every later action goes through the
        // same app.client.
        assertEquals(204, app.login().statusCode());
    }

    /** Calls an action with a JSON object of the parameters, given as name, value, name, value... */
    private HttpResponse<String> call(String action, Object... nameValues) throws Exception {
        ObjectNode body = json.createObjectNode();
        // Arguments come in name/value pairs, so n steps by 2 and an odd count throws on
        // nameValues[n + 1]; for example call("getTableNames", "dbProperties", p) posts
        // {"dbProperties": p}, and a null value such as filterSpokeTableName is sent as JSON null.
        for (int n = 0; n < nameValues.length; n += 2) {
            body.set((String) nameValues[n], json.valueToTree(nameValues[n + 1]));
        }
        // An action called with no parameters gets an empty body, not "{}", though the JSON
        // content type is still sent.
        return app.client.send(HttpRequest.newBuilder(URI.create(app.url + "api/v6/" + action)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(nameValues.length == 0 ? "" : body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON result of an action that must succeed. */
    private JsonNode result(String action, Object... nameValues) throws Exception {
        HttpResponse<String> response = call(action, nameValues);
        assertEquals(200, response.statusCode(), action + ": " + response.body());
        // An action that answers with no body gives null, so callers that only need it to succeed
        // ignore the return.
        return response.body().isEmpty() ? null : json.readTree(response.body());
    }

    /** The message of an action that must fail with an exception of this class. */
    private String failure(Class<?> exception, String action, Object... nameValues) throws Exception {
        HttpResponse<String> response = call(action, nameValues);
        // A failing action answers 500 with a JSON object whose type is the exception's full class
        // name and whose message is its text.
        assertEquals(500, response.statusCode(), action + ": " + response.body());
        JsonNode error = json.readTree(response.body());
        assertEquals(exception.getName(), error.get("type").asText());
        return error.get("message").asText();
    }

    private static Object properties(String database) {
        // The test user's properties for one database, typed Object because they are only ever
        // sent as a JSON parameter.
        return MySQLDatabaseSqlTest.properties(database, MySQLDatabaseSqlTest.PASSWORD);
    }

    /** A table configuration as the configuration client makes one: the table's key and timestamps, and all its other columns as data. */
    private TableConfig tableConfig(String database, String table) throws Exception {
        // The key and timestamps come from what the server detected in the live table, not from
        // the test.
        TableInfo info = json.treeToValue(result("getTableDetailInfo", "dbProperties", properties(database), "tableName", table), TableInfo.class);
        TableConfig result = new TableConfig(info);
        // Every remaining column becomes data: for contact, with key id and modification column
        // modified, the data columns are company_id and email.
        info.getColumns(false).stream().filter(column -> !result.getPrimaryKeys().contains(column) && !column.equals(result.getModTimeColumn())).forEach(result::addDataColumn);
        return result;
    }

    private static List<String> texts(JsonNode array, String field) {
        List<String> result = new ArrayList<>();
        // A null field reads each element itself as text, as for getTableNames' array of names;
        // otherwise the named field of each object is read.
        array.forEach(node -> result.add(field == null ? node.asText() : node.get(field).asText()));
        return result;
    }

    @Test
    void discoveryListsTypesDatabasesTablesColumnsKeysAndStamps(@TempDir File base) throws Exception {
        // The database exists before start, so its tables are there for the first discovery
        // action.
        String db = MySQLDatabaseSqlTest.createDatabase(databases, RELATED_TABLES);
        start(base);
        assertTrue(texts(result("getDatabaseTypes"), "name").containsAll(List.of("MySQL", "Oracle", "Custom JDBC")));
        assertTrue(texts(result("getDatabases", "dbProperties", properties(db)), "name").contains(db));
        assertEquals(0, result("getSchemas", "properties", properties(db)).size());
        assertEquals(List.of("company", "contact"), texts(result("getTableNames", "dbProperties", properties(db)), null));

        JsonNode tables = result("getTableDetailInfos", "dbProperties", properties(db), "tableNames", List.of("company", "contact"));
        // Index 1 is contact, since the answer follows the order of the tableNames parameter.
        JsonNode contact = tables.get(1);
        assertEquals(List.of("id", "company_id", "email", "modified"), texts(contact.get("columns"), "name"));
        assertEquals("id", contact.get("pkColumnName1").asText());
        assertEquals("modified", contact.get("modStampColumnName").asText());
        // Compared as JSON text, so the field order fromColumn then toTable is part of the check.
        assertEquals("{\"fromColumn\":\"company_id\",\"toTable\":\"company\"}", contact.get("foreignKeys").get(0).toString());
        assertTrue(result("getDatabaseMetaData", "dbProperties", properties(db)).get("databaseProductVersion").asText().contains("MariaDB"));

        // A wrong password is refused with a MirrorSyncException that carries MariaDB's own
        // "Access denied" text.
        String refused = failure(com.nortetix.mirror.model.MirrorSyncException.class, "testConnectionTo", "spokeConnection",
                MySQLDatabaseSqlTest.properties(db, "wrong"));
        assertTrue(refused.contains("Access denied"), refused);
        // Only the status is checked here; the body of a successful test is not read.
        assertEquals(200, call("testConnectionTo", "spokeConnection", properties(db)).statusCode());

        // a cached database answers from the cache until it is cached again
        result("cacheDatabaseForProperties", "dbProperties", properties(db));
        // The note table is made on an admin connection that bypasses the app, so the cached list
        // still holds company and contact (2) until the second cacheDatabaseForProperties gives 3.
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(db); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE note (text VARCHAR(50))");
        }
        assertEquals(2, result("getTableNames", "dbProperties", properties(db)).size());
        result("cacheDatabaseForProperties", "dbProperties", properties(db));
        assertEquals(3, result("getTableNames", "dbProperties", properties(db)).size());
    }

    @Test
    void configurationsAreAddedValidatedFixedAndRemoved(@TempDir File base) throws Exception {
        // The hub gets all four statements of RELATED_TABLES plus note; the spoke gets only the
        // two CREATE TABLEs plus note, so its tables start empty.
        String hub = MySQLDatabaseSqlTest.createDatabase(databases, RELATED_TABLES[0], RELATED_TABLES[1], RELATED_TABLES[2], RELATED_TABLES[3],
                "CREATE TABLE note (text VARCHAR(50))");
        String spoke = MySQLDatabaseSqlTest.createDatabase(databases, RELATED_TABLES[0], RELATED_TABLES[1], "CREATE TABLE note (text VARCHAR(50))");
        start(base);
        MirrorConfig config = json.readValue("{\"name\":\"Contacts\"}", MirrorConfig.class);
        config.setHubDatabaseProperties(MySQLDatabaseSqlTest.properties(hub, MySQLDatabaseSqlTest.PASSWORD));
        config.setSpokesDatabaseProperties(List.of(MySQLDatabaseSqlTest.properties(spoke, MySQLDatabaseSqlTest.PASSWORD)));
        for (String table : List.of("company", "contact")) {
            // Hub and spoke configurations are built separately, each from its own database's
            // detected columns.
            config.addTablesToSync(tableConfig(hub, table), tableConfig(spoke, table));
        }
        // Stored behind the licence check (see EmbeddedWebApp); saving changes to a stored configuration passes it
        app.addConfiguration(config);
        result("addConfig", "config", config, "silent", false);
        assertEquals(List.of("Contacts"), texts(result("getConfigurations"), "name"));
        // Adding a configuration writes it to configurations.json in the sync data folder.
        assertTrue(Files.readString(new File(app.syncDataDir(), "configurations.json").toPath()).contains("\"Contacts\""));
        assertTrue(result("isSpokeSchemaNeeded", "config", config).asBoolean());
        // Counts the hub's one contact row, the one inserted by RELATED_TABLES.
        assertEquals(1, result("runExampleQuery", "config", config, "tableConfig", config.getHubTables().get(1), "beforeChange", false, "tableName", "contact").asInt());
        // a later time holds for the whole of a custom filter with OR
        ObjectNode filtered = json.valueToTree(config.getHubTables().get(1));
        filtered.put("customWhereClause", "1 = 1 OR id = 0");
        // The time is 86,400,000 ms (one day) after now, and the only contact row was modified
        // around now, so 0 means the time condition limited every branch of the OR; if it bound
        // only to the last branch, 1 = 1 would still count that row.
        assertEquals(0, result("runExampleQuery", "config", config, "tableConfig", filtered, "beforeChange", false, "tableName", "contact",
                "modTime", System.currentTimeMillis() + 86_400_000L).asInt());
        // Detection finds contact.company_id pointing at company, keyed by the table that holds
        // the column.
        assertEquals("{\"contact\":[{\"fromColumn\":\"company_id\",\"toTable\":\"company\"}]}", result("autoDetectForeignKeys", "dbProperties", properties(hub),
                "existingTableConfigurations", config.getHubTables(), "tableInfos", result("getTableDetailInfos", "dbProperties", properties(hub), "tableNames",
                        List.of("company", "contact")), "filterSpokeTableName", null).toString());
        // Copying the hub's company configuration for the spoke database gives one marked both
        // virtual and duplicate.
        JsonNode duplicate = result("duplicateTableConfiguration", "dbProperties", properties(spoke), "config", config, "tableConfig", config.getHubTables().get(0));
        assertTrue(duplicate.get("virtual").asBoolean() && duplicate.get("duplicate").asBoolean());
        assertEquals("company", result("postProcessTableConfiguration", "dbProperties", properties(spoke), "config", config, "tableConfigs", config.getSpokeTables())
                .get(0).get("tableName").asText());
        // The action is refused with InvalidLicenseException and the same message that
        // LicenseAdminTest expects.
        assertEquals(LicenseAdminTest.REQUIRED, failure(com.nortetix.license.client.InvalidLicenseException.class, "invalidDataCheck", "configName", "Contacts"));
        // While both sides have all their tables, the setup state carries a JSON null error
        // message.
        assertTrue(result("getSetupState", "configName", "Contacts", "dbProperties", properties(hub), "includeSpoke", true).get("errorMessage").isNull());

        // a table without a primary key or modification timestamp is reported, and added to them with tryToFix
        config.addTablesToSync(tableConfig(hub, "note"), tableConfig(spoke, "note"));
        // Name/value pairs put tryToFix at index 6 and its value at index 7 (config 0-1, params
        // 2-3, expertiseLevel 4-5).
        Object[] validation = {"config", config, "params", null, "expertiseLevel", 0, "tryToFix", false, "testHookupFacade", true, "validateSync", true};
        assertEquals("No primary key is specified for table 'note'.", failure(com.nortetix.mirror.model.MirrorSyncException.class, "validateSyncConfiguration", validation));
        // The same pairs are sent again with tryToFix switched on.
        validation[7] = true;
        JsonNode fixed = result("validateSyncConfiguration", validation);
        for (String side : List.of("hubTables", "spokeTables")) {
            // note is index 2, after company and contact, and each side gets a uuid key and a
            // modified timestamp.
            assertEquals("uuid", fixed.get(side).get(2).get("primaryKeys").get(0).get("name").asText());
            assertEquals("modified", fixed.get(side).get(2).get("modTimestampColumn").get("name").asText());
        }
        // the key made is one of UUIDs, which the sync writes itself
        MirrorConfig fixedConfig = json.treeToValue(fixed, MirrorConfig.class);
        assertTrue(fixedConfig.getHubTables().get(2).isUUID() && fixedConfig.getSpokeTables().get(2).isUUID());
        // Reading the table again from the spoke shows that the fix changed the database itself,
        // not only the returned configuration.
        JsonNode note = result("getTableDetailInfo", "dbProperties", properties(spoke), "tableName", "note");
        assertEquals("uuid", note.get("pkColumnName1").asText());

        // the spoke's missing table shows in the setup state
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(spoke); Statement statement = connection.createStatement()) {
            // Dropped on an admin connection, outside the app, so the app's caches still hold the
            // old table list.
            statement.execute("DROP TABLE contact");
        }
        // Without clearing the caches, getSetupState could answer from the table list read before
        // the drop.
        result("clearConfigurationCaches", "config", config);
        String setupError = result("getSetupState", "configName", "Contacts", "dbProperties", properties(hub), "includeSpoke", true).get("errorMessage").asText();
        assertTrue(setupError.contains("contact"), setupError);

        result("removeConfig", "configName", "Contacts");
        assertEquals(0, result("getConfigurations").size());
        // A second remove of the same name is refused with MissingConfigurationException rather
        // than ignored.
        failure(com.nortetix.sync.MissingConfigurationException.class, "removeConfig", "configName", "Contacts");
    }

    @Test
    void schemaActionsChangeTheDatabase(@TempDir File base) throws Exception {
        start(base);
        // A fresh name, mstest- followed by System.nanoTime() in hex, that no other test's
        // database will have.
        String db = "mstest-" + Long.toHexString(System.nanoTime());
        // Recorded before the create, so stop drops it whenever any later step fails.
        databases.add(db);
        result("createDatabase", "props", properties(null), "name", db);
        // Two statements in one call, separated by a blank line, in the same layout as the script
        // that createTableSQL returns.
        result("executeSql", "dbProperties", properties(db), "sql", "CREATE TABLE item (name VARCHAR(40))\n\nINSERT INTO item VALUES ('pen')");
        result("createPrimaryKey", "dbProperties", properties(db), "tableName", "item", "fieldName", "id", "isAutoCreated", true);
        // secondary false makes the modification stamp and true the creation stamp, as the
        // assertions on modStampColumnName and creationStampColumnName below show.
        result("createTimestamp", "dbProperties", properties(db), "tableName", "item", "fieldName", "modified", "secondary", false);
        result("createTimestamp", "dbProperties", properties(db), "tableName", "item", "fieldName", "created", "secondary", true);
        JsonNode item = result("getTableDetailInfo", "dbProperties", properties(db), "tableName", "item");
        assertEquals("id", item.get("pkColumnName1").asText());
        assertEquals("modified", item.get("modStampColumnName").asText());
        assertEquals("created", item.get("creationStampColumnName").asText());

        TableConfig copy = tableConfig(db, "item");
        copy.setTableName("item_copy");
        // The answer is a JSON string of MySQL DDL with backquoted names, built from the renamed
        // configuration without any table for it existing yet.
        String sql = result("createTableSQL", "dbProperties", properties(db), "tableConfigurationES", List.of(copy)).asText();
        assertTrue(sql.contains("CREATE TABLE `item_copy`"), sql);
        // The insert gives only name, so the copy's id must come from the generated table
        // definition.
        result("executeSql", "dbProperties", properties(db), "sql", sql + "\n\nINSERT INTO item_copy (name) VALUES ('ink')");
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(db); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT i.id, c.id FROM item i, item_copy c")) {
            // Each table has exactly one row (pen and ink), so the cross join gives one row and
            // next is not checked.
            rs.next();
            // 36 is the length of a UUID in text form (32 hex digits and 4 dashes), so both the
            // auto-created key and its copy hold UUIDs, including the value given to the pen row
            // that existed before the key.
            assertEquals(36, rs.getString(1).length());
            assertEquals(36, rs.getString(2).length());
        }
        // Properties that hold only a type class name select the FileMaker type without any
        // connection, and its DDL is an XML snippet rather than SQL.
        ObjectNode fileMaker = json.createObjectNode().put("type2ClassName", "com.nortetix.mirror.model.dbtypes.FileMakerServerV6");
        assertTrue(result("createTableSQL", "dbProperties", fileMaker, "tableConfigurationES", List.of(copy)).asText().startsWith("<fmxmlsnippet"));
    }
}
