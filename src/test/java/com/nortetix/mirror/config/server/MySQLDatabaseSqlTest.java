/*
 * Runs MySQLServerInfo and MySQLDatabase against a live MariaDB server on localhost. Every test
 * gets databases with random names, recorded in the databases list and dropped after the test
 * through an admin connection with the same fixed credentials. Discovery is checked for tables,
 * column order, types, keys, foreign keys, and the timestamp columns picked as mod and creation
 * stamps. Schema changes are checked by adding a timestamp and a UUID key to a table, then
 * rebuilding that table in a second database from its configuration. A login failure and the
 * creation of a new app user are checked too. SqlSyncHelperSqlTest reuses these helpers.
 */
package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.sync.DatabaseException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Discovery and schema changes on MariaDB (localhost:3306, user and password mirrorsync), through
 * MySQLServerInfo and MySQLDatabase as the admin API uses them. Each test makes databases of its
 * own and drops them.
 */
class MySQLDatabaseSqlTest {
    /**
     * One account serves both for the admin connection and as the user in properties.
     */
    static final String USER = "mirrorsync";
    static final String PASSWORD = "mirrorsync";

    /**
     * Names of the databases this test made. Each name is added no later than its creation, so
     * cleanup finds it even when a later step fails.
     */
    private final List<String> databases = new ArrayList<>();

    /**
     * Only host, user, password and database are set. The password is a parameter so a wrong one
     * can be tried.
     */
    static SqlProperties properties(String database, String password) {
        ObjectNode node = MirrorConfig.jsonConfigMapper.createObjectNode();
        node.put("hostname", "localhost").put("username", USER).put("password", password).put("database", database);
        SqlProperties result = new SqlProperties(new MySQL());
        result.readFields(node, null);
        return result;
    }

    static Connection adminConnection(String database) throws Exception {
        // An empty database name connects without selecting a database, which is how CREATE
        // DATABASE and DROP DATABASE are run here.
        return DriverManager.getConnection("jdbc:mysql://localhost/" + database, USER, PASSWORD);
    }

    /** A new database with a unique name, dropped after the test, in which the statements ran. */
    static String createDatabase(List<String> databases, String... statements) throws Exception {
        // The name is "mstest_" plus the first 12 hex digits of a random UUID, so it is unique,
        // needs no quoting and is 19 characters long.
        String name = "mstest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        try (Connection connection = adminConnection(""); Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + name);
            // The name is recorded right after CREATE DATABASE, so a failing setup statement still
            // leaves it for cleanup.
            databases.add(name);
            // USE makes the setup statements run inside the new database.
            statement.execute("USE " + name);
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
        return name;
    }

    static void dropDatabases(List<String> databases) throws Exception {
        try (Connection connection = adminConnection(""); Statement statement = connection.createStatement()) {
            for (String name : databases) {
                // IF EXISTS lets cleanup pass over names that were recorded but never created.
                statement.execute("DROP DATABASE IF EXISTS `" + name + "`");
            }
        }
    }

    @AfterEach
    void dropDatabases() throws Exception {
        dropDatabases(databases);
    }

    private static List<String> names(List<ColumnInfo> columns) {
        return columns.stream().map(ColumnInfo::getName).collect(Collectors.toList());
    }

    @Test
    void discoveryReportsTablesColumnsKeysAndModStamps() throws Exception {
        // company has a created stamp without ON UPDATE and a modified stamp with it, and contact
        // references company. Discovery must tell the two stamps apart.
        String db = createDatabase(databases,
                "CREATE TABLE company (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80) NOT NULL, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                        + "modified TIMESTAMP(3) NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))",
                "CREATE TABLE contact (id INT AUTO_INCREMENT PRIMARY KEY, company_id INT, email VARCHAR(120), "
                        + "modified TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, FOREIGN KEY (company_id) REFERENCES company (id))");
        MySQLServerInfo serverInfo = new MySQLServerInfo(properties(db, PASSWORD));
        // The list must contain an equal DatabaseInfo built from the name alone.
        assertTrue(serverInfo.getDatabaseNames().contains(new DatabaseInfo(db)));
        // MariaDB has catalogs (databases), not schemas
        assertEquals(List.of(), serverInfo.getSchemaNames());

        MirrorSyncSqlDatabase database = (MirrorSyncSqlDatabase) DatabaseFactory.createConnectedDatabase(properties(db, PASSWORD), false);
        try {
            // Compared as sets, since table order is not checked here.
            assertEquals(Set.of("company", "contact"), Set.copyOf(database.getTableNames()));
            // The details come back in the order the names were asked for: company, then contact.
            Iterator<TableInfo> details = database.getTableDetails(List.of("company", "contact")).iterator();
            TableInfo company = details.next();
            // getColumns(false) lists the columns in table order.
            assertEquals(List.of("id", "name", "created", "modified"), names(company.getColumns(false)));
            assertEquals("id", company.getPkColumn1().orElseThrow().getName());
            assertEquals("modified", company.getModStampColumn().orElseThrow().getName());
            assertEquals("created", company.getCreationStampColumn().orElseThrow().getName());
            ColumnInfo name = company.getColumnWithName("name", true).orElseThrow();
            assertEquals(Types.VARCHAR, name.getDataType());
            assertEquals(80, name.getSize());

            TableInfo contact = details.next();
            assertEquals("modified", contact.getModStampColumn().orElseThrow().getName());
            assertEquals(List.of(new ForeignKeyInfo("company_id", "company")), contact.getForeignKeys());
            // An unknown table raises NoSuchTableException instead of giving an empty result.
            assertThrows(NoSuchTableException.class, () -> database.getTableDetail("missing"));
        } finally {
            database.close();
        }

        // A wrong password fails while connecting, and the server's "Access denied" text is kept
        // in the DatabaseException message.
        DatabaseException wrongPassword = assertThrows(DatabaseException.class, () -> DatabaseFactory.createConnectedDatabase(properties(db, "wrong"), false));
        assertTrue(wrongPassword.getMessage().contains("Access denied"), wrongPassword.getMessage());
    }

    /** A new database for an app user that does not exist yet and has no password: the user is made and can log in. */
    @Test
    void newDatabaseMakesTheAppUser() throws Exception {
        // The name is only recorded here; newDatabase makes the database, and cleanup drops it.
        String db = "mstest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        databases.add(db);
        String appUser = db + "_app";
        ObjectNode node = MirrorConfig.jsonConfigMapper.createObjectNode();
        // No password is put, so the app user is made without one.
        node.put("hostname", "localhost").put("username", appUser).put("database", db);
        SqlProperties properties = new SqlProperties(new MySQL());
        properties.readFields(node, null);
        try {
            // newDatabase is given USER and PASSWORD. Connecting afterwards with these properties
            // and closing at once shows the app user can log in.
            new MySQLServerInfo(properties).newDatabase(USER, PASSWORD);
            ((MirrorSyncSqlDatabase) DatabaseFactory.createConnectedDatabase(properties, false)).close();
        } finally {
            try (Connection connection = adminConnection(""); Statement statement = connection.createStatement()) {
                // Dropping a database leaves its users, so the app user is dropped here for both
                // host forms. IF EXISTS covers whichever form was not made.
                statement.execute("DROP USER IF EXISTS '" + appUser + "'@'localhost', '" + appUser + "'@'%'");
            }
        }
    }

    @Test
    void schemaChangesAreMadeAsAsked() throws Exception {
        String db = "mstest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        databases.add(db);
        // The test database is made by newDatabase; the other database stays empty until the
        // rebuilt table is created in it.
        new MySQLServerInfo(properties(db, PASSWORD)).newDatabase(USER, PASSWORD);
        String otherDb = createDatabase(databases);

        MirrorSyncSqlDatabase database = (MirrorSyncSqlDatabase) DatabaseFactory.createConnectedDatabase(properties(db, PASSWORD), false);
        MirrorSyncSqlDatabase other = (MirrorSyncSqlDatabase) DatabaseFactory.createConnectedDatabase(properties(otherDb, PASSWORD), false);
        try {
            // executeSql takes several statements separated by a blank line; here they create a
            // table with no key and no stamp, holding one row.
            database.executeSql("CREATE TABLE note (body VARCHAR(200))\n\nINSERT INTO note (body) VALUES ('first')");
            // The stamp and the key are added to a table that already has a row, and discovery
            // then reports them as the mod stamp and the primary key.
            database.createTimestamp("note", "changed", true);
            database.createPrimaryKey("note", "uuid", true);
            TableInfo note = database.getTableDetail("note");
            assertEquals("uuid", note.getPkColumn1().orElseThrow().getName());
            assertEquals("changed", note.getModStampColumn().orElseThrow().getName());
            try (Connection connection = adminConnection(db); Statement statement = connection.createStatement()) {
                // A row is inserted through a plain connection without a uuid value. Both rows
                // must still hold distinct 36-character UUID strings, so both the existing row and
                // the new row are filled.
                statement.execute("INSERT INTO note (body) VALUES ('second')");
                try (ResultSet rs = statement.executeQuery("SELECT COUNT(DISTINCT uuid), MIN(LENGTH(uuid)) FROM note")) {
                    rs.next();
                    assertEquals(2, rs.getInt(1));
                    assertEquals(36, rs.getInt(2));
                }
            }

            // the same table, made in the other database from its configuration
            TableConfig config = new TableConfig(note);
            config.addDataColumn(note.getColumnWithName("body", true).orElseThrow());
            // The SQL is generated and run by the other database's object, so the table is rebuilt
            // from the configuration alone.
            other.executeSql(other.createTableSQL(List.of(config)));
            TableInfo copy = other.getTableDetail("note");
            // The rebuilt table puts the key first, the data column next and the mod stamp last.
            assertEquals(List.of("uuid", "body", "changed"), names(copy.getColumns(false)));
            assertEquals("uuid", copy.getPkColumn1().orElseThrow().getName());
            assertEquals("changed", copy.getModStampColumn().orElseThrow().getName());
        } finally {
            // Both connections are closed before the AfterEach cleanup drops the databases.
            database.close();
            other.close();
        }
    }
}
