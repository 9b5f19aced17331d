/*
 * Keeps the device's tables in a State object, which main loads from a JSON file, changes with the
 * command-line edits, and writes back after one sync. During sync the inherited loop calls back
 * into layout, records, insertRecord, updateRecord, deleteRecord and deleteAllRecords, which are
 * synchronized and change the same tables as the local edits. It also calls databaseIdReceived and
 * syncCompleted, which store the server's ids and sync marks in State for the next initial
 * request. Timestamp fields are filled from a row's created and modified times whenever a record
 * is read, overriding any stored value. syncCompleted also keeps the key that postLog sends, so
 * postLog has a key only after a successful sync.
 */
package stubs.device;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a FileMaker Pro/Go device that syncs with the web app over the v6 client protocol
 * ({@code /<context>/v6/sync}), as the worker script in a FileMaker file on a phone would. It holds a few tables with
 * records in memory (optionally kept in a JSON file between runs) and plays the device's part: the protocol's client
 * side ({@link SyncProtocolClient}: the initial request, then tableCatalog, tableCounts, getModifications, getRecords,
 * insert, update, delete, deleteAll, pause and wait, until {@code syncComplete} or {@code error}) over these records,
 * plus the device's own commands, authenticate and resolveConflicts. Conflicts are resolved on the server's conflict
 * page by the choice in the state ({@code db0} = this device, {@code hub} = the server, {@code newest}).
 * <p>
 * Run: {@code java stubs.device.FileMakerDevice <server URL, e.g. http://localhost:8080/MirrorSync> <configuration name>
 * [state file [edit...]]}. Without a state file the device starts with a sample "Contacts" table and no records. The
 * edits are made on the device before it syncs, as its user would: {@code +Contacts:name=Ada,amount=3} inserts a record,
 * {@code ~Contacts:<id>:amount=4} changes one, {@code -Contacts:<id>} deletes one; each record and its id are printed
 * after the sync. With {@code --log=<message>} as the last argument it then plays the MirrorSyncLauncher: it sends the
 * message to the server's {@code /externalLogging} with the one-time key the sync gave it, and prints the key and the
 * answer.
 */
public class FileMakerDevice extends SyncProtocolClient {
    static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.INDENT_OUTPUT, true);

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
        /** The password token a copy downloaded from the hosted file holds; sent instead of asking for the hub's credentials. */
        public String passwordToken;
        /** How the device resolves conflicts on the conflict page: db0 (keep its own), hub or newest. */
        public String conflictChoice = "db0";
        public Map<String, Table> tables = new LinkedHashMap<>();
    }

    private final String configurationName;
    private final State state;
    /** The web app's URL, without the v6/sync servlet. */
    private final String contextUrl;
    /** The one-time key of the last sync's syncComplete, which the launcher sends its log with. */
    private String externalLoggingKey;

    /**
     * @param serverUrl the URL of the web app (its context), or of its v6/sync servlet
     */
    public FileMakerDevice(String serverUrl, String configurationName, State state) {
        super(List.of(syncUrl(serverUrl)));
        this.configurationName = configurationName;
        this.state = state;
        contextUrl = syncUrl(serverUrl).replaceFirst("/v6/sync$", "");
    }

    private static String syncUrl(String serverUrl) {
        String base = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        return base.endsWith("/v6/sync") ? base : base + "/v6/sync";
    }

    public State getState() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        String logMessage = null;
        if (args.length > 0 && args[args.length - 1].startsWith("--log=")) {
            logMessage = args[args.length - 1].substring("--log=".length());
            args = java.util.Arrays.copyOf(args, args.length - 1);
        }
        if (args.length < 2) {
            System.err.println("Usage: FileMakerDevice <server URL> <configuration name> [state file [+Table:field=value,... | ~Table:id:field=value,... | -Table:id ...]] [--log=<message>]");
            System.exit(2);
        }
        File file = args.length > 2 ? new File(args[2]) : null;
        State state = file != null && file.exists() ? MAPPER.readValue(file, State.class) : sampleState();
        FileMakerDevice device = new FileMakerDevice(args[0], args[1], state);
        for (int n = 3; n < args.length; n++) {
            device.edit(args[n]);
        }
        Outcome outcome = device.sync();
        System.out.println((outcome.success() ? "Sync finished: " : "Sync failed: ") + outcome.message().replace('\r', '\n'));
        System.out.println("Commands: " + outcome.commands());
        for (Map.Entry<String, Table> table : state.tables.entrySet()) {
            System.out.println(table.getKey() + ": " + table.getValue().records.size() + " records");
            for (Row row : table.getValue().records) {
                System.out.println("  " + idOf(table.getValue(), row) + " " + row.values);
            }
        }
        if (file != null) {
            MAPPER.writeValue(file, state);
        }
        if (logMessage != null) {
            HttpResponse<String> answer = device.postLog(logMessage);
            System.out.println("Log sent with the key " + device.externalLoggingKey + ": HTTP " + answer.statusCode() + " " + answer.body());
        }
        System.exit(outcome.success() ? 0 : 1);
    }

    /**
     * A file with one table, Contacts, and no records yet: a device whose file holds records before its first sync
     * is refused, as the server cannot tell how they match those of the hub.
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
        return state;
    }

    // ---------------------------------------------------------------- local edits, as a user of the device makes them

    /**
     * Makes an edit given on the command line: {@code +Table:field=value,...}, {@code ~Table:id:field=value,...} or
     * {@code -Table:id}.
     */
    void edit(String edit) {
        String[] parts = edit.substring(1).split(":", edit.startsWith("~") ? 3 : 2);
        Map<String, String> values = new LinkedHashMap<>();
        String assignments = parts[parts.length - 1];
        if (!edit.startsWith("-") && !assignments.isEmpty()) {
            for (String assignment : assignments.split(",")) {
                int equals = assignment.indexOf('=');
                values.put(assignment.substring(0, equals), assignment.substring(equals + 1));
            }
        }
        switch (edit.charAt(0)) {
            case '+' -> insert(parts[0], values);
            case '~' -> update(parts[0], parts[1], values);
            case '-' -> {
                if (!delete(parts[0], parts[1])) {
                    throw new IllegalArgumentException("No record '" + parts[1] + "' in " + parts[0]);
                }
            }
            default -> throw new IllegalArgumentException("An edit starts with +, ~ or -: " + edit);
        }
    }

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

    // ---------------------------------------------------------------- the sync, over these records

    @Override
    protected void databaseIdReceived(String databaseId) {
        state.databaseId = databaseId;
    }

    @Override
    protected void syncCompleted(Map<String, String> command) {
        state.lastSuccessfulSync = command.get("$lastSuccessfulSync");
        if (command.containsKey("$lastSyncWrite")) {
            state.lastSyncWrite = command.get("$lastSyncWrite");
        }
        externalLoggingKey = command.get("$externalLoggingKey");
    }

    /**
     * Plays the MirrorSyncLauncher, to which the device's script passes the key of its last sync: sends one log line to
     * the server's /externalLogging with that key, or with "NoAuthSupplied" when it got none.
     */
    public HttpResponse<String> postLog(String message) throws IOException {
        ObjectNode body = MAPPER.createObjectNode().put("logSource", "MirrorSyncLauncher on " + state.clientName).put("message", message)
            .put("loggingLevel", "info");
        HttpRequest request = HttpRequest.newBuilder(URI.create(contextUrl + "/externalLogging")).header("Content-Type", "application/json")
            .header("X-ExternalLoggingAuth", externalLoggingKey == null ? "NoAuthSupplied" : externalLoggingKey)
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    @Override
    protected String otherCommand(String command, Map<String, String> first, List<Map<String, String>> messages) throws IOException {
        switch (command) {
            case "authenticate" -> {
                ObjectNode node = MAPPER.createObjectNode();
                if (first.containsKey("$username")) {
                    node.put("username", state.username);
                }
                return node.put("password", state.password).toString();
            }
            case "resolveConflicts" -> {
                return resolveConflicts(first);
            }
            default -> {
                return null;
            }
        }
    }

    @Override
    protected ObjectNode initialRequest() {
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
        request.put("passwordToken", state.passwordToken);
        request.put("dbDownloadDate", "");
        request.put("msRecordCreationDate", "");
        return request;
    }

    @Override
    protected synchronized LayoutInfo layout(String name) {
        Table table = state.tables.get(name);
        if (table == null) {
            return null;
        }
        List<FieldInfo> fields = new ArrayList<>();
        for (Field field : table.fields) {
            fields.add(new FieldInfo(field.name, field.type, field.autoEnter, "standard"));
        }
        return new LayoutInfo(name, table.pk, fields);
    }

    @Override
    protected synchronized List<RecordInfo> records(String name) {
        Table table = table(name);
        List<RecordInfo> result = new ArrayList<>();
        for (Row row : table.records) {
            result.add(info(table, row));
        }
        return result;
    }

    /** The record as the server reads it: timestamp fields show the times of the record. */
    private RecordInfo info(Table table, Row row) {
        Map<String, Object> values = new LinkedHashMap<>(row.values);
        for (Field field : table.fields) {
            if ("modificationTimestamp".equals(field.autoEnter)) {
                values.put(field.name, formatTimestamp(row.modified));
            } else if ("creationTimestamp".equals(field.autoEnter)) {
                values.put(field.name, formatTimestamp(row.created));
            }
        }
        return new RecordInfo(idOf(table, row), row.recid, row.modcount, row.modified, row.created, values);
    }

    @Override
    protected synchronized RecordInfo insertRecord(String name, String newId, Map<String, Object> values) {
        Table table = table(name);
        Row row = newRow(table, newId);
        row.values.putAll(values);
        row.modcount = 1;
        return info(table, row);
    }

    @Override
    protected synchronized RecordInfo updateRecord(String name, String id, Map<String, Object> values) {
        Row row = find(name, id);
        if (row == null) {
            return null;
        }
        row.values.putAll(values);
        row.modcount++;
        row.modified = System.currentTimeMillis();
        return info(table(name), row);
    }

    @Override
    protected synchronized boolean deleteRecord(String name, String id) {
        return delete(name, id);
    }

    @Override
    protected synchronized int deleteAllRecords(String name) {
        Table table = table(name);
        int count = table.records.size();
        table.records.clear();
        return count;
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

    // ---------------------------------------------------------------- times

    private String formatTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }
}
