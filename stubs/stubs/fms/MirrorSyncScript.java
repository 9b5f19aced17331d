package stubs.fms;

import static stubs.fms.FileMakerServerStub.MAPPER;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.fms.HostedDatabase.Field;
import stubs.fms.HostedDatabase.FieldType;
import stubs.fms.HostedDatabase.Record;
import stubs.fms.HostedDatabase.Table;

/**
 * Part of the stand-in for FileMaker Server (see {@link FileMakerServerStub}): the "MirrorSync" script of a file synced
 * by a configuration from before version 6, which the web app runs through the Data API on the MirrorSync layout;
 * {@link #install} puts it into a hosted file. Each line of its parameter is a {@code Let([...];True)}; the first names
 * the command, for the layout {@code $table}, whose key is the field {@code $pk1} and whose modification and creation
 * times are the fields {@code $modstamp} and {@code $creationstamp}:
 * <ul>
 * <li>{@code initialRequest}: the script's version, the FileMaker version, how the file writes a timestamp, and for
 * each layout its record count, the time of its latest change and its fields.</li>
 * <li>{@code getModifications} (records changed since {@code $since}, a FileMaker timestamp number, or all for -1) and
 * {@code getRecords} (the keys {@code $ids}): the records, with their values in the order of the layout's fields if
 * {@code $includeData}; a container as its file name and Base64 data on two lines.</li>
 * <li>{@code insert} and {@code update}: the records on the following lines ({@code $newId} or {@code $id},
 * {@code $syncId}, {@code $f[n]} and {@code $v[n]} for each field); container data is fetched from the web app's
 * {@code /binaryTransfer}. {@code delete}: the records {@code $id} on the following lines. Each answers one result a
 * record. {@code deleteAll} deletes every record of the layout.</li>
 * </ul>
 */
public final class MirrorSyncScript implements ScriptHandler {
    public static final String SCRIPT_NAME = "MirrorSync";
    /** The version of the script, which it reports to the web app. */
    static final String VERSION = "1.5";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Adds the script to a file, and the MirrorSync layout it is run on if the file has none.
     */
    public static HostedDatabase install(HostedDatabase db) {
        if (db.layoutTable(WorkerScript.LAYOUT) == null) {
            db.addTable(WorkerScript.LAYOUT);
            db.addLayout(WorkerScript.LAYOUT, WorkerScript.LAYOUT);
        }
        return db.addScript(SCRIPT_NAME, new MirrorSyncScript());
    }

    @Override
    public String run(ScriptContext context) throws ScriptError {
        List<Map<String, String>> lines = new ArrayList<>();
        for (String line : context.parameter().split("\n")) {
            lines.add(WorkerScript.parseLet(line));
        }
        Map<String, String> first = lines.get(0);
        String command = first.getOrDefault("$command", "");
        HostedDatabase db = context.database();
        if (command.equals("initialRequest")) {
            return initialRequest(db);
        }
        Table table = db.layoutTable(first.getOrDefault("$table", ""));
        if (table == null) {
            throw new ScriptError(105, "Layout is missing: " + first.get("$table"));
        }
        return switch (command) {
            case "getModifications", "getRecords" -> records(db, table, first, command.equals("getRecords"));
            case "insert", "update" -> write(db, table, first, lines.subList(1, lines.size()), command.equals("insert"));
            case "delete" -> delete(table, first.get("$pk1"), lines.subList(1, lines.size()));
            case "deleteAll" -> {
                int deleted = 0;
                for (Record record : table.records()) {
                    deleted += table.delete(record.recordId()) ? 1 : 0;
                }
                yield MAPPER.createObjectNode().put("deleted", deleted).toString();
            }
            default -> throw new ScriptError(5, "Command is invalid: " + command);
        };
    }

    private static String initialRequest(HostedDatabase db) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("version", VERSION);
        result.put("clientName", db.getName() + " on FileMaker Server");
        result.put("applicationVersion", "FileMaker Data API Engine " + FileMakerServerStub.VERSION);
        result.put("fmVersion", Integer.parseInt(FileMakerServerStub.VERSION.substring(0, FileMakerServerStub.VERSION.indexOf('.'))));
        // formatTime is fixed here, whereas a FileMaker file writes a timestamp in the date and
        // time format of its own locale, so the web app always sees month, day, year and a 24-hour
        // time.
        result.put("formatTime", "02/03/2001 20:30:40");
        ObjectNode tables = result.putObject("tables");
        for (String layout : db.layoutNames()) {
            Table table = db.layoutTable(layout);
            ObjectNode properties = tables.putObject(layout);
            properties.put("count", table.size()).put("totalDbCount", table.size());
            long latest = -1;
            for (Record record : table.records()) {
                for (Field field : table.fields()) {
                    if (field.autoEnter() == HostedDatabase.AutoEnter.MODIFICATION_TIMESTAMP) {
                        latest = Math.max(latest, HostedDatabase.parseTimestamp(record.values().get(field.name())));
                    }
                }
            }
            properties.put("modTime", latest == -1 ? "" : String.valueOf(WorkerScript.fmTimestamp(latest)));
            ArrayNode cols = properties.putArray("cols");
            table.fields().forEach(field -> cols.add(field.name()));
        }
        return result.toString();
    }

    private static String records(HostedDatabase db, Table table, Map<String, String> command, boolean byId) {
        String pk = command.get("$pk1");
        long since = Long.parseLong(command.getOrDefault("$since", "-1"));
        List<String> ids = byId ? List.of(command.getOrDefault("$ids", "").split("\r")) : null;
        ObjectNode result = MAPPER.createObjectNode();
        result.put("count", table.size()).put("totalCount", table.size());
        ArrayNode records = result.putArray("records");
        for (Record record : table.records()) {
            long modified = fmTimestamp(record, command.get("$modstamp"));
            if (byId ? !ids.contains(record.values().get(pk)) : since != -1 && modified < since) {
                continue;
            }
            ObjectNode each = records.addObject().put("id", record.values().get(pk)).put("recid", record.recordId()).put("modcount", record.modId());
            each.put("mod", modified).put("created", fmTimestamp(record, command.get("$creationstamp")));
            if ("1".equals(command.get("$includeData"))) {
                ArrayNode data = each.putArray("data");
                for (Field field : table.fields()) {
                    String value = record.values().getOrDefault(field.name(), "");
                    HostedDatabase.Container container = field.type() == FieldType.CONTAINER ? db.container(value) : null;
                    data.add(container == null ? value : container.filename() + "\r" + Base64.getEncoder().encodeToString(container.data()));
                }
            }
        }
        return result.toString();
    }

    /** The FileMaker timestamp number of a record's field, or -1 if it has none. */
    private static long fmTimestamp(Record record, String field) {
        long millis = field == null ? -1 : HostedDatabase.parseTimestamp(record.values().get(field));
        return millis == -1 ? -1 : WorkerScript.fmTimestamp(millis);
    }

    private static String write(HostedDatabase db, Table table, Map<String, String> command, List<Map<String, String>> lines, boolean insert) {
        String pk = command.get("$pk1");
        ArrayNode result = MAPPER.createArrayNode();
        for (Map<String, String> line : lines) {
            ObjectNode response = result.addObject().put("syncId", Long.parseLong(line.getOrDefault("$syncId", "0")));
            Map<String, String> values = new LinkedHashMap<>();
            Map<Field, HostedDatabase.Container> containers = new LinkedHashMap<>();
            List<String> fieldErrors = new ArrayList<>();
            for (int n = 1; n <= Integer.parseInt(line.getOrDefault("$fieldCount", "0")); n++) {
                Field field = table.field(line.getOrDefault("$f[" + n + "]", ""));
                if (field == null || field.global()) {
                    fieldErrors.add(n + "~102"); // field is missing
                } else if (field.type() != FieldType.CONTAINER) {
                    values.put(field.name(), line.getOrDefault("$v[" + n + "]", ""));
                } else if (line.containsKey("$v_h[" + n + "]")) {
                    try {
                        containers.put(field, download(line.get("$v_h[" + n + "]"), line.get("$v_p[" + n + "]"), command.get("$sessionId")));
                    } catch (IOException e) {
                        fieldErrors.add(n + "~1631~" + e.getMessage()); // the connection failed
                    }
                } else {
                    containers.put(field, null);
                }
            }
            Record record;
            if (insert) {
                if (line.containsKey("$newId")) {
                    values.put(pk, line.get("$newId"));
                }
                record = table.create(values);
            } else {
                response.put("oldKey", line.get("$id"));
                record = find(table, pk, line.get("$id"));
                record = record == null ? null : table.edit(record.recordId(), values);
            }
            if (record == null) {
                response.put("recordError", 101); // record is missing
                continue;
            }
            for (Map.Entry<Field, HostedDatabase.Container> container : containers.entrySet()) {
                record = table.putContainer(record.recordId(), container.getKey(), container.getValue());
            }
            if (insert) {
                response.put("newKey", record.values().get(pk)).put("creationStamp", String.valueOf(fmTimestamp(record, command.get("$creationstamp"))));
            }
            response.put("etag", String.valueOf(record.modId())).put("recid", String.valueOf(record.recordId()));
            if (!fieldErrors.isEmpty()) {
                response.put("fieldErrors", String.join(",", fieldErrors));
            }
        }
        return result.toString();
    }

    /** Fetches container data from the first of the web app's hosts that has it. */
    private static HostedDatabase.Container download(String hosts, String path, String sessionId) throws IOException {
        IOException failure = new IOException("No host to download " + path + " from");
        for (String host : hosts.split("\r")) {
            String url = host + path + "?sessionId=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8);
            try {
                HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                if (response.statusCode() != 200) {
                    failure = new IOException("HTTP " + response.statusCode() + " from " + url);
                    continue;
                }
                String filename = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
                String type = URLConnection.guessContentTypeFromName(filename);
                return new HostedDatabase.Container(response.body(), filename, type == null ? "application/octet-stream" : type);
            } catch (IOException | IllegalArgumentException e) {
                failure = new IOException(e.getMessage(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted", e);
            }
        }
        throw failure;
    }

    private static Record find(Table table, String pk, String id) {
        for (Record record : table.records()) {
            if (id != null && id.equals(record.values().get(pk))) {
                return record;
            }
        }
        return null;
    }

    private static String delete(Table table, String pk, List<Map<String, String>> lines) {
        ArrayNode result = MAPPER.createArrayNode();
        for (Map<String, String> line : lines) {
            ObjectNode response = result.addObject().put("syncId", Long.parseLong(line.getOrDefault("$syncId", "0"))).put("oldKey", line.get("$id"));
            Record record = find(table, pk, line.get("$id"));
            if (record == null || !table.delete(record.recordId())) {
                response.put("recordError", 101); // record is missing
            }
        }
        return result.toString();
    }
}
