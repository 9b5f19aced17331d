/*
 * Boots the real web app from src/main/webapp in an embedded Tomcat on a free port, then checks in
 * order: start-up, an admin session, refused logins and shutdown. The tests run in @Order order
 * and share the static server and the log records captured from the package logger. Because the
 * last test destroys Tomcat, the after-all hook stops it only if it is not destroyed yet. Requests
 * are form-encoded POSTs with Basic authorization only on login; a per-client CookieManager
 * carries the session.
 */
package com.nortetix.mirror.config.server;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start-up and the admin API session: the web app in embedded Tomcat through the real web.xml, from start-up through an admin API session
 * to shutdown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebAppStartAndLoginTest {
    /**
     * The handler added to this logger collects the records of it and all loggers below it, for
     * the assertions on log messages.
     */
    private static final Logger appLog = Logger.getLogger("com.nortetix");
    /**
     * Copy-on-write, because server threads add records while the tests stream over them.
     */
    private static final List<LogRecord> records = new CopyOnWriteArrayList<>();
    private static final Handler collector = new Handler() {
        @Override
        public void publish(LogRecord record) {
            records.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private static Tomcat tomcat;
    private static File base;
    private static File dataDir;
    private static String api;

    @BeforeAll
    static void startTomcat() throws Exception {
        appLog.addHandler(collector);
        // Records go no higher, as in Tomcat's JULI, where each web app's root logger keeps them to itself
        appLog.setUseParentHandlers(false);
        base = Files.createTempDirectory("webapp-test").toFile();
        dataDir = new File(base, "data");
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the OS choose a free port. getConnector creates the connector, and its real
        // port is read after start.
        tomcat.setPort(0);
        tomcat.getConnector();
        // Without Tomcat's default web.xml, only the app's own web.xml configures the context.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("/MirrorSync", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // Context parameters give the app a data directory, admin credentials and a log directory,
        // all under the temp base.
        context.addParameter("360WorksDirectory", dataDir.getPath());
        context.addParameter("adminUsername", "admin");
        context.addParameter("adminPassword", "s3cret");
        context.addParameter("logDir", base.getPath());
        tomcat.start();
        api = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/MirrorSync/api/v6/";
    }

    @AfterAll
    static void stopTomcat() throws Exception {
        // Skips stop and destroy when the shutdown test has already destroyed the server.
        if (tomcat.getServer().getState() != LifecycleState.DESTROYED) {
            tomcat.stop();
            tomcat.destroy();
        }
        appLog.removeHandler(collector);
        appLog.setUseParentHandlers(true);
        com.nortetix.mirror.EmbeddedWebApp.registerJdbcDrivers();
    }

    private static boolean logged(String text) {
        // getMessage is the raw message, so a record logged with parameters is matched against its
        // pattern, not the formatted text.
        return records.stream().anyMatch(r -> r.getMessage() != null && r.getMessage().contains(text));
    }

    /**
     * A null user sends no Authorization header; the request then relies on the session cookie
     * held by the client.
     */
    private static HttpResponse<String> post(HttpClient client, String path, String user, String password, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpClient newClient() {
        // Each client has its own cookie store, so a new client starts with no session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    @Test
    @Order(1)
    void startUpMakesTheDataDirAndFinishes() {
        // The app creates this sync data folder under the data directory passed as a context
        // parameter.
        assertTrue(new File(dataDir, "SyncData4_MirrorSync").isDirectory());
        assertTrue(logged("context 'MirrorSync' finished startup"));
        assertFalse(logged("Could not start ConfigServer"));
    }

    @Test
    @Order(2)
    void adminSessionRunsActionsUntilLogout() throws Exception {
        HttpClient client = newClient();
        assertEquals(204, post(client, "login", "admin", "s3cret", "version=6.0").statusCode());
        // The log file sits in the configured logDir and is named from the context name and
        // today's date.
        String logFile = Files.readString(new File(base, "MirrorSync." + java.time.LocalDate.now() + ".log").toPath());
        assertTrue(logFile.contains("context 'MirrorSync' finished startup") && logFile.contains("Successful login"), logFile);

        HttpResponse<String> contextName = post(client, "getContextName", null, null, "");
        assertEquals(200, contextName.statusCode());
        assertEquals("application/json", contextName.headers().firstValue("Content-Type").orElse(""));
        assertEquals("\"MirrorSync\"", contextName.body());
        assertTrue(post(client, "getVersionInfo", null, null, "").body().contains("\"version\":\"6.0\""));
        // A fresh server has no finished sync and no running syncs.
        assertEquals("{\"lastFinishedSyncStatus\":null,\"runningSyncs\":{}}", post(client, "getServerStatus", null, null, "").body());

        assertEquals(204, post(client, "logout", null, null, "").statusCode());
        // After logout the same client's actions fail with a 500 whose body names
        // NotLoggedInException.
        HttpResponse<String> afterLogout = post(client, "getContextName", null, null, "");
        assertEquals(500, afterLogout.statusCode());
        assertTrue(afterLogout.body().contains("NotLoggedInException"));
    }

    @Test
    @Order(3)
    void loginRefusesBadPasswordsCredentialsInTheUrlAndClientsWithoutVersion() throws Exception {
        // A wrong password gets 401. Correct credentials in the query string are refused with 400.
        assertEquals(401, post(newClient(), "login", "admin", "wrong", "version=6.0").statusCode());
        assertEquals(400, post(newClient(), "login?username=admin&password=s3cret", null, null, "version=6.0").statusCode());

        HttpClient versionless = newClient();
        // A login without the version field succeeds, but every action after it is refused as
        // coming from a client that is too old.
        assertEquals(204, post(versionless, "login", "admin", "s3cret", "").statusCode());
        HttpResponse<String> action = post(versionless, "getContextName", null, null, "");
        assertEquals(500, action.statusCode());
        assertTrue(action.body().contains("This client is too old"));
    }

    @Test
    @Order(4)
    void shutdownStopsTheSyncServer() throws Exception {
        // Only records logged from this point on are checked for SEVERE.
        int before = records.size();
        tomcat.stop();
        tomcat.destroy();
        assertTrue(logged("context 'MirrorSync' shutdown complete"));
        assertTrue(records.subList(before, records.size()).stream().noneMatch(r -> r.getLevel() == Level.SEVERE), "no SEVERE records on shutdown");
        // After shutdown the server singleton is gone, and getInstance throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, SyncServer::getInstance);
    }
}
