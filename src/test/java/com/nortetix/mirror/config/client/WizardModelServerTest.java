/*
 * Creates two uniquely named MariaDB databases and starts the embedded app. It creates the same
 * two tables in each database, logs in through the listener's handler in this JVM, and builds a
 * configuration from JSON. The wizard model is then driven through table mapping, field mapping,
 * foreign-key detection and validation, in the order the wizard uses. The save must fail with the
 * licence message, yet the current configuration must hold what the save wrote: both tables, data
 * columns, key, modification column and foreign key. The finally block drops both databases even
 * when the test fails.
 */
package com.nortetix.mirror.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.MirrorSyncContextListener;
import com.nortetix.mirror.TestDatabases;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.TableConfig;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The config wizard's model on a running server: a subclass whose saveToServer stores the configuration through the
 * admin API of the web app in an embedded Tomcat, with a hub and a spoke database on MariaDB (localhost:3306, user and
 * password mirrorsync). The server has no licence, so it refuses to store the new configuration.
 */
class WizardModelServerTest {

    /**
     * company comes first because contact's foreign key references it. id is the auto-increment
     * primary key, and modified updates on every change, so it serves as the modification stamp
     * the assertions expect.
     */
    private static final String[] TABLES = {
            "CREATE TABLE company (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), modified TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)",
            "CREATE TABLE contact (id INT AUTO_INCREMENT PRIMARY KEY, company_id INT, email VARCHAR(120), "
                    + "modified TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, FOREIGN KEY (company_id) REFERENCES company (id))"};

    /** Runs the statements on a database, or on the server when it is empty. */
    private static void sql(String database, String... statements) throws Exception {
        // With an empty name the URL selects no database, which is what CREATE and DROP DATABASE
        // need.
        TestDatabases.execute("jdbc:mysql://localhost/" + database, statements);
    }

    private static String properties(String database) {
        // Hub and spoke use the same MySQL type, host and credentials and differ only in the
        // database name.
        return "{\"type2ClassName\":\"com.nortetix.mirror.model.dbtypes.MySQL\",\"hostname\":\"localhost\",\"username\":\"mirrorsync\","
                + "\"password\":\"mirrorsync\",\"database\":\"" + database + "\"}";
    }

    private static List<String> names(List<ColumnInfo> columns) {
        return columns.stream().map(ColumnInfo::getName).toList();
    }

    @Test
    void mapsAndValidatesAConfigurationOfTwoMariaDbDatabasesWhoseSaveIsRefusedWithoutALicence(@TempDir File base) throws Exception {
        // Twelve random hex characters keep concurrent or leftover runs from clashing; the spoke's
        // name is derived from the hub's.
        String hubDb = "mstest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String spokeDb = hubDb + "_spoke";
        sql("", "CREATE DATABASE " + hubDb, "CREATE DATABASE " + spokeDb);
        try (EmbeddedWebApp ignored = EmbeddedWebApp.start(base)) {
            // The tables are created on both sides, so every hub table has a spoke table of the
            // same name.
            sql(hubDb, TABLES);
            sql(spokeDb, TABLES);
            // Logs in through the static handler of the running app, with the admin credentials of
            // EmbeddedWebApp, not over HTTP.
            MirrorConfigServer server = MirrorSyncContextListener.loginHandler.login("admin", "s3cret", "6.0");
            MirrorConfig config = MirrorConfig.fromJSON(new StringReader("{\"name\":\"Shop\",\"msVersion\":6,\"hubDatabaseProperties\":"
                    + properties(hubDb) + ",\"spokesDatabaseProperties\":[" + properties(spokeDb) + "]}"));
            // saveToServer calls addConfig directly on the config server; that is where the
            // licence refusal comes from.
            WizardModel model = new WizardModel(server, 8080, config) {
                @Override
                protected void saveToServer() throws IOException, InvalidLicenseException, CanceledException, MirrorSyncException {
                    getConfigServer().addConfig(getCurrentConfig(), false);
                }
            };

            // Loads the hub side's table names into the model.
            model.buildTableMap(model.getSource().getTableNames(false));
            Map<TableConfig, String> tables = new LinkedHashMap<>();
            // Each hub table maps to the spoke table of the same name; LinkedHashMap keeps company
            // before contact.
            model.getSourceTableModel().forEach(hubTable -> tables.put(hubTable, hubTable.getTableName()));
            model.updateTableMapping(tables);
            // Field mappings are built only after the table mapping exists, then written into the
            // configuration per configured table.
            model.updateFieldMappings(null, false);
            tables.keySet().forEach(model::addConfiguredTable);
            model.setAllFieldMappings(null);
            // Foreign keys are detected before validation, which checks them together with the
            // keys and modification stamps.
            model.autoDetectForeignKeys(null, true);
            model.validateForeignKeys(false);
            model.validatePrimaryKeyAndModStamps();
            // The wizard's (validateHub, validateSpoke, ignoreMissingSpokeDatabase) reach the server as (tryToFix, testHookupFacade, validateSync)
            model.validateSyncConfiguration(model.getCurrentConfig(), null, true, true, false, true);
            // The save writes the mappings to the configuration; the server, having no licence, refuses a new one
            assertEquals("A license key is required, but none has been entered.", assertThrows(InvalidLicenseException.class, () -> model.save(true)).getMessage());

            // Still holds what the save wrote before the server refused it.
            MirrorConfig written = model.getCurrentConfig();
            assertEquals(List.of("company", "contact"), written.getHubTables().stream().map(TableConfig::getTableName).toList());
            // Index 1 is contact, since the table order was asserted just above.
            TableConfig contact = written.getHubTables().get(1);
            TableConfig spokeContact = written.getSpokeTables().get(1);
            // id and modified are absent because they serve as the primary key and the
            // modification stamp, not as data.
            assertEquals(List.of("company_id", "email"), names(contact.getDataColumns()));
            assertEquals(List.of("company_id", "email"), names(spokeContact.getDataColumns()));
            assertEquals("id", spokeContact.getPrimaryKey1().getName());
            assertEquals("modified", spokeContact.getModTimeColumn().getName());
            // Each foreign key is shown as its column and target table, identical on hub and
            // spoke.
            assertEquals(List.of("company_id->company"), contact.getForeignKeys().stream().map(fk -> fk.getFromColumn() + "->" + fk.getToTable()).toList());
            assertEquals(List.of("company_id->company"), spokeContact.getForeignKeys().stream().map(fk -> fk.getFromColumn() + "->" + fk.getToTable()).toList());
        } finally {
            // IF EXISTS lets cleanup succeed even when creating the databases failed partway.
            sql("", "DROP DATABASE IF EXISTS " + hubDb, "DROP DATABASE IF EXISTS " + spokeDb);
        }
    }
}
