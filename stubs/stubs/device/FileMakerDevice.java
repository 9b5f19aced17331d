package stubs.device;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a FileMaker Pro/Go device that syncs with the web app over the v6 client protocol
 * ({@code /<context>/v6/sync}), as the worker script in a FileMaker file on a phone would. It holds a few tables with
 * records in memory (optionally kept in a JSON file between runs) and plays the device's part: it sends the initial
 * request, runs the {@code Let([...];True)} commands the server answers with (tableCatalog, tableCounts,
 * getModifications, getRecords, insert, update, delete, deleteAll, authenticate, pause, resolveConflicts, wait), and
 * posts their results back with the sequence number it got, until {@code syncComplete} or {@code error}. Container
 * values the server sends are fetched from {@code /binaryTransfer}; conflicts are resolved on the server's conflict
 * page by the choice in the state ({@code db0} = this device, {@code hub} = the server, {@code newest}).
 * <p>
 * Run: {@code java stubs.device.FileMakerDevice <server URL, e.g. http://localhost:8080/MirrorSync> <configuration name>
 * [state file]}. Without a state file the device starts with a sample "Contacts" table.
 */
public class FileMakerDevice {
    static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.INDENT_OUTPUT, true);
    /** Milliseconds from 0001-01-01 to 1970-01-01, both UTC; FileMaker counts its timestamps from the former. */
    static final long FM_EPOCH_OFFSET_MILLIS = 62135596800000L;

    /** A field of a table. type: text, number, date, time, timestamp or container; autoEnter: none, uuid, serial, creationTimestamp, modificationTimestamp. */
    public static final class Field {
        public String name;
        public String type = "text";
        public String autoEnter = "none";

        public Field() {
        }

        public Field(String name, String type, String autoEnter) {
            this.name = name;
            this.type = type;
            this.autoEnter = autoEnter;
        }
    }

    /** A record: text values by field name; a container value is a map with filename and base64. */
    public static final class Row {
        public long recid;
        public long modcount;
        public long modified;
        public long created;
        public Map<String, Object> values = new LinkedHashMap<>();
    }

    /** A table (layout) of the device's file. */
    public static final class Table {
        public String pk;
        public List<Field> fields = new ArrayList<>();
        public List<Row> records = new ArrayList<>();
        public long nextRecid = 1;
        public long nextSerial = 1;

        Field field(String name) {
            for (Field field : fields) {
                if (field.name.equals(name)) {
                    return field;
                }
            }
            return null;
        }

        String fieldWithAutoEnter(String autoEnter) {
            for (Field field : fields) {
                if (autoEnter.equals(field.autoEnter)) {
                    return field.name;
                }
            }
            return null;
        }
    }

    /** What the device keeps between syncs. */
    public static final class State {
        /** The device's unique identifier, which the server issues its device id for. */
        public String deviceId = "DEVICE-" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        public String clientName = "FileMaker Go stand-in";
        public String databaseId;
        public String lastSuccessfulSync;
        public String lastSyncWrite;
        public String username = "device";
        public String password = "device";
        /** How the device resolves conflicts on the conflict page: db0 (keep its own), hub or newest. */
        public String conflictChoice = "db0";
        public Map<String, Table> tables = new LinkedHashMap<>();
    }

    /** How a sync ended. */
    public record Outcome(boolean success, String message, List<String> commands) {
    }

    private final String syncUrl;
    private final String configurationName;
    private final State state;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    private final TimeZone timeZone = TimeZone.getDefault();
    private String sessionId;

    /**
     * @param serverUrl the URL of the web app (its context), or of its v6/sync servlet
     */
    public FileMakerDevice(String serverUrl, String configurationName, State state) {
        String base = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        this.syncUrl = base.endsWith("/v6/sync") ? base : base + "/v6/sync";
        this.configurationName = configurationName;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: FileMakerDevice <server URL> <configuration name> [state file]");
            System.exit(2);
        }
        File file = args.length > 2 ? new File(args[2]) : null;
        State state = file != null && file.exists() ? MAPPER.readValue(file, State.class) : sampleState();
        FileMakerDevice device = new FileMakerDevice(args[0], args[1], state);
        Outcome outcome = device.sync();
        System.out.println((outcome.success() ? "Sync finished: " : "Sync failed: ") + outcome.message());
        System.out.println("Commands: " + outcome.commands());
        for (Map.Entry<String, Table> table : state.tables.entrySet()) {
            System.out.println(table.getKey() + ": " + table.getValue().records.size() + " records");
        }
        if (file != null) {
            MAPPER.writeValue(file, state);
        }
        System.exit(outcome.success() ? 0 : 1);
    }

    /**
     * A file with one table, Contacts, and two records.
     */
    public static State sampleState() {
        State state = new State();
        Table contacts = new Table();
        contacts.pk = "id";
        contacts.fields.add(new Field("id", "text", "uuid"));
        contacts.fields.add(new Field("name", "text", "none"));
        contacts.fields.add(new Field("amount", "number", "none"));
        contacts.fields.add(new Field("birthday", "date", "none"));
        contacts.fields.add(new Field("photo", "container", "none"));
        contacts.fields.add(new Field("created", "timestamp", "creationTimestamp"));
        contacts.fields.add(new Field("modified", "timestamp", "modificationTimestamp"));
        state.tables.put("Contacts", contacts);
        FileMakerDevice device = new FileMakerDevice("http://localhost", "", state);
        device.insert("Contacts", Map.of("name", "Ada Lovelace", "amount", "12.5", "birthday", "1815-12-10"));
        device.insert("Contacts", Map.of("name", "Grace Hopper", "amount", "7", "birthday", "1906-12-09"));
        return state;
    }

    // ---------------------------------------------------------------- local edits, as a user of the device makes them

    public synchronized Row insert(String tableName, Map<String, ?> values) {
        Table table = table(tableName);
        Row row = newRow(table, null);
        row.values.putAll(values);
        row.modcount = 1;
        return row;
    }

    public synchronized Row update(String tableName, String pk, Map<String, ?> values) {
        Row row = find(tableName, pk);
        if (row == null) {
            throw new IllegalArgumentException("No record '" + pk + "' in " + tableName);
        }
        row.values.putAll(values);
        row.modcount++;
        row.modified = System.currentTimeMillis();
        return row;
    }

    public synchronized boolean delete(String tableName, String pk) {
        Table table = table(tableName);
        return table.records.removeIf(row -> pk.equals(idOf(table, row)));
    }

    public synchronized Row find(String tableName, String pk) {
        Table table = table(tableName);
        for (Row row : table.records) {
            if (pk.equals(idOf(table, row))) {
                return row;
            }
        }
        return null;
    }

    private Table table(String tableName) {
        Table table = state.tables.get(tableName);
        if (table == null) {
            throw new IllegalArgumentException("The device has no table " + tableName);
        }
        return table;
    }

    private Row newRow(Table table, String newId) {
        Row row = new Row();
        row.recid = table.nextRecid++;
        row.created = row.modified = System.currentTimeMillis();
        for (Field field : table.fields) {
            if ("uuid".equals(field.autoEnter)) {
                row.values.put(field.name, UUID.randomUUID().toString().toUpperCase());
            } else if ("serial".equals(field.autoEnter)) {
                row.values.put(field.name, String.valueOf(table.nextSerial++));
            }
        }
        if (newId != null && table.pk != null) {
            row.values.put(table.pk, newId);
        }
        table.records.add(row);
        return row;
    }

    private static String idOf(Table table, Row row) {
        Object value = row.values.get(table.pk);
        return value == null ? "" : value.toString();
    }

    // ---------------------------------------------------------------- the sync

    /**
     * Runs one sync with the server.
     */
    public Outcome sync() throws IOException {
        List<String> commands = new ArrayList<>();
        sessionId = null;
        String response = post(syncUrl, initialRequest().toString());
        while (true) {
            List<Map<String, String>> messages = parseMessages(response);
            if (messages.isEmpty()) {
                return new Outcome(false, "The server answered with no command: " + response, commands);
            }
            Map<String, String> first = messages.get(0);
            String command = first.getOrDefault("$command", "");
            commands.add(command);
            if (first.containsKey("$sessionId")) {
                sessionId = first.get("$sessionId");
            }
            if (first.containsKey("$databaseId")) {
                state.databaseId = first.get("$databaseId");
            }
            String sequence = first.get("$sequence");
            long start = System.currentTimeMillis();
            String reply;
            switch (command) {
                case "syncComplete" -> {
                    state.lastSuccessfulSync = first.get("$lastSuccessfulSync");
                    if (first.containsKey("$lastSyncWrite")) {
                        state.lastSyncWrite = first.get("$lastSyncWrite");
                    }
                    return new Outcome(true, first.getOrDefault("$message", ""), commands);
                }
                case "error" -> {
                    return new Outcome(false, first.getOrDefault("$errorMessage", "Unknown error"), commands);
                }
                case "wait" -> reply = "";
                case "tableCatalog" -> reply = tableCatalog(first);
                case "tableCounts" -> reply = tableCounts(first);
                case "getModifications", "getRecords" -> reply = records(first, command.equals("getRecords"));
                case "insert", "update" -> reply = write(messages, command.equals("insert"));
                case "delete" -> reply = deleteRecords(messages);
                case "deleteAll" -> reply = deleteAll(first);
                case "authenticate" -> {
                    ObjectNode node = MAPPER.createObjectNode();
                    if (first.containsKey("$username")) {
                        node.put("username", state.username);
                    }
                    reply = node.put("password", state.password).toString();
                }
                case "pause" -> {
                    sleep(Long.parseLong(first.getOrDefault("$pauseSeconds", "0")) * 1000);
                    reply = "";
                }
                case "resolveConflicts" -> reply = resolveConflicts(first);
                default -> {
                    return new Outcome(false, "The device does not know the command '" + command + "'", commands);
                }
            }
            String url = syncUrl + "?sessionId=" + encode(sessionId) + "&sequence=" + encode(sequence);
            response = post(url, reply, System.currentTimeMillis() - start);
        }
    }

    private ObjectNode initialRequest() {
        long now = System.currentTimeMillis();
        ObjectNode request = MAPPER.createObjectNode();
        request.put("version", "6.2");
        request.put("clientName", state.clientName);
        request.put("machineName", state.clientName);
        request.put("configurationName", configurationName);
        request.put("deviceId", state.deviceId);
        request.put("databaseId", state.databaseId);
        request.put("lastSuccessfulSync", state.lastSuccessfulSync);
        request.put("lastSyncWrite", state.lastSyncWrite);
        request.put("syncStartId", UUID.randomUUID().toString());
        request.put("platform", "3");
        request.put("applicationVersion", "Go_21.0.1");
        request.put("fmVersion", 21);
        request.put("formatTime", "2001-02-03 20:30:40");
        request.put("numericFormat", ".");
        request.put("clientTime", String.valueOf(fmTimestamp(now)));
        request.put("clientTimeUTC", String.valueOf(now + FM_EPOCH_OFFSET_MILLIS));
        request.put("username", state.username);
        request.put("accountname", state.username);
        request.put("usertoken", "");
        request.put("dbDownloadDate", "");
        request.put("msRecordCreationDate", "");
        return request;
    }

    private String post(String url, String body) throws IOException {
        return post(url, body, 0);
    }

    /**
     * POSTs, and repeats a request whose answer was lost on the way, as the worker script does.
     */
    private String post(String url, String body, long processingMillis) throws IOException {
        IOException failure = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(10))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("x-requeststamp", String.valueOf(System.currentTimeMillis()))
                .header("x-mstime", String.valueOf(processingMillis))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
            try {
                HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                return response.body();
            } catch (IOException e) {
                failure = e;
                sleep(1000L * attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted", e);
            }
        }
        throw failure;
    }

    // ---------------------------------------------------------------- the commands

    private String tableCatalog(Map<String, String> command) {
        ObjectNode result = MAPPER.createObjectNode();
        for (String name : command.getOrDefault("$tables", "").split("\r")) {
            Table table = state.tables.get(name);
            ObjectNode node = result.putObject(name);
            if (table == null) {
                node.put("error", 105); // layout is missing
                continue;
            }
            node.put("tableOccurrence", name);
            node.put("pk1", table.pk);
            putIfNotNull(node, "modStamp", table.fieldWithAutoEnter("modificationTimestamp"));
            putIfNotNull(node, "creationStamp", table.fieldWithAutoEnter("creationTimestamp"));
            ArrayNode fields = node.putArray("fields");
            for (Field field : table.fields) {
                ObjectNode f = fields.addObject();
                f.put("name", field.name);
                f.put("type", field.type);
                f.put("kind", "standard");
                f.put("autoEnter", field.autoEnter);
                f.put("onLayout", true);
            }
        }
        return result.toString();
    }

    private static void putIfNotNull(ObjectNode node, String key, String value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    private synchronized String tableCounts(Map<String, String> command) {
        ObjectNode result = MAPPER.createObjectNode();
        int count = Integer.parseInt(command.getOrDefault("$tableCount", "0"));
        for (int n = 1; n <= count; n++) {
            String name = command.get("$tables[" + n + "]");
            Table table = state.tables.get(name);
            if (table == null) {
                continue;
            }
            long since = sinceMillis(command.get("$since[" + n + "]"));
            ObjectNode counts = result.putObject(name);
            counts.put("totalRecordCount", table.records.size());
            counts.put("allObjectUnfilteredCount", table.records.size());
            counts.put("allObjectCount", table.records.size());
            counts.put("modifiedCount", table.records.stream().filter(row -> row.modified >= since).count());
        }
        return result.toString();
    }

    private long sinceMillis(String fmSeconds) {
        if (fmSeconds == null || fmSeconds.isEmpty() || new BigDecimal(fmSeconds).signum() < 0) {
            return Long.MIN_VALUE;
        }
        long localMillis = new BigDecimal(fmSeconds).multiply(BigDecimal.valueOf(1000)).longValue() - FM_EPOCH_OFFSET_MILLIS;
        return localMillis - timeZone.getOffset(localMillis);
    }

    private synchronized String records(Map<String, String> command, boolean byId) {
        Table table = state.tables.get(command.get("$table"));
        ObjectNode result = MAPPER.createObjectNode();
        if (table == null) {
            return result.put("error", 105).toString();
        }
        List<String> fields = new ArrayList<>();
        int fieldCount = Integer.parseInt(command.getOrDefault("$fieldCount", "0"));
        for (int n = 1; n <= fieldCount; n++) {
            fields.add(command.get("$field[" + n + "]"));
        }
        boolean includeData = "1".equals(command.get("$includeData"));
        long since = sinceMillis(command.get("$since"));
        int limit = Integer.parseInt(command.getOrDefault("$limit", "0"));
        List<String> ids = byId ? List.of(command.getOrDefault("$ids", "").split("\r")) : null;
        result.put("totalRecordCount", table.records.size());
        result.put("allObjectUnfilteredCount", table.records.size());
        result.put("allObjectCount", table.records.size());
        ArrayNode records = result.putArray("records");
        for (Row row : table.records) {
            String id = idOf(table, row);
            if (byId ? !ids.contains(id) : row.modified < since) {
                continue;
            }
            if (limit > 0 && records.size() >= limit) {
                break;
            }
            ObjectNode record = records.addObject();
            record.put("id", id);
            record.put("recid", row.recid);
            record.put("modcount", row.modcount);
            record.put("mod", fmTimestamp(row.modified));
            record.put("created", fmTimestamp(row.created));
            if (includeData) {
                ArrayNode data = record.putArray("data");
                for (String name : fields) {
                    data.add(valueForServer(table, row, name));
                }
            }
        }
        return result.toString();
    }

    private JsonNode valueForServer(Table table, Row row, String name) {
        Field field = table.field(name);
        if (field != null && "modificationTimestamp".equals(field.autoEnter)) {
            return MAPPER.getNodeFactory().textNode(formatTimestamp(row.modified));
        }
        if (field != null && "creationTimestamp".equals(field.autoEnter)) {
            return MAPPER.getNodeFactory().textNode(formatTimestamp(row.created));
        }
        Object value = row.values.get(name);
        if (value instanceof Map<?, ?> container) {
            ObjectNode node = MAPPER.createObjectNode();
            node.put("filename", String.valueOf(container.get("filename")));
            node.put("base64", String.valueOf(container.get("base64")));
            return node;
        }
        return MAPPER.getNodeFactory().textNode(value == null ? "" : value.toString());
    }

    private synchronized String write(List<Map<String, String>> messages, boolean insert) throws IOException {
        Table table = state.tables.get(messages.get(0).get("$table"));
        ObjectNode result = MAPPER.createObjectNode();
        result.put("didServerChange", 0);
        ArrayNode rows = result.putArray("rows");
        for (Map<String, String> record : messages.subList(1, messages.size())) {
            ObjectNode response = rows.addObject();
            response.put("syncId", Long.parseLong(record.getOrDefault("$syncId", "0")));
            if (table == null) {
                response.put("recordError", 105);
                continue;
            }
            Row row;
            if (insert) {
                row = newRow(table, record.get("$newId"));
                row.modcount = 0;
            } else {
                String id = record.get("$id");
                response.put("oldKey", id);
                row = find(messages.get(0).get("$table"), id);
                if (row == null) {
                    response.put("recordError", 101); // record is missing
                    continue;
                }
            }
            StringBuilder fieldErrors = new StringBuilder();
            int fieldCount = Integer.parseInt(record.getOrDefault("$fieldCount", "0"));
            for (int n = 1; n <= fieldCount; n++) {
                String name = record.get("$f[" + n + "]");
                Field field = table.field(name);
                if (field == null) {
                    fieldErrors.append(fieldErrors.length() == 0 ? "" : ",").append(n).append("~102");
                    continue;
                }
                if (field.autoEnter.endsWith("Timestamp") || (field.name.equals(table.pk) && !insert)) {
                    continue;
                }
                if ("container".equals(field.type)) {
                    String hosts = record.get("$v_h[" + n + "]");
                    if (hosts == null) {
                        row.values.put(name, record.getOrDefault("$v[" + n + "]", ""));
                    } else {
                        try {
                            row.values.put(name, download(hosts, record.get("$v_p[" + n + "]")));
                        } catch (IOException e) {
                            fieldErrors.append(fieldErrors.length() == 0 ? "" : ",").append(n).append("~1631~").append(e.getMessage());
                        }
                    }
                } else {
                    row.values.put(name, record.getOrDefault("$v[" + n + "]", ""));
                }
            }
            row.modcount++;
            row.modified = System.currentTimeMillis();
            if (insert) {
                response.put("newKey", idOf(table, row));
                response.put("creationStamp", String.valueOf(fmTimestamp(row.created)));
            }
            response.put("etag", String.valueOf(row.modcount));
            response.put("recid", String.valueOf(row.recid));
            if (fieldErrors.length() > 0) {
                response.put("fieldErrors", fieldErrors.toString());
            }
        }
        return result.toString();
    }

    /**
     * Fetches container data from the first of the server's hosts that answers.
     */
    private Map<String, String> download(String hosts, String path) throws IOException {
        IOException failure = new IOException("No host to download " + path + " from");
        for (String host : hosts.split("\r")) {
            if (host.isEmpty()) {
                continue;
            }
            String url = host + path + "?sessionId=" + encode(sessionId);
            try {
                HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
                if (response.statusCode() != 200) {
                    failure = new IOException("HTTP " + response.statusCode() + " from " + url);
                    continue;
                }
                String filename = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
                Map<String, String> container = new LinkedHashMap<>();
                container.put("filename", filename);
                container.put("base64", Base64.getEncoder().encodeToString(response.body()));
                return container;
            } catch (IOException e) {
                failure = e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted", e);
            }
        }
        throw failure;
    }

    private synchronized String deleteRecords(List<Map<String, String>> messages) {
        String tableName = messages.get(0).get("$table");
        ArrayNode result = MAPPER.createArrayNode();
        for (Map<String, String> record : messages.subList(1, messages.size())) {
            ObjectNode response = result.addObject();
            response.put("oldKey", record.get("$id"));
            response.put("syncId", Long.parseLong(record.getOrDefault("$syncId", "0")));
            if (state.tables.containsKey(tableName)) {
                delete(tableName, record.get("$id")); // a record that is gone already counts as deleted
            } else {
                response.put("recordError", 105);
            }
        }
        return result.toString();
    }

    private synchronized String deleteAll(Map<String, String> command) {
        Table table = state.tables.get(command.get("$table"));
        int count = table == null ? 0 : table.records.size();
        if (table != null) {
            table.records.clear();
        }
        return MAPPER.createObjectNode().put("deleted", count).toString();
    }

    /**
     * Opens the conflict page, picks the winners as the state says, and submits the page's form.
     */
    private String resolveConflicts(Map<String, String> command) throws IOException {
        String pageUrl = command.get("$url");
        String page;
        try {
            page = http.send(HttpRequest.newBuilder(URI.create(pageUrl)).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        Matcher payloadMatcher = Pattern.compile("var payload = (\\{.*?\\});\\n").matcher(page);
        Matcher idMatcher = Pattern.compile("data-database-id=\"([^\"]*)\"").matcher(page);
        if (!payloadMatcher.find() || !idMatcher.find()) {
            throw new IOException("The conflict page at " + pageUrl + " has no conflicts in it");
        }
        JsonNode payload = MAPPER.readTree(payloadMatcher.group(1));
        ObjectNode choices = MAPPER.createObjectNode();
        for (JsonNode table : payload.path("conflictNodes")) {
            for (JsonNode conflict : table.path("conflicts")) {
                String dir = state.conflictChoice;
                if ("newest".equals(dir)) {
                    JsonNode mine = conflict.path("events").path("db0");
                    JsonNode theirs = conflict.path("events").path("hub");
                    long mineTime = mine.size() == 0 ? 0 : mine.get(mine.size() - 1).asLong();
                    long theirTime = theirs.size() == 0 ? 0 : theirs.get(theirs.size() - 1).asLong();
                    dir = mineTime > theirTime ? "db0" : "hub";
                }
                ObjectNode choice = choices.putObject(conflict.path("syncId").asText());
                choice.put("winningClientId", dir);
                choice.putArray("resolvedFields");
            }
        }
        String databaseId = idMatcher.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        String formUrl = pageUrl.substring(0, pageUrl.indexOf('?')) + "?action=resolveConflicts&databaseId=" + encode(databaseId);
        try {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(formUrl)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(choices.toString(), StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("The conflict page refused the choices: HTTP " + response.statusCode() + " " + response.body());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        return MAPPER.createObjectNode().put("autoResolve", 0).toString();
    }

    // ---------------------------------------------------------------- FileMaker's Let() and its times

    /**
     * Reads the commands of an answer: {@code Let([$key=value;...];True)} expressions, one per line, each followed by
     * {@code $additionalContentLength} characters if it says so. String values are FileMaker text literals, in which
     * {@code ¶} is a line break.
     */
    static List<Map<String, String>> parseMessages(String text) {
        List<Map<String, String>> result = new ArrayList<>();
        int pos = 0;
        while (true) {
            int start = text.indexOf("Let([", pos);
            if (start < 0) {
                return result;
            }
            Map<String, String> values = new LinkedHashMap<>();
            pos = start + 5;
            while (pos < text.length() && !text.startsWith("];True)", pos)) {
                int equals = text.indexOf('=', pos);
                String key = text.substring(pos, equals);
                pos = equals + 1;
                StringBuilder value = new StringBuilder();
                if (text.charAt(pos) == '"') {
                    pos++;
                    while (text.charAt(pos) != '"') {
                        char c = text.charAt(pos);
                        if (c == '\\') {
                            value.append(text.charAt(pos + 1));
                            pos += 2;
                        } else {
                            value.append(c == '\u00B6' ? '\r' : c);
                            pos++;
                        }
                    }
                    pos++;
                } else {
                    while (text.charAt(pos) != ';' && !text.startsWith("];True)", pos)) {
                        value.append(text.charAt(pos++));
                    }
                }
                values.put(key, value.toString());
                if (text.charAt(pos) == ';') {
                    pos++;
                }
            }
            pos += "];True)".length();
            int extra = Integer.parseInt(values.getOrDefault("$additionalContentLength", "0"));
            if (extra > 0) {
                values.put("additionalContent", text.substring(pos + 1, pos + 1 + extra));
                pos += 1 + extra;
            }
            result.add(values);
        }
    }

    /** A time as a FileMaker timestamp number: seconds since 0001-01-01 in the device's local time. */
    long fmTimestamp(long millis) {
        return (millis + timeZone.getOffset(millis) + FM_EPOCH_OFFSET_MILLIS) / 1000L;
    }

    private String formatTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
