/*
 * Runs the web app in an embedded Tomcat on a free port. Context parameters point it at base/data
 * and a log folder and set the admin credentials. Files that must be read at start-up are written
 * before start, some through registerDevices. Requests then go through get and login on one
 * cookie-keeping client, so a login carries over to later calls. addConfiguration bypasses HTTP
 * and stores into the SyncServer singleton of this JVM. close stops and destroys Tomcat once, then
 * registers the JDBC drivers again, because the app deregisters them when it stops.
 */
package com.nortetix.mirror;

import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.MirrorConfig;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * The web app from src/main/webapp in an embedded Tomcat, started as WebAppStartAndLoginTest starts it, for the
 * tests of single servlets. The admin login is admin / s3cret.
 */
public final class EmbeddedWebApp implements AutoCloseable {
    /** The 360WorksDirectory: {@code <base>/data}. */
    public final File dataDir;
    /** http://localhost:port/MirrorSync/ */
    public final String url;
    /** Keeps the session cookie of {@link #login()}. */
    public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Owned by this instance and stopped only by close.
     */
    private final Tomcat tomcat;

    /**
     * The steps run in order: port, engine name, connector, driver registration, web app, start.
     * The connector must be created after the port is set.
     */
    private EmbeddedWebApp(File base) throws Exception {
        dataDir = new File(base, "data");
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // A free port, set on the connector as a real Tomcat's is (the web app reads the connector's port)
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            tomcat.setPort(probe.getLocalPort());
        }
        // Named as in a real Tomcat's server.xml, so the server is registered as the MBean Catalina:type=Server
        tomcat.getEngine().setName("Catalina");
        // Creates the connector with the port set above; without this call Tomcat has no HTTP
        // listener.
        tomcat.getConnector();
        // Only the app's own web.xml is used; Tomcat's default one is not added.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        registerJdbcDrivers();
        // The relative path is resolved against the working directory, so tests must run from the
        // project root.
        Context context = tomcat.addWebapp("/MirrorSync", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // The app reads its data dir, admin login and log folder from these context parameters.
        context.addParameter("360WorksDirectory", dataDir.getPath());
        context.addParameter("adminUsername", "admin");
        context.addParameter("adminPassword", "s3cret");
        context.addParameter("logDir", base.getPath());
        tomcat.start();
        // Taken from the started connector, so it is the port actually bound.
        url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/MirrorSync/";
    }

    /**
     * @param base a folder for Tomcat, the logs and the data dir; what is in {@code <base>/data} already is read
     *             at start-up
     */
    public static EmbeddedWebApp start(File base) throws Exception {
        // Tomcat is running when this returns, or the constructor has thrown.
        return new EmbeddedWebApp(base);
    }

    /**
     * Registers the devices, by their unique identifier, as the server keeps those it admitted; call it before
     * {@link #start}. A device new to the server needs a licensed server, and no key is made here: the tests begin
     * behind that check.
     */
    public static void registerDevices(File base, Map<String, Device> devices) throws IOException {
        // Same folder as syncDataDir. The devices are written as JSON, keyed as in the given map.
        File syncData = new File(base, "data/SyncData4_MirrorSync");
        syncData.mkdirs();
        MirrorConfig.jsonConfigMapper.writeValue(new File(syncData, "devices.json"), devices);
    }

    /**
     * Stores the configuration in this JVM's server as the admin API's addConfig does once the licence allows it.
     * A new configuration needs a licensed server, and no key is made here: the tests begin behind that check.
     */
    public void addConfiguration(MirrorConfig config) throws IOException {
        // The server receives a deep clone, not the test's own object.
        SyncServer.getInstance().addConfiguration(config.deepClone());
    }

    /** The sync data folder, SyncData4_MirrorSync in the data dir. */
    public File syncDataDir() {
        // Same folder that registerDevices writes to.
        return new File(dataDir, "SyncData4_MirrorSync");
    }

    public HttpResponse<String> get(String path) throws Exception {
        // The path is appended to url, which already ends in a slash, so paths must not start with
        // one. The client sends any session cookie it holds.
        return client.send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Logs in to the admin API, as the configuration client does. */
    public HttpResponse<String> login() throws Exception {
        // Basic credentials admin:s3cret match the context parameters. The form body sends the API
        // version, and the session cookie in the reply stays in client.
        return client.send(HttpRequest.newBuilder(URI.create(url + "api/v6/login"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:s3cret".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("version=6.0")).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception {
        // Skips the stop when Tomcat is already destroyed, so close can be called twice.
        if (tomcat.getServer().getState() != LifecycleState.DESTROYED) {
            tomcat.stop();
            tomcat.destroy();
        }
        // Runs even when Tomcat was already destroyed, so the drivers are always present after
        // close.
        registerJdbcDrivers();
    }

    /**
     * The web app deregisters its JDBC drivers when it stops. In Tomcat a restarted web app loads them again in a new
     * class loader, but here every web app and the other tests share the test's class loader, so they are registered
     * again after each stop.
     */
    public static void registerJdbcDrivers() throws java.sql.SQLException {
        // One instance of each driver class the tests need, HSQLDB and MySQL.
        for (java.sql.Driver driver : new java.sql.Driver[] {new org.hsqldb.jdbc.JDBCDriver(), new com.mysql.cj.jdbc.Driver()}) {
            // Matching by exact class keeps repeated calls from registering duplicates.
            if (java.util.Collections.list(java.sql.DriverManager.getDrivers()).stream().noneMatch(d -> d.getClass() == driver.getClass()))
                java.sql.DriverManager.registerDriver(driver);
        }
    }
}
