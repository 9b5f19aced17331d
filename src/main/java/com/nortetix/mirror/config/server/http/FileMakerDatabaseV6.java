/*
 * Holds both ends of a blocking request/reply conversation between a server-side sync thread and a
 * polling client. The sync thread parks a batch in pendingMessages under conversationLock, and the
 * servlet's poll in getMessageForClient takes it. hand stamps the batch with a new sequence
 * number, and the client's next request is routed through notifyWaitingNode into receivedPayload,
 * which wakes the sync thread. roundTripLock keeps only one batch outstanding. cancel,
 * syncDidFinish and close set finalMessages, which every later poll returns and which makes every
 * later send fail. The table catalog and per-table counts read through this channel feed the
 * nodes.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.data.Credentials;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.SyncResult;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Conflict;
import com.nortetix.sync.ConflictResolver;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.OperationsSummary;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A FileMaker database that syncs through the v6 client protocol: a FileMaker Pro/Go client, or the worker script
 * that FileMaker Server runs, connects to {@link SyncServletV6} and plays the client's side of a conversation that the
 * sync thread leads.
 * <p>
 * The sync thread sends commands with {@link #readStreamFromClient} and blocks until the client answers; the servlet
 * hands each client request to {@link #notifyWaitingNode} and then waits in {@link #getMessageForClient} for the next
 * commands. Every batch of commands the client gets carries a sequence number ({@code $sequence}); the client's next
 * request repeats it in its {@code sequence} parameter. A request that repeats the sequence before it is a retry of a
 * request whose answer was lost, and gets that answer again; any other sequence is refused, and ends the sync.
 * When no command is ready within the poll time, the client gets a {@code wait} command and asks again. The
 * conversation ends with a final {@code syncComplete} or {@code error} command.
 */
public abstract class FileMakerDatabaseV6 extends MirrorSyncDatabase {
    /**
     * Used for conversation events: initial requests, cancels, refused requests and closing
     * statistics.
     */
    private static final Logger log = Logger.getLogger(FileMakerDatabaseV6.class.getName());

    /** Reads the JSON the client answers with. */
    protected static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Milliseconds from 0001-01-01 to 1970-01-01, both UTC; FileMaker counts its timestamps from the former. */
    static final long FM_EPOCH_OFFSET_MILLIS = 62135596800000L;

    /**
     * What the conversation with the client is doing.
     */
    public enum ClientMode {
        /** The sync thread has no command for the client yet. */
        preparing,
        /** Commands wait to be fetched by the client. */
        messagePending,
        /** The client got commands, and the sync thread waits for its answer. */
        awaitingReply,
        /** The final command was queued; the conversation is over. */
        finished
    }

    /**
     * Why a sync of this database was canceled.
     */
    public enum CancelReason {
        /** The user canceled on the device, or an administrator on the server. */
        userCanceled,
        /** The client did not come back before its session expired. */
        sessionExpired,
        /** The client sent a request out of sequence. */
        outOfSequence,
        /** The sync failed. */
        error
    }

    /**
     * The tables the client reported in its table catalog, by layout name; null until the catalog was read.
     */
    @Nullable
    protected Map<String, TableInfo> tableData;

    /**
     * Volatile because servlet threads and the sync thread both read it. Getters copy it to a
     * local first, so the null check and the use see the same request.
     */
    private volatile InitialRequest initialRequest;
    @Nullable
    private HttpSession httpSession;
    private String databaseIdentifier;
    /**
     * -1 means the client's file has no known download date.
     */
    private long dbDownloadDate = -1L;
    /** The client's clock minus ours, in milliseconds. */
    private long timeOffset;
    /**
     * Set during the sync; while null, getLastSyncSuccess and getLastSyncWriteTime fall back to
     * the values in the initial request.
     */
    private Long lastSyncSuccess;
    private Long lastSyncWrite;

    /** Guards the conversation state below. */
    private final Object conversationLock = new Object();
    /** Only one command is out at the client at a time. */
    private final ReentrantLock roundTripLock = new ReentrantLock();
    /**
     * Only reported through getCurrentMode; the conversation itself is driven by pendingMessages,
     * awaitingReply, receivedPayload and finalMessages.
     */
    private ClientMode mode = ClientMode.preparing;
    @Nullable
    private List<MessageToClient> pendingMessages;
    @Nullable
    private List<MessageToClient> lastSentMessages;
    /** The sequence number of the last batch handed to the client; the client's next request must repeat it. */
    private int sequence = 0;
    /**
     * True only between handing a batch to the client and receiving its reply; a request that
     * arrives while it is false is the answer to a wait and is not delivered.
     */
    private boolean awaitingReply;
    @Nullable
    private ClientRequestPayload receivedPayload;
    @Nullable
    private List<MessageToClient> finalMessages;
    /**
     * Reset when the identifier changes, so the next batch carries the new one.
     */
    private boolean sentDatabaseId;
    @Nullable
    private Throwable cancelCause;
    /** Each new poll of the client supersedes the polls before it, whose connections are gone. */
    private int pollGeneration;
    private long lastSentTime;
    /**
     * Volatile because noteRequestFromClient writes it without conversationLock; it pushes the
     * sync thread's deadline forward.
     */
    private volatile long lastRequestFromClient;

    /** Counts for the tables, as the client gave them for the fetch times of this sync run. */
    private final Map<String, TableCounts> tableCounts = new HashMap<>();

    private int requestCount;
    private int retryCount;
    private long bytesFromClient;
    private long bytesToClient;

    protected FileMakerDatabaseV6(@NotNull FileMakerPropertiesV6 properties) {
        super(properties);
    }

    @Override
    public FileMakerPropertiesV6 getProperties() {
        return (FileMakerPropertiesV6) super.getProperties();
    }

    // ---------------------------------------------------------------- initial request

    /**
     * Binds this database to the client's initial request.
     *
     * @param dbDownloadDate when the client's file was downloaded from the server, or -1
     */
    public void setInitialRequest(@NotNull InitialRequest initialRequest, MirrorConfig mainConfig, @Nullable HttpSession httpSession,
                                  long requestReceivedTime, long dbDownloadDate) {
        // Every field here is set before the mirror configuration, so the engine can read
        // identifier, download date and offset right away.
        this.initialRequest = initialRequest;
        this.httpSession = httpSession;
        this.dbDownloadDate = dbDownloadDate;
        this.databaseIdentifier = initialRequest.databaseId;
        this.lastRequestFromClient = requestReceivedTime;
        setMirrorConfig(mainConfig);
        Long clientTime = HttpSyncHelperV6.fmUtcMillisecondsToJava(initialRequest.clientTimeUTC);
        // The client's clock minus ours, read when the request arrived; the time the request took on the way is
        // left in.
        timeOffset = clientTime == null ? 0 : clientTime - requestReceivedTime;
        log.info("Initial request for " + this + ": " + initialRequest + "; client clock offset " + timeOffset + " ms; dbDownloadDate "
            + (dbDownloadDate == -1 ? "none" : new Date(dbDownloadDate)));
    }

    public InitialRequest getInitialRequest() {
        return initialRequest;
    }

    /**
     * @return the version of the client's worker script, or 0 before the initial request
     */
    public float getClientVersionNumeric() {
        InitialRequest request = initialRequest;
        // A request without a version string yields 0, the same as no request.
        return request == null || request.version == null ? 0f : request.getScriptVersionNumeric();
    }

    @Override
    public long getDbDownloadDate() {
        return dbDownloadDate;
    }

    @Override
    public long getTimeOffset() {
        return timeOffset;
    }

    @Nullable
    @Override
    public String getDatabaseIdentifier() {
        return databaseIdentifier;
    }

    @Override
    public void setDatabaseIdentifier(String databaseId) {
        log.info("Database identifier of " + this + " is now " + databaseId);
        this.databaseIdentifier = databaseId;
        synchronized (conversationLock) {
            // Cleared under the lock so hand, which reads it while stamping a batch, sees the
            // reset.
            sentDatabaseId = false;
        }
    }

    @Override
    public String getDatabaseVersion() {
        InitialRequest request = initialRequest;
        return request == null ? null : request.databaseVersion;
    }

    @Nullable
    @Override
    public String getDatabaseInitialSyncToken() {
        InitialRequest request = initialRequest;
        return request == null ? null : request.msRecordCreationDate;
    }

    @Nullable
    @Override
    public Long getLastSyncCompletion() {
        InitialRequest request = initialRequest;
        return request == null ? null : parseMillis(request.lastSuccessfulSync);
    }

    @Nullable
    @Override
    public Long getLastSyncSuccess() {
        // A value set during the sync takes precedence over the one the client reported at the
        // start.
        if (lastSyncSuccess != null) {
            return lastSyncSuccess;
        }
        return getLastSyncCompletion();
    }

    @Override
    public void setLastSyncSuccess(Long lastSyncSuccess) {
        this.lastSyncSuccess = lastSyncSuccess;
    }

    @Nullable
    @Override
    public Long getLastSyncWriteTime() {
        if (lastSyncWrite != null) {
            return lastSyncWrite;
        }
        InitialRequest request = initialRequest;
        return request == null ? null : parseMillis(request.lastSyncWrite);
    }

    @Override
    public void setLastSyncWrite(long lastReadTimestamp) {
        this.lastSyncWrite = lastReadTimestamp;
    }

    @Nullable
    private static Long parseMillis(@Nullable String s) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        try {
            // Accepts a decimal comma and a fraction, truncating toward zero: "1234,9" gives 1234.
            // Empty or unparsable text yields null so callers fall back.
            return new BigDecimal(s.trim().replace(',', '.')).longValue();
        } catch (NumberFormatException e) {
            log.warning("Could not read '" + s + "' as a time in milliseconds; it is ignored");
            return null;
        }
    }

    @Override
    public boolean isTimeZoneAware() {
        // Times are kept in client local time; the client's UTC offset is applied explicitly in
        // javaMillisToFmTimestamp.
        return false;
    }

    /**
     * @return the name of the client, or of the database before the client connected
     */
    public String name() {
        InitialRequest request = initialRequest;
        // Falls back to the configured database name while no client has connected or the client
        // sent no name.
        return request == null || request.clientName == null ? getProperties().getName() : request.clientName;
    }

    /**
     * @param internal    whether the URL is used inside the network of the sync server
     * @param loopbackIfLocal whether a database on this machine is pointed at the loopback address
     * @return the URL of the sync servlet the client calls
     */
    protected String getSyncUrlForDatabase(boolean internal, boolean loopbackIfLocal) {
        URL url = getMirrorConfig().getSyncUrl(SyncServer.getInstance().getContextName(), internal);
        String host = getProperties().getServerProperties().getHostname();
        // Matches the two loopback names with or without a port; other hostnames keep the URL
        // unchanged.
        if (loopbackIfLocal && host != null && (host.equals("localhost") || host.equals("127.0.0.1") || host.startsWith("localhost:") || host.startsWith("127.0.0.1:"))) {
            try {
                // Only the host is swapped; protocol, port and path of the configured sync URL are
                // kept.
                url = new URL(url.getProtocol(), "127.0.0.1", url.getPort(), url.getFile());
            } catch (MalformedURLException e) {
                // Cannot happen with parts taken from a valid URL, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        return url.toExternalForm();
    }

    // ---------------------------------------------------------------- connection and tables

    /**
     * For a sync, reads the client's table catalog for the tables of this side.
     */
    @Override
    protected void establishConnection(MirrorConfig mainConfig, boolean hub, @Nullable MirrorSyncDatabase hubDatabase, @NotNull UserInfo userInfo,
                                       @Nullable OperationsSummary operationsSummary, boolean forSync) throws DatabaseException {
        super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, forSync);
        // Connections that are not for a sync skip the catalog, so tableData stays null and
        // getTableNames or getTableDetails on them throw.
        if (forSync) {
            if (getInitialRequest() == null) {
                throw new DatabaseException(this + " did not send its initial request to the sync server");
            }
            List<String> names = new ArrayList<>();
            // The hub reads the hub tables and a spoke reads the spoke tables, so each side asks
            // its client only for its own layouts.
            for (TableConfig table : hub ? mainConfig.getHubTables() : mainConfig.getSpokeTables()) {
                names.add(table.getTableName());
            }
            tableData = readTableCatalog(names);
        }
    }

    private Map<String, TableInfo> readTableCatalog(List<String> tableNames) throws DatabaseException {
        MessageToClient message = new MessageToClient("tableCatalog", getInitialRequest().sessionId, null, null, getClientVersionNumeric());
        // Layout names are joined with carriage returns, FileMaker's list separator; a name that
        // contains one would split.
        message.set("$tables", String.join("\r", tableNames), false, false);
        // The client has 300 seconds of silence to answer the catalog request.
        try (ClientResponseV6 response = readStreamFromClient(Collections.singletonList(message), 300, null, null, null);
             Reader reader = response.getReader()) {
            JsonNode node = mapper.readTree(reader);
            // A LinkedHashMap keeps the configured table order for getTableNames.
            Map<String, TableInfo> result = new LinkedHashMap<>();
            for (String name : tableNames) {
                JsonNode table = node == null ? null : node.get(name);
                if (table == null || table.isNull()) {
                    // A single missing layout fails the whole catalog rather than dropping that
                    // table.
                    throw new DatabaseException("The table catalog of " + this + " has no layout named '" + name + "'");
                }
                result.put(name, parseSingleTableInfo(name, table));
            }
            return result;
        } catch (IOException | NoSuchTableException e) {
            throw new DatabaseException("Could not read the table catalog of " + this + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads the JSON description of one layout, as the worker script writes it: {@code tableOccurrence}, the
     * optional {@code pk1}, {@code pk2}, {@code modStamp}, {@code creationStamp} field names, and {@code fields},
     * each with {@code name}, {@code type} (text, number, date, time, timestamp or container), {@code kind}
     * (standard, calculation, summary or global), {@code repetitions}, {@code autoEnter} (none, serial, uuid,
     * creationTimestamp, modificationTimestamp or other), {@code indexed} and {@code onLayout}.
     *
     * @throws NoSuchTableException if the client reports no such layout
     */
    protected TableInfo parseSingleTableInfo(String tableName, Reader json) throws IOException, NoSuchTableException {
        return parseSingleTableInfo(tableName, mapper.readTree(json));
    }

    private TableInfo parseSingleTableInfo(String tableName, JsonNode node) throws NoSuchTableException {
        // An error code other than 0 or a missing fields array both count as "no such layout"; the
        // error code, when present, is appended to the message.
        if (node == null || node.path("error").asInt(0) != 0 || !node.has("fields")) {
            throw new NoSuchTableException("There is no layout named '" + tableName + "' in " + this
                + (node != null && node.has("error") ? " (error " + node.get("error").asInt() + ")" : ""), tableName);
        }
        List<ColumnInfo> columns = new ArrayList<>();
        for (JsonNode field : node.get("fields")) {
            // Missing attributes get defaults: kind standard, autoEnter none, type text, one
            // repetition, not indexed, on the layout.
            String kind = field.path("kind").asText("standard");
            String autoEnter = field.path("autoEnter").asText("none");
            // Only standard fields are flagged as writable in the fourth boolean; calculation,
            // summary and global fields are flagged separately, and the raw FileMaker type name is
            // kept as the last argument.
            columns.add(new ColumnInfo(field.path("name").asText(), sqlTypeFor(field.path("type").asText("text")), null, null,
                "standard".equals(kind), field.path("indexed").asBoolean(false), "serial".equals(autoEnter), true, false,
                autoEnterFor(autoEnter), Math.max(1, field.path("repetitions").asInt(1)), "calculation".equals(kind), "summary".equals(kind),
                null, "global".equals(kind), null, null, field.path("onLayout").asBoolean(true), field.path("type").asText("text")));
        }
        // The table occurrence defaults to the layout name when the client omits it.
        return new TableInfo(tableName, node.path("tableOccurrence").asText(tableName), textOrNull(node, "pk1"), textOrNull(node, "pk2"),
            textOrNull(node, "modStamp"), textOrNull(node, "creationStamp"), columns, Collections.emptyList(), null, null, false);
    }

    @Nullable
    private static String textOrNull(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // Null, JSON null and empty text all become null, so an empty pk2 means "no second key".
        return value == null || value.isNull() || value.asText().isEmpty() ? null : value.asText();
    }

    private static int sqlTypeFor(String fileMakerType) {
        // Case-insensitive: "Container" and "binary" map to BLOB; any unknown type is treated as
        // text.
        return switch (fileMakerType.toLowerCase()) {
            case "number" -> Types.NUMERIC;
            case "date" -> Types.DATE;
            case "time" -> Types.TIME;
            case "timestamp" -> Types.TIMESTAMP;
            case "container", "binary" -> Types.BLOB;
            default -> Types.VARCHAR;
        };
    }

    private static AutoEnter autoEnterFor(String autoEnter) {
        // Case-sensitive, unlike sqlTypeFor; an unlisted value becomes Unknown rather than
        // failing.
        return switch (autoEnter) {
            case "none" -> AutoEnter.None;
            case "serial" -> AutoEnter.Sequential;
            case "uuid" -> AutoEnter.UUID;
            case "creationTimestamp" -> AutoEnter.CreationTimestamp;
            case "modificationTimestamp" -> AutoEnter.ModificationTimestamp;
            case "other" -> AutoEnter.Other;
            default -> AutoEnter.Unknown;
        };
    }

    @Override
    public Collection<TableInfo> getTableDetails(Collection<String> whichTables) throws DatabaseException, NoSuchTableException {
        Map<String, TableInfo> tables = tableData;
        // The catalog is only filled for a sync connection, in establishConnection.
        if (tables == null) {
            throw new DatabaseException("The table catalog of " + this + " has not been read");
        }
        List<TableInfo> result = new ArrayList<>(whichTables.size());
        for (String name : whichTables) {
            TableInfo info = tables.get(name);
            if (info == null) {
                throw new NoSuchTableException("There is no layout named '" + name + "' in " + this, name);
            }
            result.add(info);
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<String> getTableNames() throws DatabaseException {
        Map<String, TableInfo> tables = tableData;
        if (tables == null) {
            throw new DatabaseException("The table catalog of " + this + " has not been read");
        }
        // Returns a copy, so callers cannot change the catalog.
        return new ArrayList<>(tables.keySet());
    }

    @Override
    protected Node _createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig) {
        return new FileMakerNodeV6(this, mainConfig, tableConfig);
    }

    /**
     * Asks the user of the client for a username and password.
     *
     * @param promptForUsername whether the username is asked for too
     */
    @NotNull
    public abstract Credentials authenticate(boolean promptForUsername) throws DatabaseException;

    // ---------------------------------------------------------------- table counts

    /**
     * Asks the client in one request how many records each of its tables has, and how many of them changed since
     * the time the engine will read that table from.
     */
    @Override
    public void setNodeFetchTimes(Map<Node, Long> nodeFetchTimes) throws AbortException {
        InitialRequest request = initialRequest;
        // Nothing is asked before the client connected or on a connection that is not for a sync.
        if (request == null || !isUseForSync()) {
            return;
        }
        Map<String, Long> sinceByTable = new LinkedHashMap<>();
        for (Map.Entry<Node, Long> entry : nodeFetchTimes.entrySet()) {
            // Only this database's own v6 nodes are included; other sides' nodes in the map are
            // ignored.
            if (entry.getKey() instanceof FileMakerNodeV6 node && node.getDatabase() == this) {
                sinceByTable.put(node.getName(), entry.getValue());
            }
        }
        if (sinceByTable.isEmpty()) {
            return;
        }
        MessageToClient message = new MessageToClient("tableCounts", request.sessionId, null, null, getClientVersionNumeric());
        message.set("$tableCount", sinceByTable.size(), false, false);
        int n = 0;
        for (Map.Entry<String, Long> entry : sinceByTable.entrySet()) {
            ++n;
            message.set("$tables[" + n + "]", entry.getKey(), false, false);
            // A fetch time of -1 is sent unchanged; any other time is converted to a FileMaker
            // timestamp in seconds.
            message.set("$since[" + n + "]", entry.getValue() == -1L ? -1L : javaMillisToFmTimestamp(entry.getValue()), false, false);
        }
        // The client has 600 seconds of silence to count, since it may scan every table.
        try (ClientResponseV6 response = readStreamFromClient(Collections.singletonList(message), 600, null, null, null);
             Reader reader = response.getReader()) {
            Map<String, TableCounts> counts = mapper.readValue(reader, new TypeReference<Map<String, TableCounts>>() {});
            synchronized (tableCounts) {
                // Counts from an earlier run are dropped even when the client returns none.
                tableCounts.clear();
                if (counts != null) {
                    for (Map.Entry<String, TableCounts> entry : counts.entrySet()) {
                        Long since = sinceByTable.get(entry.getKey());
                        // Counts for tables that were not asked for, or that are null, are
                        // discarded; each kept entry records the fetch time it answers.
                        if (since != null && entry.getValue() != null) {
                            entry.getValue().setForTimestamp(since);
                            tableCounts.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            log.config("Table counts from " + this + ": " + tableCounts);
        } catch (DatabaseException | IOException e) {
            // A failure here aborts the sync.
            throw new AbortException("Could not read the table counts from " + this + ": " + e.getMessage(), false, e);
        }
    }

    @Nullable
    TableCounts getTableCounts(String tableName) {
        synchronized (tableCounts) {
            return tableCounts.get(tableName);
        }
    }

    /**
     * Forgets the counts of a table once it was written to.
     */
    void tableWasWritten(String tableName) {
        synchronized (tableCounts) {
            // After a write the client's counts no longer match, so callers get null for that
            // table.
            tableCounts.remove(tableName);
        }
    }

    @Override
    public void invalidateCaches() {
        synchronized (tableCounts) {
            tableCounts.clear();
        }
    }

    /**
     * Converts a time on the client's clock (the engine has added {@link #getTimeOffset()} already) to a FileMaker
     * timestamp number in the client's local time.
     */
    long javaMillisToFmTimestamp(long millis) {
        // Adds the client's UTC offset and the epoch offset, then divides to whole seconds,
        // truncating. Example: 0 ms with a zero offset gives 62135596800.
        return (millis + HttpSyncHelperV6.clientUtcOffsetMillis(initialRequest) + FM_EPOCH_OFFSET_MILLIS) / 1000L;
    }

    // ---------------------------------------------------------------- the conversation

    /**
     * Sends commands to the client and waits for its answer. Only one command is out at a time; other callers wait.
     *
     * @param timeoutSeconds how long the client may stay silent, counted from its last request (container downloads
     *                       count too)
     * @param node           the node the command is for, whose network metrics are updated; or null
     * @param callback       told that the sync is still alive while the client works; or null
     * @param dt             timer of the caller; or null
     * @throws DatabaseException if the sync was canceled or the client did not answer in time
     */
    ClientResponseV6 readStreamFromClient(List<MessageToClient> messages, int timeoutSeconds, @Nullable FileMakerNodeV6 node,
                                          @Nullable OperationCallback callback, @Nullable DebugTimer dt) throws DatabaseException {
        // An empty batch has no first message to carry the sequence number.
        if (messages.isEmpty()) {
            throw new IllegalArgumentException("No messages to send to " + this);
        }
        try {
            // Interruptible, so canceling the sync thread stops it while it queues behind another
            // round trip.
            roundTripLock.lockInterruptibly();
        } catch (InterruptedException e) {
            throw new DatabaseException("Sync was canceled while waiting to send '" + messages.get(0).command + "' to " + this, e);
        }
        try {
            if (dt != null) {
                dt.markTime("Sending '" + messages.get(0).command + "' to " + this);
            }
            ClientRequestPayload payload;
            long sentTime;
            synchronized (conversationLock) {
                // A canceled or finished conversation fails before anything is queued.
                throwIfFinished();
                pendingMessages = messages;
                receivedPayload = null;
                mode = ClientMode.messagePending;
                long queuedTime = System.currentTimeMillis();
                // Wakes a poll that is already waiting, so the batch goes out without waiting for
                // the next request.
                conversationLock.notifyAll();
                long timeoutMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds);
                while (receivedPayload == null) {
                    throwIfFinished();
                    long now = System.currentTimeMillis();
                    // The deadline runs from the latest of queueing, the client's last request and
                    // the last batch handed out. Example: timeout 300 s, queued at T, handed at
                    // T+2 s, container fetch at T+100 s: the deadline moves to T+400 s.
                    long waitUntil = Math.max(Math.max(queuedTime, lastRequestFromClient), lastSentTime) + timeoutMillis;
                    if (now >= waitUntil) {
                        pendingMessages = null;
                        DatabaseException e = new DatabaseException(this + " did not answer '" + messages.get(0).command + "' within " + timeoutSeconds + " seconds");
                        // A timeout cancels the whole conversation, so the client gets an error
                        // instead of a command it would answer too late.
                        cancel(-1, CancelReason.error, e);
                        throw e;
                    }
                    try {
                        // Waits at most 10 s, so the deadline is rechecked and the callback is
                        // told the sync is alive at least that often.
                        conversationLock.wait(Math.min(waitUntil - now, 10_000L));
                    } catch (InterruptedException e) {
                        throw new DatabaseException("Sync was canceled while waiting for " + this + " to answer '" + messages.get(0).command + "'", e);
                    }
                    if (callback != null) {
                        callback.stillAlive();
                    }
                }
                payload = receivedPayload;
                // Cleared so a later round trip cannot mistake this reply for its own.
                receivedPayload = null;
                sentTime = lastSentTime;
                mode = ClientMode.preparing;
            }
            // The servlet passes a failed read of the client's request through the payload; it
            // surfaces here as a DatabaseException on the sync thread.
            if (payload.getThrowable() != null) {
                throw new DatabaseException("The request from " + this + " failed", payload.getThrowable());
            }
            if (node != null) {
                // Network time is round trip minus the client's processing time. Example: handed
                // at 1000, reply received at 1800, processing 500 gives 300 ms; a negative result
                // is recorded as 0.
                int roundTrip = (int) (payload.getRequestReceivedTime() - sentTime);
                Integer processing = payload.getProcessingTime();
                if (processing != null) {
                    node.updateProcessingTime(processing);
                    roundTrip -= processing;
                }
                node.updatePostMessageNetworkTime(Math.max(0, roundTrip));
                node.incrementTotalBytesFromDevice(Math.max(0, payload.getContentLength()));
            }
            return new ClientResponseV6(payload.getCharset(), payload.getHeaderMap(), payload.getParamMap(), payload.getBodyStream());
        } finally {
            // Released in every outcome, including timeout and cancel, so the next caller can
            // proceed.
            roundTripLock.unlock();
        }
    }

    private void throwIfFinished() throws DatabaseException {
        // Cancel is checked first, so a canceled conversation reports its cause rather than only
        // being over.
        if (cancelCause != null) {
            throw new DatabaseException("The sync with " + this + " was canceled: " + cancelCause.getMessage(), cancelCause);
        }
        if (finalMessages != null) {
            throw new DatabaseException("The conversation with " + this + " is over");
        }
    }

    /**
     * Checks the sequence number the client repeats.
     *
     * @throws OutOfSequenceException if it is not the one of the last batch the client got; recoverable if it is the
     * one before, which a client sends again when the answer to its request was lost
     */
    void validateSequence(@Nullable String sequenceText) throws OutOfSequenceException {
        int expected;
        synchronized (conversationLock) {
            // Only the expected value is read under the lock; the parse happens outside it.
            expected = sequence;
        }
        int actual;
        try {
            // Missing or non-numeric text fails as not recoverable, because no sequence is given
            // to compare.
            actual = Integer.parseInt(sequenceText == null ? "" : sequenceText.trim());
        } catch (NumberFormatException e) {
            throw new OutOfSequenceException("The request from " + this + " has no valid sequence number ('" + sequenceText + "'); expected " + expected);
        }
        // Example: after batch 5 was handed out, a request with 5 passes; 4 fails but is
        // recoverable; 3 or 6 fail outright.
        if (actual != expected) {
            throw new OutOfSequenceException("Expected request #" + expected + " from " + this + ", but received #" + actual, expected, actual);
        }
    }

    /**
     * Hands a request of the client to the sync thread that waits for it.
     *
     * @throws UnexpectedPOSTException if the request is out of sequence; its pending reply holds the commands to send
     *                                 again when the client repeated its previous request, else it is null
     */
    public void notifyWaitingNode(ClientRequestPayload dataFromClient) throws UnexpectedPOSTException {
        String sequenceText = dataFromClient.getParamMap() == null ? null : dataFromClient.getParamMap().get("sequence");
        synchronized (conversationLock) {
            // Updated before validation, so even a refused request proves the client is alive and
            // pushes the sync thread's deadline.
            lastRequestFromClient = dataFromClient.getRequestReceivedTime();
            try {
                validateSequence(sequenceText);
            } catch (OutOfSequenceException e) {
                // The lost answer can only be repeated while a previous batch is remembered; the
                // exception carries that batch, which the caller passes back as overrideValue.
                if (e.isRecoverable() && lastSentMessages != null) {
                    retryCount++;
                    throw new UnexpectedPOSTException(e.getMessage() + "; the client repeated its request, so it gets reply #" + sequence + " again", lastSentMessages);
                }
                throw new UnexpectedPOSTException(e.getMessage(), null);
            }
            // Without a batch outstanding there is no waiting sync thread, so the request is
            // dropped.
            if (!awaitingReply) {
                // The answer to a 'wait': nothing to deliver
                if (dataFromClient.getContentLength() > 0) {
                    log.warning(this + " sent " + dataFromClient.getContentLength() + " bytes although no answer was expected; they are ignored");
                }
                return;
            }
            awaitingReply = false;
            // Delivered under the lock and followed by notifyAll, which wakes the sync thread
            // waiting in readStreamFromClient.
            receivedPayload = dataFromClient;
            conversationLock.notifyAll();
        }
    }

    /**
     * Waits for the next commands for the client.
     *
     * @param queryString      the query of the client's request, for the log
     * @param sequenceText     the sequence number the client repeated
     * @param validateSequence whether the sequence number is checked; a request out of sequence ends the sync, and
     *                         the client gets the error
     * @param overrideValue    commands to send instead of waiting (those of a repeated request), or null
     * @return the commands; a {@code wait} command if none came within the timeout
     */
    @SuppressWarnings("unchecked")
    public List<MessageToClient> getMessageForClient(int timeout, TimeUnit timeUnit, @Nullable String queryString, @Nullable String sequenceText,
                                                     boolean validateSequence, @Nullable Object overrideValue) throws InterruptedException {
        // A repeated batch is returned as is: it goes through neither hand nor the sequence check,
        // so it keeps its sequence number.
        if (overrideValue != null) {
            log.info("Sending reply again to " + this + " for request " + queryString);
            return (List<MessageToClient>) overrideValue;
        }
        if (validateSequence) {
            try {
                validateSequence(sequenceText);
            } catch (OutOfSequenceException e) {
                log.warning("Refusing request " + queryString + ": " + e.getMessage());
                // cancel always queues an error unless a final message exists already, so
                // finalMessages is set when it is handed below.
                cancel(-1, CancelReason.outOfSequence, e);
                synchronized (conversationLock) {
                    mode = ClientMode.finished;
                    return hand(finalMessages);
                }
            }
        }
        synchronized (conversationLock) {
            // Taking a new generation and notifying makes any older poll still waiting return a
            // wait to its dropped connection.
            int generation = ++pollGeneration;
            conversationLock.notifyAll();
            long deadline = System.currentTimeMillis() + timeUnit.toMillis(timeout);
            while (true) {
                if (generation != pollGeneration) {
                    // A newer request of the client took over; this connection is gone
                    return Collections.singletonList(new MessageToClient("wait", getInitialRequest().sessionId, null, null, getClientVersionNumeric()));
                }
                // Batches are not handed out once a cancel is recorded; the final error goes out
                // instead.
                if (pendingMessages != null && cancelCause == null) {
                    List<MessageToClient> result = pendingMessages;
                    pendingMessages = null;
                    awaitingReply = true;
                    mode = ClientMode.awaitingReply;
                    return hand(result);
                }
                // Pending commands take precedence over the final message, so a batch queued just
                // before the end is still delivered.
                if (finalMessages != null) {
                    mode = ClientMode.finished;
                    return hand(finalMessages);
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                // Woken early by a new batch, a final message, a cancel or a newer poll; the loop
                // rechecks each condition.
                conversationLock.wait(remaining);
            }
            // Cleared so the client's answer to this wait is not taken for a reply.
            awaitingReply = false;
            // Each timeout creates a new wait list, so it advances the sequence like any other
            // batch.
            return hand(Collections.singletonList(new MessageToClient("wait", getInitialRequest().sessionId, null, null, getClientVersionNumeric())));
        }
    }

    /** Stamps the next sequence number on a batch and remembers it for a repeated request. Holds conversationLock. */
    private List<MessageToClient> hand(List<MessageToClient> messages) {
        // Example: sequence 4, a new batch is stamped 5; handing the same final list again keeps
        // 5, so repeated polls after the end agree.
        if (lastSentMessages != messages) {
            sequence++;
            MessageToClient first = messages.get(0);
            first.set("$sequence", sequence, false, false);
            // The database identifier rides on the first batch only, until setDatabaseIdentifier
            // resets the flag.
            if (!sentDatabaseId && databaseIdentifier != null) {
                first.set("$databaseId", databaseIdentifier, false, false);
                sentDatabaseId = true;
            }
        }
        lastSentMessages = messages;
        lastSentTime = System.currentTimeMillis();
        return messages;
    }

    @NotNull
    public ClientMode getCurrentMode() {
        synchronized (conversationLock) {
            return mode;
        }
    }

    /**
     * Counts a request of the client and its answer.
     */
    public void incrementRequests(int requestLength, int responseLength, boolean retry) {
        synchronized (conversationLock) {
            requestCount++;
            if (retry) {
                retryCount++;
            }
            // Negative lengths, as for an unknown length, are counted as 0.
            bytesFromClient += Math.max(0, requestLength);
            bytesToClient += Math.max(0, responseLength);
        }
    }

    @NotNull
    @Override
    public LinkedHashMap<String, Object> getDatabaseMetrics(OperationsSummary operationsSummary) {
        LinkedHashMap<String, Object> result = super.getDatabaseMetrics(operationsSummary);
        // Read under the lock so the four counters are a consistent snapshot.
        synchronized (conversationLock) {
            result.put("requestCount", requestCount);
            result.put("retryCount", retryCount);
            result.put("bytesFromClient", bytesFromClient);
            result.put("bytesToClient", bytesToClient);
        }
        return result;
    }

    /**
     * Notes that the client of a session made a request (for example, to fetch container data), so that the sync
     * thread keeps waiting for it.
     */
    public static void noteRequestFromClient(@Nullable String sessionId, long time) {
        if (sessionId == null) {
            return;
        }
        // The helper is told of the request even when no database is bound to that session.
        SyncServletHelperV6.noteRequest(sessionId, time);
        SyncServletModelV6 model = SyncServletHelperV6.modelsBySessionId.getIfPresent(sessionId);
        if (model != null && model.getDatabase() != null) {
            FileMakerDatabaseV6 db = model.getDatabase();
            // Max keeps the time from moving backwards when requests are noted out of order.
            db.lastRequestFromClient = Math.max(db.lastRequestFromClient, time);
        }
    }

    /**
     * Queues the final command that tells the client how the sync ended, unless one was queued already.
     */
    private void queueFinalMessage(MessageToClient message) {
        synchronized (conversationLock) {
            // First come wins: an error queued by cancel is not replaced by a later syncComplete,
            // and vice versa.
            if (finalMessages != null) {
                return;
            }
            message.setFinalMessage(true);
            finalMessages = Collections.singletonList(message);
            // Any batch still waiting is dropped, so the client gets the final message next.
            pendingMessages = null;
            conversationLock.notifyAll();
        }
    }

    /**
     * Ends the conversation with an error the client shows.
     */
    public void sendErrorMessageToDatabase(Throwable error) {
        log.log(Level.WARNING, "Sync with " + this + " failed", error);
        InitialRequest request = initialRequest;
        MessageToClient message = new MessageToClient("error", request == null ? null : request.sessionId, null, null, getClientVersionNumeric());
        // Falls back to toString when the error has no message, so the client never sees empty
        // text.
        String text = error.getLocalizedMessage();
        message.set("$errorMessage", text == null ? error.toString() : text, false, false);
        queueFinalMessage(message);
    }

    @Override
    public void syncDidFinish(@Nullable SyncResult syncResult, Throwable failure, NodeConfiguration nodeConfiguration, @Nullable String newDatabaseVersion,
                              SyncStatus syncStatus, Date syncDataResetTimestamp) {
        if (failure != null || syncResult == null) {
            // A missing result is reported to the client as a failure even without an exception.
            sendErrorMessageToDatabase(failure == null ? new DatabaseException("The sync ended without a result") : failure);
            return;
        }
        InitialRequest request = initialRequest;
        MessageToClient message = new MessageToClient("syncComplete", request == null ? null : request.sessionId, null, null, getClientVersionNumeric());
        if (databaseIdentifier != null) {
            message.set("$databaseId", databaseIdentifier, false, false);
        }
        Long success = getLastSyncSuccess();
        // Without a known success time the current server time is sent.
        message.set("$lastSuccessfulSync", success == null ? System.currentTimeMillis() : success, false, false);
        if (lastSyncWrite != null) {
            message.set("$lastSyncWrite", lastSyncWrite, false, false);
        }
        if (newDatabaseVersion != null) {
            message.set("$databaseVersion", newDatabaseVersion, false, false);
        }
        if (syncDataResetTimestamp != null) {
            message.set("$syncDataResetTimestamp", syncDataResetTimestamp.getTime(), false, false);
        }
        message.set("$message", syncResult.message(), false, false);
        // Called last before queueing, so a subclass can add to or override what was set above.
        addCompletionValues(message);
        queueFinalMessage(message);
    }

    /**
     * Adds what a client of this kind reads from the message that ends a successful sync; nothing here.
     */
    protected void addCompletionValues(MessageToClient message) {
    }

    /**
     * Called when the worker script on FileMaker Server returned. If the sync still waits for the script, it can no
     * longer finish.
     */
    protected void scriptCallEnded(String description, @Nullable Throwable cause) {
        synchronized (conversationLock) {
            // The script ending after the final message was queued is expected and only logged.
            if (finalMessages != null) {
                log.info("The worker script of " + this + " ended " + description);
                return;
            }
        }
        DatabaseException e = new DatabaseException("The MirrorSync worker script on " + this + " ended " + description + " before the sync was finished", cause);
        log.warning(e.getMessage());
        // The lock is released before cancel, which takes it again and then queues the error.
        cancel(-1, CancelReason.error, e);
    }

    /**
     * Cancels the conversation: a sync thread that waits for the client fails, and the client gets the error.
     *
     * @param waitTime not used here; the caller waits for the sync task
     */
    public void cancel(int waitTime, CancelReason cancelReason, @Nullable Throwable abortException) {
        // Without a given exception an AbortException is made; it is marked as the user's choice
        // only for userCanceled.
        Throwable cause = abortException != null ? abortException : new AbortException("The sync was canceled (" + cancelReason + ")", cancelReason == CancelReason.userCanceled);
        log.info("Canceling the conversation with " + this + ": " + cancelReason + "; " + cause.getMessage());
        synchronized (conversationLock) {
            if (cancelCause == null) {
                cancelCause = cause;
            }
            // Dropping the batch and notifying makes a waiting sync thread throw in
            // throwIfFinished and a waiting poll return the error.
            pendingMessages = null;
            conversationLock.notifyAll();
        }
        // Queued even when a cause was recorded earlier; queueFinalMessage ignores it if a final
        // message already exists.
        sendErrorMessageToDatabase(cause);
    }

    /**
     * @return a conflict resolver that lets the user of the client pick the winners of conflicts in tables set to
     * {@link com.nortetix.mirror.model.ConflictStrategy#UserPicks}, on the conflict page
     */
    @Nullable
    public ConflictResolver getConflictResolverOverride() {
        return new RemoteConflictResolver(getMirrorConfig(), SyncServer.getInstance()) {
            @Override
            public TransientClientData setConflicts(NodeConfiguration whichNodes, List<Conflict> allManualConflicts) {
                return TransientClientData.setConflicts(whichNodes, getDatabaseId(), allManualConflicts);
            }

            @Override
            protected String getSyncUrl() {
                return getSyncUrlForDatabase(false, false);
            }

            @Override
            protected String getDatabaseId() {
                return getDatabaseIdentifier();
            }

            @Override
            public boolean promptUserForAutoResolve(NodeConfiguration whichNodes, List<Conflict> conflicts) throws AbortException {
                // The user may take up to an hour on the conflict page, so the timeout here is
                // 3600 seconds.
                MessageToClient message = new MessageToClient("resolveConflicts", getInitialRequest().sessionId, null, null, getClientVersionNumeric());
                message.set("$conflictCount", conflicts.size(), false, false);
                message.set("$url", getConflictPageUrl(), false, false);
                try (ClientResponseV6 response = readStreamFromClient(Collections.singletonList(message), 3600, null, null, null);
                     Reader reader = response.getReader()) {
                    JsonNode node = mapper.readTree(reader);
                    // Only an autoResolve of 1 counts as yes; a missing value or an empty answer
                    // means no.
                    return node != null && node.path("autoResolve").asInt(0) == 1;
                } catch (DatabaseException | IOException e) {
                    throw new AbortException("Could not ask " + FileMakerDatabaseV6.this + " to resolve " + conflicts.size() + " conflicts: " + e.getMessage(), false, e);
                }
            }
        };
    }

    /**
     * FileMaker error codes after which a write is tried again on the next sync: records, tables or files in use
     * (300-308), the host's capacity (812), and connections that failed (1628, 1629, 1631).
     */
    public static boolean isErrorTemporary(int errorCode) {
        // Example: 301 and 812 are temporary, 309 and 1630 are not.
        return (errorCode >= 300 && errorCode <= 308) || errorCode == 812 || errorCode == 1628 || errorCode == 1629 || errorCode == 1631;
    }

    /**
     * Escapes text for a JSON string that FileMaker's JSON functions read: backslashes, quotes, control characters
     * and the Unicode line and paragraph separators. The result has no surrounding quotes.
     */
    public static String toFileMakerJson(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int n = 0; n < s.length(); n++) {
            char c = s.charAt(n);
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '"' -> sb.append("\\\"");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void close() {
        InitialRequest request = initialRequest;
        synchronized (conversationLock) {
            // If the sync already queued its final message, it is kept.
            if (finalMessages == null && request != null) {
                // A connection that was not for a sync (a check of the setup) ends normally
                MessageToClient message = new MessageToClient(isUseForSync() ? "error" : "syncComplete", request.sessionId, null, null, getClientVersionNumeric());
                if (isUseForSync()) {
                    message.set("$errorMessage", "The sync was ended on the server", false, false);
                }
                message.setFinalMessage(true);
                finalMessages = Collections.singletonList(message);
            }
            pendingMessages = null;
            // Wakes every waiting poll and sync thread so they see the final message or fail.
            conversationLock.notifyAll();
            log.config("Closing " + this + " after " + requestCount + " requests (" + retryCount + " retries, " + bytesFromClient + " bytes from and "
                + bytesToClient + " bytes to the client)");
        }
        if (request != null && request.sessionId != null) {
            // Done outside the lock; the session's transfer data is dropped after the conversation
            // is closed.
            BinaryTransfer.removeSessionData(request.sessionId);
        }
        // The superclass closes last, after the client has been given its final message.
        super.close();
    }

    @Override
    public String toString() {
        InitialRequest request = initialRequest;
        return "(" + (request == null ? "not connected" : "client " + request.clientName + ", session " + request.sessionId)
            + ", databaseId " + databaseIdentifier + (httpSession == null ? "" : ", HTTP session " + httpSession.getId()) + ")";
    }
}
