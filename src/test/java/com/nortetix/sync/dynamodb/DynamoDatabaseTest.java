/*
 * Each test builds a sync configuration through the admin API, posting JSON to api/v6 actions with
 * result(). It turns the replies back into MirrorConfig and TableInfo with the config mapper,
 * registers the validated configuration and then drives syncs with doSync. Outcomes are read
 * straight from both sides: hubNames() over JDBC and the scan helpers over the test's own
 * DynamoDbClient. start() must set the endpoint properties before any SDK client or the web app is
 * built. stop() undoes its steps in reverse, so no sync outlives the databases it uses.
 */
package com.nortetix.sync.dynamodb;

import static com.nortetix.mirror.TestDatabases.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.config.server.AuditLog;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.DynamoDB;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
 * DynamoDB tables in the AWS stand-in, reached through the aws.endpointUrl* settings, set up as a new user does it
 * through the admin API of the server in an embedded Tomcat, and one table synced with a MariaDB hub (localhost:3306,
 * user and password mirrorsync) in a database of the test's own. The spoke table is made from the hub's, and the
 * first sync creates it; the second finds changes by scanning it and deletions in its stream; the third finds changes
 * in the stream from where the second left off. With DynamoDB as the hub, a foreign key that a sync from the spoke
 * leaves unwritten is listed in the audit log and corrected by a later sync.
 */
class DynamoDatabaseTest {
    /**
     * MirrorConfig's own mapper, so configurations, table infos and admin replies convert with the
     * settings of MirrorConfig's JSON form.
     */
    private static final ObjectMapper json = MirrorConfig.jsonConfigMapper;
    /**
     * A fresh name per run: "t" plus the first 12 hex digits of a random UUID, for example
     * t3f9a0c21b7d4. It is the MariaDB database name and, with an underscore, the DynamoDB table
     * prefix, so separate runs don't share tables.
     */
    private static final String NAME = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * Server URL without a database, used for CREATE and DROP DATABASE; statements inside the test
     * database use MARIADB + NAME instead.
     */
    private static final String MARIADB = "jdbc:mysql://localhost:3306/";
    /**
     * The AWS SDK's endpoint-override system properties. They are set in start() and cleared in
     * stop() because system properties are JVM-wide and would otherwise reach later tests.
     */
    private static final List<String> ENDPOINTS = List.of("aws.endpointUrlDynamoDb", "aws.endpointUrlDynamoDbStreams", "aws.endpointUrlSts");

    /**
     * Home directory of the embedded web app, new and empty for each test.
     */
    @TempDir
    File base;
    private AwsStandIn aws;
    private DynamoDbClient client;
    private EmbeddedWebApp app;

    @BeforeEach
    void start() throws Exception {
        // Started first because its endpoint must be in the system properties before the test's
        // client and the web app are built.
        aws = new AwsStandIn();
        ENDPOINTS.forEach(property -> System.setProperty(property, aws.getEndpoint()));
        // Signed with AwsStandIn's root keys, in the same region as the awsRegionCode the tests
        // give the DynamoDB side.
        client = DynamoDbClient.builder().region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(aws.getAccessKey(), aws.getSecretKey()))).build();
        // Ann and Bob get ids 1 and 2 from AUTO_INCREMENT, and MariaDB keeps modified at each
        // row's last insert or update, to the millisecond.
        execute(MARIADB, "CREATE DATABASE " + NAME,
                "CREATE TABLE " + NAME + ".contact (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
                        + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))",
                "INSERT INTO " + NAME + ".contact (name) VALUES ('Ann'), ('Bob')");
        app = EmbeddedWebApp.start(base);
        // The admin calls in result() come after this login; any status but 204 stops the test
        // here.
        assertEquals(204, app.login().statusCode());
    }

    @AfterEach
    void stop() throws Exception {
        // Closing runs in reverse order of start(). The app goes first so no sync is running when
        // its database is dropped, and AwsStandIn goes last, after the properties pointing at it
        // are cleared.
        app.close();
        execute(MARIADB, "DROP DATABASE IF EXISTS " + NAME);
        client.close();
        ENDPOINTS.forEach(System::clearProperty);
        aws.close();
    }

    /**
     * Hub names are read over a new JDBC connection to the test database and sorted by SQL, so
     * they compare in order with List.of.
     */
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

    /**
     * Finds an item by a full scan of NAME_contact, since the test knows only the name; it throws
     * NoSuchElementException when no item has that name.
     */
    private Map<String, AttributeValue> item(String name) {
        return client.scanPaginator(b -> b.tableName(NAME + "_contact")).items().stream()
                .filter(item -> name.equals(item.get("name").s())).findFirst().orElseThrow();
    }

    /**
     * Sorted after the scan because a DynamoDB scan returns items in no set order.
     */
    private List<String> dynamoNames() {
        return client.scanPaginator(b -> b.tableName(NAME + "_contact")).items().stream().map(item -> item.get("name").s()).sorted().toList();
    }

    /** The JSON result of an action, given its parameters as name, value, name, value...; it must succeed. */
    private JsonNode result(String action, Object... nameValues) throws Exception {
        // Builds the body pairwise: result("doSync", "configName", "Contacts") posts
        // {"configName":"Contacts"}. Values such as a MirrorConfig or a List of JsonNode go
        // through valueToTree, so the server gets their JSON form.
        ObjectNode parameters = json.createObjectNode();
        for (int n = 0; n < nameValues.length; n += 2) {
            parameters.set((String) nameValues[n], json.valueToTree(nameValues[n + 1]));
        }
        HttpResponse<String> response = app.client.send(HttpRequest.newBuilder(URI.create(app.url + "api/v6/" + action)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(parameters.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // Any status but 200 fails the test with the action's name and the server's reply body.
        assertEquals(200, response.statusCode(), action + ": " + response.body());
        // An empty body gives null, so only callers that read the reply rely on a JSON answer.
        return response.body().isEmpty() ? null : json.readTree(response.body());
    }

    /** The table with its column name, after the given columns. */
    private static TableConfig tableConfig(JsonNode tableInfo, String... columns) throws Exception {
        // The detail JSON becomes a TableInfo that TableConfig starts from. orElseThrow fails the
        // test when a named column is not in the info, for example company_id asked of the company
        // table.
        TableInfo info = json.treeToValue(tableInfo, TableInfo.class);
        TableConfig result = new TableConfig(info);
        for (String column : columns) {
            result.addDataColumn(info.getColumnWithName(column, true).orElseThrow());
        }
        result.addDataColumn(info.getColumnWithName("name", true).orElseThrow());
        return result;
    }

    /** The database writes its stream positions as it closes, on a thread of its own. */
    private void awaitStreamPositions() throws InterruptedException {
        // Checks the Client item of NAME_MirrorSync up to 100 times, 50 ms apart (about 5
        // seconds), for a contact attribute. After that it returns anyway, and the third sync's
        // result shows what was stored.
        for (int n = 0; n < 100 && !client.getItem(b -> b.tableName(NAME + "_MirrorSync").key(Map.of("id", AttributeValue.fromS("Client")))).item().containsKey("contact"); n++) {
            Thread.sleep(50);
        }
    }

    @Test
    void tablesAreMadeFoundAndSyncWithAMariaDbHubThroughTheAdminApi() throws Exception {
        // On the DynamoDB side, the prefix NAME_ turns the hub's contact table into NAME_contact,
        // the table the scan helpers read.
        ObjectNode spoke = json.createObjectNode().put("type2ClassName", DynamoDB.class.getName()).put("awsAccessKey", aws.getAccessKey())
                .put("awsSecretKey", aws.getSecretKey()).put("awsRegionCode", "us-east-1").put("tablePrefix", NAME + "_");
        ObjectNode hub = json.createObjectNode().put("type2ClassName", MySQL.class.getName()).put("hostname", "localhost")
                .put("username", "mirrorsync").put("password", "mirrorsync").put("database", NAME);
        // No table with this prefix exists before the first sync.
        assertEquals(0, result("getTableNames", "dbProperties", spoke).size());
        // Column details of the MariaDB table, from which both sides of the pairing are made.
        JsonNode hubInfo = result("getTableDetailInfo", "dbProperties", hub, "tableName", "contact");
        MirrorConfig config = json.treeToValue(json.createObjectNode().put("name", "Contacts").<ObjectNode>set("hubDatabaseProperties", hub)
                .set("spokesDatabaseProperties", json.createArrayNode().add(spoke)), MirrorConfig.class);
        // duplicateTableInfos derives the DynamoDB table's info from the hub's, and element 0 is
        // contact's; the hub table is passed first and the spoke table second.
        config.addTablesToSync(tableConfig(hubInfo), tableConfig(result("duplicateTableInfos", "dbProperties", spoke, "sourceTableInfos", List.of(hubInfo)).get(0)));
        ObjectNode configJson = json.valueToTree(config);
        // The server's post-processed spoke tables replace the ones MirrorConfig serialised,
        // before validation sees the configuration.
        configJson.set("spokeTables", result("postProcessTableConfiguration", "dbProperties", spoke, "config", config, "tableConfigs", config.getSpokeTables()));
        // Validates with tryToFix false and validateSync true; the configuration registered next
        // is the one returned here, not configJson.
        JsonNode validated = result("validateSyncConfiguration", "config", configJson, "expertiseLevel", 0, "tryToFix", false, "testHookupFacade", true, "validateSync", true);
        app.addConfiguration(json.treeToValue(validated, MirrorConfig.class));
        // The first sync creates NAME_contact on DynamoDB and copies both rows into it.
        result("doSync", "configName", "Contacts");
        assertEquals(List.of("Ann", "Bob"), dynamoNames());

        // The new table is listed without its prefix, as contact.
        assertTrue(result("getTableNames", "dbProperties", spoke).toString().contains("\"contact\""));
        JsonNode contact = result("getTableDetailInfo", "dbProperties", spoke, "tableName", "contact");
        // The DynamoDB table, made from the hub's, keys on id, and its first column is a string
        // (VARCHAR). Ids there are therefore strings, as the UUID put later shows.
        assertEquals("id", contact.get("pkColumnName1").asText());
        assertEquals(Types.VARCHAR, contact.at("/columns/0/dataType").asInt());

        // #n stands for name because NAME is a reserved word in DynamoDB expressions; the key is
        // Bob's id as the first sync wrote it.
        client.updateItem(b -> b.tableName(NAME + "_contact").key(Map.of("id", item("Bob").get("id")))
                .updateExpression("SET #n = :v").expressionAttributeNames(Map.of("#n", "name")).expressionAttributeValues(Map.of(":v", AttributeValue.fromS("Bobby"))));
        // After this deletion Ann has no item left to scan, so the second sync can learn of the
        // deletion only from the table's stream.
        client.deleteItem(b -> b.tableName(NAME + "_contact").key(Map.of("id", item("Ann").get("id"))));
        // A hub-side insert in the same round, so one sync has to carry changes both ways.
        execute(MARIADB + NAME, "INSERT INTO contact (name) VALUES ('Cy')");
        result("doSync", "configName", "Contacts");
        assertEquals(List.of("Bobby", "Cy"), hubNames());
        assertEquals(List.of("Bobby", "Cy"), dynamoNames());

        // Waits for the stream positions the second sync stored. The item put next must come after
        // them in the stream for the third sync to pick it up.
        awaitStreamPositions();
        // A new item keyed by a random UUID string, which the third sync has to find from the
        // saved stream position.
        client.putItem(b -> b.tableName(NAME + "_contact").item(Map.of("id", AttributeValue.fromS(UUID.randomUUID().toString()), "name", AttributeValue.fromS("Dee"))));
        result("doSync", "configName", "Contacts");
        assertEquals(List.of("Bobby", "Cy", "Dee"), hubNames());
    }

    @Test
    void aHubForeignKeyLeftUnwrittenIsCorrectedByALaterSync() throws Exception {
        // Acme gets id 1, so Ann's company_id of 1 is a valid reference.
        execute(MARIADB + NAME, "CREATE TABLE company (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
                        + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))",
                "CREATE TABLE employee (id INT AUTO_INCREMENT PRIMARY KEY, company_id INT, name VARCHAR(80), "
                        + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3), FOREIGN KEY (company_id) REFERENCES company (id))",
                "INSERT INTO company (name) VALUES ('Acme')", "INSERT INTO employee (company_id, name) VALUES (1, 'Ann')");
        // Here DynamoDB is the hub and MariaDB the spoke, the reverse of the other test.
        ObjectNode hub = json.createObjectNode().put("type2ClassName", DynamoDB.class.getName()).put("awsAccessKey", aws.getAccessKey())
                .put("awsSecretKey", aws.getSecretKey()).put("awsRegionCode", "us-east-1").put("tablePrefix", NAME + "_");
        ObjectNode spoke = json.createObjectNode().put("type2ClassName", MySQL.class.getName()).put("hostname", "localhost")
                .put("username", "mirrorsync").put("password", "mirrorsync").put("database", NAME);
        // Infos come back in the order asked, company then employee, and the indexes below pair
        // the two sides on that order.
        JsonNode spokeInfos = result("getTableDetailInfos", "dbProperties", spoke, "tableNames", List.of("company", "employee"));
        // The hub's DynamoDB table infos are derived from the spoke's MariaDB ones.
        JsonNode hubInfos = result("duplicateTableInfos", "dbProperties", hub, "sourceTableInfos", spokeInfos);
        MirrorConfig config = json.treeToValue(json.createObjectNode().put("name", "Contacts").<ObjectNode>set("hubDatabaseProperties", hub)
                .set("spokesDatabaseProperties", json.createArrayNode().add(spoke)), MirrorConfig.class);
        config.addTablesToSync(tableConfig(hubInfos.get(0)), tableConfig(spokeInfos.get(0)));
        // On both sides, employee carries company_id as a data column ahead of name.
        config.addTablesToSync(tableConfig(hubInfos.get(1), "company_id"), tableConfig(spokeInfos.get(1), "company_id"));
        ObjectNode configJson = json.valueToTree(config);
        // This time the hub tables are the ones post-processed, since the DynamoDB side is the
        // hub.
        configJson.set("hubTables", result("postProcessTableConfiguration", "dbProperties", hub, "config", config, "tableConfigs", config.getHubTables()));
        app.addConfiguration(json.treeToValue(result("validateSyncConfiguration", "config", configJson, "expertiseLevel", 0, "tryToFix", false,
                "testHookupFacade", true, "validateSync", true), MirrorConfig.class));
        // The first sync runs in combineAllRecords mode; the later ones use the default.
        result("doSync", "configName", "Contacts", "syncMode", "combineAllRecords");

        // Bob's company is not on the spoke yet, so the hub's copy of Bob gets no company
        execute(MARIADB + NAME, "SET FOREIGN_KEY_CHECKS = 0", "INSERT INTO employee (company_id, name) VALUES (2, 'Bob')");
        // This sync meets Bob's company_id 2, which no company row has. The insert went through
        // only because FOREIGN_KEY_CHECKS was off, and that setting belongs to the session that
        // ran it.
        result("doSync", "configName", "Contacts");
        // Bob's hub item has no company_id attribute, so get returns null.
        assertNull(employee("Bob").get("company_id"));
        // Asks the audit log of the Contacts configuration for foreign keys left unwritten in
        // dynamodb_hub's employee.company_id; Bob's should be the only one.
        SyncServer server = SyncServer.getInstance();
        List<AuditLog.UnresolvedForeignKey> unwritten = server.getAuditLogServiceFor(server.getConfigNamed("Contacts", true), false)
                .invokeNow(log -> log.unresolvedForeignKeysWrittenTo("dynamodb_hub", Map.of("employee", List.of("company_id"))));
        assertEquals(1, unwritten.size(), unwritten.toString());

        // Globex takes id 2, which Bob's row already references, so the next sync can resolve it.
        execute(MARIADB + NAME, "INSERT INTO company (id, name) VALUES (2, 'Globex')");
        result("doSync", "configName", "Contacts");
        // The hub's company ids are DynamoDB strings, not MariaDB's integers, so the expected
        // value is looked up by name.
        String globex = client.scanPaginator(b -> b.tableName(NAME + "_company")).items().stream()
                .filter(item -> "Globex".equals(item.get("name").s())).findFirst().orElseThrow().get("id").s();
        // Bob's company_id on the hub must now hold Globex's hub id, that is, the sync translated
        // the spoke's key 2.
        assertEquals(globex, employee("Bob").get("company_id").s());
    }

    /**
     * The same full-scan lookup as item(), over NAME_employee.
     */
    private Map<String, AttributeValue> employee(String name) {
        return client.scanPaginator(b -> b.tableName(NAME + "_employee")).items().stream()
                .filter(item -> name.equals(item.get("name").s())).findFirst().orElseThrow();
    }
}
