/*
 * Chooses per sync how a FileMaker file before version 6 is reached. With JDBC set, setup goes
 * straight to the superclass. Over HTTP, setup begins with an initialRequest handshake, and the
 * nodes rely afterwards on its parsed answer and on the per-table column maps. Every later batch
 * of commands passes through sendCommandToServer into callServer, which opens one Data API client
 * under dataClientLock and reuses it for the whole session. The sessionUid ties the script calls,
 * that client and the container data in BinaryTransfer together, so close ends the client and
 * drops that session's container data.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.fmapi.DataClient;
import com.nortetix.fmapi.ExecuteScriptRequest;
import com.nortetix.fmapi.ScriptCall;
import com.nortetix.fmapi.ScriptResult;
import com.nortetix.fmpjdbc.ErrorCodes;
import com.nortetix.mirror.config.server.MirrorNode;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.UnterminatedJsonException;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationsSummary;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A FileMaker Server file of a configuration before version 6. In {@link ConnectionMode#JdbcOnly} it is read and
 * written with SQL through FileMaker's xDBC driver. In {@link ConnectionMode#HttpOnly} the MirrorSync script in the
 * file does the work: each batch of commands (FileMaker {@code Let([...];True)} expressions, one per line) is the
 * parameter of one call of that script through the Data API, and the script's result is the answer, as JSON. The
 * first call asks for the initial request, which tells the counts, modification times and fields of the tables.
 */
@Deprecated
public class FileMakerServerDatabase extends FileMakerDatabase {
    private static final Logger log = Logger.getLogger(FileMakerServerDatabase.class.getName());
    /** The layout the MirrorSync script is run on */
    static final String MIRRORSYNC_LAYOUT = "MirrorSync";
    /** The script run when the user gives no script name */
    static final String DEFAULT_SCRIPT_NAME = "MirrorSync";

    /**
     * The mode is not stored; getConnectionMode derives it from the properties each time it is
     * called.
     */
    public enum ConnectionMode {
        /** Records are read and written by the MirrorSync script, called over HTTP */
        HttpOnly,
        /** Records are read and written with SQL through the xDBC driver */
        JdbcOnly
    }

    /**
     * Runs one call of the MirrorSync script.
     */
    @FunctionalInterface
    public interface ServerCall {
        /**
         * @param scriptParameter the commands for the script
         * @return the script's result
         */
        String call(String scriptParameter) throws DatabaseException;
    }

    /**
     * Held while a node uses the JDBC connections, which the driver does not let two threads use at once.
     */
    final Object jdbcQueryLock = new Object();
    /**
     * How the nodes reach the MirrorSync script: through the Data API session of this database.
     */
    final ServerCall callServer = this::runMirrorSyncScript;

    /**
     * Built once from the same properties; it creates the Data API client and is asked for the
     * server version.
     */
    private final FileMakerServerInfo serverInfo;
    /** Names this sync session, to the script and to {@link BinaryTransfer}, which serves container data in it */
    private final String sessionUid = UUID.randomUUID().toString();
    /**
     * Guards dataClient, so concurrent nodes never create two clients and never run two script
     * calls at once in this session; close takes it too.
     */
    private final Object dataClientLock = new Object();
    /**
     * Null until the first script call and again after close; a script call made after close
     * creates a new client.
     */
    @Nullable
    private DataClient dataClient;
    /**
     * Replaced in establishConnection when the user gives a non-empty script name; every later
     * script call reads it.
     */
    private String scriptName = DEFAULT_SCRIPT_NAME;
    /** For each table, the position among the fields the script reports of each data column; see {@link HttpSyncHelper#columnMap} */
    private Map<String, int[]> columnMaps = Collections.emptyMap();

    public FileMakerServerDatabase(final FMServerProperties properties) {
        super(properties);
        serverInfo = new FileMakerServerInfo(properties);
    }

    @Override
    public FMServerProperties getProperties() {
        return (FMServerProperties) super.getProperties();
    }

    @NotNull
    @Override
    public FileMakerServerInfo getServerInfo() {
        return serverInfo;
    }

    public ConnectionMode getConnectionMode() {
        return getProperties().isJdbc() ? ConnectionMode.JdbcOnly : ConnectionMode.HttpOnly;
    }

    public String getSessionUid() {
        return sessionUid;
    }

    /**
     * @return for each table name, which field of those the script reports each data column is; empty over JDBC
     */
    public Map<String, int[]> getColumnMaps() {
        return columnMaps;
    }

    /**
     * @return the major version of FileMaker Server: the one the script reported, else the one the server reports
     */
    public int getFmVersion() {
        // A version above 0 from the script wins. With no initial request yet, or a version of 0
        // or less, the server is asked, and that lookup throws IllegalStateException if it fails.
        InitialRequest request = getInitialRequest();
        if (request != null && request.fmVersion > 0) {
            return request.fmVersion;
        }
        return serverInfo.getFmVersion();
    }

    /**
     * Over JDBC, opens the read connection. Over HTTP, no connection is opened: the script is asked for the initial
     * request, which the nodes need before they are made.
     */
    @Override
    protected void establishConnection(final MirrorConfig mainConfig, final boolean hub, @Nullable final MirrorSyncDatabase hubDatabase, @NotNull final UserInfo userInfo, @Nullable final OperationsSummary operationsSummary, final boolean useForSync) throws DatabaseException {
        // Over JDBC the superclass does all of the setup and no handshake is sent, so columnMaps
        // stays empty.
        if (getConnectionMode() == ConnectionMode.JdbcOnly) {
            super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, useForSync);
            return;
        }
        // These are set here because the superclass setup, which would set them, is skipped over
        // HTTP.
        setMirrorConfig(mainConfig);
        setHub(hub);
        this.userInfo = userInfo;
        this.useForSync = useForSync;
        // An empty name keeps the current one, which is DEFAULT_SCRIPT_NAME on first use.
        if (!StringUtils.isEmpty(userInfo.scriptName)) {
            scriptName = userInfo.scriptName;
        }
        final MessageToClient message = new MessageToClient("initialRequest", sessionUid, null, null, 0f);
        message.set("$configurationName", mainConfig.getName(), false, false);
        // A null token or sync start ID is sent as empty text.
        message.set("$usertoken", userInfo.usertoken == null ? "" : userInfo.usertoken, false, false);
        message.set("$syncStartId", userInfo.syncStartId == null ? "" : userInfo.syncStartId, false, false);
        message.set("$handshakeOnly", !useForSync, false, false);
        final InitialRequest request;
        // The handshake takes the same path as every later batch, so $$hub is set on this message
        // too; the reader is closed once it has been parsed.
        try (Reader reader = sendCommandToServer(Collections.singletonList(message), hub, callServer)) {
            request = MirrorNode.parseJson(reader, InitialRequest.class);
        } catch (IOException | UnterminatedJsonException e) {
            throw new DatabaseException("The MirrorSync script on " + getDescription() + " did not answer the initial request with valid JSON: " + e.getMessage(), e);
        }
        // Either a null parse result or a missing tables list ends setup before anything is
        // stored.
        if (request == null || request.tables == null) {
            throw new DatabaseException("The MirrorSync script on " + getDescription() + " reported no tables; be sure the MirrorSync script is up to date");
        }
        // Whatever session ID the answer held is replaced with this database's UID before the
        // request is stored.
        request.sessionId = sessionUid;
        setInitialRequest(request);
        // Built in a local map and assigned only at the end, so a failure part way leaves the
        // previous maps in place. Example: fields [Name, id, Notes] with data columns [id, notes]
        // give the map [1, 2], because case is ignored.
        final Map<String, int[]> maps = new HashMap<>();
        // Only the tables on this file's side of the configuration, hub or spoke, get a map.
        for (TableConfig tableConfig : hub ? mainConfig.getHubTables() : mainConfig.getSpokeTables()) {
            final TableProperties tableProperties = getTableProperties(tableConfig.getTableName());
            maps.put(tableConfig.getTableName(), HttpSyncHelper.columnMap(tableProperties.getCols(), mainConfig.getDataColumnsInSyncOrder(tableConfig)));
        }
        columnMaps = maps;
    }

    /**
     * Sends commands to the MirrorSync script and returns its answer.
     *
     * @param messages   the commands; the first one also tells the script whether it is the hub
     * @param hub        whether this file is the hub
     * @param callServer what runs the script
     */
    Reader sendCommandToServer(final List<MessageToClient> messages, final boolean hub, final ServerCall callServer) throws DatabaseException {
        // This changes the first message, so an empty list throws IndexOutOfBoundsException; every
        // batch, including the handshake, tells the script its role this way.
        messages.get(0).set("$$hub", hub, false, false);
        final StringWriter commands = new StringWriter();
        try {
            // Messages are joined by single newlines with none at the end, so messages A and B
            // become A, a newline, then B.
            for (int n = 0; n < messages.size(); n++) {
                if (n > 0) {
                    commands.write('\n');
                }
                messages.get(n).appendTo(commands);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // a StringWriter does not fail
        }
        // Only the script call is timed, and the time is logged at FINE under the first message's
        // command.
        final long start = System.currentTimeMillis();
        final String result = callServer.call(commands.toString());
        log.fine("'" + messages.get(0).getCommand() + "' on " + getDescription() + " took " + (System.currentTimeMillis() - start) + " ms");
        // A null result becomes an empty reader, which the caller's JSON parsing then receives.
        return new StringReader(result == null ? "" : result);
    }

    /**
     * Runs the MirrorSync script on its layout with the commands as the parameter, in this database's Data API
     * session.
     */
    private String runMirrorSyncScript(final String scriptParameter) throws DatabaseException {
        // The lock is held for the whole call, so script calls in this session run one at a time
        // and the client is created only once.
        synchronized (dataClientLock) {
            if (dataClient == null) {
                dataClient = serverInfo.createDataClient(sessionUid);
            }
            final ScriptResult result;
            try {
                // The script always runs on the MirrorSync layout, under whatever scriptName holds
                // at the time of the call.
                result = new ExecuteScriptRequest(MIRRORSYNC_LAYOUT, new ScriptCall(scriptName, scriptParameter)).execute(dataClient).parse();
            } catch (IOException e) {
                throw new DatabaseException("Could not run the script '" + scriptName + "' on " + getDescription() + ": " + e.getMessage(), e);
            }
            // A parameter too long for a GET is sent with a find, which runs the script before the request
            final int error = result.getScriptError() != 0 ? result.getScriptError() : result.getScriptError_prequest();
            if (error != 0) {
                throw new DatabaseException("The script '" + scriptName + "' on " + getDescription() + " ended with error " + error + ": " + ErrorCodes.getMessage(error));
            }
            // A missing result becomes empty text rather than null.
            return result.getScriptResult().orElse("");
        }
    }

    @Override
    protected Node _createConnectedNode(@NotNull final MirrorConfig mainConfig, @NotNull final TableConfig tableConfig) throws SQLException {
        // Each node gets this database, so all nodes share its lock, its session and its script
        // calls.
        return new FileMakerServerNode(this, mainConfig, tableConfig);
    }

    /**
     * FileMaker timestamps have no time zone; they are read in the time zone of the FileMaker users.
     */
    @Override
    public boolean isTimeZoneAware() {
        return false;
    }

    @Override
    public void createTimestamp(final String tableName, final String columnName, final boolean modification) throws MirrorSyncException {
        // Always throws; the timestamp field must already exist in the file, and the message names
        // its kind, field and table.
        throw new MirrorSyncException("Fields cannot be added to FileMaker Server over SQL; add the " + (modification ? "modification" : "creation") + " timestamp field '" + columnName + "' to table '" + tableName + "' in FileMaker");
    }

    /**
     * Ends the Data API session as well as the connections.
     */
    @Override
    public void close() {
        // Connections close first; the client is then ended under the same lock that script calls
        // hold, so it is never closed in the middle of a call.
        super.close();
        synchronized (dataClientLock) {
            if (dataClient != null) {
                try {
                    dataClient.close();
                } catch (RuntimeException e) {
                    // A failure to end the session is only logged, so the client is still dropped
                    // and the container data still removed.
                    log.log(Level.WARNING, "Could not end the Data API session with " + getDescription(), e);
                }
                dataClient = null;
            }
        }
        // Runs even if no client was ever made, because container data is kept per session.
        BinaryTransfer.removeSessionData(sessionUid);
    }
}
