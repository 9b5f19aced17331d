/*
 * Drives WizardModel without a server. A dynamic proxy implements MirrorConfigServer and answers
 * only getTableDetailInfos, counting the calls, and postProcessTableConfiguration; any other call
 * throws, so an unexpected server call fails the test. The hub and spoke tables differ in name
 * case and in one column each. After table and field mapping, the test checks case-insensitive
 * field matching, the locked modification stamps, caching of table infos per side, and the data
 * columns written into the configuration.
 */
package com.nortetix.mirror.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.lang.reflect.Proxy;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WizardModelTest {

    /**
     * The first column is the primary key, and the second is the modification column only when it
     * is named "modified" in any case. That column is a TIMESTAMP and the others are VARCHAR.
     */
    private static TableInfo table(String name, String... columns) {
        List<ColumnInfo> infos = new ArrayList<>();
        for (String column : columns) {
            infos.add(new ColumnInfo(column, column.equalsIgnoreCase("modified") ? Types.TIMESTAMP : Types.VARCHAR, true));
        }
        // Reads columns[1], so a table needs at least two columns; the calls here pass five.
        return new TableInfo(name, name, columns[0], null, "modified".equalsIgnoreCase(columns[1]) ? columns[1] : null, null, infos, List.of(), null, null, false);
    }

    /** Rows as "source->dest map/locked", "-" for a missing field */
    private static List<String> rows(List<MappingRow> rows) {
        // The third flag is isSync: "note->- false/false/false" is a hub field with no spoke
        // match.
        return rows.stream().map(row -> (row.sourceField == null ? "-" : row.sourceField.getName()) + "->"
                + (row.getDestField() == null ? "-" : row.getDestField().getName()) + " " + row.map + "/" + row.locked + "/" + row.isSync()).toList();
    }

    @Test
    void mapsFieldsByNameAndCachesTableInfosPerSide() throws Exception {
        SqlProperties hub = new SqlProperties(new MySQL());
        SqlProperties spoke = new SqlProperties(new MySQL());
        // The hostnames tell the two sides apart as keys of tables.
        hub.setHostname("hub.local");
        spoke.setHostname("spoke.local");
        Map<DatabaseProperties, TableInfo> tables = Map.of(hub, table("orders", "id", "modified", "customer", "total", "note"),
                spoke, table("Orders", "ID", "Modified", "Customer", "Total", "Comments"));
        AtomicInteger fetches = new AtomicInteger();
        MirrorConfigServer server = (MirrorConfigServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MirrorConfigServer.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getTableDetailInfos" -> {
                        fetches.incrementAndGet();
                        // The info is chosen by the database properties passed in and returned
                        // only when the requested names contain its exact table name.
                        TableInfo info = tables.get(args[0]);
                        yield ((Collection<?>) args[1]).contains(info.getTableName()) ? List.of(info) : List.of();
                    }
                    // Passes the third argument back unchanged.
                    case "postProcessTableConfiguration" -> args[2];
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        MirrorConfig config = new MirrorConfig();
        config.setHubDatabaseProperties(hub);
        config.setSpokesDatabaseProperties(List.of(spoke));
        // saveToServer does nothing, since no save is made here.
        WizardModel model = new WizardModel(server, 8080, config) {
            @Override
            protected void saveToServer() {
            }
        };

        // The order matters: the hub table is listed first, then mapped to "Orders", and only then
        // are the field mappings built.
        model.buildTableMap(List.of("orders"));
        model.updateTableMapping(Map.of(model.getSourceTableNamed("orders"), "Orders"));
        model.updateFieldMappings(null, false);

        // Same names (ignoring case) are mapped; the modification stamps are locked together; the rest stay unmapped
        assertEquals(List.of("customer->Customer true/false/true", "modified->Modified true/true/true", "note->- false/false/false",
                "total->Total true/false/true", "-->Comments false/false/false"), rows(model.getMappings().get(0)));
        // Each side's table info was fetched once, then served from its Table, whatever the case of the name
        assertEquals("Orders", model.getFirstDestination().getTableInfo("ORDERS", false).getTableName());
        // One fetch per side; the lookup of "ORDERS" was answered without a third call.
        assertEquals(2, fetches.get());

        // Adding the table and writing all field mappings puts them into the current
        // configuration.
        model.addConfiguredTable(model.getSourceTableNamed("orders"));
        model.setAllFieldMappings(null);
        TableConfig hubConfig = model.getCurrentConfig().getHubTables().get(0);
        TableConfig spokeConfig = model.getCurrentConfig().getSpokeTables().get(0);
        // Only mapped fields become data columns: id and modified are excluded as key and stamp,
        // and note and Comments because they are unmapped.
        assertEquals(List.of("customer", "total"), hubConfig.getDataColumns().stream().map(ColumnInfo::getName).toList());
        assertEquals(List.of("Customer", "Total"), spokeConfig.getDataColumns().stream().map(ColumnInfo::getName).toList());
    }
}
