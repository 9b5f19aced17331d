/*
 * Checks /externalLogging by collecting what its servlet logs, through a handler added to the
 * servlet class's logger. A key from SecurityUtils.newKey, sent in the X-ExternalLoggingAuth
 * header, lets one message through. The answer is then a JSON ok and a record at the requested
 * level. Reusing the key, or sending none, gets an empty body and one SEVERE record each. A body
 * that is not JSON is still accepted with a fresh key, and it is logged as a warning with the raw
 * body.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.misc.security.SecurityUtils;
import com.nortetix.mirror.EmbeddedWebApp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /externalLogging writes a client's message to the server log when the request carries a one-time key of
 * SecurityUtils, and refuses it otherwise.
 */
class ExternalLoggingServletTest {
    /**
     * A thread-safe list, because records are published from the app's threads while the test
     * reads them.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();

    @Test
    void logsWithAOneTimeKeyOnly(@TempDir File base) throws Exception {
        Logger servletLog = Logger.getLogger(ExternalLoggingServlet.class.getName());
        // Collects every record the servlet's logger publishes; flush and close have nothing to
        // do.
        Handler collector = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler is added before the app starts and removed in finally, so the JVM-wide
        // logger does not keep it after the test.
        servletLog.addHandler(collector);
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
            String key = SecurityUtils.newKey();
            // loggingLevel warning must come out as Level.WARNING. The record names the source and
            // ends with the message text after a line break.
            String body = "{\"logSource\":\"MirrorSyncLauncher\",\"message\":\"Launcher started\",\"loggingLevel\":\"warning\"}";
            HttpResponse<String> accepted = post(app, key, body);
            assertEquals("{\"status\":\"ok\"}", accepted.body());
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().contains("from MirrorSyncLauncher")
                    && r.getMessage().endsWith("Message: \nLauncher started")));

            // Cleared so that the checks below see only the records of the two refused calls.
            records.clear();
            assertEquals("", post(app, key, body).body());  // the key is used up
            assertEquals("", post(app, null, body).body());
            assertTrue(records.stream().noneMatch(r -> r.getMessage().contains("Launcher started")));
            // Each refused call logs exactly one SEVERE record.
            assertEquals(2, records.stream().filter(r -> r.getLevel() == Level.SEVERE).count());

            assertEquals("{\"status\":\"ok\"}", post(app, SecurityUtils.newKey(), "not json").body());
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().endsWith("Body: not json")));
        } finally {
            servletLog.removeHandler(collector);
        }
    }

    private static HttpResponse<String> post(EmbeddedWebApp app, String key, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(app.url + "externalLogging"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        // A null key leaves the header out, to test a request that carries none.
        if (key != null) {
            request.header("X-ExternalLoggingAuth", key);
        }
        return app.client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
