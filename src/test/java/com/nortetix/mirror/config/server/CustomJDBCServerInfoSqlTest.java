package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.sync.Database;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.NodeConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A custom JDBC database on PostgreSQL (localhost:5432, database, user and password mirrorsync),
 * found and synced through DatabaseFactory as the server does, with a MariaDB hub
 * (localhost:3306, user and password mirrorsync). The test works in a schema and a database of
 * its own and drops them.
 */
class CustomJDBCServerInfoSqlTest {
    private static final Logger log = Logger.getLogger(CustomJDBCServerInfoSqlTest.class.getName());
    private static final String NAME = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    @TempDir
    File dataDir;

    private static void execute(String url, String user, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, user, "mirrorsync"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static List<String> names(String url) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name FROM contact ORDER BY name")) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    private static TableConfig tableConfig(MirrorSyncDatabase database) throws Exception {
        TableInfo contact = database.getTableDetail("contact");
        TableConfig result = new TableConfig(contact);
        result.addDataColumn(contact.getColumnWithName("name", true).orElseThrow());
        return result;
    }

    private void sync(HsqlJoinStore store, SqlProperties hubProperties, CustomJDBCProperties spokeProperties) throws Exception {
        MySQLDatabase hub = (MySQLDatabase) DatabaseFactory.createDatabase(hubProperties, false);
        MirrorSyncSqlDatabase spoke = (MirrorSyncSqlDatabase) DatabaseFactory.createDatabase(spokeProperties, false);
        try {
            MirrorConfig config = new MirrorConfig();
            config.setHubDatabaseProperties(hubProperties);
            config.setSpokesDatabaseProperties(List.of(spokeProperties));
            hub.establishConnection(config, true, null, new UserInfo(), null, true);
            spoke.establishConnection(config, false, hub, new UserInfo(), null, true);
            TableConfig hubTable = tableConfig(hub);
            TableConfig spokeTable = tableConfig(spoke);
            config.addTablesToSync(hubTable, spokeTable);
            NodeConfiguration nodeConfig = new NodeConfiguration(hub, UUID.nameUUIDFromBytes(NAME.getBytes()), store, log, log);
            nodeConfig.addGroup("contact", hub.createConnectedNode(config, hubTable), spoke.createConnectedNode(config, spokeTable));
            nodeConfig.setConflictResolver(new DefaultConflictResolver());
            Engine engine = new Engine(nodeConfig) {
                @Override
                protected void flagDatabaseForRecovery(Database database) {
                }
            };
            try {
                engine.doSync();
            } finally {
                engine.close();
            }
        } finally {
            hub.close();
            spoke.close();
        }
    }

    @Test
    void tablesAreFoundAndSyncWithAMariaDbHub() throws Exception {
        String pg = "jdbc:postgresql://localhost:5432/mirrorsync";
        String mariaDb = "jdbc:mysql://localhost:3306/";
        execute(pg, "mirrorsync", "CREATE SCHEMA " + NAME,
                "CREATE TABLE " + NAME + ".contact (id SERIAL PRIMARY KEY, name VARCHAR(80))",
                "CREATE TABLE " + NAME + ".note (body TEXT)");
        execute(mariaDb, "mirrorsync", "CREATE DATABASE " + NAME,
                "CREATE TABLE " + NAME + ".contact (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
                        + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))",
                "INSERT INTO " + NAME + ".contact (name) VALUES ('Ann'), ('Bob')");
        String pgUrl = pg + "?currentSchema=" + NAME;
        try {
            ObjectNode node = MirrorConfig.jsonConfigMapper.createObjectNode();
            node.put("jdbcUrl", pgUrl).put("driverClassName", "org.postgresql.Driver").put("username", "mirrorsync").put("password", "mirrorsync").put("schema", NAME);
            CustomJDBCProperties spokeProperties = new CustomJDBCProperties();
            spokeProperties.readFields(node, null);
            SqlProperties hubProperties = new SqlProperties(new MySQL());
            hubProperties.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("hostname", "localhost").put("username", "mirrorsync")
                    .put("password", "mirrorsync").put("database", NAME), null);

            MirrorSyncDatabase database = DatabaseFactory.createConnectedDatabase(spokeProperties, false);
            try {
                assertEquals(List.of("contact", "note"), database.getTableNames().stream().sorted().toList());
                TableInfo contact = database.getTableDetail("contact");
                assertEquals("id", contact.getPkColumn1().orElseThrow().getName());
                assertTrue(contact.getColumnWithName("name", true).orElseThrow().isText());
            } finally {
                database.close();
            }

            try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
                sync(store, hubProperties, spokeProperties);
                assertEquals(List.of("Ann", "Bob"), names(pgUrl));

                execute(pgUrl, "mirrorsync", "UPDATE contact SET name = 'Bobby' WHERE name = 'Bob'", "INSERT INTO contact (name) VALUES ('Dee')");
                execute(mariaDb + NAME, "mirrorsync", "DELETE FROM contact WHERE name = 'Ann'", "INSERT INTO contact (name) VALUES ('Cy')");
                sync(store, hubProperties, spokeProperties);
                assertEquals(List.of("Bobby", "Cy", "Dee"), names(mariaDb + NAME));
                assertEquals(List.of("Bobby", "Cy", "Dee"), names(pgUrl));
            }
        } finally {
            execute(pg, "mirrorsync", "DROP SCHEMA IF EXISTS " + NAME + " CASCADE");
            execute(mariaDb, "mirrorsync", "DROP DATABASE IF EXISTS " + NAME);
        }
    }
}
