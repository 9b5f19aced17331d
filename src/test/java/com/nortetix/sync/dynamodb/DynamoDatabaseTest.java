package com.nortetix.sync.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.MySQLDatabase;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.sync.Database;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.NodeConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

import stubs.aws.AwsStandIn;

/**
 * DynamoDB tables, in the AWS stand-in, found and synced through DatabaseFactory as the server
 * does, with a MariaDB hub (localhost:3306, user and password mirrorsync) in a database of the
 * test's own. The first sync creates the DynamoDB table; the second finds changes by scanning it
 * and deletions in its stream; the third finds changes in the stream from where the second left
 * off.
 */
class DynamoDatabaseTest {
    private static final Logger log = Logger.getLogger(DynamoDatabaseTest.class.getName());
    private static final String NAME = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final String MARIADB = "jdbc:mysql://localhost:3306/";
    private static final List<String> ENDPOINTS = List.of("aws.endpointUrlDynamoDb", "aws.endpointUrlDynamoDbStreams", "aws.endpointUrlSts");

    @TempDir
    File dataDir;
    private AwsStandIn aws;
    private DynamoDbClient client;

    @BeforeEach
    void start() throws Exception {
        aws = new AwsStandIn();
        ENDPOINTS.forEach(property -> System.setProperty(property, aws.getEndpoint()));
        client = DynamoDbClient.builder().region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(aws.getAccessKey(), aws.getSecretKey()))).build();
        execute(MARIADB, "CREATE DATABASE " + NAME,
                "CREATE TABLE " + NAME + ".contact (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
                        + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))",
                "INSERT INTO " + NAME + ".contact (name) VALUES ('Ann'), ('Bob')");
    }

    @AfterEach
    void stop() throws Exception {
        execute(MARIADB, "DROP DATABASE IF EXISTS " + NAME);
        client.close();
        ENDPOINTS.forEach(System::clearProperty);
        aws.close();
    }

    private static void execute(String url, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static List<String> hubNames() throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(MARIADB + NAME, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name FROM contact ORDER BY name")) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    private Map<String, AttributeValue> item(String name) {
        return client.scanPaginator(b -> b.tableName(NAME + "_contact")).items().stream()
                .filter(item -> name.equals(item.get("name").s())).findFirst().orElseThrow();
    }

    private List<String> dynamoNames() {
        return client.scanPaginator(b -> b.tableName(NAME + "_contact")).items().stream().map(item -> item.get("name").s()).sorted().toList();
    }

    private DynamoProperties dynamoProperties() {
        DynamoProperties result = new DynamoProperties();
        result.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("awsAccessKey", aws.getAccessKey()).put("awsSecretKey", aws.getSecretKey())
                .put("awsRegionCode", "us-east-1").put("tablePrefix", NAME + "_"), null);
        return result;
    }

    private void sync(HsqlJoinStore store) throws Exception {
        SqlProperties hubProperties = new SqlProperties(new MySQL());
        hubProperties.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("hostname", "localhost").put("username", "mirrorsync")
                .put("password", "mirrorsync").put("database", NAME), null);
        DynamoProperties spokeProperties = dynamoProperties();
        MySQLDatabase hub = (MySQLDatabase) DatabaseFactory.createDatabase(hubProperties, false);
        DynamoDatabase spoke = (DynamoDatabase) DatabaseFactory.createDatabase(spokeProperties, false);
        try {
            MirrorConfig config = new MirrorConfig();
            config.setHubDatabaseProperties(hubProperties);
            config.setSpokesDatabaseProperties(List.of(spokeProperties));
            hub.establishConnection(config, true, null, new UserInfo(), null, true);
            spoke.establishConnection(config, false, hub, new UserInfo(), null, true);
            TableInfo hubInfo = hub.getTableDetail("contact");
            TableConfig hubTable = new TableConfig(hubInfo);
            hubTable.addDataColumn(hubInfo.getColumnWithName("name", true).orElseThrow());
            // the spoke table is made from the hub's, as the server makes it for a new DynamoDB table
            TableInfo spokeInfo = spoke.duplicateTableInfo(hubInfo);
            TableConfig spokeTable = new TableConfig(spokeInfo);
            spokeTable.addDataColumn(spokeInfo.getColumnWithName("name", true).orElseThrow());
            config.addTablesToSync(hubTable, spokeTable);
            spokeTable = spoke.postProcessTableConfiguration(config, spokeTable);
            NodeConfiguration nodeConfig = new NodeConfiguration(hub, UUID.nameUUIDFromBytes(NAME.getBytes()), store, log, log);
            nodeConfig.addGroup("contact", hub.createConnectedNode(config, hubTable), spoke.createConnectedNode(config, spokeTable));
            nodeConfig.setConflictResolver(new DefaultConflictResolver());
            Engine engine = new Engine(nodeConfig) {
                @Override
                protected void flagDatabaseForRecovery(Database database) {
                }
            };
            try {
                engine.doSync();
            } finally {
                engine.close();
            }
        } finally {
            hub.close();
            spoke.close();
        }
    }

    /** The database writes its stream positions as it closes, on a thread of its own. */
    private void awaitStreamPositions() throws InterruptedException {
        for (int n = 0; n < 100 && !client.getItem(b -> b.tableName(NAME + "_MirrorSync").key(Map.of("id", AttributeValue.fromS("Client")))).item().containsKey("contact"); n++) {
            Thread.sleep(50);
        }
    }

    @Test
    void tablesAreFoundAndSyncWithAMariaDbHub() throws Exception {
        try (HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            sync(store);
            assertEquals(List.of("Ann", "Bob"), dynamoNames());

            DynamoDatabase database = (DynamoDatabase) DatabaseFactory.createConnectedDatabase(dynamoProperties(), false);
            try {
                assertTrue(database.getTableNames().contains("contact"), database.getTableNames().toString());
                TableInfo contact = database.getTableDetail("contact");
                assertEquals("id", contact.getPkColumn1().orElseThrow().getName());
                assertEquals(Types.VARCHAR, contact.getPkColumn1().orElseThrow().getDataType());
            } finally {
                database.close();
            }

            client.updateItem(b -> b.tableName(NAME + "_contact").key(Map.of("id", item("Bob").get("id")))
                    .updateExpression("SET #n = :v").expressionAttributeNames(Map.of("#n", "name")).expressionAttributeValues(Map.of(":v", AttributeValue.fromS("Bobby"))));
            client.deleteItem(b -> b.tableName(NAME + "_contact").key(Map.of("id", item("Ann").get("id"))));
            execute(MARIADB + NAME, "INSERT INTO contact (name) VALUES ('Cy')");
            sync(store);
            assertEquals(List.of("Bobby", "Cy"), hubNames());
            assertEquals(List.of("Bobby", "Cy"), dynamoNames());

            awaitStreamPositions();
            client.putItem(b -> b.tableName(NAME + "_contact").item(Map.of("id", AttributeValue.fromS(UUID.randomUUID().toString()), "name", AttributeValue.fromS("Dee"))));
            sync(store);
            assertEquals(List.of("Bobby", "Cy", "Dee"), hubNames());
        }
    }
}
