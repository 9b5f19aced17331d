package com.nortetix.mirror.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.core.FeedbackException;
import com.nortetix.sync.dynamodb.DynamoProperties;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class MirrorConfigTest {

  private static final String COLUMN = "{\"name\": \"%s\", \"dataType\": %d, \"writeable\": true, \"isNullable\": false}";

  /** A MySQL hub with a FileMaker Pro/Go and a DynamoDB spoke, and one pair of tables. */
  static MirrorConfig sample() {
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
  void roundTripsThroughTheMapperAsTheSameClasses() throws Exception {
    MirrorConfig config = sample();
    String json = MirrorConfig.jsonConfigMapper.writeValueAsString(config);
    MirrorConfig readBack = MirrorConfig.jsonConfigMapper.readValue(json, MirrorConfig.class);

    assertEquals(config, readBack);
    assertEquals(json, MirrorConfig.jsonConfigMapper.writeValueAsString(readBack));
    assertInstanceOf(SqlProperties.class, readBack.getHubDatabaseProperties());
    assertEquals("db", ((SqlProperties) readBack.getHubDatabaseProperties()).getHostname());
    FileMakerGoPropertiesV6 go = assertInstanceOf(FileMakerGoPropertiesV6.class, readBack.getFirstSpokeProperties());
    assertEquals("fms", go.getServerProperties().getHostname());
    assertEquals("eu-west-1", assertInstanceOf(DynamoProperties.class, readBack.getSpokesDatabaseProperties().get(1)).getAwsRegionCode());
    assertEquals("ID", readBack.getSpokeTables().get(0).getPrimaryKey1().getName());
    assertEquals(SyncType.fmClientTofmServer, readBack.getSyncType());
  }

  @Test
  void deepCloneSharesNothing() {
    MirrorConfig config = sample();
    MirrorConfig copy = config.deepClone();
    assertEquals(config, copy);
    assertNotSame(config.getHubTables().get(0), copy.getHubTables().get(0));
    copy.getHubTables().get(0).getDataColumns().get(0).setWriteable(false);
    assertEquals(true, config.getHubTables().get(0).getDataColumns().get(0).isWriteable());
  }

  @Test
  void readsConfigurationsBeforeVersion6() {
    MirrorConfig config = MirrorConfig.fromJSON(new StringReader("{\"name\": \"Old\", \"created\": \"Jan 11, 2012 3:42:21 PM\", \"syncDirection\": \"Bidirectional\","
        + "\"hubDatabaseProperties\": {\"name\": \"MySQL\", \"hostname\": \"localhost\", \"type\": \"MySQL\"},"
        + "\"spokeDatabaseProperties\": {\"name\": \"FileMaker Server\", \"hostname\": \"fms\", \"type\": \"FileMaker_Server\"}}"));
    assertEquals(null, config.getMsVersion());
    assertInstanceOf(FMServerProperties.class, config.getFirstSpokeProperties());
    assertEquals(1, config.getSpokesDatabaseProperties().size());
  }

  @Test
  void translatesForeignKeysToThePairedColumnAndTable() {
    MirrorConfig config = sample();
    TableConfig hub = config.getHubTables().get(0), spoke = config.getSpokeTables().get(0);
    ForeignKeyInfo translated = config.translateForeignKeyInfo(hub, spoke, hub.getForeignKeys().get(0), true);
    assertEquals(new ForeignKeyInfo("CustomerID", "Orders"), translated);
    assertEquals("orders", config.getGroupNameForTable("Orders", false));
    assertThrows(IllegalArgumentException.class, () -> config.translateForeignKeyInfo(hub, spoke, new ForeignKeyInfo("modified", "orders"), true));
    assertThrows(IllegalArgumentException.class, () -> config.getHubTableWithName("Orders"));
  }

  @Test
  void validatesTheWholeConfiguration() throws FeedbackException {
    MirrorConfig config = sample();
    config.validate();
    config.getSpokeTables().get(0).addDataColumn(new ColumnInfo("Extra", 12, true));
    assertThrows(FeedbackException.class, config::validate);
  }
}
