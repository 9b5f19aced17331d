package stubs.fms;

import static stubs.fms.FileMakerServerStub.MAPPER;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import stubs.device.SyncProtocolClient;
import stubs.fms.HostedDatabase.Field;
import stubs.fms.HostedDatabase.FieldType;
import stubs.fms.HostedDatabase.Record;
import stubs.fms.HostedDatabase.Table;

/**
 * Part of the stand-in for FileMaker Server (see {@link FileMakerServerStub}): the "MirrorSync 6 worker" script
 * that a file synced by the web app holds, with the MirrorSync table and layout it keeps its state in; {@link #install}
 * puts them into a hosted file. The web app runs the script through the Data API with a {@code Let([...])} parameter
 * whose {@code $command} says what to do:
 * <ul>
 * <li>{@code serverSync}: plays the client's side of the v6 sync protocol ({@link SyncProtocolClient}) over the
 * records of this file, calling back the web app at {@code $$MIRRORSYNC_URL} and {@code $$MIRRORSYNC_URL_EXTERNAL}
 * (in the order {@code $$addressToTryFirst} says) in the session {@code $$sessionId}. The MirrorSync record of type
 * "Hub" or "Client" ({@code $$hub}) keeps the database id and the times of the last sync between syncs.</li>
 * <li>{@code tableMetadata} ({@code $layoutName}), {@code getBaseTables} and {@code getRelationInfo}
 * ({@code $tableOccurrence}) answer in the global field MirrorSync::_gSync2, which the request that ran the script
 * reads; {@code tableCatalog_Server}, {@code setupTest} and {@code validateRecords} answer with the script
 * result.</li>
 * <li>{@code prepForDownload} notes the time in the MirrorSync record, which copies of the file report as their
 * download date; {@code setPasswordToken} keeps {@code $passwordToken} there.</li>
 * </ul>
 * A primary key is the first field with a serial number or UUID auto-entered; the modification and creation
 * timestamps are the fields with those auto-enter options.
 */
public final class WorkerScript implements ScriptHandler {
    private static final Logger log = Logger.getLogger(WorkerScript.class.getName());
    public static final String SCRIPT_NAME = "MirrorSync 6 worker";
    public static final String LAYOUT = "MirrorSync";
    /** The version of the worker script, which it reports to the web app. */
    static final String VERSION = "6.2";
    /** How this file writes a timestamp, shown by 2001-02-03 20:30:40. */
    private static final String FORMAT_SAMPLE = "02/03/2001 20:30:40";
    private static final String[] RECORD_FIELDS = {"type", "databaseId", "databaseVersion", "lastSuccessfulSync", "lastSyncWrite", "isSyncRunning",
        "lastSessionId", "lastSyncTranscript", "syncUrl", "syncUrlExternal", "dbDownloadDate", "passwordToken"};

    /**
     * Adds the MirrorSync table and layout and the worker script to a file, as a developer pastes them in.
     */
    public static HostedDatabase install(HostedDatabase db) {
        Table table = db.addTable(LAYOUT);
        for (String field : RECORD_FIELDS) {
            table.field(field, FieldType.TEXT);
        }
        table.field("creationTimestamp", FieldType.TIMESTAMP, HostedDatabase.AutoEnter.CREATION_TIMESTAMP).globalField("_gSync2", FieldType.TEXT);
        return db.addLayout(LAYOUT, LAYOUT).addScript(SCRIPT_NAME, new WorkerScript());
    }

    @Override
    public String run(ScriptContext context) throws ScriptError {
        Map<String, String> vars = parseLet(context.parameter());
        HostedDatabase db = context.database();
        Table msTable = db.getTable(LAYOUT);
        if (msTable == null) {
            throw new ScriptError(106, "Table is missing: " + LAYOUT);
        }
        String command = vars.getOrDefault("$command", "");
        String gSync2 = msTable.field("_gSync2").qualifiedName();
        switch (command) {
            case "serverSync" -> {
                return serverSync(db, msTable, vars);
            }
            case "tableMetadata" -> {
                mirrorSyncRecord(msTable, null);
                Table table = db.layoutTable(vars.getOrDefault("$layoutName", ""));
                ObjectNode answer = table == null ? MAPPER.createObjectNode().put("error", 105) : SyncProtocolClient.catalogEntry(layoutInfo(table));
                context.globals().put(gSync2, answer.toString());
                return null;
            }
            case "tableCatalog_Server" -> {
                return MAPPER.createObjectNode().put("layouts", String.join("\r", db.layoutNames())).toString();
            }
            case "setupTest" -> {
                return setupTest(db, msTable, vars);
            }
            case "validateRecords" -> {
                return validateRecords(db, vars);
            }
            case "getBaseTables" -> {
                mirrorSyncRecord(msTable, null);
                List<String> rows = new ArrayList<>();
                List<Table> tables = db.tables();
                for (int n = 0; n < tables.size(); n++) {
                    String name = tables.get(n).getName();
                    rows.add(String.join("~~col!~~", name, String.valueOf(n + 1), name, db.getName(), "0"));
                }
                context.globals().put(gSync2, String.join("~~row!~~", rows));
                return null;
            }
            case "getRelationInfo" -> {
                mirrorSyncRecord(msTable, null);
                context.globals().put(gSync2, relationInfo(db, vars.getOrDefault("$tableOccurrence", "")));
                return null;
            }
            case "prepForDownload" -> {
                Record record = mirrorSyncRecord(msTable, null);
                msTable.edit(record.recordId(), Map.of("dbDownloadDate", String.valueOf(fmTimestamp(System.currentTimeMillis()))));
                return null;
            }
            case "setPasswordToken" -> {
                Record record = mirrorSyncRecord(msTable, null);
                msTable.edit(record.recordId(), Map.of("passwordToken", vars.getOrDefault("$passwordToken", "")));
                return null;
            }
            default -> throw new ScriptError(5, "Command is invalid: " + command);
        }
    }

    /**
     * The MirrorSync record of the type ("Hub" or "Client"), or for a null type the first record; one is created
     * when there is none.
     */
    private static Record mirrorSyncRecord(Table msTable, String type) {
        synchronized (msTable) {
            for (Record record : msTable.records()) {
                if (type == null || type.equals(record.values().get("type"))) {
                    return record;
                }
            }
            return msTable.create(type == null ? Map.of() : Map.of("type", type));
        }
    }

    // ---------------------------------------------------------------- the sync

    private String serverSync(HostedDatabase db, Table msTable, Map<String, String> vars) {
        String type = "1".equals(vars.get("$$hub")) ? "Hub" : "Client";
        Record record = mirrorSyncRecord(msTable, type);
        String internal = vars.getOrDefault("$$MIRRORSYNC_URL", "");
        String external = vars.getOrDefault("$$MIRRORSYNC_URL_EXTERNAL", "");
        List<String> urls = new ArrayList<>("external".equals(vars.get("$$addressToTryFirst")) ? List.of(external, internal) : List.of(internal, external));
        urls.removeIf(String::isEmpty);
        Set<String> distinct = new HashSet<>();
        urls.removeIf(url -> !distinct.add(url));
        Map<String, String> start = new LinkedHashMap<>();
        start.put("isSyncRunning", "1");
        start.put("lastSessionId", vars.getOrDefault("$$sessionId", ""));
        start.put("lastSyncTranscript", "Sync in progress. Calling " + urls);
        start.put("syncUrl", internal);
        start.put("syncUrlExternal", external);
        msTable.edit(record.recordId(), start);
        ServerSyncClient client = new ServerSyncClient(urls, db, msTable, record.recordId(), vars);
        SyncProtocolClient.Outcome outcome;
        try {
            outcome = client.sync();
        } catch (IOException e) {
            log.log(Level.WARNING, "The worker script of " + db.getName() + " lost the sync server", e);
            String message = "The connection to the sync server at " + urls + " failed (" + e + "); move to an area with better wireless coverage and try again.";
            msTable.edit(record.recordId(), Map.of("isSyncRunning", "0", "lastSyncTranscript", "Sync failed: " + message));
            return message;
        }
        log.info("The worker script of " + db.getName() + " ended its sync: " + (outcome.success() ? "" : "failed, ") + outcome.message()
            + "; commands " + outcome.commands());
        return outcome.success() ? null : outcome.message();
    }

    /**
     * The client's side of the sync, over the records of this file.
     */
    private static final class ServerSyncClient extends SyncProtocolClient {
        private final HostedDatabase db;
        private final Table msTable;
        private final int recordId;
        private final Map<String, String> vars;

        ServerSyncClient(List<String> urls, HostedDatabase db, Table msTable, int recordId, Map<String, String> vars) {
            super(urls);
            this.db = db;
            this.msTable = msTable;
            this.recordId = recordId;
            this.vars = vars;
        }

        @Override
        protected ObjectNode initialRequest() {
            long now = System.currentTimeMillis();
            Record record = msTable.record(recordId);
            ObjectNode request = MAPPER.createObjectNode();
            request.put("version", VERSION);
            request.put("clientName", db.getName() + " on FileMaker Server");
            request.put("machineName", "FileMaker Server stand-in");
            request.put("configurationName", vars.get("$$MIRRORSYNC_CONFIG_NAME"));
            request.put("sessionId", vars.get("$$sessionId"));
            request.put("syncStartId", vars.get("$$syncStartId"));
            request.put("usertoken", vars.getOrDefault("$$MIRRORSYNC_USERTOKEN", ""));
            request.put("scriptName", vars.get("$$MIRRORSYNC_SCRIPTNAME"));
            for (String field : new String[] {"databaseId", "databaseVersion", "lastSuccessfulSync", "lastSyncWrite", "dbDownloadDate", "passwordToken"}) {
                String value = record.values().get(field);
                request.put(field, value == null || value.isEmpty() ? null : value);
            }
            long created = HostedDatabase.parseTimestamp(record.values().get("creationTimestamp"));
            request.put("msRecordCreationDate", created == -1 ? "" : String.valueOf(fmTimestamp(created)));
            request.put("platform", "5");
            request.put("applicationVersion", "FileMaker Data API Engine " + FileMakerServerStub.VERSION);
            request.put("fmVersion", Integer.parseInt(FileMakerServerStub.VERSION.substring(0, FileMakerServerStub.VERSION.indexOf('.'))));
            request.put("formatTime", FORMAT_SAMPLE);
            request.put("numericFormat", ".");
            request.put("clientTime", String.valueOf(fmTimestamp(now)));
            request.put("clientTimeUTC", String.valueOf(now + FM_EPOCH_OFFSET_MILLIS));
            return request;
        }

        @Override
        protected void databaseIdReceived(String databaseId) {
            msTable.edit(recordId, Map.of("databaseId", databaseId));
        }

        @Override
        protected void syncCompleted(Map<String, String> command) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String field : new String[] {"databaseId", "lastSuccessfulSync", "lastSyncWrite", "databaseVersion"}) {
                if (command.containsKey("$" + field)) {
                    values.put(field, command.get("$" + field));
                }
            }
            values.put("isSyncRunning", "0");
            values.put("lastSyncTranscript", "Sync finished. " + command.getOrDefault("$message", ""));
            msTable.edit(recordId, values);
        }

        @Override
        protected void syncFailed(String message) {
            msTable.edit(recordId, Map.of("isSyncRunning", "0", "lastSyncTranscript", "Sync failed: " + message));
        }

        @Override
        protected LayoutInfo layout(String name) {
            Table table = db.layoutTable(name);
            return table == null ? null : layoutInfo(table);
        }

        @Override
        protected List<RecordInfo> records(String layout) {
            Table table = db.layoutTable(layout);
            LayoutInfo info = layoutInfo(table);
            List<RecordInfo> result = new ArrayList<>();
            for (Record record : table.records()) {
                result.add(recordInfo(table, info, record));
            }
            return result;
        }

        private RecordInfo recordInfo(Table table, LayoutInfo info, Record record) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Field field : table.fields()) {
                String value = record.values().getOrDefault(field.name(), "");
                HostedDatabase.Container container = field.type() == FieldType.CONTAINER ? db.container(value) : null;
                if (container != null) {
                    values.put(field.name(), Map.of("filename", container.filename(), "base64", Base64.getEncoder().encodeToString(container.data())));
                } else {
                    values.put(field.name(), value);
                }
            }
            String modStamp = info.fields().stream().filter(f -> f.autoEnter().equals("modificationTimestamp")).map(FieldInfo::name).findFirst().orElse(null);
            String creationStamp = info.fields().stream().filter(f -> f.autoEnter().equals("creationTimestamp")).map(FieldInfo::name).findFirst().orElse(null);
            return new RecordInfo(info.pk() == null ? String.valueOf(record.recordId()) : record.values().getOrDefault(info.pk(), ""), record.recordId(),
                record.modId(), HostedDatabase.parseTimestamp(modStamp == null ? null : record.values().get(modStamp)),
                HostedDatabase.parseTimestamp(creationStamp == null ? null : record.values().get(creationStamp)), values);
        }

        private Record find(Table table, String pk, String id) {
            for (Record record : table.records()) {
                if (id.equals(pk == null ? String.valueOf(record.recordId()) : record.values().get(pk))) {
                    return record;
                }
            }
            return null;
        }

        @Override
        protected RecordInfo insertRecord(String layout, String newId, Map<String, Object> values) {
            Table table = db.layoutTable(layout);
            LayoutInfo info = layoutInfo(table);
            Map<String, String> plain = new LinkedHashMap<>();
            Map<Field, Object> containers = split(table, values, plain);
            if (newId != null && info.pk() != null) {
                plain.put(info.pk(), newId);
            }
            Record record = table.create(plain);
            containers.forEach((field, value) -> table.putContainer(record.recordId(), field, container(value)));
            return recordInfo(table, info, table.record(record.recordId()));
        }

        @Override
        protected RecordInfo updateRecord(String layout, String id, Map<String, Object> values) {
            Table table = db.layoutTable(layout);
            LayoutInfo info = layoutInfo(table);
            Record record = find(table, info.pk(), id);
            if (record == null) {
                return null;
            }
            Map<String, String> plain = new LinkedHashMap<>();
            Map<Field, Object> containers = split(table, values, plain);
            table.edit(record.recordId(), plain);
            containers.forEach((field, value) -> table.putContainer(record.recordId(), field, container(value)));
            return recordInfo(table, info, table.record(record.recordId()));
        }

        /** Puts the values of the fields that are no containers into plain, and returns those of the containers. */
        private static Map<Field, Object> split(Table table, Map<String, Object> values, Map<String, String> plain) {
            Map<Field, Object> containers = new LinkedHashMap<>();
            values.forEach((name, value) -> {
                Field field = table.field(name);
                if (field.type() == FieldType.CONTAINER) {
                    containers.put(field, value);
                } else {
                    plain.put(name, String.valueOf(value));
                }
            });
            return containers;
        }

        /** A container value from the server: a map with filename and base64, or empty text for none. */
        private static HostedDatabase.Container container(Object value) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            String filename = String.valueOf(map.get("filename"));
            String type = URLConnection.guessContentTypeFromName(filename);
            return new HostedDatabase.Container(Base64.getDecoder().decode(String.valueOf(map.get("base64"))), filename,
                type == null ? "application/octet-stream" : type);
        }

        @Override
        protected boolean deleteRecord(String layout, String id) {
            Table table = db.layoutTable(layout);
            Record record = find(table, layoutInfo(table).pk(), id);
            return record != null && table.delete(record.recordId());
        }

        @Override
        protected int deleteAllRecords(String layout) {
            Table table = db.layoutTable(layout);
            int count = 0;
            for (Record record : table.records()) {
                if (table.delete(record.recordId())) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * A table as the worker script describes its layout.
     */
    static SyncProtocolClient.LayoutInfo layoutInfo(Table table) {
        List<SyncProtocolClient.FieldInfo> fields = new ArrayList<>();
        String pk = null;
        for (Field field : table.fields()) {
            String autoEnter = switch (field.autoEnter()) {
                case NONE -> "none";
                case SERIAL -> "serial";
                case UUID -> "uuid";
                case CREATION_TIMESTAMP -> "creationTimestamp";
                case MODIFICATION_TIMESTAMP -> "modificationTimestamp";
            };
            if (pk == null && (field.autoEnter() == HostedDatabase.AutoEnter.SERIAL || field.autoEnter() == HostedDatabase.AutoEnter.UUID)) {
                pk = field.name();
            }
            fields.add(new SyncProtocolClient.FieldInfo(field.name(), field.type().name().toLowerCase(), autoEnter, field.global() ? "global" : "standard"));
        }
        return new SyncProtocolClient.LayoutInfo(table.getName(), pk, fields);
    }

    // ---------------------------------------------------------------- the other commands

    private static String setupTest(HostedDatabase db, Table msTable, Map<String, String> vars) {
        Record record = msTable.records().stream().findFirst().orElse(null);
        List<String> fields = new ArrayList<>();
        for (Field field : msTable.fields()) {
            fields.add(field.name());
        }
        ObjectNode result = MAPPER.createObjectNode();
        result.put("mirrorSyncVersion", new BigDecimal(VERSION));
        result.put("mirrorSyncFields", String.join("\r", fields));
        result.put("scriptExists", db.script(vars.getOrDefault("$$MIRRORSYNC_SCRIPTNAME", "")) != null ? 1 : 0);
        result.put("syncUrl", record == null ? "" : record.values().getOrDefault("syncUrl", ""));
        result.put("syncUrlExternal", record == null ? "" : record.values().getOrDefault("syncUrlExternal", ""));
        result.put("setupTestError", 0);
        return result.toString();
    }

    /**
     * Checks the records of a layout for what the sync cannot handle: empty, repeated or (when it must be a number)
     * non-numeric primary keys, empty modification timestamps, and fields that the layout lacks.
     */
    private static String validateRecords(HostedDatabase db, Map<String, String> vars) {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode errors = result.putArray("errors");
        String layout = vars.getOrDefault("$layoutName", "");
        Table table = db.layoutTable(layout);
        if (table == null) {
            errors.add("The layout '" + layout + "' is missing");
            return result.toString();
        }
        List<String> names = new ArrayList<>();
        for (String key : new String[] {"$id1", "$id2", "$modstamp", "$creationstamp"}) {
            if (vars.containsKey(key)) {
                names.add(vars.get(key));
            }
        }
        int fieldCount = Integer.parseInt(vars.getOrDefault("$dataFieldCount", "0"));
        for (int n = 1; n <= fieldCount && vars.containsKey("$field[" + n + "]"); n++) {
            names.add(vars.get("$field[" + n + "]"));
        }
        for (String name : names) {
            if (table.field(name) == null) {
                errors.add("The field '" + name + "' is not on the layout '" + layout + "'");
            }
        }
        String id1 = vars.get("$id1");
        String modstamp = vars.get("$modstamp");
        boolean numeric = "1".equals(vars.get("$id1IsNumeric"));
        Set<String> seen = new HashSet<>();
        for (Record record : table.records()) {
            String id = record.values().getOrDefault(id1, "");
            if (id.isEmpty()) {
                errors.add("Record " + record.recordId() + " of '" + layout + "' has no value in its primary key field '" + id1 + "'");
            } else if (!seen.add(id)) {
                errors.add("The primary key '" + id + "' is used by more than one record of '" + layout + "'");
            } else if (numeric && !id.matches("-?\\d+(\\.\\d+)?")) {
                errors.add("The primary key '" + id + "' of '" + layout + "' is not a number");
            }
            if (modstamp != null && record.values().getOrDefault(modstamp, "").isEmpty()) {
                errors.add("Record " + record.recordId() + " of '" + layout + "' has no modification timestamp in '" + modstamp + "'");
            }
        }
        return result.toString();
    }

    /**
     * The relationships of a table occurrence, as FileMaker's RelationInfo function lists them: for each, the file,
     * the related table occurrence and the options, then its predicates, and a blank line between them.
     */
    private static String relationInfo(HostedDatabase db, String occurrence) {
        List<String> blocks = new ArrayList<>();
        for (HostedDatabase.Relationship r : db.relationships()) {
            boolean first = r.table1().equalsIgnoreCase(occurrence);
            if (!first && !r.table2().equalsIgnoreCase(occurrence)) {
                continue;
            }
            String other = first ? r.table2() : r.table1();
            String predicate = first ? r.table1() + "::" + r.field1() + " = " + r.table2() + "::" + r.field2()
                : r.table2() + "::" + r.field2() + " = " + r.table1() + "::" + r.field1();
            // The Options line is always left empty here, while FileMaker's RelationInfo lists a
            // relationship's options, such as Create, Delete and Sorted, on that line.
            blocks.add("Source: " + db.getName() + "\rTable: " + other + "\rOptions: \r" + predicate);
        }
        return String.join("\r\r", blocks);
    }

    // ---------------------------------------------------------------- FileMaker's Let() and its times

    /**
     * Reads the variables of a {@code Let( [$name=value; ...]; result )} calculation: text in quotes (with
     * {@code \"} and {@code \\} escaped, {@code ¶} a line break) or a number.
     */
    static Map<String, String> parseLet(String text) {
        // An unquoted value is kept as its text up to the next ; or ] and is never evaluated,
        // whereas FileMaker's Let evaluates each value as a calculation, so a function call or an
        // & join in the parameter arrives here exactly as written.
        Map<String, String> result = new LinkedHashMap<>();
        int pos = text.indexOf('[');
        if (pos < 0) {
            return result;
        }
        pos++;
        while (true) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length() || text.charAt(pos) == ']') {
                return result;
            }
            int equals = text.indexOf('=', pos);
            if (equals < 0) {
                return result;
            }
            String name = text.substring(pos, equals).trim();
            pos = equals + 1;
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            StringBuilder value = new StringBuilder();
            boolean quoted = pos < text.length() && text.charAt(pos) == '"';
            if (quoted) {
                pos = SyncProtocolClient.readTextLiteral(text, pos, value);
            } else {
                while (pos < text.length() && text.charAt(pos) != ';' && text.charAt(pos) != ']') {
                    value.append(text.charAt(pos++));
                }
            }
            result.put(name, quoted ? value.toString() : value.toString().trim());
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos < text.length() && text.charAt(pos) == ';') {
                pos++;
            }
        }
    }

    /** A time as a FileMaker timestamp number: seconds since 0001-01-01 in the local time of the server. */
    static long fmTimestamp(long millis) {
        return (millis + TimeZone.getDefault().getOffset(millis) + SyncProtocolClient.FM_EPOCH_OFFSET_MILLIS) / 1000L;
    }
}
