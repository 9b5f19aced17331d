/*
 * Tests the MS SQL Server database code without a server. First, the real MSSQLServerInfo is built
 * from properties that point at an unused port, and its connection failure shows the MS SQL driver
 * was used. Then an MSSQLServerDatabase is connected through an anonymous SqlServerInfo that opens
 * an in-memory HSQLDB database in MS SQL syntax mode. The database reads a table's metadata from
 * HSQLDB and generates CREATE TABLE, index and trigger SQL, which is compared statement by
 * statement. OracleDatabaseTest reuses properties and hsqldb.
 */
package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MSSQL;
import com.nortetix.sync.DatabaseException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * MS SQL Server cannot run here: its driver is tried against a closed port, and its DDL is
 * generated for a table read from HSQLDB in its MS SQL syntax mode, through which the database is
 * connected.
 */
class MSSQLServerDatabaseTest {

    /** Properties of a server on a port where nothing listens; the database and schema are HSQLDB's. */
    static SqlProperties properties(IDatabaseType type) {
        SqlProperties result = new SqlProperties(type);
        result.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("hostname", "localhost").put("portNumberOverride", "1")
                .put("username", "mirrorsync").put("password", "mirrorsync").put("database", "PUBLIC").put("schema", "PUBLIC"), null);
        return result;
    }

    /** A server info that opens connections to a new in-memory HSQLDB database in the given syntax mode (mss, ora). */
    static SqlServerInfo hsqldb(SqlProperties properties, String syntax, String... statements) throws SQLException {
        // A random UUID gives each call its own in-memory database. The sql.syntax_ setting turns
        // on HSQLDB's compatibility mode for "mss" or "ora".
        String url = "jdbc:hsqldb:mem:" + UUID.randomUUID() + ";sql.syntax_" + syntax + "=true";
        // The setup connection closes at once. An in-memory HSQLDB database keeps its tables until
        // it is shut down, so later connections to the same URL still see them.
        try (Connection connection = DriverManager.getConnection(url, "SA", ""); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
        return new SqlServerInfo(properties) {
            @Override
            public Connection openConnection(boolean withDatabase) throws DatabaseException {
                try {
                    return DriverManager.getConnection(url, "SA", "");
                } catch (SQLException e) {
                    throw new DatabaseException(e);
                }
            }

            @Override
            public Connection openConnectionNoDatabase() throws DatabaseException {
                return openConnection(false);
            }

            // These tests never create databases through this info, so both creation methods throw
            // instead of acting.
            @Override
            public void newDatabase(String databaseName, String defaultCharset) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MirrorSyncDatabase createDatabase() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    void ddlIsGeneratedInMsSqlForm() throws Exception {
        SqlProperties properties = properties(new MSSQL());
        // DatabaseFactory picks MSSQLServerInfo from the MSSQL type. The error text comes from its
        // driver failing to reach port 1.
        DatabaseException refused = assertThrows(DatabaseException.class, () -> DatabaseFactory.<MSSQLServerInfo>createServerInfo(properties, false).openConnection(true));
        assertTrue(refused.getMessage().contains("The TCP/IP connection to the host localhost, port 1 has failed"), refused.getMessage());

        MSSQLServerDatabase database = (MSSQLServerDatabase) DatabaseFactory.createDatabase(properties, false);
        // Metadata is read from HSQLDB, which folds unquoted names to upper case; hence "CONTACT"
        // and "AMOUNT" below.
        database.establishConnection(hsqldb(properties, "mss", "CREATE TABLE contact (id INTEGER PRIMARY KEY, amount DECIMAL(10,2), name VARCHAR(80), modified TIMESTAMP)"));
        try {
            TableInfo contact = database.getTableDetail("CONTACT");
            // ID stays the primary key, AMOUNT and NAME are data columns, and MODIFIED is the mod
            // time column.
            TableConfig config = new TableConfig(contact);
            config.addDataColumn(contact.getColumnWithName("AMOUNT", true).orElseThrow());
            config.addDataColumn(contact.getColumnWithName("NAME", true).orElseThrow());
            config.setModTimeColumn(contact.getColumnWithName("MODIFIED", true).orElseThrow());
            // createTableSQL separates statements with a blank line, so splitting on "\n\n" yields
            // the DROP, CREATE TABLE, index and trigger statements in order.
            String[] statements = database.createTableSQL(List.of(config)).split("\n\n");
            assertEquals("IF EXISTS (SELECT * FROM sys.objects WHERE object_id = OBJECT_ID(N'[PUBLIC].[CONTACT]') AND type in (N'U')) DROP TABLE [PUBLIC].[CONTACT]", statements[0]);
            // The INTEGER key becomes an IDENTITY (1, 1) column, and the TIMESTAMP mod column
            // becomes DATETIME2 with a GETDATE() default.
            assertEquals("CREATE TABLE [PUBLIC].[CONTACT] (\n"
                    + "  [ID] INTEGER NOT NULL PRIMARY KEY IDENTITY (1, 1),\n"
                    + "  [AMOUNT] DECIMAL(10,2),\n"
                    + "  [NAME] VARCHAR(80),\n"
                    + "  [MODIFIED] DATETIME2 DEFAULT GETDATE()\n"
                    + ")", statements[1]);
            assertEquals("CREATE INDEX modstamp ON [PUBLIC].[CONTACT] ([MODIFIED])", statements[2]);
            // The trigger name ends in a 36-character UUID, so it is matched with a pattern. The
            // trigger sets MODIFIED on the rows joined to Inserted by ID.
            assertTrue(statements[3].matches("(?s)CREATE TRIGGER \\[PUBLIC]\\.\\[MirrorSyncTrigger_[-0-9a-f]{36}]\nON \\[PUBLIC]\\.\\[CONTACT]\nAFTER UPDATE\n.*"
                    + "SET \\[MODIFIED] = getdate\\(\\)\nFROM Inserted i\nWHERE i\\.\\[ID] = \\[PUBLIC]\\.\\[CONTACT]\\.\\[ID]"), statements[3]);
            // With a table config, the schema and table are bracketed, while the column takes the
            // quote character passed in.
            assertEquals("[PUBLIC].[CONTACT].\"order date\"", database.quoteIdentifier("\"", config, "order date", null));
        } finally {
            database.close();
        }
    }
}
