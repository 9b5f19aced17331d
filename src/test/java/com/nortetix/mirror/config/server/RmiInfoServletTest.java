/*
 * Starts the embedded web app in a temporary directory, requests /rmiInfo, and checks the status,
 * the context-name and hostname headers, and the plain body.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.net.LocalhostLookup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * /rmiInfo answers with the context name and, for a request to localhost, this host's name in its headers.
 */
class RmiInfoServletTest {

    @Test
    void answersWithContextAndHostName(@TempDir File base) throws Exception {
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
            HttpResponse<String> info = app.get("rmiInfo");
            assertEquals(200, info.statusCode());
            // A missing header reads as "", so the assertion fails with a value shown rather than
            // with an exception.
            assertEquals("MirrorSync", info.headers().firstValue("context-name").orElse(""));
            // When the local host name cannot be found, the expected header value is "localhost".
            assertEquals(Objects.requireNonNullElse(LocalhostLookup.getLocalhostName(), "localhost"), info.headers().firstValue("hostname").orElse(""));
            assertEquals("MirrorSync RmiInfoServlet", info.body());
        }
    }
}
