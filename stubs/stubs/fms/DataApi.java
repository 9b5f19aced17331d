/*
 * Routes each Data API call by its path segments and HTTP method. Database listing and session
 * routes come first, and every other route needs a Bearer session for the same open database.
 * Layout routes build a Request whose query options and scalar JSON body members feed the record
 * handlers. Record reads go through foundSet, which sorts, slices by one-based offset and limit,
 * and builds dataInfo, while the session's own values fill global fields on every record. Scripts
 * named in the options run around each action and write scriptResult and scriptError into the one
 * shared response.
 */
package stubs.fms;

import static stubs.fms.FileMakerServerStub.MAPPER;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.fms.FileMakerServerStub.ApiError;
import stubs.fms.FileMakerServerStub.Call;
import stubs.fms.FileMakerServerStub.Session;
import stubs.fms.HostedDatabase.Field;
import stubs.fms.HostedDatabase.FieldType;
import stubs.fms.HostedDatabase.Record;
import stubs.fms.HostedDatabase.Table;

/**
 * Part of the stand-in for FileMaker Server (see {@link FileMakerServerStub}): the Data API,
 * {@code /fmi/data/v1/...}. Sessions (Basic login, Bearer token), productInfo, databases, layouts and
 * layout metadata, scripts, records (range, single, create, edit, delete), _find, the script route,
 * container upload and globals. Scripts named by script, script.prerequest and script.presort (with
 * their .param) run before the action, after the find and after the action.
 */
final class DataApi {
    private final FileMakerServerStub server;

    DataApi(FileMakerServerStub server) {
        this.server = server;
    }

    ObjectNode handle(Call call) throws IOException {
        List<String> p = call.path.subList(2, call.path.size());
        if (p.isEmpty() || !p.get(0).equals("v1")) throw notFound();
        p = p.subList(1, p.size());
        if (p.size() == 1 && p.get(0).equals("productInfo") && call.method.equals("GET")) return productInfo();
        if (p.isEmpty() || !p.get(0).equals("databases")) throw notFound();
        if (p.size() == 1 && call.method.equals("GET")) return databaseNames(call);
        if (p.size() < 3) throw notFound();
        HostedDatabase db = server.getDatabase(p.get(1));
        String what = p.get(2);
        if (what.equals("sessions")) {
            if (p.size() == 3 && call.method.equals("POST")) return login(call, db);
            if (p.size() == 4 && call.method.equals("DELETE")) return logout(db, p.get(3));
            throw notFound();
        }
        Session session = session(call, db);
        if (what.equals("scripts") && p.size() == 3 && call.method.equals("GET")) return scripts(db);
        if (what.equals("globals") && p.size() == 3 && call.method.equals("PATCH")) return globals(call, db, session);
        if (!what.equals("layouts")) throw notFound();
        if (p.size() == 3 && call.method.equals("GET")) return layouts(db);
        String layout = p.get(3);
        Table table = db.layoutTable(layout);
        if (table == null) throw new ApiError(500, 105, "Layout is missing");
        Request r = new Request(call, db, layout, table, session);
        if (p.size() == 4 && call.method.equals("GET")) return layoutMetadata(table);
        String action = p.get(4);
        if (action.equals("records")) {
            if (p.size() == 5 && call.method.equals("GET")) return range(r);
            if (p.size() == 5 && call.method.equals("POST")) return create(r);
            if (p.size() == 6 && call.method.equals("GET")) return single(r, recordId(p.get(5)));
            if (p.size() == 6 && call.method.equals("PATCH")) return edit(r, recordId(p.get(5)));
            if (p.size() == 6 && call.method.equals("DELETE")) return delete(r, recordId(p.get(5)));
            if (p.size() == 9 && p.get(6).equals("containers") && call.method.equals("POST"))
                return upload(r, recordId(p.get(5)), p.get(7), p.get(8));
        } else if (action.equals("_find") && p.size() == 5 && call.method.equals("POST")) {
            return find(r);
        } else if (action.equals("script") && p.size() == 6 && call.method.equals("GET")) {
            return script(r, p.get(5));
        }
        throw notFound();
    }

    private static ApiError notFound() {
        return new ApiError(404, 1700, "Resource doesn't exist");
    }

    //------------------------------------------------ Sessions ------------------------------------------------------

    private ObjectNode login(Call call, HostedDatabase db) {
        if (db == null || db.getStatus() != HostedDatabase.Status.NORMAL) throw new ApiError(500, 802, "Unable to open file");
        String[] credentials = call.basicCredentials();
        if (credentials == null || !db.checkAccount(credentials[0], credentials[1]))
            throw new ApiError(401, 212, "Invalid user account or password");
        Session session = server.openSession(db, credentials[0], call);
        call.responseHeaders.put("X-FM-Data-Access-Token", session.token);
        return MAPPER.createObjectNode().put("token", session.token);
    }

    private ObjectNode logout(HostedDatabase db, String token) {
        Session session = server.session(token);
        if (session == null || session.database != db) throw invalidToken();
        server.closeSession(token);
        return MAPPER.createObjectNode();
    }

    private static ApiError invalidToken() {
        return new ApiError(401, 952, "Invalid FileMaker Data API token (*)");
    }

    private Session session(Call call, HostedDatabase db) {
        Session session = server.session(call.bearerToken());
        if (session == null || session.isAdmin() || session.database != db) throw invalidToken();
        if (db.getStatus() != HostedDatabase.Status.NORMAL) throw new ApiError(500, 802, "Unable to open file");
        return session;
    }

    //------------------------------------------------ Listings ------------------------------------------------------

    private ObjectNode productInfo() {
        ObjectNode info = MAPPER.createObjectNode();
        info.putObject("productInfo")
                .put("name", "Data API Engine (stand-in)")
                .put("version", FileMakerServerStub.VERSION)
                .put("dateFormat", "MM/dd/yyyy")
                .put("timeFormat", "HH:mm:ss")
                .put("timeStampFormat", "MM/dd/yyyy HH:mm:ss");
        return info;
    }

    /** The open files that the Basic credentials may log in to. */
    private ObjectNode databaseNames(Call call) {
        String[] credentials = call.basicCredentials();
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode list = result.putArray("databases");
        for (HostedDatabase db : server.databases())
            if (db.getStatus() == HostedDatabase.Status.NORMAL && credentials != null && db.checkAccount(credentials[0], credentials[1]))
                list.addObject().put("name", db.getName());
        if (list.isEmpty()) throw new ApiError(401, 212, "Invalid user account or password");
        return result;
    }

    private ObjectNode layouts(HostedDatabase db) {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode list = result.putArray("layouts");
        for (String name : db.layoutNames()) list.addObject().put("name", name);
        return result;
    }

    private ObjectNode scripts(HostedDatabase db) {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode list = result.putArray("scripts");
        // Every script is listed with isFolder false, unlike FileMaker Server, which also lists
        // script folders with isFolder true and nests their scripts beneath them.
        for (String name : db.scriptNames()) list.addObject().put("name", name).put("isFolder", false);
        return result;
    }

    private ObjectNode layoutMetadata(Table table) {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode fields = result.putArray("fieldMetaData");
        // Fields here come from the whole table rather than the layout, type is always normal, and
        // maxRepeat is always 1; FileMaker Server lists only the fields placed on the layout and
        // reports calculation and summary fields and repetition counts as they are defined.
        for (Field f : table.fields()) {
            String type = switch (f.type()) {
                case TIMESTAMP -> "timeStamp";
                default -> f.type().name().toLowerCase(Locale.ROOT);
            };
            fields.addObject().put("name", f.name()).put("type", "normal").put("result", type)
                    .put("global", f.global()).put("autoEnter", f.autoEnter() != HostedDatabase.AutoEnter.NONE).put("maxRepeat", 1)
                    .put("displayType", f.type() == FieldType.CONTAINER ? "container" : "editText");
        }
        // portalMetaData is always empty here, and recordJson always gives an empty portalData;
        // FileMaker Server fills both for the portals on the layout.
        result.putObject("portalMetaData");
        return result;
    }

    //------------------------------------------------ Records -------------------------------------------------------

    /** One request on a layout, with the options it gives in its query string or JSON body. */
    private static final class Request {
        final Call call;
        final HostedDatabase db;
        final String layout;
        final Table table;
        final Session session;
        final ObjectNode body;
        final Map<String, String> options = new LinkedHashMap<>();
        final ObjectNode response = MAPPER.createObjectNode();

        Request(Call call, HostedDatabase db, String layout, Table table, Session session) {
            this.call = call;
            this.db = db;
            this.layout = layout;
            this.table = table;
            this.session = session;
            String contentType = call.http.getRequestHeaders().getFirst("Content-Type");
            boolean json = !call.method.equals("GET") && !call.method.equals("DELETE") && (contentType == null || !contentType.startsWith("multipart/"));
            this.body = json ? call.json() : MAPPER.createObjectNode();
            options.putAll(call.query);
            body.fields().forEachRemaining(e -> {
                if (e.getValue().isValueNode()) options.put(e.getKey(), e.getValue().asText());
            });
        }
    }

    private static int recordId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ApiError(500, 101, "Record is missing");
        }
    }

    private ObjectNode range(Request r) {
        runScript(r, "prerequest");
        List<Record> found = r.table.records();
        return foundSet(r, found, integer(r.options.get("_offset"), 1), integer(r.options.get("_limit"), 100),
                r.options.containsKey("_sort") ? parse(r.options.get("_sort")) : null);
    }

    private ObjectNode single(Request r, int recordId) {
        runScript(r, "prerequest");
        Record record = r.table.record(recordId);
        if (record == null) throw new ApiError(500, 101, "Record is missing", r.response);
        return foundSet(r, List.of(record), 1, 1, null);
    }

    private ObjectNode find(Request r) {
        runScript(r, "prerequest");
        JsonNode query = r.body.path("query");
        List<ObjectNode> requests = new ArrayList<>();
        query.forEach(q -> {
            if (q instanceof ObjectNode object && object.size() > (object.has("omit") ? 1 : 0)) requests.add(object);
        });
        if (requests.isEmpty()) throw new ApiError(500, 400, "Find criteria are empty", r.response);
        List<Record> all = r.table.records();
        // Requests are applied in order: a find request adds its matches, an omit request removes them
        Set<Record> found = new LinkedHashSet<>(requests.get(0).path("omit").asBoolean() ? all : List.of());
        for (ObjectNode request : requests) {
            boolean omit = request.path("omit").asBoolean();
            List<Record> matching = all.stream().filter(rec -> matches(r, request, rec)).toList();
            if (omit) matching.forEach(found::remove);
            else found.addAll(matching);
        }
        List<Record> ordered = new ArrayList<>(found);
        ordered.sort(Comparator.comparingInt(Record::recordId));
        if (ordered.isEmpty()) throw new ApiError(500, 401, "No records match the request", r.response);
        return foundSet(r, ordered, integer(r.body.path("offset").asText(null), 1), integer(r.body.path("limit").asText(null), 100),
                r.body.has("sort") ? r.body.get("sort") : null);
    }

    /** Runs the pre-sort script, sorts, takes the requested slice and runs the after-action script. */
    private ObjectNode foundSet(Request r, List<Record> found, int offset, int limit, JsonNode sort) {
        runScript(r, "presort");
        List<Record> sorted = new ArrayList<>(found);
        if (sort != null) sorted.sort(sortOrder(r, sort));
        ArrayNode data = r.response.putArray("data");
        long from = Math.max(0, offset - 1L);
        for (long n = from; n < sorted.size() && n < from + limit; n++)
            data.add(recordJson(r, sorted.get((int) n)));
        r.response.putObject("dataInfo")
                .put("database", r.db.getName()).put("layout", r.layout).put("table", r.table.getName())
                .put("totalRecordCount", r.table.size()).put("foundCount", sorted.size()).put("returnedCount", data.size());
        runScript(r, "");
        return r.response;
    }

    private ObjectNode create(Request r) {
        runScript(r, "prerequest");
        Record record = r.table.create(fieldValues(r));
        r.response.put("recordId", String.valueOf(record.recordId())).put("modId", String.valueOf(record.modId()));
        runScript(r, "");
        return r.response;
    }

    private ObjectNode edit(Request r, int recordId) {
        runScript(r, "prerequest");
        Map<String, String> values = fieldValues(r);
        Record old = r.table.record(recordId);
        if (old == null) throw new ApiError(500, 101, "Record is missing", r.response);
        if (r.body.has("modId") && r.body.get("modId").asInt() != old.modId())
            throw new ApiError(500, 306, "Record modification ID does not match", r.response);
        Record record = r.table.edit(recordId, values);
        if (record == null) throw new ApiError(500, 101, "Record is missing", r.response);
        r.response.put("modId", String.valueOf(record.modId()));
        runScript(r, "");
        return r.response;
    }

    private ObjectNode delete(Request r, int recordId) {
        runScript(r, "prerequest");
        if (!r.table.delete(recordId)) throw new ApiError(500, 101, "Record is missing", r.response);
        runScript(r, "");
        return r.response;
    }

    /** The fieldData of the body, checked against the layout's fields. */
    private Map<String, String> fieldValues(Request r) {
        JsonNode fieldData = r.body.get("fieldData");
        if (!(fieldData instanceof ObjectNode)) throw new ApiError(400, 1708, "Parameter value is invalid: fieldData is missing", r.response);
        Map<String, String> values = new LinkedHashMap<>();
        fieldData.fields().forEachRemaining(e -> {
            // A repetition such as name(2) is looked up as one whole field name, so it fails here
            // with error 102, whereas FileMaker Server accepts that form in fieldData to set one
            // repetition.
            Field field = r.table.field(e.getKey());
            if (field == null) throw new ApiError(500, 102, "Field is missing", r.response);
            if (field.global() || field.type() == FieldType.CONTAINER) throw new ApiError(500, 201, "Field cannot be modified", r.response);
            values.put(field.name(), e.getValue().isNull() ? "" : e.getValue().asText());
        });
        return values;
    }

    private ObjectNode recordJson(Request r, Record record) {
        ObjectNode json = MAPPER.createObjectNode();
        ObjectNode fieldData = json.putObject("fieldData");
        for (Field f : r.table.fields()) {
            String value = f.global() ? r.session.globals.getOrDefault(f.qualifiedName(), "") : record.values().getOrDefault(f.name(), "");
            if (f.type() == FieldType.CONTAINER) {
                fieldData.put(f.name(), value.isEmpty() ? "" : r.call.baseUrl() + FileMakerServerStub.CONTAINER_PATH + value);
            } else if (f.type() == FieldType.NUMBER && isNumber(value)) {
                fieldData.put(f.name(), new BigDecimal(value));
            } else {
                fieldData.put(f.name(), value);
            }
        }
        json.putObject("portalData");
        json.put("recordId", String.valueOf(record.recordId()));
        json.put("modId", String.valueOf(record.modId()));
        return json;
    }

    //------------------------------------------------ Find and sort -------------------------------------------------

    private static final Pattern RANGE = Pattern.compile("(.+?)\\.\\.\\.(.+)");

    /** Whether a record meets every criterion of one find request. */
    private static boolean matches(Request r, ObjectNode request, Record record) {
        Iterator<Map.Entry<String, JsonNode>> it = request.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> criterion = it.next();
            if (criterion.getKey().equals("omit")) continue;
            Field field = r.table.field(criterion.getKey());
            if (field == null) throw new ApiError(500, 102, "Field is missing", r.response);
            String value = field.global() ? r.session.globals.getOrDefault(field.qualifiedName(), "") : record.values().getOrDefault(field.name(), "");
            if (!matches(criterion.getValue().asText().trim(), value)) return false;
        }
        return true;
    }

    /**
     * FileMaker's find criteria: "=" empty, "*" not empty, "==x" the whole value, "=x" whole words,
     * "&lt;", "&lt;=", "&gt;", "&gt;=" and "a...b" ranges, otherwise every word must start a word of the value.
     */
    static boolean matches(String criterion, String value) {
        // Only the operators named above are handled; other FileMaker find symbols, such as // for
        // today, ? for invalid values or ! for duplicates, fall through here to word matching
        // instead of their own meaning.
        if (criterion.equals("=")) return value.isEmpty();
        if (criterion.equals("*")) return !value.isEmpty();
        if (criterion.startsWith("==")) return value.equalsIgnoreCase(criterion.substring(2));
        if (criterion.startsWith("=")) return words(criterion.substring(1)).stream().allMatch(w -> words(value).stream().anyMatch(w::equalsIgnoreCase));
        for (String op : new String[]{">=", "<=", ">", "<"}) {
            if (criterion.startsWith(op)) {
                if (value.isEmpty()) return false;
                int c = compare(value, criterion.substring(op.length()).trim());
                return switch (op) {
                    case ">=" -> c >= 0;
                    case "<=" -> c <= 0;
                    case ">" -> c > 0;
                    default -> c < 0;
                };
            }
        }
        Matcher range = RANGE.matcher(criterion);
        if (range.matches())
            return !value.isEmpty() && compare(value, range.group(1).trim()) >= 0 && compare(value, range.group(2).trim()) <= 0;
        List<String> valueWords = words(value.toLowerCase(Locale.ROOT));
        return words(criterion.toLowerCase(Locale.ROOT)).stream().allMatch(w -> valueWords.stream().anyMatch(v -> v.startsWith(w)));
    }

    private static List<String> words(String text) {
        List<String> result = new ArrayList<>();
        for (String w : text.split("[^\\p{L}\\p{N}@._-]+")) if (!w.isEmpty()) result.add(w);
        return result;
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Numbers compare as numbers, anything else as text without regard to case. */
    private static int compare(String a, String b) {
        if (isNumber(a) && isNumber(b)) return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        return a.compareToIgnoreCase(b);
    }

    private static Comparator<Record> sortOrder(Request r, JsonNode sort) {
        Comparator<Record> result = (a, b) -> 0;
        for (JsonNode s : sort) {
            Field field = r.table.field(s.path("fieldName").asText());
            if (field == null) throw new ApiError(500, 102, "Field is missing", r.response);
            Comparator<Record> byField = (a, b) -> compare(a.values().getOrDefault(field.name(), ""), b.values().getOrDefault(field.name(), ""));
            // Any sortOrder other than descend sorts ascending, while FileMaker Server also
            // accepts a value list name there and sorts by that list's order.
            result = result.thenComparing(s.path("sortOrder").asText().equals("descend") ? byField.reversed() : byField);
        }
        return result;
    }

    private static JsonNode parse(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new ApiError(400, 1708, "Parameter value is invalid: " + json);
        }
    }

    private static int integer(String text, int defaultValue) {
        if (text == null || text.isEmpty()) return defaultValue;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, 1708, "Parameter value is invalid: " + text);
        }
    }

    //------------------------------------------------ Scripts -------------------------------------------------------

    /** The script route: runs a script on the layout and answers its result and error. */
    private ObjectNode script(Request r, String scriptName) {
        ScriptHandler handler = r.db.script(scriptName);
        if (handler == null) throw new ApiError(500, 104, "Script is missing");
        r.options.put("script", scriptName);
        r.options.put("script.param", r.call.query.getOrDefault("script.param", ""));
        runScript(r, "");
        return r.response;
    }

    /**
     * Runs the script that the request names for a phase ("prerequest", "presort" or "" for after the
     * action) and puts its scriptResult and scriptError into the response. No lock is held meanwhile.
     */
    private static void runScript(Request r, String phase) {
        String key = phase.isEmpty() ? "script" : "script." + phase;
        String name = r.options.get(key);
        if (name == null || name.isEmpty()) return;
        String suffix = phase.isEmpty() ? "" : "." + phase;
        ScriptHandler handler = r.db.script(name);
        int error = 0;
        String result = null;
        if (handler == null) {
            error = 104;
        } else {
            try {
                result = handler.run(new ScriptHandler.ScriptContext(r.db, r.layout, r.options.getOrDefault(key + ".param", ""), r.session.globals));
            } catch (ScriptHandler.ScriptError e) {
                error = e.getCode();
            }
        }
        if (result != null) r.response.put("scriptResult" + suffix, result);
        r.response.put("scriptError" + suffix, String.valueOf(error));
    }

    //------------------------------------------------ Containers and globals ----------------------------------------

    private ObjectNode upload(Request r, int recordId, String fieldName, String repetition) {
        Field field = r.table.field(fieldName);
        if (field == null || field.type() != FieldType.CONTAINER) throw new ApiError(500, 102, "Field is missing");
        // Only repetition 1 is accepted, unlike FileMaker Server, which stores an upload into any
        // repetition of a repeating container field.
        if (!repetition.equals("1")) throw new ApiError(400, 1708, "Parameter value is invalid: repetition " + repetition);
        HostedDatabase.Container container = multipartUpload(r.call);
        Record record = r.table.putContainer(recordId, field, container);
        if (record == null) throw new ApiError(500, 101, "Record is missing");
        r.response.put("modId", String.valueOf(record.modId()));
        return r.response;
    }

    /** The file in the multipart/form-data part named "upload". */
    private static HostedDatabase.Container multipartUpload(Call call) {
        String contentType = call.http.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (b.find()) {
            // ISO-8859-1 maps every byte to one char, so the file's bytes survive the split
            String body = new String(call.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find() || !name.group(1).equals("upload")) continue;
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                String data = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String fileName = filename.find() ? new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "file";
                String guessed = URLConnection.guessContentTypeFromName(fileName);
                return new HostedDatabase.Container(data.getBytes(StandardCharsets.ISO_8859_1), fileName,
                        guessed != null ? guessed : type.find() ? type.group(1) : "application/octet-stream");
            }
        }
        throw new ApiError(400, 1708, "Parameter value is invalid: no file in the form part 'upload'");
    }

    /** Sets global fields, named "Table::field", for this session only. */
    private ObjectNode globals(Call call, HostedDatabase db, Session session) {
        JsonNode globalFields = call.json().get("globalFields");
        if (!(globalFields instanceof ObjectNode)) throw new ApiError(400, 1708, "Parameter value is invalid: globalFields is missing");
        Map<String, String> values = new LinkedHashMap<>();
        globalFields.fields().forEachRemaining(e -> {
            Field field = db.globalField(e.getKey());
            if (field == null) throw new ApiError(500, 102, "Field is missing");
            values.put(field.qualifiedName(), e.getValue().asText());
        });
        session.globals.putAll(values);
        return MAPPER.createObjectNode();
    }
}
