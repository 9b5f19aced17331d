/*
 * Keeps one hosted file's schema and data in synchronized maps that the server and its APIs read
 * through package-private accessors. Tables keep records as immutable Record values and swap in a
 * new one on create, edit or container change, so a record already handed out never changes.
 * Container fields hold tokens into the file-level container map, and putContainer and delete keep
 * that map in step with the records.
 */
package stubs.fms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for FileMaker Server (see {@link FileMakerServerStub}): one hosted FileMaker
 * file, kept in memory, with its accounts, tables (fields and records), layouts, scripts and the data
 * of its container fields. Names of fields, layouts, scripts and accounts are matched without regard
 * to case, as FileMaker does. Set one up with {@link #addAccount}, {@link #addTable},
 * {@link #addLayout}, {@link #addScript} and {@link #addRelationship}. Fields may have an auto-enter
 * option, applied when a record is created or changed; timestamps are kept as text in the Data API's
 * format, {@value #TIMESTAMP_FORMAT}, in the local time zone.
 */
public class HostedDatabase {
    public enum FieldType { TEXT, NUMBER, DATE, TIME, TIMESTAMP, CONTAINER }

    /** What a field gets when a record is created (serial, UUID, creation timestamp) or changed (modification timestamp). */
    public enum AutoEnter { NONE, SERIAL, UUID, CREATION_TIMESTAMP, MODIFICATION_TIMESTAMP }

    /** The Data API's timestamp format, as its productInfo reports it. */
    public static final String TIMESTAMP_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /** The file's state as the Admin API reports it. */
    public enum Status { NORMAL, PAUSED, CLOSED }

    private final String name;
    private final String id;
    private volatile Status status = Status.NORMAL;
    private final Map<String, String> accounts = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    private final Map<String, Table> tables = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    private final Map<String, Table> layouts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ScriptHandler> scripts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Container data by the token that its URL carries. */
    private final Map<String, Container> containers = new ConcurrentHashMap<>();
    private final List<Relationship> relationships = Collections.synchronizedList(new ArrayList<>());

    HostedDatabase(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    public String getFilename() {
        return name + ".fmp12";
    }

    /** Bytes of stored field values and container data, as the file's size. */
    long size() {
        long size = 0;
        for (HostedDatabase.Container c : containers.values()) size += c.data().length;
        synchronized (tables) {
            for (Table table : tables.values())
                for (Record r : table.records())
                    for (String value : r.values().values()) size += value.length();
        }
        return size;
    }

    /** Adds (or changes the password of) an account that may log in through the Data API. */
    public HostedDatabase addAccount(String username, String password) {
        accounts.put(username, password);
        return this;
    }

    boolean checkAccount(String username, String password) {
        return password != null && password.equals(accounts.get(username));
    }

    public Table addTable(String tableName) {
        Table table = new Table(tableName);
        tables.put(tableName, table);
        return table;
    }

    public Table getTable(String tableName) {
        return tables.get(tableName);
    }

    List<Table> tables() {
        synchronized (tables) {
            return new ArrayList<>(tables.values());
        }
    }

    /** Adds a layout that shows every field of the given table. */
    public HostedDatabase addLayout(String layoutName, String tableName) {
        Table table = tables.get(tableName);
        if (table == null) throw new IllegalArgumentException("No table " + tableName);
        layouts.put(layoutName, table);
        return this;
    }

    List<String> layoutNames() {
        synchronized (layouts) {
            return new ArrayList<>(layouts.keySet());
        }
    }

    /** The table behind a layout, or null when there is no such layout. */
    Table layoutTable(String layoutName) {
        synchronized (layouts) {
            for (Map.Entry<String, Table> e : layouts.entrySet())
                if (e.getKey().equalsIgnoreCase(layoutName)) return e.getValue();
        }
        return null;
    }

    public HostedDatabase addScript(String scriptName, ScriptHandler handler) {
        scripts.put(scriptName, handler);
        return this;
    }

    List<String> scriptNames() {
        synchronized (scripts) {
            return new ArrayList<>(scripts.keySet());
        }
    }

    ScriptHandler script(String scriptName) {
        synchronized (scripts) {
            for (Map.Entry<String, ScriptHandler> e : scripts.entrySet())
                if (e.getKey().equalsIgnoreCase(scriptName)) return e.getValue();
        }
        return null;
    }

    Container container(String token) {
        return containers.get(token);
    }

    /** Relates two tables (each its own table occurrence) by equal values of a field of each. */
    public HostedDatabase addRelationship(String table1, String field1, String table2, String field2) {
        // Only equality of one pair of fields is kept, whereas FileMaker also relates tables by
        // other comparison operators and by several pairs of fields at once.
        relationships.add(new Relationship(table1, field1, table2, field2));
        return this;
    }

    List<Relationship> relationships() {
        synchronized (relationships) {
            return new ArrayList<>(relationships);
        }
    }

    /** A relationship of the graph: table1::field1 = table2::field2. */
    public record Relationship(String table1, String field1, String table2, String field2) {
    }

    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date(millis));
    }

    /** @return the time of a timestamp in {@link #TIMESTAMP_FORMAT}, or -1 for an empty or unreadable one */
    public static long parseTimestamp(String text) {
        if (text == null || text.isEmpty()) return -1L;
        try {
            return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(text).getTime();
        } catch (ParseException e) {
            return -1L;
        }
    }

    /** Finds a global field by "Table::field" (or a bare field name, searched in every table). */
    Field globalField(String qualifiedName) {
        int sep = qualifiedName.indexOf("::");
        List<Table> candidates;
        synchronized (tables) {
            candidates = sep < 0 ? new ArrayList<>(tables.values()) : new ArrayList<>();
            if (sep >= 0 && tables.containsKey(qualifiedName.substring(0, sep))) candidates.add(tables.get(qualifiedName.substring(0, sep)));
        }
        String fieldName = sep < 0 ? qualifiedName : qualifiedName.substring(sep + 2);
        for (Table table : candidates) {
            Field field = table.field(fieldName);
            if (field != null && field.global) return field;
        }
        return null;
    }

    public record Field(Table table, String name, FieldType type, boolean global, AutoEnter autoEnter) {
        public String qualifiedName() {
            return table.name + "::" + name;
        }
    }

    public record Container(byte[] data, String filename, String contentType) {
    }

    /** A record's stored values; values of container fields are tokens into the file's container data. */
    public record Record(int recordId, int modId, Map<String, String> values) {
    }

    /**
     * A table: its fields in the order they were added, and its records by record id. Record ids start
     * at 1 and are never reused; every change adds one to the record's modId.
     */
    public class Table {
        private final String name;
        private final Map<String, Field> fields = Collections.synchronizedMap(new LinkedHashMap<>());
        private final TreeMap<Integer, Record> records = new TreeMap<>();
        private int nextRecordId = 1;
        private long nextSerial = 1;

        Table(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Table field(String fieldName, FieldType type) {
            return field(fieldName, type, AutoEnter.NONE);
        }

        public Table field(String fieldName, FieldType type, AutoEnter autoEnter) {
            fields.put(fieldName.toLowerCase(), new Field(this, fieldName, type, false, autoEnter));
            return this;
        }

        /** A global field: one value per session, shown on every record. */
        public Table globalField(String fieldName, FieldType type) {
            fields.put(fieldName.toLowerCase(), new Field(this, fieldName, type, true, AutoEnter.NONE));
            return this;
        }

        public Field field(String fieldName) {
            return fields.get(fieldName.toLowerCase());
        }

        public List<Field> fields() {
            synchronized (fields) {
                return new ArrayList<>(fields.values());
            }
        }

        HostedDatabase database() {
            return HostedDatabase.this;
        }

        public synchronized List<Record> records() {
            return new ArrayList<>(records.values());
        }

        public synchronized Record record(int recordId) {
            return records.get(recordId);
        }

        public synchronized int size() {
            return records.size();
        }

        /**
         * Creates a record with the auto-entered values of its fields; a serial number, UUID or creation
         * timestamp given among the values is kept.
         *
         * @throws IllegalArgumentException naming a field that is missing, global or a container
         */
        public synchronized Record create(Map<String, String> values) {
            Map<String, String> given = checked(values);
            String now = formatTimestamp(System.currentTimeMillis());
            Map<String, String> all = new LinkedHashMap<>();
            for (Field f : fields()) {
                switch (f.autoEnter()) {
                    // Serial numbers start at 1 and go up by 1 from a single counter per table,
                    // with no next value or increment to set as FileMaker's field options allow.
                    case SERIAL -> all.put(f.name(), given.containsKey(f.name()) ? given.get(f.name()) : String.valueOf(nextSerial++));
                    case UUID -> all.put(f.name(), UUID.randomUUID().toString().toUpperCase());
                    case CREATION_TIMESTAMP -> all.put(f.name(), now);
                    default -> { }
                }
            }
            all.putAll(given);
            stampModification(all);
            Record record = new Record(nextRecordId++, 0, Map.copyOf(all));
            records.put(record.recordId(), record);
            return record;
        }

        /** Sets the fields with a modification timestamp to now. */
        private void stampModification(Map<String, String> values) {
            for (Field f : fields())
                if (f.autoEnter() == AutoEnter.MODIFICATION_TIMESTAMP) values.put(f.name(), formatTimestamp(System.currentTimeMillis()));
        }

        /** @return the changed record, or null when there is no such record */
        public synchronized Record edit(int recordId, Map<String, String> values) {
            Record old = records.get(recordId);
            if (old == null) return null;
            Map<String, String> merged = new LinkedHashMap<>(old.values());
            merged.putAll(checked(values));
            stampModification(merged);
            Record record = new Record(recordId, old.modId() + 1, Map.copyOf(merged));
            records.put(recordId, record);
            return record;
        }

        /** @return false when there is no such record */
        public synchronized boolean delete(int recordId) {
            Record old = records.remove(recordId);
            if (old == null) return false;
            for (Field f : fields())
                if (f.type() == FieldType.CONTAINER && old.values().containsKey(f.name())) containers.remove(old.values().get(f.name()));
            return true;
        }

        /**
         * Stores a file in a container field, replacing what was there, or empties the field when the
         * container is null; null when there is no such record.
         */
        synchronized Record putContainer(int recordId, Field field, Container container) {
            Record old = records.get(recordId);
            if (old == null) return null;
            String token = UUID.randomUUID().toString();
            if (container != null) containers.put(token, container);
            String previous = old.values().get(field.name());
            if (previous != null) containers.remove(previous);
            Map<String, String> merged = new LinkedHashMap<>(old.values());
            if (container != null) merged.put(field.name(), token);
            else merged.remove(field.name());
            stampModification(merged);
            Record record = new Record(recordId, old.modId() + 1, Map.copyOf(merged));
            records.put(recordId, record);
            return record;
        }

        /** Keys the values by the fields' own names, refusing fields that can't be set this way. */
        private Map<String, String> checked(Map<String, String> values) {
            Map<String, String> result = new LinkedHashMap<>();
            values.forEach((key, value) -> {
                Field f = field(key);
                if (f == null || f.global() || f.type() == FieldType.CONTAINER)
                    throw new IllegalArgumentException(key);
                result.put(f.name(), value == null ? "" : value);
            });
            return result;
        }
    }
}
