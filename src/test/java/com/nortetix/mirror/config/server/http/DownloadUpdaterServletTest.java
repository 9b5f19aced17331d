/*
 * Checks the /downloadUpdater endpoint of one running embedded app in two steps. First it must
 * answer 200 with the updater resource packaged beside DownloadUpdaterServlet, sent as an
 * attachment. Then, once the shared AppSettings carry customUpdaterAppUrl, it must send the bytes
 * of that file instead.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.mirror.EmbeddedWebApp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * /downloadUpdater sends the updater embedded in the war, or the file the customUpdaterAppUrl setting names.
 */
class DownloadUpdaterServletTest {

    @Test
    void sendsTheEmbeddedUpdaterOrTheCustomOne(@TempDir File base) throws Exception {
        // The resource is named MirrorSyncLauncher.fmp12, yet the download is offered as
        // MirrorSyncUpdater.fmp12. Both the app and the resource stream are closed when the try
        // block ends.
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base); InputStream launcher = DownloadUpdaterServlet.class.getResourceAsStream("MirrorSyncLauncher.fmp12")) {
            HttpResponse<String> embedded = app.get("downloadUpdater");
            assertEquals(200, embedded.statusCode());
            assertEquals("attachment;filename=MirrorSyncUpdater.fmp12", embedded.headers().firstValue("Content-Disposition").orElse(""));
            assertEquals(new String(launcher.readAllBytes(), StandardCharsets.UTF_8), embedded.body());

            File custom = new File(base, "MyUpdater.fmp12");
            Files.writeString(custom.toPath(), "custom updater");
            // what the listener sets from the customUpdaterAppUrl context parameter, system property or environment variable
            AppSettings.getSharedInstance().setProperty("customUpdaterAppUrl", custom.toURI().toString());
            assertEquals("custom updater", app.get("downloadUpdater").body());
        }
    }
}
