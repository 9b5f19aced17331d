/*
 * Checks that MySQLSchemaGenerator writes MySQL CREATE TABLE statements from JDBC metadata, first
 * from an in-memory HSQLDB database and then from a MySQL server on the local machine. The
 * expected text shows the table name unquoted, column names in backticks and CLOB mapped to TEXT.
 * A single-column key is written inline on its column, while a composite key gets its own PRIMARY
 * KEY clause at the end. createDatabaseSql quotes the name in backticks and doubles any backtick
 * inside it.
 */
package com.nortetix.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MySQLSchemaGeneratorTest {

    @Test
    void createTableSqlDescribesTheTableFromItsMetadata() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:schemagen", "SA", "");
             Statement statement = connection.createStatement()) {
            // HSQLDB folds unquoted names to upper case, so only the quoted "Customer Name" keeps
            // its case and its space in the generated column list.
            statement.execute("CREATE TABLE invoice (id BIGINT NOT NULL PRIMARY KEY, \"Customer Name\" VARCHAR(80) NOT NULL, total DECIMAL(10,2), "
                              + "paid BOOLEAN, notes CLOB, created TIMESTAMP)");
            statement.execute("CREATE TABLE line (invoice_id BIGINT NOT NULL, line_no INTEGER NOT NULL, PRIMARY KEY (invoice_id, line_no))");

            assertEquals("CREATE TABLE INVOICE (\n"
                         + "  `ID` BIGINT NOT NULL PRIMARY KEY,\n"
                         + "  `Customer Name` VARCHAR(80) NOT NULL,\n"
                         + "  `TOTAL` DECIMAL(10,2),\n"
                         + "  `PAID` BOOLEAN,\n"
                         + "  `NOTES` TEXT,\n"
                         + "  `CREATED` TIMESTAMP\n"
                         + ")", new MySQLSchemaGenerator().createTableSql(connection.getMetaData(), "PUBLIC", "INVOICE"));
            // Neither key column is marked PRIMARY KEY inline, because the key spans both columns.
            assertEquals("CREATE TABLE LINE (\n"
                         + "  `INVOICE_ID` BIGINT NOT NULL,\n"
                         + "  `LINE_NO` INTEGER NOT NULL,\n"
                         + "  PRIMARY KEY (INVOICE_ID, LINE_NO)\n"
                         + ")", new MySQLSchemaGenerator().createTableSql(connection.getMetaData(), "PUBLIC", "LINE"));
        }
    }

    @Test
    void createDatabaseSqlQuotesTheName() {
        assertEquals("CREATE DATABASE `shop``s; DROP DATABASE x`", new MySQLSchemaGenerator().createDatabaseSql("shop`s; DROP DATABASE x"));
    }

    @Test
    void createTableSqlDescribesTheTableOfTheConnectionsDatabase() throws Exception {
        // A random twelve-character suffix keeps each run's databases apart from those of other
        // runs, and the suffixes a and b tell the two apart.
        String name = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        try (Connection server = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "mirrorsync", "mirrorsync");
             Statement statement = server.createStatement()) {
            try {
                statement.execute("CREATE DATABASE " + name + "a");
                statement.execute("CREATE DATABASE " + name + "b");
                statement.execute("CREATE TABLE " + name + "a.plants (id INT NOT NULL PRIMARY KEY, name VARCHAR(40))");
                statement.execute("CREATE TABLE " + name + "b.plants (code CHAR(8) NOT NULL PRIMARY KEY, height DECIMAL(5,1))");
                // The connection opens on database a and null is passed as the schema, so getting
                // a's columns rather than b's shows that the generator reads the table of the
                // connection's own database.
                try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/" + name + "a", "mirrorsync", "mirrorsync")) {
                    assertEquals("CREATE TABLE plants (\n"
                                 + "  `id` INTEGER NOT NULL PRIMARY KEY,\n"
                                 + "  `name` VARCHAR(40)\n"
                                 + ")", new MySQLSchemaGenerator().createTableSql(connection.getMetaData(), null, "plants"));
                }
            } finally {
                // Runs in finally so both databases are dropped even when an assertion fails, and
                // IF EXISTS keeps the cleanup from failing when a create never ran.
                statement.execute("DROP DATABASE IF EXISTS " + name + "a");
                statement.execute("DROP DATABASE IF EXISTS " + name + "b");
            }
        }
    }
}
