/*
 * Takes one table through discovery, configuration, validation and two syncs, all through the
 * admin API of an embedded web app. The spoke is PostgreSQL, reached through the custom JDBC type,
 * and the hub is MariaDB. The test first creates a schema and a database, both named NAME,
 * directly over JDBC. It then describes contact on both sides, builds and validates the
 * configuration, stores the validated result with the app and syncs twice with
 * SqlSyncServerTest.doSync. names reads each side's rows back for comparison, and finally drops
 * the schema and the database whether or not the test passed.
 */
package com.nortetix.mirror.config.server;

import static com.nortetix.mirror.TestDatabases.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.CustomJDBC;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A custom JDBC database on PostgreSQL (localhost:5432, database, user and password mirrorsync), set up as a new
 * user does it through the admin API of the server in an embedded Tomcat, and one table synced with a MariaDB hub
 * (localhost:3306, user and password mirrorsync). PostgreSQL reports no modification timestamp, so the user names
 * the column that a trigger keeps up to date. The test works in a schema and a database of its own and drops them.
 */
class CustomJDBCServerInfoSqlTest {
    private static final ObjectMapper json = MirrorConfig.jsonConfigMapper;
    /**
     * A random name of t followed by 12 hex characters, used both as the PostgreSQL schema and as
     * the MariaDB database. The leading letter keeps it a plain identifier even when the hex part
     * starts with a digit.
     */
    private static final String NAME = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final String PG = "jdbc:postgresql://localhost:5432/mirrorsync";
    /**
     * The MariaDB server URL with no database; NAME is appended to reach the test database
     * directly.
     */
    private static final String MARIADB = "jdbc:mysql://localhost:3306/";

    /**
     * JUnit injects a fresh temporary folder, used as the base of the embedded web app.
     */
    @TempDir
    File base;
    private EmbeddedWebApp app;

    /** The contacts' names, each followed by its photo as text if it has one. */
    private static List<String> names(String url) throws Exception {
        // Rows are sorted by name, and photo bytes are decoded as UTF-8. A row reads as the name,
        // a space and the photo text, or as the name alone when the photo is null.
        List<String> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name, photo FROM contact ORDER BY name")) {
            while (rs.next()) {
                result.add(rs.getString(1) + (rs.getBytes(2) == null ? "" : " " + new String(rs.getBytes(2), StandardCharsets.UTF_8)));
            }
        }
        return result;
    }

    /** The JSON result of an action, given its parameters as name, value, name, value...; it must succeed. */
    private JsonNode result(String action, Object... nameValues) throws Exception {
        // Unlike AdminApiSqlTest, this always sends a JSON object, even {} when there are no
        // parameters.
        ObjectNode parameters = json.createObjectNode();
        for (int n = 0; n < nameValues.length; n += 2) {
            parameters.set((String) nameValues[n], json.valueToTree(nameValues[n + 1]));
        }
        HttpResponse<String> response = SqlSyncServerTest.call(app, action, parameters.toString());
        assertEquals(200, response.statusCode(), action + ": " + response.body());
        return response.body().isEmpty() ? null : json.readTree(response.body());
    }

    /** Table contact as the server describes it, with its column name; modified names its timestamp, if it is not found. */
    private TableConfig contact(ObjectNode properties, String modified) throws Exception {
        // The key comes from the server's description through the TableConfig constructor. The
        // timestamp is set by hand only when one is named, because PostgreSQL reports none. Name
        // and photo become the data columns.
        TableInfo info = json.treeToValue(result("getTableDetailInfo", "dbProperties", properties, "tableName", "contact"), TableInfo.class);
        TableConfig result = new TableConfig(info);
        if (modified != null) {
            // orElseThrow makes a missing column fail here instead of giving an incomplete
            // configuration.
            result.setModTimeColumn(info.getColumnWithName(modified, true).orElseThrow());
        }
        result.addDataColumn(info.getColumnWithName("name", true).orElseThrow());
        result.addDataColumn(info.getColumnWithName("photo", true).orElseThrow());
        return result;
    }

    @Test
    void tablesAreFoundAndSyncWithAMariaDbHubThroughTheAdminApi() throws Exception {
        // The spoke schema holds contact, with a serial key, a binary photo and a modified column
        // that the trigger sets on each update. It also holds a note table, which only has to show
        // up in listings.
        execute(PG, "CREATE SCHEMA " + NAME,
                "CREATE TABLE " + NAME + ".contact (id SERIAL PRIMARY KEY, name VARCHAR(80), photo BYTEA, modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP)",
                "CREATE FUNCTION " + NAME + ".touch() RETURNS trigger AS $$ BEGIN NEW.modified = CURRENT_TIMESTAMP; RETURN NEW; END $$ LANGUAGE plpgsql",
                "CREATE TRIGGER touch BEFORE UPDATE ON " + NAME + ".contact FOR EACH ROW EXECUTE FUNCTION " + NAME + ".touch()",
                "CREATE TABLE " + NAME + ".note (body TEXT)");
        // The hub starts with two rows, one with a photo and one without, while the spoke's
        // contact is empty.
        execute(MARIADB, "CREATE DATABASE " + NAME,
                "CREATE TABLE " + NAME + ".contact (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), photo LONGBLOB, "
                        + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))",
                "INSERT INTO " + NAME + ".contact (name, photo) VALUES ('Ann', 'ANN.PNG'), ('Bob', NULL)");
        // URL for reading the spoke's test schema directly. The API properties below use the plain
        // URL and choose the schema through the schema property instead.
        String pgUrl = PG + "?currentSchema=" + NAME;
        ObjectNode spoke = json.createObjectNode().put("type2ClassName", CustomJDBC.class.getName()).put("jdbcUrl", PG)
                .put("driverClassName", "org.postgresql.Driver").put("username", "mirrorsync").put("password", "mirrorsync");
        ObjectNode hub = json.createObjectNode().put("type2ClassName", MySQL.class.getName()).put("hostname", "localhost")
                .put("username", "mirrorsync").put("password", "mirrorsync").put("database", NAME);
        // The app is closed by try-with-resources before finally drops the schema and the
        // database.
        try (EmbeddedWebApp started = EmbeddedWebApp.start(base)) {
            app = started;
            assertEquals(204, app.login().statusCode());
            // the user picks the schema from those listed; the tables found and synced are those of that schema
            assertTrue(List.of(json.treeToValue(result("getSchemas", "properties", spoke), String[].class)).contains(NAME));
            // Setting schema after the listing limits later actions to the test schema.
            // getTableNames then yields just its two tables, sorted because their order is not
            // part of the check.
            spoke.put("schema", NAME);
            assertEquals(List.of("contact", "note"), Stream.of(json.treeToValue(result("getTableNames", "dbProperties", spoke), String[].class)).sorted().toList());
            TableConfig spokeTable = contact(spoke, "modified");
            assertEquals("id", spokeTable.getPrimaryKey1().getName());
            // The first data column is name, which must be described as text.
            assertTrue(spokeTable.getDataColumns().get(0).isText());

            // The configuration is built as JSON with the hub and a single spoke. contact is then
            // added from both sides: the hub's with no named timestamp and the spoke's with
            // modified.
            MirrorConfig config = json.treeToValue(json.createObjectNode().put("name", "Contacts").<ObjectNode>set("hubDatabaseProperties", hub)
                    .set("spokesDatabaseProperties", json.createArrayNode().add(spoke)), MirrorConfig.class);
            config.addTablesToSync(contact(hub, null), spokeTable);
            // Validation without fixing must pass. Its answer, read back as a MirrorConfig, is
            // what the app stores and syncs.
            JsonNode validated = result("validateSyncConfiguration", "config", config, "expertiseLevel", 0, "tryToFix", false, "testHookupFacade", true, "validateSync", true);
            app.addConfiguration(json.treeToValue(validated, MirrorConfig.class));
            SqlSyncServerTest.doSync(app);
            // After the first sync the spoke holds both hub rows, with the photo bytes intact.
            assertEquals(List.of("Ann ANN.PNG", "Bob"), names(pgUrl));

            // Changes are made on both sides between syncs. The spoke renames a row and adds one
            // with a photo, and the hub deletes a row and adds one. Matching three rows on both
            // sides afterwards shows that updates, inserts and the delete each travelled.
            execute(pgUrl, "UPDATE contact SET name = 'Bobby' WHERE name = 'Bob'", "INSERT INTO contact (name, photo) VALUES ('Dee', 'DEE.PNG')");
            execute(MARIADB + NAME, "DELETE FROM contact WHERE name = 'Ann'", "INSERT INTO contact (name) VALUES ('Cy')");
            SqlSyncServerTest.doSync(app);
            assertEquals(List.of("Bobby", "Cy", "Dee DEE.PNG"), names(MARIADB + NAME));
            assertEquals(List.of("Bobby", "Cy", "Dee DEE.PNG"), names(pgUrl));
        } finally {
            // IF EXISTS keeps cleanup from failing when setup stopped before creating them, and
            // CASCADE also drops the schema's tables and trigger function.
            execute(PG, "DROP SCHEMA IF EXISTS " + NAME + " CASCADE");
            execute(MARIADB, "DROP DATABASE IF EXISTS " + NAME);
        }
    }
}
