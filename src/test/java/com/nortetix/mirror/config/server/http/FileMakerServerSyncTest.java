/*
 * Runs full syncs through the embedded web app between MariaDB databases and files hosted on
 * FileMakerServerStub, in each pairing. Side hides which kind each end is, so one parameterized
 * test can insert, rename, delete and read names on either end. file and mariaDb build the sides
 * with their connection properties, configuration builds the MirrorConfig named Shop from two
 * sides, and start adds and validates it in a logged-in app. doSync then posts to the admin API,
 * after which both sides' names are compared. Every MariaDB database created is recorded in
 * databases and dropped after each test.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.TestDatabases;
import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.sync.SyncDirection;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.fms.FileMakerServerStub;
import stubs.fms.HostedDatabase;
import stubs.fms.HostedDatabase.AutoEnter;
import stubs.fms.HostedDatabase.FieldType;
import stubs.fms.MirrorSyncScript;
import stubs.fms.WorkerScript;

/**
 * Syncs on the running server: files on the FileMaker Server stand-in as the hub of a MariaDB spoke (localhost:3306,
 * mirrorsync / mirrorsync), as the spoke of a MariaDB hub, and as hub and spoke, synced through the admin API. The
 * server runs each file's worker script through the Data API, and the script calls back /v6/sync. A file of a
 * configuration from before version 6 is read and written by its MirrorSync script, which the server runs.
 */
class FileMakerServerSyncTest {
    /**
     * The database sets modified on insert and on every update, which gives the sync a change time
     * on the MariaDB side.
     */
    static final String CUSTOMERS = "CREATE TABLE customers (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
            + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))";

    /**
     * A fresh folder for each test, passed to EmbeddedWebApp.start as the app's base.
     */
    @TempDir
    File base;
    /**
     * Names of the MariaDB databases the current test created; dropDatabases removes them after
     * the test, whether it passed or failed.
     */
    private final List<String> databases = new ArrayList<>();

    @AfterEach
    void dropDatabases() throws Exception {
        for (String name : databases) {
            // An empty database name sends the statement to the server itself; IF EXISTS keeps an
            // already-missing database from failing the cleanup.
            sql("", "DROP DATABASE IF EXISTS " + name);
        }
    }

    /** One side of the configuration: a table of customers by name. */
    interface Side {
        DatabaseProperties properties();

        String table();

        /**
         * Names are returned sorted, so lists compare the same whatever order the records are
         * stored in.
         */
        List<String> names() throws Exception;

        void insert(String name) throws Exception;

        void rename(String from, String to) throws Exception;

        void delete(String name) throws Exception;
    }

    /** The layout Customers of a file on FileMaker Server. */
    record FileMakerSide(HostedDatabase.Table customers, SqlProperties properties) implements Side {
        public String table() {
            return "Customers";
        }

        /**
         * Reads the hosted table directly, bypassing the sync, and sorts the names.
         */
        public List<String> names() {
            return customers.records().stream().map(r -> r.values().get("name")).sorted().toList();
        }

        public void insert(String name) {
            // Only name is given; id and modified are filled by the auto-enter options that file
            // sets on those fields.
            customers.create(Map.of("name", name));
        }

        public void rename(String from, String to) {
            // recordId throws when no record has the name, so renaming a missing name fails the
            // test.
            customers.edit(recordId(from), Map.of("name", to));
        }

        public void delete(String name) {
            customers.delete(recordId(name));
        }

        private int recordId(String name) {
            // The first record with the name in records() order is used; if none matches,
            // orElseThrow throws NoSuchElementException.
            return customers.records().stream().filter(r -> name.equals(r.values().get("name"))).findFirst().orElseThrow().recordId();
        }
    }

    /** The table customers of a MariaDB database. */
    record MariaDbSide(String database, SqlProperties properties) implements Side {
        public String table() {
            return "customers";
        }

        public List<String> names() throws Exception {
            return FileMakerServerSyncTest.names(database);
        }

        public void insert(String name) throws Exception {
            // id and modified come from the column defaults in CUSTOMERS.
            sql(database, "INSERT INTO customers (name) VALUES ('" + name + "')");
        }

        public void rename(String from, String to) throws Exception {
            // Renames every row that has the old name, not just one of them.
            sql(database, "UPDATE customers SET name = '" + to + "' WHERE name = '" + from + "'");
        }

        public void delete(String name) throws Exception {
            // Deletes every row that has the name.
            sql(database, "DELETE FROM customers WHERE name = '" + name + "'");
        }
    }

    /** A file with the table and layout Customers (id, name, modified), the worker script, and the account sync / pw. */
    static FileMakerSide file(FileMakerServerStub fms, String name) {
        // Delegates with v1 false, which gives a file synced through the worker script and
        // FMServerPropertiesV6.
        return file(fms, name, false);
    }

    /** The same, with the MirrorSync script and properties of a configuration from before version 6 if v1. */
    static FileMakerSide file(FileMakerServerStub fms, String name, boolean v1) {
        HostedDatabase db = fms.addDatabase(name).addAccount("sync", "pw");
        // id and modified are filled by auto-enter, so inserting a record needs only a name.
        db.addTable("Customers").field("id", FieldType.TEXT, AutoEnter.UUID).field("name", FieldType.TEXT)
                .field("modified", FieldType.TIMESTAMP, AutoEnter.MODIFICATION_TIMESTAMP);
        // Every file gets the worker script; the MirrorSync script is added only for v1.
        WorkerScript.install(db.addLayout("Customers", "Customers"));
        if (v1) {
            MirrorSyncScript.install(db);
        }
        // The properties class decides how the file is reached: FMServerProperties for v1,
        // FMServerPropertiesV6 otherwise. The cast selects the constructor that takes a UUID,
        // which is given null.
        SqlProperties properties = v1 ? new FMServerProperties() : new FMServerPropertiesV6((UUID) null);
        ObjectNode node = MirrorConfig.jsonConfigMapper.createObjectNode();
        properties.readFields(node.put("hostname", fms.getUrl()).put("username", "sync").put("password", "pw").put("database", name), null);
        return new FileMakerSide(db.getTable("Customers"), properties);
    }

    /** A new MariaDB database with the customers table, added to the databases to drop. */
    static MariaDbSide mariaDb(List<String> databases) throws Exception {
        // The first 12 characters of a dashless random UUID keep names unique across tests and
        // runs, for example mstest_ followed by 12 hex digits.
        String name = "mstest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        sql("", "CREATE DATABASE " + name);
        // The name is recorded before the table is created, so a failing CREATE TABLE still leaves
        // the database to be dropped.
        databases.add(name);
        sql(name, CUSTOMERS);
        SqlProperties properties = new SqlProperties(new MySQL());
        ObjectNode node = MirrorConfig.jsonConfigMapper.createObjectNode();
        properties.readFields(node.put("hostname", "localhost").put("username", "mirrorsync").put("password", "mirrorsync").put("database", name), null);
        return new MariaDbSide(name, properties);
    }

    static void sql(String database, String... statements) throws Exception {
        // An empty database gives a URL with no database in it, which the CREATE DATABASE and DROP
        // DATABASE statements need.
        TestDatabases.execute("jdbc:mysql://localhost/" + database, statements);
    }

    static List<String> names(String database) throws Exception {
        List<String> result = new ArrayList<>();
        // ORDER BY name gives the sorted list that the FileMaker side gets from sorted().
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/" + database, "mirrorsync", "mirrorsync");
             ResultSet rs = connection.createStatement().executeQuery("SELECT name FROM customers ORDER BY name")) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    /**
     * The configuration "Shop": the customers of hub and spoke, by name, the hub winning conflicts. The web app's
     * address is where the worker scripts call back.
     */
    static MirrorConfig configuration(Side hub, Side spoke, EmbeddedWebApp app) throws Exception {
        MirrorConfig config = new MirrorConfig();
        config.setHubDatabaseProperties(hub.properties());
        config.setSpokesDatabaseProperties(List.of(spoke.properties()));
        URI url = URI.create(app.url);
        // Only the host and port of the app's URL are kept, and the path is dropped.
        config.setSyncServerInternalAddress(url.getHost() + ":" + url.getPort());
        // The hub's table is given first, then the spoke's.
        config.addTablesToSync(table(hub), table(spoke));
        // name and schemaMapped are set on the JSON tree, and reading the tree back gives a
        // MirrorConfig with both set.
        ObjectNode json = MirrorConfig.jsonConfigMapper.valueToTree(config);
        json.put("name", "Shop");
        // With schemaMapped true, the first sync of the spoke needs no mode; the last test sets it
        // false to get the refusal.
        json.put("schemaMapped", true);
        return MirrorConfig.jsonConfigMapper.treeToValue(json, MirrorConfig.class);
    }

    private static TableConfig table(Side side) throws Exception {
        if (side.properties() instanceof FMServerProperties) {
            // over HTTP, a file of a configuration from before version 6 tells no fields: its table is given as then
            return new TableConfig("Customers", "Customers", new ColumnInfo("id", Types.VARCHAR, true), null, new ColumnInfo("modified", Types.TIMESTAMP, true),
                    null, List.of(new ColumnInfo("name", Types.VARCHAR, true)), List.of(), false, SyncDirection.readWrite, ConflictStrategy.HubWins, false, false);
        }
        // For every other kind, the table is read from the live database, so the side must already
        // have its table; the connection is closed in finally.
        MirrorSyncDatabase database = DatabaseFactory.createConnectedDatabase(side.properties(), false);
        try {
            TableInfo info = database.getTableDetail(side.table());
            TableConfig result = new TableConfig(info);
            // name is the only data column; orElseThrow fails if the database reports no such
            // column.
            result.addDataColumn(info.getColumnWithName("name", true).orElseThrow());
            result.setConflictStrategy(ConflictStrategy.HubWins);
            return result;
        } finally {
            database.close();
        }
    }

    static HttpResponse<String> call(EmbeddedWebApp app, String action, ObjectNode json) throws Exception {
        // The action is appended to api/v6/ after the app URL, so that URL must end with a slash.
        // The body is read as a string for the assertions.
        return app.client.send(HttpRequest.newBuilder(URI.create(app.url + "api/v6/" + action)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    static ObjectNode json() {
        return MirrorConfig.jsonConfigMapper.createObjectNode();
    }

    /** Starts the web app, logs in, and adds (see {@link EmbeddedWebApp#addConfiguration}) and validates the configuration. */
    static EmbeddedWebApp start(File base, Side hub, Side spoke) throws Exception {
        EmbeddedWebApp app = EmbeddedWebApp.start(base);
        // Login must answer 204 before any admin call is made.
        assertEquals(204, app.login().statusCode());
        MirrorConfig config = configuration(hub, spoke, app);
        app.addConfiguration(config);
        // the databases are checked, but not a file of a configuration from before version 6: that needs FileMaker's xDBC driver
        boolean check = !(hub.properties() instanceof FMServerProperties || spoke.properties() instanceof FMServerProperties);
        // When check is false, as with any v1 side, both checks are turned off, but the
        // configuration is still sent for validation.
        ObjectNode validate = json().put("expertiseLevel", 1).put("tryToFix", false).put("testHookupFacade", check).put("validateSync", check);
        validate.set("config", MirrorConfig.jsonConfigMapper.valueToTree(config));
        HttpResponse<String> response = call(app, "validateSyncConfiguration", validate);
        // The response body is the assertion message, so a failed validation shows the server's
        // reason.
        assertEquals(200, response.statusCode(), response.body());
        return app;
    }

    static void doSync(EmbeddedWebApp app) throws Exception {
        HttpResponse<String> response = call(app, "doSync", json().put("configName", "Shop"));
        assertEquals(200, response.statusCode(), response.body());
    }

    /**
     * Each row names the hub, then the spoke; a type ending in v1 gives a file of a configuration
     * from before version 6.
     */
    @ParameterizedTest(name = "hub {0}, spoke {1}")
    @CsvSource({"FileMaker Server, MariaDB", "MariaDB, FileMaker Server", "FileMaker Server, FileMaker Server", "FileMaker Server v1, MariaDB",
            "MariaDB, FileMaker Server v1"})
    void syncsInsertsUpdatesAndDeletesOfBothSides(String hubType, String spokeType) throws Exception {
        try (FileMakerServerStub fms = new FileMakerServerStub(0)) {
            Side hub = hubType.equals("MariaDB") ? mariaDb(databases) : file(fms, "Shop", hubType.endsWith("v1"));
            // The two FileMaker files are named Shop and Branch, so both can be hosted on one
            // server.
            Side spoke = spokeType.equals("MariaDB") ? mariaDb(databases) : file(fms, "Branch", spokeType.endsWith("v1"));
            // Before the first sync the records exist only on the hub, so with schemaMapped set
            // that sync copies them to the spoke.
            hub.insert("Ann");
            hub.insert("Bob");
            try (EmbeddedWebApp app = start(base, hub, spoke)) {
                doSync(app);
                assertEquals(List.of("Ann", "Bob"), spoke.names());

                // Second round, with changes on both sides: the hub's rename, delete and insert
                // must reach the spoke, and the spoke's insert must reach the hub.
                hub.rename("Ann", "Anna");
                hub.delete("Bob");
                hub.insert("Dan");
                spoke.insert("Eve");
                doSync(app);
                assertEquals(List.of("Anna", "Dan", "Eve"), spoke.names());
                assertEquals(List.of("Anna", "Dan", "Eve"), hub.names());

                // Third round, with changes from the spoke only, which must reach the hub.
                spoke.delete("Dan");
                spoke.rename("Eve", "Eva");
                doSync(app);
                assertEquals(List.of("Anna", "Eva"), hub.names());
                assertEquals(List.of("Anna", "Eva"), spoke.names());
            }
        }
    }

    /**
     * A spoke with records that is no copy of the hub (schemaMapped false, as a configuration without it): its first
     * sync without a mode is refused and deletes nothing; with combineAllRecords each side gets the other's records.
     */
    @Test
    void firstSyncOfASpokeWithRecordsRunsOnlyWithTheModeAskedFor() throws Exception {
        try (FileMakerServerStub fms = new FileMakerServerStub(0)) {
            Side hub = file(fms, "Shop", true);
            Side spoke = mariaDb(databases);
            hub.insert("Ann");
            hub.insert("Bob");
            spoke.insert("Eve");
            try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
                assertEquals(204, app.login().statusCode());
                ObjectNode config = MirrorConfig.jsonConfigMapper.valueToTree(configuration(hub, spoke, app));
                // schemaMapped false is set on the tree before the configuration is added, so the
                // spoke's existing row makes this a first sync that needs a mode.
                app.addConfiguration(MirrorConfig.jsonConfigMapper.treeToValue(config.put("schemaMapped", false), MirrorConfig.class));
                HttpResponse<String> refused = call(app, "doSync", json().put("configName", "Shop"));
                // The refusal comes back as 500 with the reason in the body; the hub still holding
                // both names shows that nothing was deleted.
                assertEquals(500, refused.statusCode());
                assertTrue(refused.body().contains("there is no initial sync mode specified"), refused.body());
                assertEquals(List.of("Ann", "Bob"), hub.names());

                // The same call with syncMode combineAllRecords must leave both sides with the
                // union of their records.
                HttpResponse<String> response = call(app, "doSync", json().put("configName", "Shop").put("syncMode", "combineAllRecords"));
                assertEquals(200, response.statusCode(), response.body());
                assertEquals(List.of("Ann", "Bob", "Eve"), hub.names());
                assertEquals(List.of("Ann", "Bob", "Eve"), spoke.names());
            }
        }
    }
}
