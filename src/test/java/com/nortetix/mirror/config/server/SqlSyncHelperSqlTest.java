/*
 * Runs a full sync between two MariaDB databases twice, each time with new MySQLDatabase objects,
 * nodes and engine. One HsqlJoinStore in a temporary directory carries the row matching from the
 * first sync to the second. The first sync copies the hub's rows to the empty spoke. Between
 * syncs, rows are changed directly on both sides, and the second sync must make both tables equal.
 * The helpers of MySQLDatabaseSqlTest make and drop the databases.
 */
package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.sync.Database;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine syncs a MariaDB hub table with a MariaDB spoke table through the nodes of
 * MySQLDatabase, which read and write with SqlSyncHelper.
 */
class SqlSyncHelperSqlTest {
    /**
     * One logger is passed as both loggers of the node configuration.
     */
    private static final Logger log = Logger.getLogger(SqlSyncHelperSqlTest.class.getName());
    /**
     * The server sets the millisecond modified column on insert and on every update, so direct
     * changes get new stamps without any sync code.
     */
    private static final String CONTACT = "CREATE TABLE contact (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
            + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))";
    /**
     * Static, so both syncs in a test use the same configuration id with the same store.
     */
    private static final UUID CONFIGURATION_ID = UUID.randomUUID();

    @TempDir
    File dataDir;
    private final List<String> databases = new ArrayList<>();

    @AfterEach
    void dropDatabases() throws Exception {
        MySQLDatabaseSqlTest.dropDatabases(databases);
    }

    /** Syncs the contact tables of the two databases once, with connections and nodes of its own. */
    private void sync(HsqlJoinStore store, String hubName, String spokeName) throws Exception {
        SqlProperties hubProperties = MySQLDatabaseSqlTest.properties(hubName, MySQLDatabaseSqlTest.PASSWORD);
        SqlProperties spokeProperties = MySQLDatabaseSqlTest.properties(spokeName, MySQLDatabaseSqlTest.PASSWORD);
        MySQLDatabase hub = new MySQLDatabase(hubProperties);
        MySQLDatabase spoke = new MySQLDatabase(spokeProperties);
        try {
            MirrorConfig config = new MirrorConfig();
            config.setHubDatabaseProperties(hubProperties);
            config.setSpokesDatabaseProperties(List.of(spokeProperties));
            // The hub connects first, and the spoke is then connected with the hub object passed
            // in.
            hub.establishConnection(config, true, null, new UserInfo(), null, true);
            spoke.establishConnection(config, false, hub, new UserInfo(), null, true);
            TableConfig hubTable = tableConfig(hub);
            TableConfig spokeTable = tableConfig(spoke);
            // The hub and spoke table configurations are registered together as the pair to sync.
            config.addTablesToSync(hubTable, spokeTable);
            Node hubNode = hub.createConnectedNode(config, hubTable);
            Node spokeNode = spoke.createConnectedNode(config, spokeTable);

            NodeConfiguration nodeConfig = new NodeConfiguration(hub, CONFIGURATION_ID, store, log, log);
            nodeConfig.addGroup("contact", hubNode, spokeNode);
            nodeConfig.setConflictResolver(new DefaultConflictResolver());
            // flagDatabaseForRecovery is overridden to do nothing, so this engine flags no
            // database.
            Engine engine = new Engine(nodeConfig) {
                @Override
                protected void flagDatabaseForRecovery(Database database) {
                }
            };
            try {
                engine.doSync();
            } finally {
                // The engine is closed before the database objects it uses.
                engine.close();
            }
        } finally {
            hub.close();
            spoke.close();
        }
    }

    /** The contact table with its name as the data column. */
    private static TableConfig tableConfig(MySQLDatabase database) throws Exception {
        // The id and modified columns come from discovery; only name is added as a data column.
        TableInfo contact = database.getTableDetail("contact");
        TableConfig result = new TableConfig(contact);
        result.addDataColumn(contact.getColumnWithName("name", true).orElseThrow());
        return result;
    }

    /**
     * Changes made here go straight to the database, outside the sync code.
     */
    private static void execute(String database, String sql) throws Exception {
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(database); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Sorted by name, so comparisons ignore row order and row ids.
     */
    private static List<String> names(String database) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = MySQLDatabaseSqlTest.adminConnection(database); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name FROM contact ORDER BY name")) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    @Test
    void insertsUpdatesAndDeletesReachTheOtherDatabase() throws Exception {
        // The hub starts with two rows, and the spoke starts empty.
        String hub = MySQLDatabaseSqlTest.createDatabase(databases, CONTACT, "INSERT INTO contact (name) VALUES ('Ann'), ('Bob')");
        String spoke = MySQLDatabaseSqlTest.createDatabase(databases, CONTACT);
        // The store closes only after both syncs, so the second sync sees what the first recorded.
        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            sync(store, hub, spoke);
            // The first sync copies both hub rows to the spoke.
            assertEquals(List.of("Ann", "Bob"), names(spoke));

            // Between syncs, the spoke renames a row and adds one, while the hub deletes a row and
            // adds one.
            execute(spoke, "UPDATE contact SET name = 'Bobby' WHERE name = 'Bob'");
            execute(spoke, "INSERT INTO contact (name) VALUES ('Dee')");
            execute(hub, "DELETE FROM contact WHERE name = 'Ann'");
            execute(hub, "INSERT INTO contact (name) VALUES ('Cy')");
            sync(store, hub, spoke);
            // After the second sync, both sides hold the renamed row and the two new ones, and the
            // row deleted on the hub is gone from the spoke too.
            assertEquals(List.of("Bobby", "Cy", "Dee"), names(hub));
            assertEquals(List.of("Bobby", "Cy", "Dee"), names(spoke));
        }
    }
}
