/*
 * Checks the configuration that SampleConfig creates. It must validate and have no msVersion, a
 * MySQL hub on sample_store, and a single spoke with FMServerProperties of type FileMakerServer.
 * Both sides must have the tables categories and products, in that order. The products tables
 * carry eleven data columns each, and the hub's first foreign key translates to the spoke as
 * category_id pointing to categories. Changing one result must not affect the next create call.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.util.List;

import org.junit.jupiter.api.Test;

class SampleConfigTest {

    @Test
    void createsAValidPreV6MySqlToFileMakerServerConfigEachTimeAnew() throws Exception {
        MirrorConfig config = new SampleConfig().create();
        // validate runs before the checks, so an invalid sample fails here.
        config.validate();

        // Stored as before version 6: a single spoke and the v1 FileMaker Server properties
        assertNull(config.getMsVersion());
        SqlProperties hub = assertInstanceOf(SqlProperties.class, config.getHubDatabaseProperties());
        assertInstanceOf(MySQL.class, hub.getType());
        assertEquals("sample_store", hub.getDatabase());
        assertEquals(1, config.getSpokesDatabaseProperties().size());
        // assertInstanceOf returns the value it checked, cast to the class, which lets the
        // FMServerProperties and FileMakerServer checks chain.
        assertInstanceOf(FileMakerServer.class, assertInstanceOf(FMServerProperties.class, config.getFirstSpokeProperties()).getType());

        List<String> tables = List.of("categories", "products");
        assertEquals(tables, config.getHubTables().stream().map(TableConfig::getTableName).toList());
        assertEquals(tables, config.getSpokeTables().stream().map(TableConfig::getTableName).toList());
        TableConfig hubProducts = config.getHubTables().get(1);
        TableConfig spokeProducts = config.getSpokeTables().get(1);
        assertEquals(11, hubProducts.getDataColumnsCount());
        // The hub and spoke products tables must carry the same number of data columns.
        assertEquals(hubProducts.getDataColumnsCount(), spokeProducts.getDataColumnsCount());
        // Translates the hub's first key on products onto the spoke's products table, with true as
        // the last argument.
        ForeignKeyInfo spokeKey = config.translateForeignKeyInfo(hubProducts, spokeProducts, hubProducts.getForeignKeys().get(0), true);
        assertEquals("category_id", spokeKey.getFromColumn());
        assertEquals("categories", spokeKey.getToTable());

        // Every call parses anew, so changing one result leaves the next untouched
        config.getHubTables().get(0).clearDataColumns();
        // Clearing the data columns of categories on this result must leave a new create with all
        // four, which fails if the results shared table objects.
        assertEquals(4, new SampleConfig().create().getHubTables().get(0).getDataColumnsCount());
    }
}
