/*
 * Starts the embedded web app over a temporary folder, writes one file into a folder under its
 * sync data folder, and reads the /files listing of that folder. It checks the listing's exact
 * body and plain-text content type, the error text for a missing path, and a 403 for a path
 * outside the data folder.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.EmbeddedWebApp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /files/<folder> lists the entries of a folder in the data folder.
 */
class FilesListServletTest {

    @Test
    void listsTheFolderAfterFiles(@TempDir File base) throws Exception {
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
            File folder = new File(app.syncDataDir(), "listed");
            Files.createDirectories(folder.toPath());
            Files.writeString(new File(folder, "a.txt").toPath(), "a");
            // The absolute path is appended right after files, so a Unix path's leading slash
            // forms files/<path>.
            HttpResponse<String> listing = app.get("files" + folder.getPath());
            assertEquals(200, listing.statusCode());
            assertEquals("Files at " + folder.getPath() + "\n[" + new File(folder, "a.txt").getPath() + "]", listing.body());

            assertTrue(app.get("files" + folder.getPath() + "/missing").body().startsWith("Error read " + folder.getPath() + "/missing: "));
            // nothing outside the data folder, and the path is sent back as plain text
            assertEquals(403, app.get("files" + base.getPath()).statusCode());
            assertTrue(listing.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        }
    }
}
