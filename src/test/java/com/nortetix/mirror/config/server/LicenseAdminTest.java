/*
 * Drives the licence actions of the admin API against an embedded web app that has two registered
 * devices and no licence key. Each action is posted with call, and each answer is parsed as JSON
 * with the configuration mapper. A refused action comes back as status 500 with the exception type
 * and message. The test also checks the files under data/SyncData4_MirrorSync: a rejected key
 * writes no licence file, while removing a device rewrites the devices file.
 */
package com.nortetix.mirror.config.server;

import static com.nortetix.mirror.config.server.SqlSyncServerTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.MirrorConfig;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence actions through the admin API on a server that has no licence: no key is made here, so every check refuses.
 */
class LicenseAdminTest {
    /**
     * The message every licence check is expected to give while no key is stored.
     */
    static final String REQUIRED = "A license key is required, but none has been entered.";

    @TempDir
    File base;

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return MirrorConfig.jsonConfigMapper.readTree(response.body());
    }

    @Test
    void anUnlicensedServerRefusesAMadeUpKeyNewConfigurationsAndNewDevicesAndForgetsDevices() throws Exception {
        File syncData = new File(base, "data/SyncData4_MirrorSync");
        // Devices are written before the app starts, so the server begins with two known devices
        // and the licence info lists both.
        EmbeddedWebApp.registerDevices(base,
                Map.of("ipad-1", new Device(1, "Ann's iPad", "FileMaker Go", "10.0.0.7", "ipad-1"), "mac-2", new Device(2, "Bob's Mac", "FileMaker Pro", "10.0.0.8", "mac-2")));
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
            assertEquals(204, app.login().statusCode());
            // Both activation flags are off, so the request only reads the current licence state.
            JsonNode info = json(call(app, "getLicenseInfo", "{\"activateMissingDevice\": false, \"activateGoogleLicense\": false}"));
            assertEquals(REQUIRED, info.get("errorMessage").asText());
            assertTrue(info.get("licenseKey").isNull());
            assertEquals(2, info.get("devices").size());

            // The key is not a valid licence string, so registration fails and nothing is stored.
            HttpResponse<String> registered = call(app, "setRegistration", "{\"name\": \"Example Ltd\", \"license\": \"D7KQ2-M4XPA-9TR3Z-BW6NE\"}");
            assertEquals(500, registered.statusCode());
            assertEquals("com.nortetix.license.client.InvalidLicenseException", json(registered).get("type").asText());
            assertEquals("Invalid license string. Verify that it was copied properly, and check to make sure the 'License Key' and 'Registered To' values "
                    + "aren't switched.", json(registered).get("message").asText());
            assertFalse(new File(syncData, SyncServer.LICENSE_FILE).exists());

            HttpResponse<String> allowed = call(app, "validateAdditionalSolutionAllowed", "{\"config\": null}");
            assertEquals(500, allowed.statusCode());
            assertEquals(REQUIRED, json(allowed).get("message").asText());
            assertEquals(REQUIRED, json(call(app, "addConfig", "{\"config\": {\"name\": \"New\"}, \"silent\": false}")).get("message").asText());
            // A new device is requested from the server singleton directly, so the refusal arrives
            // as a thrown exception, not as a JSON error.
            assertEquals(REQUIRED, assertThrows(LicenseExceededException.class,
                    () -> SyncServer.getInstance().getOrCreateDeviceId("Cy's iPad", "FileMaker Go", "10.0.0.9", "ipad-3")).getMessage());

            // Removing device 1 still works without a licence. The answer is fresh licence info,
            // and the devices file on disk keeps one entry.
            info = json(call(app, "removeDevices", "{\"deviceIdsToDeAuthorize\": [1]}"));
            assertEquals("Bob's Mac", info.at("/devices/0/name").asText());
            assertEquals(1, info.get("devices").size());
            assertEquals(1, MirrorConfig.jsonConfigMapper.readTree(new File(syncData, SyncServer.DEVICES_FILE)).size());
        }
    }
}
