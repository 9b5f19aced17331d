/*
 * Runs the whole FileMaker Go client sync against the embedded web app and a hub database on
 * localhost. Setup creates a uniquely named hub database holding one Contacts row, registers the
 * device, logs in, and builds and stores the configuration through the admin API. The ordered
 * tests then share that state, each asserting on the rows the one before left behind. They cover
 * the first download, device edits plus a hub edit, a conflict decided on the resolve page, a
 * refused out-of-sequence request, and finally the device's own login to the hub. Running a test
 * alone or out of order would start from different rows.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.io.File;
import java.io.IOException;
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
import stubs.fms.FileMakerServerStub;

/**
 * FileMaker Go client sync and the conflict pages on the running server, as a new user sets them up: a configuration "Phones" of a MariaDB hub
 * (localhost:3306, mirrorsync / mirrorsync) for FileMaker Go clients, whose Contacts a FileMaker Go device (the
 * stand-in) syncs through /v6/sync; the device's file is a copy of Contacts on FileMaker Server (the stand-in). The
 * tests run in order on one server and one device.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileMakerGoSyncTest {
    /**
     * The hub table: amount has scale 2, so 12.5 reads back as 12.50, and the database updates
     * modified on every change.
     */
    static final String CONTACTS = "CREATE TABLE Contacts (id CHAR(36) PRIMARY KEY, name VARCHAR(80), amount DECIMAL(10,2), birthday DATE, "
            + "photo LONGBLOB, modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))";

    @TempDir
    static File base;
    /**
     * The name of the hub database made for this run; stop drops it.
     */
    private String database;
    private EmbeddedWebApp app;
    private MirrorConfig config;
    private FileMakerDevice device;
    private FileMakerServerStub fms;
    /** The last conflict page the device was sent to. */
    private String conflictPage;

    @BeforeAll
    void start() throws Exception {
        // A UUID without dashes is 32 hex digits, and the first 12 give a name such as mstest_
        // followed by 12 digits, so each run gets a database of its own.
        database = "mstest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        FileMakerServerSyncTest.sql("", "CREATE DATABASE " + database);
        FileMakerServerSyncTest.sql(database, CONTACTS, "INSERT INTO Contacts (id, name, amount, birthday, photo) VALUES "
                + "('A1', 'Alan Turing', 3.5, '1912-06-23', 'PNG-BYTES')");
        // The device and the configuration begin behind the licence check (see EmbeddedWebApp)
        FileMakerDevice.State state = FileMakerDevice.sampleState();
        EmbeddedWebApp.registerDevices(base, Map.of(state.deviceId, new Device(1, state.clientName, "FileMaker Go", "127.0.0.1", state.deviceId)));
        app = EmbeddedWebApp.start(base);
        assertEquals(204, app.login().statusCode());
        // The device overrides otherCommand only to keep the page behind a resolveConflicts
        // command. It fetches the first message's $url with the app's HTTP client, then lets the
        // base class handle the command as usual.
        device = new FileMakerDevice(app.url, "Phones", state) {
            @Override
            protected String otherCommand(String command, Map<String, String> first, List<Map<String, String>> messages) throws IOException {
                if (command.equals("resolveConflicts")) {
                    try {
                        conflictPage = app.client.send(HttpRequest.newBuilder(URI.create(first.get("$url"))).build(), HttpResponse.BodyHandlers.ofString()).body();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return super.otherCommand(command, first, messages);
            }
        };
        // Port 0 is passed to the server stub, and the configuration reads the actual address back
        // through getUrl.
        fms = new FileMakerServerStub(0);
        fms.addContactsFile("admin", "admin");
        // The configuration is built only after the stub holds the Contacts file, because table()
        // asks the server to describe that file.
        config = configuration();
        app.addConfiguration(config);
    }

    @AfterAll
    void stop() throws Exception {
        // Each resource is closed only if it was created, so a setup that failed halfway still
        // reaches the DROP; IF EXISTS covers a database that was never made.
        if (app != null) {
            app.close();
        }
        if (fms != null) {
            fms.close();
        }
        FileMakerServerSyncTest.sql("", "DROP DATABASE IF EXISTS " + database);
    }

    /**
     * The README's configuration, built through the admin API: Contacts of the hub with those of the device, as
     * getTableDetailInfos describes them (the device's from the file on FileMaker Server), checked by
     * validateSyncConfiguration; the user picks conflicts.
     */
    private MirrorConfig configuration() throws Exception {
        ObjectNode hub = FileMakerServerSyncTest.json().put("type2ClassName", MySQL.class.getName()).put("hostname", "localhost")
                .put("username", "mirrorsync").put("password", "mirrorsync").put("database", database);
        ObjectNode spoke = FileMakerServerSyncTest.json().put("type2ClassName", FileMakerGoV6.class.getName()).put("ssl", false);
        spoke.putObject("serverFile").put("type2ClassName", FileMakerServerV6.class.getName()).put("hostname", fms.getUrl())
                .put("username", "admin").put("password", "admin").put("database", "Contacts");
        URI url = URI.create(app.url);
        ObjectNode json = FileMakerServerSyncTest.json().put("name", "Phones")
                .put("syncServerInternalAddress", url.getHost() + ":" + url.getPort()); // the conflict page's address
        json.set("hubDatabaseProperties", hub);
        json.putArray("spokesDatabaseProperties").add(spoke);
        MirrorConfig result = MirrorConfig.jsonConfigMapper.treeToValue(json, MirrorConfig.class);
        result.addTablesToSync(table(hub), table(spoke));
        ObjectNode validate = FileMakerServerSyncTest.json().put("expertiseLevel", 0).put("tryToFix", true).put("testHookupFacade", true)
                .put("validateSync", true);
        validate.set("config", MirrorConfig.jsonConfigMapper.valueToTree(result));
        // The test keeps the configuration that validateSyncConfiguration answers with, which
        // tryToFix may have altered, rather than the one it sent.
        return MirrorConfig.jsonConfigMapper.treeToValue(adminApi("validateSyncConfiguration", validate), MirrorConfig.class);
    }

    private TableConfig table(ObjectNode properties) throws Exception {
        ObjectNode request = FileMakerServerSyncTest.json();
        request.set("dbProperties", properties);
        request.putArray("tableNames").add("Contacts");
        // Only the first entry of the answer is used, as only Contacts was asked for.
        TableInfo info = MirrorConfig.jsonConfigMapper.treeToValue(adminApi("getTableDetailInfos", request).get(0), TableInfo.class);
        TableConfig result = new TableConfig(info);
        // Only these four become data columns: id is the key, and modified is never synced.
        // orElseThrow fails setup if the described table lacks one of them.
        for (String column : List.of("name", "amount", "birthday", "photo")) {
            result.addDataColumn(info.getColumnWithName(column, true).orElseThrow());
        }
        result.setUUID(true);
        // UserPicks is what makes the conflicting edit in the third test end in a resolveConflicts
        // command.
        result.setConflictStrategy(ConflictStrategy.UserPicks);
        return result;
    }

    private JsonNode adminApi(String action, ObjectNode request) throws Exception {
        HttpResponse<String> response = FileMakerServerSyncTest.call(app, action, request);
        // The action name and the response body go into the failure message, so a refused call
        // shows the server's reason.
        assertEquals(200, response.statusCode(), action + ": " + response.body());
        return MirrorConfig.jsonConfigMapper.readTree(response.body());
    }

    private SyncProtocolClient.Outcome sync() throws Exception {
        SyncProtocolClient.Outcome outcome = device.sync();
        // A failed sync fails the test with the outcome's message and the list of commands the
        // device ran.
        assertTrue(outcome.success(), outcome.message() + " " + outcome.commands());
        return outcome;
    }

    /** The hub's contacts as "name amount". */
    private List<String> hubContacts() throws Exception {
        List<String> result = new ArrayList<>();
        // Reads the hub over JDBC as the configured user. ORDER BY name keeps the list comparable
        // with fixed expectations, and BigDecimal prints amounts with the column's two decimals.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/" + database, "mirrorsync", "mirrorsync");
             ResultSet rs = connection.createStatement().executeQuery("SELECT name, amount FROM Contacts ORDER BY name")) {
            while (rs.next()) {
                result.add(rs.getString(1) + " " + rs.getBigDecimal(2));
            }
        }
        return result;
    }

    private List<String> deviceContacts() {
        // Values are joined as the device holds them, so an amount written as 4 stays 4 here while
        // the hub shows 4.00; sorting gives the same order as hubContacts.
        return device.getState().tables.get("Contacts").records.stream().map(r -> r.values.get("name") + " " + r.values.get("amount")).sorted().toList();
    }

    /** The devices the server registered, by their unique identifier. */
    private JsonNode devices() throws Exception {
        // The file is read afresh on each call, so it reflects what the latest sync wrote.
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
        // The container reaches the device as a map whose base64 entry decodes back to the nine
        // bytes inserted in setup.
        assertEquals("PNG-BYTES", new String(Base64.getDecoder().decode((String) ((Map<?, ?>) alan.values.get("photo")).get("base64"))));
        String databaseId = device.getState().databaseId;
        assertNotNull(databaseId);
        JsonNode devices = devices();
        // path and asInt give 0 when this device is missing from devices.json, which the next
        // assertion rejects.
        int deviceId = devices.path(device.getState().deviceId).path("id").asInt();
        assertTrue(deviceId > 0, devices.toString());

        // A second sync must keep the same databaseId and register no second device: devices.json
        // still holds one entry, with the same id.
        sync();
        assertEquals(databaseId, device.getState().databaseId);
        assertEquals(1, devices().size());
        assertEquals(deviceId, devices().path(device.getState().deviceId).path("id").asInt());
    }

    @Test
    @Order(2)
    void theDevicesInsertsUpdatesAndDeletesReachTheHub() throws Exception {
        // insert returns the new row; its generated id is kept so the row can be deleted later.
        String ada = (String) device.insert("Contacts", Map.of("name", "Ada Lovelace", "amount", "12.5", "birthday", "1815-12-10")).values.get("id");
        device.insert("Contacts", Map.of("name", "Grace Hopper", "amount", "7"));
        device.update("Contacts", "A1", Map.of("amount", "4"));
        sync();
        // Hub amounts show scale 2: 12.5 becomes 12.50 and 7 becomes 7.00.
        assertEquals(List.of("Ada Lovelace 12.50", "Alan Turing 4.00", "Grace Hopper 7.00"), hubContacts());

        device.delete("Contacts", ada);
        // A hub-side rename between syncs must come down to the device in the same sync that
        // carries the device's delete up.
        FileMakerServerSyncTest.sql(database, "UPDATE Contacts SET name = 'Alan M. Turing' WHERE id = 'A1'");
        sync();
        assertEquals(List.of("Alan M. Turing 4.00", "Grace Hopper 7.00"), hubContacts());
        assertEquals(List.of("Alan M. Turing 4", "Grace Hopper 7"), deviceContacts());
    }

    @Test
    @Order(3)
    void aConflictIsDecidedByTheFormOfTheResolvePageAndTheAuditPageListsTheBatches() throws Exception {
        // The same row's amount changes on both sides, 5 on the device and 9 on the hub.
        // conflictChoice db0 picks the device's value, so the hub ends at 5.00.
        device.update("Contacts", "A1", Map.of("amount", "5"));
        FileMakerServerSyncTest.sql(database, "UPDATE Contacts SET amount = 9 WHERE id = 'A1'");
        device.getState().conflictChoice = "db0";
        SyncProtocolClient.Outcome outcome = sync();
        assertTrue(outcome.commands().contains("resolveConflicts"), outcome.commands().toString());
        assertEquals(List.of("Alan M. Turing 5.00", "Grace Hopper 7.00"), hubContacts());
        // The page shows the hub's photo as a container, as it shows the device's copy of it and the audit log keeps it
        Matcher payload = Pattern.compile("var payload = (\\{.*?\\});\\n").matcher(conflictPage);
        assertTrue(payload.find(), conflictPage);
        JsonNode events = MirrorConfig.jsonConfigMapper.readTree(payload.group(1)).path("conflictNodes").get(0).path("conflicts").get(0).path("events");
        // Index 3 of each event list is photo, the fourth data column after name, amount and
        // birthday; 9 bytes is the length of PNG-BYTES.
        String photo = events.path("hub").get(3).asText();
        assertTrue(photo.startsWith("photo.bin (9 bytes, MD5 "), events.toString());
        assertEquals(photo, events.path("db0").get(3).asText());
        assertEquals("[container " + photo + "]", events.path("audit").get(3).asText());

        HttpResponse<String> page = app.get("v6/sync?action=audit&configurationId=" + config.getId());
        assertEquals(200, page.statusCode());
        // This match is greedy, taking everything from the first { to the last }; on the page.
        Matcher data = Pattern.compile("var data = (\\{.*\\});").matcher(page.body());
        assertTrue(data.find(), page.body());
        // Batches of writes to the device and to the hub
        List<String> clients = MirrorConfig.jsonConfigMapper.readTree(data.group(1)).path("batches").findValuesAsText("clientId");
        // Device batches are named by the device's databaseId plus _Contacts, and hub batches end
        // in _hub; both kinds must appear.
        assertTrue(clients.contains(device.getState().databaseId + "_Contacts") && clients.stream().anyMatch(c -> c.endsWith("_hub")), clients.toString());
    }

    @Test
    @Order(4)
    void aRequestOutOfSequenceIsRefused() throws Exception {
        // A hand-made initial request for the same device and database, with a fresh syncStartId,
        // starts a session outside FileMakerDevice.
        String initial = "{\"version\":\"6.2\",\"clientName\":\"Probe\",\"configurationName\":\"Phones\",\"deviceId\":\"" + device.getState().deviceId
                + "\",\"databaseId\":\"" + device.getState().databaseId + "\",\"syncStartId\":\"" + UUID.randomUUID() + "\",\"platform\":\"3\"}";
        HttpResponse<String> first = post("v6/sync", initial);
        // The reply is parsed as text: the regex takes the session id and the first command's
        // sequence, and it needs $sessionId to come before $sequence.
        Matcher command = Pattern.compile("\\$sessionId=\"([^\"]+)\".*\\$sequence=(\\d+)").matcher(first.body());
        assertTrue(command.find(), first.body());
        int sequence = Integer.parseInt(command.group(2));

        // Sending sequence + 5 skips ahead, so the server answers 409 with an error naming the
        // sequence it expected. For example, a first command with sequence 1 yields Expected
        // request #1.
        HttpResponse<String> refused = post("v6/sync?sessionId=" + command.group(1) + "&sequence=" + (sequence + 5), "{}");
        assertEquals(409, refused.statusCode());
        assertTrue(refused.body().contains("$command=\"error\"") && refused.body().contains("Expected request #" + sequence), refused.body());
    }

    @Test
    @Order(5)
    void withoutSharedHubCredentialsTheDevicesUserLogsInToTheHub() throws Exception {
        // The stored configuration is sent again with useHubCredentials off, so the device's own
        // username and password must log in to the hub.
        ObjectNode json = MirrorConfig.jsonConfigMapper.valueToTree(config);
        json.put("useHubCredentials", false);
        app.addConfiguration(MirrorConfig.jsonConfigMapper.treeToValue(json, MirrorConfig.class));
        device.getState().username = "mirrorsync";
        device.getState().password = "wrong";
        // A wrong password fails with Access denied; the right password for the hub user
        // mirrorsync then syncs.
        SyncProtocolClient.Outcome refused = device.sync();
        assertFalse(refused.success());
        assertTrue(refused.message().contains("Access denied"), refused.message());
        device.getState().password = "mirrorsync";
        sync();

        // a device whose file holds the configuration's password token is not asked; one with another token is refused
        device.getState().password = "wrong";
        // The token comes from the SyncServer serving this sync, so the device is not sent
        // authenticate even though its password is wrong.
        device.getState().passwordToken = SyncServer.getInstance().getOrCreatePasswordToken(config);
        assertFalse(sync().commands().contains("authenticate"));
        device.getState().passwordToken = UUID.randomUUID().toString();
        assertTrue(device.sync().message().contains("Access denied"));
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        // Unlike sync(), this does not check the status, so the caller can assert a 409.
        return app.client.send(HttpRequest.newBuilder(URI.create(app.url + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
