/*
 * Checks four admin API actions that reach FileMaker Server, using one server stub shared by every
 * test in the class. Setup adds the admin account, the files Shop and Branch, and a database Other
 * with a different account. It then sets the admin credentials as system properties, starts the
 * app and stores the configuration. stop clears those properties so later tests in the JVM do not
 * see them. call and result turn name and value pairs into the JSON body of an action.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.fmapi.AdminClient;
import com.nortetix.fmapi.GetXMLRequest;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.security.LoginFailedException;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fms.FileMakerServerStub;
import stubs.fms.ScriptHandler;

/**
 * The FileMaker Server parts of discovery, configurations, schema and downloads through the admin API, with the FileMaker Server stand-in (admin
 * account admin / adminpw, which the server's settings fmsAdminUsername and fmsAdminPassword name) and the stored
 * configuration "Shop" of its files Shop and Branch.
 */
class FileMakerServerAdminApiTest {
    @TempDir
    static File base;
    static FileMakerServerStub fms;
    static FileMakerServerSyncTest.FileMakerSide shop;
    static MirrorConfig config;
    static EmbeddedWebApp app;

    @BeforeAll
    static void start() throws Exception {
        fms = new FileMakerServerStub(0).addAdminAccount("admin", "adminpw");
        shop = FileMakerServerSyncTest.file(fms, "Shop");
        FileMakerServerSyncTest.FileMakerSide branch = FileMakerServerSyncTest.file(fms, "Branch");
        // Other is opened only by another account, so it must not appear among the files
        // getDbStructure lists.
        fms.addDatabase("Other").addAccount("someone", "else");
        System.setProperty("fmsAdminUsername", "admin");
        System.setProperty("fmsAdminPassword", "adminpw");
        app = FileMakerServerSyncTest.start(base, shop, branch);
        config = FileMakerServerSyncTest.configuration(shop, branch, app);
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("fmsAdminUsername");
        System.clearProperty("fmsAdminPassword");
        app.close();
        fms.close();
    }

    static HttpResponse<String> call(String action, Object... nameValues) throws Exception {
        ObjectNode body = FileMakerServerSyncTest.json();
        // nameValues alternates names and values. An odd count throws
        // ArrayIndexOutOfBoundsException at the last name, and a non-String name throws
        // ClassCastException. Each value goes through valueToTree, so a MirrorConfig is sent as
        // its JSON.
        for (int n = 0; n < nameValues.length; n += 2) {
            body.set((String) nameValues[n], MirrorConfig.jsonConfigMapper.valueToTree(nameValues[n + 1]));
        }
        return FileMakerServerSyncTest.call(app, action, body);
    }

    static JsonNode result(String action, Object... nameValues) throws Exception {
        HttpResponse<String> response = call(action, nameValues);
        // Any status other than 200 fails the test, with the body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return MirrorConfig.jsonConfigMapper.readTree(response.body());
    }

    @Test
    void getDbStructureListsTheFilesTheAccountOpens() throws Exception {
        JsonNode structure = result("getDbStructure", "credentials", config, "hosts", shop.properties());
        assertEquals(fms.getUrl(), structure.get("name").asText());
        // findValuesAsText collects every name under children in order, and Branch is expected
        // before Shop.
        assertEquals(List.of("Branch", "Shop"), structure.get("children").findValuesAsText("name"));
    }

    @Test
    void getSetupStateTellsWhetherTheSyncScriptIsThere() throws Exception {
        JsonNode state = result("getSetupState", "configName", "Shop", "dbProperties", shop.properties(), "includeSpoke", true);
        assertTrue(state.get("syncTableExists").asBoolean());
        // The sync table already exists in Shop, but the script does not until the stub gets one
        // named after the configuration: MirrorSync 6 (Shop).
        assertFalse(state.get("syncScriptExists").asBoolean());
        fms.getDatabase("Shop").addScript("MirrorSync 6 (Shop)", ScriptHandler.ScriptContext::parameter);
        // The second query passes includeSpoke false and still finds the script.
        assertTrue(result("getSetupState", "configName", "Shop", "dbProperties", shop.properties(), "includeSpoke", false).get("syncScriptExists").asBoolean());
    }

    @Test
    void enableXmlWebPublishingTurnsOnXmlOnTheServer() throws Exception {
        try (AdminClient admin = new AdminClient("admin", "adminpw", fms.getUrl())) {
            // XML publishing reads as off on the admin client before the action and as on after
            // it, so the action changed the server and not only its reply.
            assertFalse(new GetXMLRequest().execute(admin).parse());
            result("enableXmlWebPublishing", "configName", "Shop", "layoutName", "Customers", "folderName", "");
            assertTrue(new GetXMLRequest().execute(admin).parse());
        }
    }

    @Test
    void validateFmsAdminCredentialsLogsInToTheAdminApi() throws Exception {
        assertEquals(200, call("validateFmsAdminCredentials", "configuration", config, "username", "admin", "password", "adminpw").statusCode());
        HttpResponse<String> refused = call("validateFmsAdminCredentials", "configuration", config, "username", "admin", "password", "wrong");
        // A wrong password answers 500, with LoginFailedException's class name in the type field
        // of the JSON body.
        assertEquals(500, refused.statusCode());
        assertEquals(LoginFailedException.class.getName(), MirrorConfig.jsonConfigMapper.readTree(refused.body()).get("type").asText());
    }
}
