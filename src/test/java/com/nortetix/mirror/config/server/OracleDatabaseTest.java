/*
 * Takes one set of Oracle properties through DatabaseFactory twice: first to see the real driver
 * refused and the unsupported calls thrown, then to attach an HSQLDB connection made by
 * MSSQLServerDatabaseTest. On that connection the test reads table detail, renames the columns by
 * post-processing, and generates DDL for one and then two tables. It runs the generated script
 * only up to the trigger, then checks the columns that HSQLDB created.
 */
package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.Oracle;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.SyncDirection;

import java.sql.Types;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Oracle cannot run here: its driver is tried against a closed port, and the database is connected
 * to HSQLDB in its Oracle syntax mode, where a table's names are made into Oracle names and its
 * DDL is generated and, but for the PL/SQL trigger (which HSQLDB cannot parse), run.
 */
class OracleDatabaseTest {

    @Test
    void namesAreConvertedAndDdlRuns() throws Exception {
        SqlProperties properties = MSSQLServerDatabaseTest.properties(new Oracle());
        // ORA-12541 is Oracle's "no listener" error, the driver's answer to the closed port.
        DatabaseException refused = assertThrows(DatabaseException.class, () -> DatabaseFactory.<OracleServerInfo>createServerInfo(properties, false).openConnection(true));
        assertTrue(refused.getMessage().contains("ORA-12541"), refused.getMessage());
        assertThrows(UnsupportedOperationException.class, () -> DatabaseFactory.<OracleServerInfo>createServerInfo(properties, false).newDatabase("system", "x"));

        OracleDatabase database = (OracleDatabase) DatabaseFactory.createDatabase(properties, false);
        // Thrown before any connection is set, so it needs no database.
        assertThrows(UnsupportedOperationException.class, () -> database.createTimestamp("CONTACT", "MODIFIED", true));
        // The quoted names, one with a space, one with a leading digit and one in non-Latin
        // letters, are the ones the renaming must handle.
        database.establishConnection(MSSQLServerDatabaseTest.hsqldb(properties, "ora",
                "CREATE TABLE contact (id INTEGER PRIMARY KEY, \"order date\" VARCHAR(10), \"2nd\" VARCHAR(20), \"名前\" VARCHAR(20), amount DECIMAL(10,2), modified TIMESTAMP)"));
        try {
            MirrorConfig mirrorConfig = new MirrorConfig();
            mirrorConfig.setHubDatabaseProperties(properties);
            database.establishConnection(mirrorConfig, true, null, new UserInfo(), null, false);
            // The database clock must agree with this machine's to within 60,000 ms.
            assertTrue(Math.abs(database.getTimeOffset()) < 60_000, "SYSDATE is read from DUAL");

            TableInfo contact = database.getTableDetail("CONTACT");
            TableConfig config = new TableConfig(contact);
            // Upper-case names, because HSQLDB reports unquoted identifiers in upper case.
            contact.getColumns(false).stream().filter(column -> !List.of("ID", "MODIFIED").contains(column.getName())).forEach(config::addDataColumn);
            config.setModTimeColumn(contact.getColumnWithName("MODIFIED", true).orElseThrow());
            config = database.postProcessTableConfiguration(mirrorConfig, config);
            // Traced from the table: "order date" becomes ORDER_DATE, "2nd" becomes F2ND, "名前"
            // becomes FIELD3 (the third data column), and AMOUNT is unchanged.
            assertEquals(List.of("ORDER_DATE", "F2ND", "FIELD3", "AMOUNT"), config.getDataColumns().stream().map(ColumnInfo::getName).collect(Collectors.toList()));

            String sql = database.createTableSQL(List.of(config));
            // The script drops the sequence and the table before creating them, so it can be run
            // again over an earlier run.
            assertTrue(sql.startsWith("DROP SEQUENCE MIRRORSYNC_SEQ1\n\nDROP TABLE PUBLIC.CONTACT\n\nCREATE TABLE PUBLIC.CONTACT (\n"), sql);
            // DECIMAL(10,2) becomes NUMBER(10,2).
            assertTrue(sql.contains("\n  AMOUNT NUMBER(10,2),\n"), sql);
            assertTrue(sql.contains("\n\nCREATE OR REPLACE TRIGGER MIRRORSYNC_TRIGGER1\n  BEFORE INSERT OR UPDATE ON CONTACT\n"), sql);
            assertTrue(sql.contains("    SELECT MIRRORSYNC_SEQ1.NEXTVAL INTO :NEW.ID FROM DUAL;\n"), sql);
            // Cutting at the trigger keeps the DROP and CREATE statements, which HSQLDB can run.
            database.executeSql(sql.substring(0, sql.indexOf("CREATE OR REPLACE TRIGGER")));   // from the DROP SEQUENCE of a sequence that is not there
            TableInfo created = database.getTableDetail("CONTACT");
            assertEquals(List.of("ID", "ORDER_DATE", "F2ND", "FIELD3", "AMOUNT", "MODIFIED"), created.getColumns(false).stream().map(ColumnInfo::getName).collect(Collectors.toList()));
            // The two decimal places of AMOUNT are kept in the created table.
            assertEquals(2, created.getColumnWithName("AMOUNT", true).orElseThrow().getPrecision());
            assertTrue(database.getTableNames().contains("CONTACT"));

            // Each table's trigger sets only its own creation column; NVARCHAR columns are made NVARCHAR2
            TableConfig note = new TableConfig("NOTE", "NOTE", new ColumnInfo("ID", Types.INTEGER, false), null, new ColumnInfo("MODIFIED", Types.TIMESTAMP, false),
                    new ColumnInfo("CREATED", Types.TIMESTAMP, false), List.of(new ColumnInfo("TEXT", Types.NVARCHAR, true)), List.of(), false,
                    SyncDirection.readWrite, ConflictStrategy.LastModifiedWins, false, false);
            // note comes first and gets trigger 1, so everything after MIRRORSYNC_TRIGGER2 belongs
            // to contact, which has no creation column.
            String twoTables = database.createTableSQL(List.of(note, config));
            assertTrue(twoTables.contains("\n  TEXT NVARCHAR2"), twoTables);
            assertTrue(twoTables.contains(":NEW.CREATED") && !twoTables.substring(twoTables.indexOf("MIRRORSYNC_TRIGGER2")).contains("CREATED"), twoTables);
        } finally {
            // Closed in finally so the HSQLDB connection goes even when an assertion fails.
            database.close();
        }
    }
}
