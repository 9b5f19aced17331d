/*
 * Routes each request by its path. Paths under /fmi/data go to DataApi, unless the Admin API has
 * switched the Data API off, and paths under /fmi/admin go to AdminApi. A GET of a container token
 * is answered from whichever hosted file holds that token. A handler either returns the response
 * object or throws ApiError, and sendEnvelope wraps both in the same JSON envelope. Sessions,
 * admin accounts and hosted files sit in maps that both APIs use, and a pool of threads serves
 * requests concurrently.
 */
package stubs.fms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for FileMaker Server, which cannot be had here: a small HTTP server on localhost that keeps
 * hosted files (accounts, tables, fields, records, layouts, scripts, container data, globals) in
 * memory and answers the FileMaker Data API ({@code /fmi/data/v1/...}, see {@link DataApi}) and the
 * Admin API ({@code /fmi/admin/api/v2/...}, see {@link AdminApi}) with their JSON envelope
 * ({@code response} plus {@code messages[0].code}) and FileMaker error codes. Container data is served
 * under {@code /Streaming_SSL/MainDB/<token>}. FileMaker scripts are played by registered
 * {@link ScriptHandler}s; {@link WorkerScript} is the worker script through which the web app syncs a file, and
 * {@link MirrorSyncScript} the script of a file synced by a configuration from before version 6.
 * <p>
 * Plain HTTP only; clients reach it through the URL from {@link #getUrl()}.
 * Run: {@code java stubs.fms.FileMakerServerStub <port> [user password [databases folder]]} (port 0 picks a free one;
 * the folder is the one the Admin API reports, see {@link #setDatabasesFolder}).
 */
public class FileMakerServerStub implements AutoCloseable {
    private static final Logger log = Logger.getLogger(FileMakerServerStub.class.getName());
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String VERSION = "19.6.3.302";
    static final String CONTAINER_PATH = "/Streaming_SSL/MainDB/";
    /** Sessions end after this long without a request, as on FileMaker Server. */
    private static final Duration SESSION_TIMEOUT = Duration.ofMinutes(15);

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, HostedDatabase> databases = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    private final Map<String, String> adminAccounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextDatabaseId = new AtomicInteger(1);
    private final AtomicInteger nextClientId = new AtomicInteger(1);
    final AtomicLong dataApiCalls = new AtomicLong();
    final AtomicLong dataApiBytesOut = new AtomicLong();
    final String serverId = UUID.randomUUID().toString();
    private final DataApi dataApi = new DataApi(this);
    private final AdminApi adminApi = new AdminApi(this);
    /** The folder the Admin API says the hosted files are in, as FileMaker writes a path. */
    private volatile String databasesFolder = AdminApi.FOLDER;

    public FileMakerServerStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        // Several threads, so that a script may call back into a web app that calls this server again
        http.setExecutor(executor);
        http.start();
        log.info("FileMaker Server stand-in listening at " + getUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address to give a Data API or Admin API client, e.g. {@code http://localhost:8123/}. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public HostedDatabase addDatabase(String name) {
        HostedDatabase db = new HostedDatabase(name, String.valueOf(nextDatabaseId.getAndIncrement()));
        databases.put(name, db);
        return db;
    }

    public HostedDatabase getDatabase(String name) {
        return databases.get(name);
    }

    List<HostedDatabase> databases() {
        synchronized (databases) {
            return new ArrayList<>(databases.values());
        }
    }

    /**
     * Makes the Admin API report this folder as the one the hosted files are in, for a client on the same machine that
     * reads a hosted file from disk; the files themselves stay in memory, so a test puts such a file there.
     */
    public FileMakerServerStub setDatabasesFolder(File folder) {
        databasesFolder = "filelinux:" + folder.getAbsolutePath() + "/";
        return this;
    }

    String getDatabasesFolder() {
        return databasesFolder;
    }

    /** Adds (or changes the password of) an Admin API account. */
    public FileMakerServerStub addAdminAccount(String username, String password) {
        adminAccounts.put(username, password);
        return this;
    }

    boolean checkAdminAccount(String username, String password) {
        return password != null && password.equals(adminAccounts.get(username));
    }

    void removeAdminAccount(String username) {
        adminAccounts.remove(username);
    }

    ExecutorService executor() {
        return executor;
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    //------------------------------------------------ Sessions ------------------------------------------------------

    /** A Data API session (on one file, listed as a client by the Admin API) or an Admin API session. */
    static final class Session {
        final String token = UUID.randomUUID().toString().replace("-", "");
        final HostedDatabase database;
        final String username;
        final String ipAddress;
        final int clientId;
        final Instant connectTime = Instant.now();
        volatile Instant lastUsed = connectTime;
        /** Values of global fields by "Table::field"; each session has its own, as in FileMaker. */
        final Map<String, String> globals = new ConcurrentHashMap<>();

        Session(HostedDatabase database, String username, String ipAddress, int clientId) {
            this.database = database;
            this.username = username;
            this.ipAddress = ipAddress;
            this.clientId = clientId;
        }

        boolean isAdmin() {
            return database == null;
        }
    }

    Session openSession(HostedDatabase database, String username, Call call) {
        Session session = new Session(database, username, call.http.getRemoteAddress().getAddress().getHostAddress(),
                database == null ? 0 : nextClientId.getAndIncrement());
        sessions.put(session.token, session);
        return session;
    }

    /** The live session for a bearer token, or null; a session unused for too long is ended here. */
    Session session(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) return null;
        if (session.lastUsed.plus(SESSION_TIMEOUT).isBefore(Instant.now())) {
            sessions.remove(token);
            return null;
        }
        session.lastUsed = Instant.now();
        return session;
    }

    boolean closeSession(String token) {
        return sessions.remove(token) != null;
    }

    List<Session> dataSessions() {
        List<Session> result = new ArrayList<>();
        for (Session s : sessions.values()) if (!s.isAdmin()) result.add(s);
        result.sort((a, b) -> Integer.compare(a.clientId, b.clientId));
        return result;
    }

    //----------------------------------------------- HTTP handling ---------------------------------------------------

    /** Thrown by a handler to answer with a FileMaker error code; the response may carry script results. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;
        final ObjectNode response;

        ApiError(int status, int code, String message) {
            this(status, code, message, null);
        }

        ApiError(int status, int code, String message, ObjectNode response) {
            super(message);
            this.status = status;
            this.code = code;
            this.response = response;
        }
    }

    /** One request: its method (after X-HTTP-Method-Override), decoded path segments, query and body. */
    static final class Call {
        final HttpExchange http;
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();

        Call(HttpExchange http) throws IOException {
            this.http = http;
            String override = http.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            this.method = override != null && "POST".equals(http.getRequestMethod()) ? override.toUpperCase() : http.getRequestMethod();
            for (String segment : http.getRequestURI().getRawPath().split("/"))
                if (!segment.isEmpty()) path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            String rawQuery = http.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = http.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        /** The body as a JSON object; an empty body is an empty object. */
        ObjectNode json() {
            if (body.length == 0) return MAPPER.createObjectNode();
            try {
                JsonNode node = MAPPER.readTree(body);
                if (node instanceof ObjectNode object) return object;
            } catch (IOException e) {
                // answered below
            }
            throw new ApiError(400, 1708, "Parameter value is invalid: the body is not a JSON object");
        }

        /** Username and password of a Basic Authorization header, or null. */
        String[] basicCredentials() {
            String header = http.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        }

        String bearerToken() {
            String header = http.getRequestHeaders().getFirst("Authorization");
            return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
        }

        /** The address the client used to reach this server, e.g. for container URLs. */
        String baseUrl() {
            return "http://" + http.getRequestHeaders().getFirst("Host");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean admin = exchange.getRequestURI().getRawPath().startsWith("/fmi/admin/");
        try {
            Call call = new Call(exchange);
            List<String> p = call.path;
            if (p.size() >= 2 && p.get(0).equals("fmi") && p.get(1).equals("data")) {
                if (!adminApi.isDataApiEnabled()) {
                    // The web server answers for a Data API that is switched off, without JSON
                    send(exchange, 503, "text/html", "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8), Map.of());
                    return;
                }
                dataApiCalls.incrementAndGet();
                ObjectNode response = dataApi.handle(call);
                dataApiBytesOut.addAndGet(sendEnvelope(exchange, 200, response, 0, "OK", false, call.responseHeaders));
            } else if (admin) {
                sendEnvelope(exchange, 200, adminApi.handle(call), 0, "OK", true, call.responseHeaders);
            } else if (p.size() == 3 && call.method.equals("GET") && ("/" + p.get(0) + "/" + p.get(1) + "/").equals(CONTAINER_PATH)) {
                sendContainer(exchange, p.get(2));
            } else {
                send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8), Map.of());
            }
        } catch (ApiError e) {
            ObjectNode response = e.response == null ? MAPPER.createObjectNode() : e.response;
            sendEnvelope(exchange, e.status, response, e.code, e.getMessage(), admin, Map.of());
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "FileMaker Server stand-in failed on " + exchange.getRequestURI(), e);
            sendEnvelope(exchange, 500, MAPPER.createObjectNode(), -1, "Unknown error: " + e, admin, Map.of());
        } finally {
            exchange.close();
        }
    }

    /** Writes {"response": ..., "messages": [{"code": ..., "message"|"text": ...}]}; returns the bytes sent. */
    private long sendEnvelope(HttpExchange exchange, int status, JsonNode response, int code, String message, boolean admin,
                              Map<String, String> headers) throws IOException {
        ObjectNode envelope = MAPPER.createObjectNode();
        envelope.set("response", response);
        ObjectNode first = envelope.putArray("messages").addObject();
        if (admin) {
            first.put("code", code);
            first.put("text", message);
        } else {
            // The Data API sends its codes as strings
            first.put("code", String.valueOf(code));
            first.put("message", message);
        }
        byte[] bytes = MAPPER.writeValueAsBytes(envelope);
        send(exchange, status, "application/json; charset=utf-8", bytes, headers);
        return bytes.length;
    }

    private void sendContainer(HttpExchange exchange, String token) throws IOException {
        for (HostedDatabase db : databases()) {
            HostedDatabase.Container container = db.container(token);
            if (container != null) {
                send(exchange, 200, container.contentType(), container.data(),
                        Map.of("Content-Disposition", "inline; filename=\"" + container.filename() + "\""));
                return;
            }
        }
        send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes, Map<String, String> headers) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Hosts the file "Contacts" whose copy a FileMaker Go device syncs, so a Go spoke's serverFile describes the
     * device's tables: table and layout Contacts as in the device stand-in's sample file ({@code
     * stubs.device.FileMakerDevice}), and the sync's worker script and MirrorSync layout.
     */
    public HostedDatabase addContactsFile(String user, String password) {
        HostedDatabase contacts = addDatabase("Contacts").addAccount(user, password);
        contacts.addTable("Contacts").field("id", HostedDatabase.FieldType.TEXT, HostedDatabase.AutoEnter.UUID)
                .field("name", HostedDatabase.FieldType.TEXT).field("amount", HostedDatabase.FieldType.NUMBER)
                .field("birthday", HostedDatabase.FieldType.DATE).field("photo", HostedDatabase.FieldType.CONTAINER)
                .field("created", HostedDatabase.FieldType.TIMESTAMP, HostedDatabase.AutoEnter.CREATION_TIMESTAMP)
                .field("modified", HostedDatabase.FieldType.TIMESTAMP, HostedDatabase.AutoEnter.MODIFICATION_TIMESTAMP);
        return WorkerScript.install(contacts.addLayout("Contacts", "Contacts"));
    }

    /**
     * Starts the stand-in with one admin account and one sample file "Sample" (same account; table and
     * layout "Items" with id (auto-entered UUID), Name, Quantity, Photo (container), global gNote, and
     * created and modified timestamps; script "Echo" returns its parameter; the sync's worker script and
     * MirrorSync layout, and the MirrorSync script of configurations before version 6), and the file "Contacts" of
     * {@link #addContactsFile} (same account). A fourth argument is the folder its Admin API reports for the hosted
     * files. Stop it with Ctrl-C.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String user = args.length > 2 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";
        FileMakerServerStub server = new FileMakerServerStub(port);
        server.addAdminAccount(user, password);
        if (args.length > 3) {
            server.setDatabasesFolder(new File(args[3]));
        }
        HostedDatabase sample = server.addDatabase("Sample").addAccount(user, password);
        sample.addTable("Items").field("id", HostedDatabase.FieldType.TEXT, HostedDatabase.AutoEnter.UUID)
                .field("Name", HostedDatabase.FieldType.TEXT).field("Quantity", HostedDatabase.FieldType.NUMBER)
                .field("Photo", HostedDatabase.FieldType.CONTAINER).globalField("gNote", HostedDatabase.FieldType.TEXT)
                .field("created", HostedDatabase.FieldType.TIMESTAMP, HostedDatabase.AutoEnter.CREATION_TIMESTAMP)
                .field("modified", HostedDatabase.FieldType.TIMESTAMP, HostedDatabase.AutoEnter.MODIFICATION_TIMESTAMP);
        sample.addLayout("Items", "Items").addScript("Echo", ScriptHandler.ScriptContext::parameter);
        MirrorSyncScript.install(WorkerScript.install(sample));
        server.addContactsFile(user, password);
        System.out.println("FileMaker Server stand-in at " + server.getUrl() + " (user '" + user + "')");
    }
}
