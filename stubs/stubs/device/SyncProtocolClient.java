/*
 * sync drives the whole conversation. It posts the subclass's initial request to the first URL
 * that answers and then loops: it parses each answer with parseMessages, records the command name,
 * keeps the session id and database id it carries, and dispatches to a handler that turns the
 * subclass's layouts and records into a JSON reply. Each reply goes back to the URL that took the
 * initial request, tagged with the session id and that command's sequence number, and post tries
 * each send up to three times. Handlers learn whether a layout exists only through layout(), and
 * most of them answer error 105 when it returns null. Times go to the server as whole seconds from
 * fmTimestamp, and the server's since values are turned back into milliseconds by sinceMillis.
 */
package stubs.device;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-ins for the FileMaker side of the web app's v6 client protocol ({@code /<context>/v6/sync}): the
 * client's part of the conversation, which a FileMaker Pro/Go device ({@link FileMakerDevice}) and the worker script
 * of the FileMaker Server stand-in ({@code stubs.fms.WorkerScript}) both play, each over the records it holds. It
 * sends the initial request, runs the {@code Let([...];True)} commands the server answers with (tableCatalog,
 * tableCounts, getModifications, getRecords, insert, update, delete, deleteAll, pause, wait, and what a subclass
 * adds in {@link #otherCommand}), and posts their results back with the sequence number it got, until
 * {@code syncComplete} or {@code error}. Container values the server sends are fetched from {@code /binaryTransfer}.
 * A subclass gives the initial request and reads and writes its records through the abstract methods.
 */
public abstract class SyncProtocolClient {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Milliseconds from 0001-01-01 to 1970-01-01, both UTC; FileMaker counts its timestamps from the former. */
    public static final long FM_EPOCH_OFFSET_MILLIS = 62135596800000L;

    /**
     * A field of a layout. type: text, number, date, time, timestamp or container; autoEnter: none, uuid, serial,
     * creationTimestamp or modificationTimestamp; kind: standard or global.
     */
    public record FieldInfo(String name, String type, String autoEnter, String kind) {
    }

    /** A layout: its table occurrence, the field of its primary key, and its fields. */
    public record LayoutInfo(String tableOccurrence, String pk, List<FieldInfo> fields) {
        FieldInfo field(String name) {
            for (FieldInfo field : fields) {
                if (field.name().equals(name)) {
                    return field;
                }
            }
            return null;
        }

        String fieldWithAutoEnter(String autoEnter) {
            for (FieldInfo field : fields) {
                if (autoEnter.equals(field.autoEnter())) {
                    return field.name();
                }
            }
            return null;
        }
    }

    /**
     * A record as the client reads it: its primary key, internal record id, modification count, times of its last
     * change and its creation in milliseconds, and its values by field name (text, or for a container a map with
     * filename and base64).
     */
    public record RecordInfo(String id, long recid, long modcount, long modified, long created, Map<String, ?> values) {
    }

    /** How a sync ended. */
    public record Outcome(boolean success, String message, List<String> commands) {
    }

    private final List<String> syncUrls;
    /** The URL of the sync servlet that answered the initial request. */
    private String syncUrl;
    protected final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    protected final TimeZone timeZone = TimeZone.getDefault();
    protected String sessionId;

    /**
     * @param syncUrls the URLs of the sync servlet, tried in this order for the initial request
     */
    protected SyncProtocolClient(List<String> syncUrls) {
        this.syncUrls = syncUrls;
    }

    // ---------------------------------------------------------------- what a subclass gives

    /** The initial request: the client, its database and the state of its last sync. */
    protected abstract ObjectNode initialRequest();

    /** @return the layout, or null when there is no such layout */
    protected abstract LayoutInfo layout(String name);

    protected abstract List<RecordInfo> records(String layout);

    /**
     * Creates a record with the values, and with newId as its primary key unless that is null.
     */
    protected abstract RecordInfo insertRecord(String layout, String newId, Map<String, Object> values);

    /** @return the changed record, or null when there is no record with that key */
    protected abstract RecordInfo updateRecord(String layout, String id, Map<String, Object> values);

    /** @return false when there was no such record */
    protected abstract boolean deleteRecord(String layout, String id);

    /** @return how many records were deleted */
    protected abstract int deleteAllRecords(String layout);

    /** The server issued (or repeated) the id of this client's database. */
    protected void databaseIdReceived(String databaseId) {
    }

    /** The sync ended well; the command carries $lastSuccessfulSync, $lastSyncWrite, $databaseVersion and $message. */
    protected void syncCompleted(Map<String, String> command) {
    }

    /** The sync ended with the error. */
    protected void syncFailed(String message) {
    }

    /**
     * Runs a command this class does not know.
     *
     * @return the reply, or null if the subclass does not know it either
     */
    protected String otherCommand(String command, Map<String, String> first, List<Map<String, String>> messages) throws IOException {
        return null;
    }

    // ---------------------------------------------------------------- the sync

    /**
     * Runs one sync with the server.
     */
    public Outcome sync() throws IOException {
        List<String> commands = new ArrayList<>();
        sessionId = null;
        String response = postInitialRequest(initialRequest().toString());
        while (true) {
            List<Map<String, String>> messages = parseMessages(response);
            if (messages.isEmpty()) {
                syncFailed("The server answered with no command: " + response);
                return new Outcome(false, "The server answered with no command: " + response, commands);
            }
            Map<String, String> first = messages.get(0);
            String command = first.getOrDefault("$command", "");
            commands.add(command);
            if (first.containsKey("$sessionId")) {
                sessionId = first.get("$sessionId");
            }
            if (first.containsKey("$databaseId")) {
                databaseIdReceived(first.get("$databaseId"));
            }
            String sequence = first.get("$sequence");
            long start = System.currentTimeMillis();
            String reply;
            switch (command) {
                case "syncComplete" -> {
                    syncCompleted(first);
                    return new Outcome(true, first.getOrDefault("$message", ""), commands);
                }
                case "error" -> {
                    String message = first.getOrDefault("$errorMessage", "Unknown error");
                    syncFailed(message);
                    return new Outcome(false, message, commands);
                }
                case "wait" -> reply = "";
                case "tableCatalog" -> reply = tableCatalog(first);
                case "tableCounts" -> reply = tableCounts(first);
                case "getModifications", "getRecords" -> reply = records(first, command.equals("getRecords"));
                case "insert", "update" -> reply = write(messages, command.equals("insert"));
                case "delete" -> reply = deleteRecords(messages);
                case "deleteAll" -> reply = JSON.createObjectNode().put("deleted", layout(first.get("$table")) == null ? 0 : deleteAllRecords(first.get("$table"))).toString();
                case "pause" -> {
                    sleep(Long.parseLong(first.getOrDefault("$pauseSeconds", "0")) * 1000);
                    reply = "";
                }
                default -> {
                    reply = otherCommand(command, first, messages);
                    if (reply == null) {
                        String message = "The client does not know the command '" + command + "'";
                        syncFailed(message);
                        return new Outcome(false, message, commands);
                    }
                }
            }
            String url = syncUrl + "?sessionId=" + encode(sessionId) + "&sequence=" + encode(sequence);
            response = post(url, reply, System.currentTimeMillis() - start);
        }
    }

    /**
     * Sends the initial request to the first of the URLs that answers.
     */
    private String postInitialRequest(String body) throws IOException {
        IOException failure = new IOException("No URL of the sync server is known");
        for (String url : syncUrls) {
            try {
                String response = post(url, body, 0);
                syncUrl = url;
                return response;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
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

    /**
     * The description of a layout, as the tableCatalog command gives it for each of its tables.
     */
    public static ObjectNode catalogEntry(LayoutInfo layout) {
        ObjectNode node = JSON.createObjectNode();
        node.put("tableOccurrence", layout.tableOccurrence());
        node.put("pk1", layout.pk());
        putIfNotNull(node, "modStamp", layout.fieldWithAutoEnter("modificationTimestamp"));
        putIfNotNull(node, "creationStamp", layout.fieldWithAutoEnter("creationTimestamp"));
        ArrayNode fields = node.putArray("fields");
        for (FieldInfo field : layout.fields()) {
            ObjectNode f = fields.addObject();
            f.put("name", field.name());
            f.put("type", field.type());
            f.put("kind", field.kind());
            f.put("autoEnter", field.autoEnter());
            f.put("onLayout", true);
        }
        return node;
    }

    private String tableCatalog(Map<String, String> command) {
        ObjectNode result = JSON.createObjectNode();
        for (String name : command.getOrDefault("$tables", "").split("\r")) {
            LayoutInfo layout = layout(name);
            if (layout == null) {
                result.putObject(name).put("error", 105); // layout is missing
            } else {
                result.set(name, catalogEntry(layout));
            }
        }
        return result.toString();
    }

    private static void putIfNotNull(ObjectNode node, String key, String value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    private String tableCounts(Map<String, String> command) {
        ObjectNode result = JSON.createObjectNode();
        int count = Integer.parseInt(command.getOrDefault("$tableCount", "0"));
        for (int n = 1; n <= count; n++) {
            String name = command.get("$tables[" + n + "]");
            if (layout(name) == null) {
                continue;
            }
            List<RecordInfo> records = records(name);
            long since = sinceMillis(command.get("$since[" + n + "]"));
            ObjectNode counts = result.putObject(name);
            counts.put("totalRecordCount", records.size());
            counts.put("allObjectUnfilteredCount", records.size());
            counts.put("allObjectCount", records.size());
            counts.put("modifiedCount", records.stream().filter(record -> record.modified() >= since).count());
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

    private String records(Map<String, String> command, boolean byId) {
        ObjectNode result = JSON.createObjectNode();
        String name = command.get("$table");
        if (layout(name) == null) {
            return result.put("error", 105).toString();
        }
        List<RecordInfo> all = records(name);
        List<String> fields = new ArrayList<>();
        int fieldCount = Integer.parseInt(command.getOrDefault("$fieldCount", "0"));
        for (int n = 1; n <= fieldCount; n++) {
            fields.add(command.get("$field[" + n + "]"));
        }
        boolean includeData = "1".equals(command.get("$includeData"));
        long since = sinceMillis(command.get("$since"));
        int limit = Integer.parseInt(command.getOrDefault("$limit", "0"));
        List<String> ids = byId ? List.of(command.getOrDefault("$ids", "").split("\r")) : null;
        result.put("totalRecordCount", all.size());
        result.put("allObjectUnfilteredCount", all.size());
        result.put("allObjectCount", all.size());
        ArrayNode records = result.putArray("records");
        for (RecordInfo row : all) {
            if (byId ? !ids.contains(row.id()) : row.modified() < since) {
                continue;
            }
            if (limit > 0 && records.size() >= limit) {
                break;
            }
            ObjectNode record = records.addObject();
            record.put("id", row.id());
            record.put("recid", row.recid());
            record.put("modcount", row.modcount());
            record.put("mod", fmTimestamp(row.modified()));
            record.put("created", fmTimestamp(row.created()));
            if (includeData) {
                ArrayNode data = record.putArray("data");
                for (String field : fields) {
                    data.add(valueForServer(row.values().get(field)));
                }
            }
        }
        return result.toString();
    }

    private static JsonNode valueForServer(Object value) {
        if (value instanceof Map<?, ?> container) {
            ObjectNode node = JSON.createObjectNode();
            node.put("filename", String.valueOf(container.get("filename")));
            node.put("base64", String.valueOf(container.get("base64")));
            return node;
        }
        return JSON.getNodeFactory().textNode(value == null ? "" : value.toString());
    }

    private String write(List<Map<String, String>> messages, boolean insert) {
        String name = messages.get(0).get("$table");
        LayoutInfo layout = layout(name);
        ObjectNode result = JSON.createObjectNode();
        result.put("didServerChange", 0);
        ArrayNode rows = result.putArray("rows");
        for (Map<String, String> record : messages.subList(1, messages.size())) {
            ObjectNode response = rows.addObject();
            response.put("syncId", Long.parseLong(record.getOrDefault("$syncId", "0")));
            if (layout == null) {
                response.put("recordError", 105);
                continue;
            }
            String id = record.get("$id");
            if (!insert) {
                response.put("oldKey", id);
            }
            Map<String, Object> values = new LinkedHashMap<>();
            StringBuilder fieldErrors = new StringBuilder();
            int fieldCount = Integer.parseInt(record.getOrDefault("$fieldCount", "0"));
            for (int n = 1; n <= fieldCount; n++) {
                String fieldName = record.get("$f[" + n + "]");
                FieldInfo field = layout.field(fieldName);
                if (field == null) {
                    fieldErrors.append(fieldErrors.length() == 0 ? "" : ",").append(n).append("~102");
                    continue;
                }
                if (field.autoEnter().endsWith("Timestamp") || (field.name().equals(layout.pk()) && !insert)) {
                    continue;
                }
                String hosts = record.get("$v_h[" + n + "]");
                if ("container".equals(field.type()) && hosts != null) {
                    try {
                        values.put(fieldName, download(hosts, record.get("$v_p[" + n + "]")));
                    } catch (IOException e) {
                        fieldErrors.append(fieldErrors.length() == 0 ? "" : ",").append(n).append("~1631~").append(e.getMessage());
                    }
                } else {
                    values.put(fieldName, record.getOrDefault("$v[" + n + "]", ""));
                }
            }
            RecordInfo row = insert ? insertRecord(name, record.get("$newId"), values) : updateRecord(name, id, values);
            if (row == null) {
                response.put("recordError", 101); // record is missing
                continue;
            }
            if (insert) {
                response.put("newKey", row.id());
                response.put("creationStamp", String.valueOf(fmTimestamp(row.created())));
            }
            response.put("etag", String.valueOf(row.modcount()));
            response.put("recid", String.valueOf(row.recid()));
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

    private String deleteRecords(List<Map<String, String>> messages) {
        String name = messages.get(0).get("$table");
        boolean exists = layout(name) != null;
        ArrayNode result = JSON.createArrayNode();
        for (Map<String, String> record : messages.subList(1, messages.size())) {
            ObjectNode response = result.addObject();
            response.put("oldKey", record.get("$id"));
            response.put("syncId", Long.parseLong(record.getOrDefault("$syncId", "0")));
            if (exists) {
                deleteRecord(name, record.get("$id")); // a record that is gone already counts as deleted
            } else {
                response.put("recordError", 105);
            }
        }
        return result.toString();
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
                    pos = readTextLiteral(text, pos, value);
                } else {
                    // An unquoted value is copied as raw text up to the next semicolon, whereas
                    // FileMaker evaluates it as an expression, so a function call, or a semicolon
                    // inside parentheses, is not read as FileMaker would read it.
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

    /**
     * Reads the FileMaker text literal whose opening quote is at pos ({@code \"} and {@code \\} escaped, {@code ¶} a
     * line break) into value.
     *
     * @return the position after its closing quote
     */
    public static int readTextLiteral(String text, int pos, StringBuilder value) {
        pos++;
        while (pos < text.length() && text.charAt(pos) != '"') {
            char c = text.charAt(pos);
            if (c == '\\' && pos + 1 < text.length()) {
                value.append(text.charAt(pos + 1));
                pos += 2;
            } else {
                value.append(c == '\u00B6' ? '\r' : c);
                pos++;
            }
        }
        return pos + 1;
    }

    /** A time as a FileMaker timestamp number: seconds since 0001-01-01 in the client's local time. */
    protected long fmTimestamp(long millis) {
        return (millis + timeZone.getOffset(millis) + FM_EPOCH_OFFSET_MILLIS) / 1000L;
    }

    protected static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
