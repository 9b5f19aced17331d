/*
 * Tests the download and deployment actions of the admin API on a configuration "Shop". Its hub is
 * a file hosted on a FileMakerServerStub and its spoke is a MariaDB database. The test writes the
 * hosted file into the folder the stub reports and sets the FileMaker Server admin credentials as
 * system properties; the after-each hook clears them and drops the recorded databases. One
 * download URL is then followed through its life: created, downloaded, downloaded again for a
 * token-based copy, and revoked. The test ends with setup script generation and the error for an
 * Admin API that cannot be reached.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.ServerUnavailableException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import stubs.fms.FileMakerServerStub;
import stubs.fms.HostedDatabase;

/**
 * Downloads and deployment through the admin API: the configuration "Shop" of a file on the FileMaker Server stand-in, whose hosted file
 * the test puts in the folder the stand-in reports, as on the machine of a FileMaker Server.
 */
class DownloadAdminTest {
    @TempDir
    File base;
    /**
     * Names of the MariaDB databases that FileMakerServerSyncTest.mariaDb creates, dropped after
     * each test.
     */
    private final List<String> databases = new ArrayList<>();

    @AfterEach
    void cleanUp() throws Exception {
        System.clearProperty("fmsAdminUsername");
        System.clearProperty("fmsAdminPassword");
        for (String name : databases) {
            FileMakerServerSyncTest.sql("", "DROP DATABASE IF EXISTS " + name);
        }
    }

    /** Calls the action with the JSON or with no body. */
    private static HttpResponse<String> call(EmbeddedWebApp app, String action, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(app.url + "api/v6/" + action));
        request = json == null ? request.POST(HttpRequest.BodyPublishers.noBody())
                : request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        return app.client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The result of the action, which must succeed. */
    private static JsonNode result(EmbeddedWebApp app, String action, String json) throws Exception {
        HttpResponse<String> response = call(app, action, json);
        assertEquals(200, response.statusCode(), response.body());
        return MirrorConfig.jsonConfigMapper.readTree(response.body());
    }

    @Test
    void aDownloadUrlDownloadsTheHostedFileUntilItIsRevoked() throws Exception {
        File folder = new File(base, "Databases");
        // The download must return these bytes unchanged.
        byte[] file = "the hosted file Shop.fmp12".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(folder.toPath());
        Files.write(new File(folder, "Shop.fmp12").toPath(), file);
        // The same account is given to the stub below, so calls made with these properties
        // authenticate against it.
        System.setProperty("fmsAdminUsername", "admin");
        System.setProperty("fmsAdminPassword", "adminpw");
        try (FileMakerServerStub fms = new FileMakerServerStub(0).addAdminAccount("admin", "adminpw").setDatabasesFolder(folder)) {
            FileMakerServerSyncTest.FileMakerSide hub = FileMakerServerSyncTest.file(fms, "Shop");
            try (EmbeddedWebApp app = FileMakerServerSyncTest.start(new File(base, "app"), hub, FileMakerServerSyncTest.mariaDb(databases))) {
                assertTrue(result(app, "isDownloadPasswordRequired", null).asBoolean());
                // Full download only, no clone. The returned configuration lists exactly one full
                // download UUID.
                JsonNode created = result(app, "createDownloadURL", "{\"configName\": \"Shop\", \"includeFull\": true, \"includeClone\": false}");
                URI url = URI.create(created.get("downloadUrl").asText());
                assertEquals(1, created.at("/configuration/fullDownloadUuids").size());

                // The download URL is fetched directly, not through the admin API. Afterwards the
                // hosted database is back in NORMAL status and has a download date recorded in its
                // sync table.
                HttpResponse<byte[]> download = app.client.send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofByteArray());
                assertEquals(200, download.statusCode());
                assertArrayEquals(file, download.body());
                assertEquals(HostedDatabase.Status.NORMAL, fms.getDatabase("Shop").getStatus());
                assertFalse(fms.getDatabase("Shop").getTable("MirrorSync").records().get(0).values().get("dbDownloadDate").isEmpty());

                // where the clients do not share the hub's credentials, the copy holds the token the server answers them for
                MirrorConfig shop = MirrorConfig.jsonConfigMapper.treeToValue(MirrorConfig.jsonConfigMapper.<ObjectNode>valueToTree(SyncServer.getInstance()
                        .getConfigNamed("Shop", true)).put("useHubCredentials", false), MirrorConfig.class);
                // The changed copy is added to the server, and the same URL still answers 200.
                app.addConfiguration(shop);
                assertEquals(200, app.client.send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
                // The token written into the hosted file's table must resolve, through
                // getCredentialsForToken, to the hub password of the configuration.
                String token = fms.getDatabase("Shop").getTable("MirrorSync").records().get(0).values().get("passwordToken");
                assertEquals(((SqlProperties) shop.getHubDatabaseProperties()).getPassword(), SyncServer.getInstance().getCredentialsForToken(shop, token).password());

                // Once revoked, the same URL is refused with 403.
                result(app, "revokeDownloadURL", "{\"configName\": \"Shop\"}");
                assertEquals(403, app.client.send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

                // The XML comes back as a JSON string, so asText yields the snippet, which is then
                // parsed as a document.
                String xml = result(app, "generateSetupScriptsXml", "{\"deploymentNum\": 3, \"locale\": \"en_US\", \"name\": \"Shop\"}").asText();
                Document snippet = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
                assertEquals("fmxmlsnippet", snippet.getDocumentElement().getTagName());
                assertEquals("Layout", snippet.getDocumentElement().getFirstChild().getNodeName());
                assertEquals("MirrorSync setup Shop", ((org.w3c.dom.Element) snippet.getElementsByTagName("Script").item(0)).getAttribute("name"));

                // a server whose Admin API cannot be reached is reported as such
                int closedPort;
                // Binding to port 0 and closing the socket at once leaves a port number with
                // nothing listening on it.
                try (ServerSocket socket = new ServerSocket(0)) {
                    closedPort = socket.getLocalPort();
                }
                // Replacing the stub's URL in the configuration JSON points the FileMaker Server
                // address at the closed port. Both actions must then fail with
                // ServerUnavailableException as the error type.
                String unreachable = "{\"configuration\": " + created.get("configuration").toString().replace(fms.getUrl(), "http://localhost:" + closedPort + "/");
                Map<String, String> calls = Map.of("downloadDatabases", unreachable + "}", "validateFmsAdminCredentials", unreachable + ", \"username\": \"admin\", \"password\": \"adminpw\"}");
                for (Map.Entry<String, String> each : calls.entrySet()) {
                    JsonNode refused = MirrorConfig.jsonConfigMapper.readTree(call(app, each.getKey(), each.getValue()).body());
                    assertEquals(ServerUnavailableException.class.getName(), refused.get("type").asText(), each.getKey() + ": " + refused);
                }
            }
        }
    }
}
