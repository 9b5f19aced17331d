/*
 * Checks that the app lists the jar files of the Extensions folder in its sync data folder as
 * download links, and serves them. The folder is made only after the app has started, so each
 * listing must read the folder afresh. Only .jar names are listed. After a listing, the JVM-wide
 * java.rmi.server.codebase property ends with the jar's file URI, which is why finally clears it.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.EmbeddedWebApp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /listExtensions lists the jars of the sync data folder's Extensions folder as download URLs, which
 * /downloadExtension/<jar> serves.
 */
class ExtensionManagerTest {

    @Test
    void listsAndServesTheExtensionJars(@TempDir File base) throws Exception {
        try (EmbeddedWebApp app = EmbeddedWebApp.start(base)) {
            // With no Extensions folder yet, the listing is an empty body.
            assertEquals("", app.get("listExtensions").body());

            File extensions = new File(app.syncDataDir(), "Extensions");
            Files.createDirectories(extensions.toPath());
            Files.writeString(new File(extensions, "MyDatabase.jar").toPath(), "jar bytes");
            Files.writeString(new File(extensions, "readme.txt").toPath(), "not listed");
            HttpResponse<String> list = app.get("listExtensions");
            assertEquals(200, list.statusCode());
            assertEquals(app.url + "downloadExtension/MyDatabase.jar", list.body());
            // Listing also sets the codebase property so that it ends with the jar's file URI.
            assertTrue(System.getProperty("java.rmi.server.codebase").endsWith(new File(extensions, "MyDatabase.jar").toURI().toString()));

            HttpResponse<String> jar = app.get("downloadExtension/MyDatabase.jar");
            assertEquals(200, jar.statusCode());
            assertEquals("application/java-archive", jar.headers().firstValue("Content-Type").orElse(""));
            assertEquals("jar bytes", jar.body());
            // A jar that is not in the folder answers 404.
            assertEquals(404, app.get("downloadExtension/Other.jar").statusCode());

            // a name with a space: the listed link, and the name with %20, download the jar
            Files.writeString(new File(extensions, "gamma ext.jar").toPath(), "gamma bytes");
            // The listing gives one URL per line, and the line for the name with a space is picked
            // out.
            String link = app.get("listExtensions").body().lines().filter(url -> url.contains("gamma")).findFirst().orElseThrow();
            // The link encodes the space as +, and both that link and the %20 form reach the same
            // file.
            assertEquals(app.url + "downloadExtension/gamma+ext.jar", link);
            assertEquals("gamma bytes", app.get(link.substring(app.url.length())).body());
            assertEquals("gamma bytes", app.get("downloadExtension/gamma%20ext.jar").body());
        } finally {
            System.clearProperty("java.rmi.server.codebase");
        }
    }
}
