/*
 * Checks MirrorConfig as read from JSON by fromJSON. sample builds a version 6 configuration with
 * one hub table paired with one spoke table, and the other tests use it to translate foreign keys
 * between the pair, find group names and validate. readsConfigurationsBeforeVersion6 shows that
 * the older layout, with a single spoke object and type names, is still read.
 */
package com.nortetix.mirror.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.core.FeedbackException;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class MirrorConfigTest {

  /**
   * The %s takes the column name and the %d its dataType.
   */
  private static final String COLUMN = "{\"name\": \"%s\", \"dataType\": %d, \"writeable\": true, \"isNullable\": false}";

  /** A MySQL hub with a FileMaker Pro/Go and a DynamoDB spoke, and one pair of tables. */
  static MirrorConfig sample() {
    // The ordinary %s and %d take the arguments in turn, while %1$s always reuses the first, the
    // table name. For ("orders", "id", 4, "modified", 93, "customer_id", 4, "customer_id"), the
    // occurrence name and the foreign key's toTable both become orders, the key is id 4, the
    // timestamp is modified 93, the data column is customer_id 4, and the fromColumn is
    // customer_id.
    String table = "{\"tableName\": \"%s\", \"tableOccurrenceName\": \"%1$s\", \"primaryKeys\": [" + COLUMN + "], \"modTimestampColumn\": " + COLUMN
        + ", \"dataColumns\": [" + COLUMN + "], \"foreignKeys\": [{\"fromColumn\": \"%s\", \"toTable\": \"%1$s\"}], \"syncDirection\": \"readOnly\"}";
    return MirrorConfig.fromJSON(new StringReader("{\"name\": \"Orders\", \"msVersion\": 6, \"serverCopyStart\": \"23:00\","
        + "\"hubDatabaseProperties\": {\"type2ClassName\": \"com.nortetix.mirror.model.dbtypes.MySQL\", \"hostname\": \"db\", \"database\": \"shop\", \"ssl\": true},"
        + "\"spokesDatabaseProperties\": [{\"type2ClassName\": \"com.nortetix.mirror.model.dbtypes.FileMakerGoV6\", \"ssl\": false,"
        + "  \"serverFile\": {\"type2ClassName\": \"com.nortetix.mirror.model.dbtypes.FileMakerServerV6\", \"hostname\": \"fms\", \"database\": \"Shop\"}},"
        + " {\"type2ClassName\": \"com.nortetix.mirror.model.dbtypes.DynamoDB\", \"awsRegionCode\": \"eu-west-1\", \"foreignKeyExclusions\": [\"a.b\"]}],"
        + "\"hubTables\": [" + table.formatted("orders", "id", 4, "modified", 93, "customer_id", 4, "customer_id") + "],"
        + "\"spokeTables\": [" + table.formatted("Orders", "ID", 12, "Modified", 93, "CustomerID", 12, "CustomerID") + "]}"));
  }

  @Test
  void readsConfigurationsBeforeVersion6() {
    // This JSON uses the single spokeDatabaseProperties object and type names, with no msVersion.
    MirrorConfig config = MirrorConfig.fromJSON(new StringReader("{\"name\": \"Old\", \"created\": \"Jan 11, 2012 3:42:21 PM\", \"syncDirection\": \"Bidirectional\","
        + "\"hubDatabaseProperties\": {\"name\": \"MySQL\", \"hostname\": \"localhost\", \"type\": \"MySQL\"},"
        + "\"spokeDatabaseProperties\": {\"name\": \"FileMaker Server\", \"hostname\": \"fms\", \"type\": \"FileMaker_Server\"}}"));
    // msVersion stays null, and the one spoke object becomes a list of one FMServerProperties.
    assertEquals(null, config.getMsVersion());
    assertInstanceOf(FMServerProperties.class, config.getFirstSpokeProperties());
    assertEquals(1, config.getSpokesDatabaseProperties().size());
  }

  @Test
  void translatesForeignKeysToThePairedColumnAndTable() {
    MirrorConfig config = sample();
    TableConfig hub = config.getHubTables().get(0), spoke = config.getSpokeTables().get(0);
    // The hub table's customer_id to orders key becomes CustomerID to Orders, the spoke's paired
    // column and table.
    ForeignKeyInfo translated = config.translateForeignKeyInfo(hub, spoke, hub.getForeignKeys().get(0), true);
    assertEquals(new ForeignKeyInfo("CustomerID", "Orders"), translated);
    // With false, the spoke table name Orders is looked up, and its group name is the hub table's
    // name, orders.
    assertEquals("orders", config.getGroupNameForTable("Orders", false));
    // A foreign key that the hub table does not declare cannot be translated.
    assertThrows(IllegalArgumentException.class, () -> config.translateForeignKeyInfo(hub, spoke, new ForeignKeyInfo("modified", "orders"), true));
    // The hub table is named orders, so the lookup by the spoke's spelling Orders fails; the names
    // are compared with their case.
    assertThrows(IllegalArgumentException.class, () -> config.getHubTableWithName("Orders"));
  }

  @Test
  void validatesTheWholeConfiguration() throws FeedbackException {
    MirrorConfig config = sample();
    // The sample itself passes validation.
    config.validate();
    // After MISSING_COLUMN is added to the spoke table's data columns, validate throws.
    config.getSpokeTables().get(0).addDataColumn(TableConfig.MISSING_COLUMN);
    assertThrows(FeedbackException.class, config::validate);
  }
}
