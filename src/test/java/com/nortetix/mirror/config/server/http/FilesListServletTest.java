/*
 * Starts the embedded web app and requests files followed by a folder's path. For an existing
 * folder the body is a header line with the path, then the entries in list form; for a missing
 * path the body begins with an error text.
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
 * /files/<folder> lists the folder's entries.
 */
class FilesListServletTest {

    @Test
    void listsTheFolderAfterFiles(@TempDir File base) throws Exception {
        File folder = new File(base, "listed");
        Files.createDirectories(folder.toPath());
        Files.writeString(new File(folder, "a.txt").toPath(), "a");
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
            // The folder's path is appended straight after files with no separator, so it relies
            // on the path starting with one.
            HttpResponse<String> listing = app.get("files" + folder.getPath());
            assertEquals(200, listing.statusCode());
            assertEquals("Files at " + folder.getPath() + "\n[" + new File(folder, "a.txt").getPath() + "]", listing.body());

            // A missing path still returns a body, which starts with Error read, the path and a
            // colon.
            assertTrue(app.get("files" + folder.getPath() + "/missing").body().startsWith("Error read " + folder.getPath() + "/missing: "));
        }
    }
}
