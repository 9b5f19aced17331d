package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.device.FileMakerDevice;
import stubs.device.SyncProtocolClient;

/**
 * P12 and P13 on the running server, as a new user sets them up: a configuration "Phones" of a MariaDB hub
 * (localhost:3306, mirrorsync / mirrorsync) for FileMaker Go clients, whose Contacts a FileMaker Go device (the
 * stand-in) syncs through /v6/sync. The tests run in order on one server and one device.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileMakerGoSyncTest {
    static final String CONTACTS = "CREATE TABLE Contacts (id CHAR(36) PRIMARY KEY, name VARCHAR(80), amount DECIMAL(10,2), birthday DATE, "
            + "photo LONGBLOB, modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))";

    @TempDir
    static File base;
    private String database;
    private EmbeddedWebApp app;
    private MirrorConfig config;
    private FileMakerDevice device;

    @BeforeAll
    void start() throws Exception {
        database = "mstest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        FileMakerServerSyncTest.sql("", "CREATE DATABASE " + database);
        FileMakerServerSyncTest.sql(database, CONTACTS, "INSERT INTO Contacts (id, name, amount, birthday, photo) VALUES "
                + "('A1', 'Alan Turing', 3.5, '1912-06-23', 'PNG-BYTES')");
        // The device and the configuration begin behind the licence check (see EmbeddedWebApp)
        FileMakerDevice.State state = FileMakerDevice.sampleState();
        EmbeddedWebApp.registerDevices(base, Map.of(state.deviceId, new Device(1, state.clientName, "FileMaker Go", "127.0.0.1", state.deviceId)));
        app = EmbeddedWebApp.start(base);
        assertEquals(204, app.login().statusCode());
        device = new FileMakerDevice(app.url, "Phones", state);
        config = configuration();
        app.addConfiguration(config);
    }

    @AfterAll
    void stop() throws Exception {
        if (app != null) {
            app.close();
        }
        FileMakerServerSyncTest.sql("", "DROP DATABASE IF EXISTS " + database);
    }

    /** Contacts of the hub with those of the device (its layout as the device describes it); the user picks conflicts. */
    private MirrorConfig configuration() throws Exception {
        SqlProperties hub = new SqlProperties(new MySQL());
        hub.readFields(FileMakerServerSyncTest.json().put("hostname", "localhost").put("username", "mirrorsync").put("password", "mirrorsync")
                .put("database", database), null);
        MirrorSyncDatabase hubDatabase = DatabaseFactory.createConnectedDatabase(hub, false);
        TableInfo hubInfo;
        try {
            hubInfo = hubDatabase.getTableDetail("Contacts");
        } finally {
            hubDatabase.close();
        }
        FileMakerDevice.Table table = device.getState().tables.get("Contacts");
        SyncProtocolClient.LayoutInfo layout = new SyncProtocolClient.LayoutInfo("Contacts", table.pk,
                table.fields.stream().map(f -> new SyncProtocolClient.FieldInfo(f.name, f.type, f.autoEnter, "standard")).toList());
        TableInfo spokeInfo = new FileMakerGoDatabaseV6(new FileMakerGoPropertiesV6())
                .parseSingleTableInfo("Contacts", new StringReader(SyncProtocolClient.catalogEntry(layout).toString()));
        MirrorConfig result = new MirrorConfig();
        result.setHubDatabaseProperties(hub);
        result.setSpokesDatabaseProperties(List.of(new FileMakerGoPropertiesV6()));
        URI url = URI.create(app.url);
        result.setSyncServerInternalAddress(url.getHost() + ":" + url.getPort()); // the conflict page's address
        result.addTablesToSync(table(hubInfo), table(spokeInfo));
        ObjectNode json = MirrorConfig.jsonConfigMapper.valueToTree(result);
        json.put("name", "Phones");
        return MirrorConfig.jsonConfigMapper.treeToValue(json, MirrorConfig.class);
    }

    private static TableConfig table(TableInfo info) {
        TableConfig result = new TableConfig(info);
        for (String column : List.of("name", "amount", "birthday", "photo")) {
            result.addDataColumn(info.getColumnWithName(column, true).orElseThrow());
        }
        result.setUUID(true);
        result.setConflictStrategy(ConflictStrategy.UserPicks);
        return result;
    }

    private SyncProtocolClient.Outcome sync() throws Exception {
        SyncProtocolClient.Outcome outcome = device.sync();
        assertTrue(outcome.success(), outcome.message() + " " + outcome.commands());
        return outcome;
    }

    /** The hub's contacts as "name amount". */
    private List<String> hubContacts() throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/" + database, "mirrorsync", "mirrorsync");
             ResultSet rs = connection.createStatement().executeQuery("SELECT name, amount FROM Contacts ORDER BY name")) {
            while (rs.next()) {
                result.add(rs.getString(1) + " " + rs.getBigDecimal(2));
            }
        }
        return result;
    }

    private List<String> deviceContacts() {
        return device.getState().tables.get("Contacts").records.stream().map(r -> r.values.get("name") + " " + r.values.get("amount")).sorted().toList();
    }

    /** The devices the server registered, by their unique identifier. */
    private JsonNode devices() throws Exception {
        return MirrorConfig.jsonConfigMapper.readTree(Files.readString(new File(app.syncDataDir(), "devices.json").toPath()));
    }

    @Test
    @Order(1)
    void theDeviceGetsTheHubsRowsWithTheirContainersAndKeepsItsIds() throws Exception {
        sync();
        // Its launcher sends a log line with the one-time key the sync handed it; the key is used up then
        assertEquals("{\"status\":\"ok\"}", device.postLog("Launcher started").body());
        assertEquals("", device.postLog("Launcher started").body());
        FileMakerDevice.Row alan = device.find("Contacts", "A1");
        assertEquals("Alan Turing", alan.values.get("name"));
        assertEquals("1912-06-23", alan.values.get("birthday"));
        assertEquals("PNG-BYTES", new String(Base64.getDecoder().decode((String) ((Map<?, ?>) alan.values.get("photo")).get("base64"))));
        String databaseId = device.getState().databaseId;
        assertNotNull(databaseId);
        JsonNode devices = devices();
        int deviceId = devices.path(device.getState().deviceId).path("id").asInt();
        assertTrue(deviceId > 0, devices.toString());

        sync();
        assertEquals(databaseId, device.getState().databaseId);
        assertEquals(1, devices().size());
        assertEquals(deviceId, devices().path(device.getState().deviceId).path("id").asInt());
    }

    @Test
    @Order(2)
    void theDevicesInsertsUpdatesAndDeletesReachTheHub() throws Exception {
        String ada = (String) device.insert("Contacts", Map.of("name", "Ada Lovelace", "amount", "12.5", "birthday", "1815-12-10")).values.get("id");
        device.insert("Contacts", Map.of("name", "Grace Hopper", "amount", "7"));
        device.update("Contacts", "A1", Map.of("amount", "4"));
        sync();
        assertEquals(List.of("Ada Lovelace 12.50", "Alan Turing 4.00", "Grace Hopper 7.00"), hubContacts());

        device.delete("Contacts", ada);
        FileMakerServerSyncTest.sql(database, "UPDATE Contacts SET name = 'Alan M. Turing' WHERE id = 'A1'");
        sync();
        assertEquals(List.of("Alan M. Turing 4.00", "Grace Hopper 7.00"), hubContacts());
        assertEquals(List.of("Alan M. Turing 4", "Grace Hopper 7"), deviceContacts());
    }

    @Test
    @Order(3)
    void aConflictIsDecidedByTheFormOfTheResolvePageAndTheAuditPageListsTheBatches() throws Exception {
        device.update("Contacts", "A1", Map.of("amount", "5"));
        FileMakerServerSyncTest.sql(database, "UPDATE Contacts SET amount = 9 WHERE id = 'A1'");
        device.getState().conflictChoice = "db0";
        SyncProtocolClient.Outcome outcome = sync();
        assertTrue(outcome.commands().contains("resolveConflicts"), outcome.commands().toString());
        assertEquals(List.of("Alan M. Turing 5.00", "Grace Hopper 7.00"), hubContacts());

        HttpResponse<String> page = app.get("v6/sync?action=audit&configurationId=" + config.getId());
        assertEquals(200, page.statusCode());
        Matcher data = Pattern.compile("var data = (\\{.*\\});").matcher(page.body());
        assertTrue(data.find(), page.body());
        // Batches of writes to the device and to the hub
        List<String> clients = MirrorConfig.jsonConfigMapper.readTree(data.group(1)).path("batches").findValuesAsText("clientId");
        assertTrue(clients.contains(device.getState().databaseId + "_Contacts") && clients.stream().anyMatch(c -> c.endsWith("_hub")), clients.toString());
    }

    @Test
    @Order(4)
    void aRequestOutOfSequenceIsRefused() throws Exception {
        String initial = "{\"version\":\"6.2\",\"clientName\":\"Probe\",\"configurationName\":\"Phones\",\"deviceId\":\"" + device.getState().deviceId
                + "\",\"databaseId\":\"" + device.getState().databaseId + "\",\"syncStartId\":\"" + UUID.randomUUID() + "\",\"platform\":\"3\"}";
        HttpResponse<String> first = post("v6/sync", initial);
        Matcher command = Pattern.compile("\\$sessionId=\"([^\"]+)\".*\\$sequence=(\\d+)").matcher(first.body());
        assertTrue(command.find(), first.body());
        int sequence = Integer.parseInt(command.group(2));

        HttpResponse<String> refused = post("v6/sync?sessionId=" + command.group(1) + "&sequence=" + (sequence + 5), "{}");
        assertEquals(409, refused.statusCode());
        assertTrue(refused.body().contains("$command=\"error\"") && refused.body().contains("Expected request #" + sequence), refused.body());
    }

    @Test
    @Order(5)
    void withoutSharedHubCredentialsTheDevicesUserLogsInToTheHub() throws Exception {
        ObjectNode json = MirrorConfig.jsonConfigMapper.valueToTree(config);
        json.put("useHubCredentials", false);
        app.addConfiguration(MirrorConfig.jsonConfigMapper.treeToValue(json, MirrorConfig.class));
        device.getState().username = "mirrorsync";
        device.getState().password = "wrong";
        SyncProtocolClient.Outcome refused = device.sync();
        assertFalse(refused.success());
        assertTrue(refused.message().contains("Access denied"), refused.message());
        device.getState().password = "mirrorsync";
        sync();

        // a device whose file holds the configuration's password token is not asked; one with another token is refused
        device.getState().password = "wrong";
        device.getState().passwordToken = SyncServer.getInstance().getOrCreatePasswordToken(config);
        assertFalse(sync().commands().contains("authenticate"));
        device.getState().passwordToken = UUID.randomUUID().toString();
        assertTrue(device.sync().message().contains("Access denied"));
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        return app.client.send(HttpRequest.newBuilder(URI.create(app.url + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
