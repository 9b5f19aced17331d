/*
 * Writes configurations.json into the data dir before start-up so the app reads the configuration,
 * then steps the /devmode endpoints through their states. Without the dev-mode property they
 * answer 500. With it but without a session they answer 401. After login they answer 200 with the
 * query's result as JSON, and the configuration list shows the seeded entry.
 */
package com.nortetix.mirror;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /devmode/* answers only in dev mode and to an admin session; then it runs a query on a configuration's audit
 * log and lists the configurations.
 */
class DevModeServletTest {

    @Test
    void queriesTheAuditLogInDevModeWithAnAdminSession(@TempDir File base) throws Exception {
        // the configuration as the sync server stores it (adding a new one through the admin API needs a licence)
        UUID id = UUID.randomUUID();
        File syncData = new File(base, "data/SyncData4_MirrorSync");
        Files.createDirectories(syncData.toPath());
        Files.writeString(new File(syncData, "configurations.json").toPath(), "[{\"id\":\"" + id + "\",\"name\":\"Orders\"}]");
        // The SQL is URL-encoded into the query string. A fresh configuration's audit log has no
        // batch rows, so the expected count is 0, under the column name in upper case.
        String query = "devmode/query?configId=" + id + "&sql=" + URLEncoder.encode("SELECT COUNT(*) AS batches FROM batch", StandardCharsets.UTF_8);
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
            // The property is not set yet, so even an existing endpoint fails.
            assertEquals(500, app.get("devmode/configOptions").statusCode());

            // Set after start-up, yet it changes the next answer, so the property is read per
            // request.
            System.setProperty("com.nortetix.devmode", "true");
            assertEquals(401, app.get(query).statusCode());

            // The client's cookie manager keeps the session from this login for the following
            // requests.
            assertEquals(204, app.login().statusCode());
            HttpResponse<String> result = app.get(query);
            assertEquals(200, result.statusCode());
            assertEquals("{\"columnNames\":[\"BATCHES\"],\"rows\":[[0]]}", result.body());
            HttpResponse<String> configs = app.get("devmode/configOptions");
            assertTrue(configs.body().startsWith("[{\"id\":\"" + id + "\",\"name\":\"Orders\""), configs.body());
        } finally {
            // Cleared in finally so dev mode does not leak into other tests in the same JVM.
            System.clearProperty("com.nortetix.devmode");
        }
    }
}
