/*
 * Couples a sync thread to the client's long-poll requests through one monitor. The session
 * registers itself in the static map when it is built, so the servlet can find it. Its database
 * creates one RemoteNode per table, and each node's helper turns reads and writes into command
 * lists. sendCommandToClient publishes those commands and blocks; on a request thread,
 * handleRequest delivers the body as the answer to the previous batch, then blocks until new
 * commands arrive or the poll deadline passes. close, which also runs when the database closes,
 * wakes both sides and unregisters the session.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.mirror.config.server.AbstractMirrorNode;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteScanningNode;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeIdIterator;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WritebackMode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-side state of one sync with a FileMaker Pro/Go client of a configuration before version 6. Its database
 * makes a {@link RemoteNode} for each table; their commands reach the client as answers to its requests, and its
 * next request is their answer:
 * <ol>
 * <li>The sync gives commands ({@link #sendCommandToClient}) and waits for the client's answer.</li>
 * <li>A request of the client ({@link SyncServlet}, {@link #handleRequest}) takes the commands; if there are none
 * within the time it may wait, it is told to ask again.</li>
 * <li>The client's next request carries its answer, which the waiting command gets.</li>
 * </ol>
 */
@Deprecated
public class SyncServletModel {
    private static final Logger log = Logger.getLogger(SyncServletModel.class.getName());
    /** The sessions by id, for the requests of their clients */
    static final Map<String, SyncServletModel> modelsBySessionId = new ConcurrentHashMap<>();

    private final String syncSessionId;
    private final InitialRequest initialRequest;
    private final FileMakerGoDatabase db;

    /**
     * Guards messagesForClient, awaitingAnswer, answerFromClient and closed. Both sides wait on
     * it, and every change calls notifyAll so the other side checks again.
     */
    private final Object exchangeLock = new Object();
    /** Commands given by the sync and not yet taken by a request of the client */
    @Nullable
    private List<MessageToClient> messagesForClient;
    /** Set when commands were taken, until the client's answer to them arrives */
    private boolean awaitingAnswer;
    /**
     * The body of the request that answered the last commands, reset once consumed. An empty or
     * null body is stored as an empty string, so null here only ever means that no answer has come
     * yet.
     */
    @Nullable
    private String answerFromClient;
    /**
     * Once set, it is never cleared; both wait loops end on it.
     */
    private boolean closed;

    /**
     * @param properties the configuration's client database, of which the client's file is a copy
     */
    public SyncServletModel(String syncSessionId, InitialRequest initialRequest, FileMakerGoProperties properties) {
        this.syncSessionId = syncSessionId;
        this.initialRequest = initialRequest;
        // The request object is given the server's id, so whatever reads it later sees this
        // session's id.
        initialRequest.sessionId = syncSessionId;
        // The anonymous subclass ties the database to this session: its nodes talk to this client,
        // and closing it closes the session.
        this.db = new FileMakerGoDatabase(properties) {
            @Override
            public Node _createConnectedNode(@NotNull final MirrorConfig mainConfig, @NotNull final TableConfig tableConfig) {
                return new RemoteNode(this, mainConfig, tableConfig);
            }

            @Override
            public void close() {
                super.close();
                // Closing the database ends the session too, so a sync that finishes or fails
                // through its database also unregisters it and wakes any waiting requests.
                SyncServletModel.this.close();
            }
        };
        db.setInitialRequest(initialRequest);
        // From here on the servlet can find the session; a request that arrives before the sync
        // sends commands waits in handleRequest.
        modelsBySessionId.put(syncSessionId, this);
    }

    public InitialRequest getInitialRequest() {
        return initialRequest;
    }

    public FileMakerGoDatabase getDatabase() {
        return db;
    }

    // ---------------------------------------------------------------------------------------
    // The exchange with the client

    /**
     * Gives commands to the client and waits for its answer.
     *
     * @throws DatabaseException if the client does not answer within {@code clientReadTimeoutSeconds} (600 by
     *                           default), or the session ends first
     */
    ClientResponse sendCommandToClient(final List<MessageToClient> messages) throws DatabaseException {
        // Read on each call; a non-numeric setting throws NumberFormatException before any state
        // changes.
        final long timeoutMillis = TimeUnit.SECONDS.toMillis(Long.parseLong(AppSettings.getSharedInstance().getProperty("clientReadTimeoutSeconds", "600")));
        synchronized (exchangeLock) {
            // A closed session fails at once instead of publishing commands that no request will
            // take.
            if (closed) {
                throw new DatabaseException("The session " + syncSessionId + " with " + initialRequest.clientName + " has ended");
            }
            // Copied, so later changes to the caller's list do not alter what the client receives;
            // any earlier commands not yet taken are replaced.
            messagesForClient = new ArrayList<>(messages);
            // Clears a stale answer, so the loop below waits only for the answer to these
            // commands.
            answerFromClient = null;
            // Wakes a request thread that is already waiting in handleRequest.
            exchangeLock.notifyAll();
            // A fixed deadline keeps the total wait at the timeout however many wakeups occur;
            // with the default it ends 600,000 ms from here.
            final long deadline = System.currentTimeMillis() + timeoutMillis;
            try {
                while (answerFromClient == null && !closed) {
                    final long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        // Withdraws the commands so a later request does not take them. Clearing
                        // awaitingAnswer makes the next request's body be ignored rather than kept
                        // as the answer to the next commands.
                        messagesForClient = null;
                        awaitingAnswer = false;
                        throw new DatabaseException(initialRequest.clientName + " did not answer '" + messages.get(0).getCommand() + "' within " + timeoutMillis / 1000 + " seconds");
                    }
                    // wait releases exchangeLock, which lets handleRequest run; the loop checks
                    // again after each wakeup, including spurious ones.
                    exchangeLock.wait(remaining);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the cancel is reported as a database
                // error.
                throw new DatabaseException("The sync was canceled while waiting for " + initialRequest.clientName, e);
            }
            // Reached only when the loop ended because the session closed before an answer came.
            if (answerFromClient == null) {
                throw new DatabaseException("The session " + syncSessionId + " with " + initialRequest.clientName + " ended before the client answered");
            }
            final ClientResponse result = new ClientResponse();
            result.reader = new StringReader(answerFromClient);
            // Consumed, so each answer serves exactly one batch of commands.
            answerFromClient = null;
            return result;
        }
    }

    /**
     * Handles a request of the client: its body answers the commands the client took last, if it took any; then
     * the request takes the next commands, waiting for the sync to give some.
     *
     * @param body the request's body
     * @return the commands, or null if there were none within the time, or the session has ended
     */
    @Nullable
    public List<MessageToClient> handleRequest(@Nullable final String body, final long timeout, final TimeUnit unit) throws InterruptedException {
        // The deadline is fixed before taking the lock, so time spent waiting for the lock counts
        // against the poll.
        final long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        synchronized (exchangeLock) {
            // Only the first request after a batch was taken carries its answer. A body with no
            // batch outstanding, such as the first poll or a poll after a wait, is ignored.
            if (awaitingAnswer) {
                awaitingAnswer = false;
                // A null body becomes an empty answer, so the sync's loop, which waits while the
                // answer is null, still ends.
                answerFromClient = body == null ? "" : body;
                exchangeLock.notifyAll();
            }
            // Commands that are already waiting are returned without any wait; a closed session
            // stops waiting and returns whatever is there.
            while (messagesForClient == null && !closed) {
                final long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // An answer delivered above stays delivered; the servlet then tells the client
                    // to wait and ask again.
                    return null;
                }
                exchangeLock.wait(remaining);
            }
            final List<MessageToClient> result = messagesForClient;
            // Taking the commands clears them so no second request gets them. The next request's
            // body then becomes their answer; a null result on a closed session awaits nothing.
            messagesForClient = null;
            awaitingAnswer = result != null;
            return result;
        }
    }

    /**
     * Ends the session: a command waiting for the client fails, and requests of the client find no session.
     */
    public void close() {
        synchronized (exchangeLock) {
            closed = true;
            // Wakes both a sync blocked in sendCommandToClient and requests blocked in
            // handleRequest; each then sees closed and stops waiting.
            exchangeLock.notifyAll();
        }
        // Done outside the lock. Requests already inside handleRequest still answer syncComplete,
        // while later ones find no session and get 404 from SyncServlet.
        modelsBySessionId.remove(syncSessionId);
        BinaryTransfer.removeSessionData(syncSessionId);
    }

    public boolean isClosed() {
        synchronized (exchangeLock) {
            return closed;
        }
    }

    @Override
    public String toString() {
        return "SyncServletModel{sessionId='" + syncSessionId + "', initialRequest=" + initialRequest + '}';
    }

    /**
     * One table of the client's file, read and written by commands to the client.
     */
    public class RemoteNode extends AbstractMirrorNode implements DeleteScanningNode {
        /**
         * The table's data columns in the configuration's sync order; the column map and the
         * helper are both built from it.
         */
        private final ArrayList<ColumnInfo> dataColumnsInSyncOrder;
        private final HttpSyncHelper helper;

        RemoteNode(@NotNull final FileMakerGoDatabase database, final MirrorConfig mainConfig, @NotNull final TableConfig tableConfig) {
            super(mainConfig, tableConfig, database, mainConfig.isHub(tableConfig));
            this.dataColumnsInSyncOrder = mainConfig.getDataColumnsInSyncOrder(tableConfig);
            final TableProperties tableProperties = database.getTableProperties(tableConfig.getTableName());
            // A table the client gave no properties for passes null columns to columnMap.
            final int[] columnMap = HttpSyncHelper.columnMap(tableProperties == null ? null : tableProperties.getCols(), dataColumnsInSyncOrder);
            // The batch sizes of the node bound what one command sends
            this.helper = new HttpSyncHelper(tableConfig, dataColumnsInSyncOrder, columnMap, mainConfig, syncSessionId, database,
                    tableConfig.getOrderedForeignKeyArray(dataColumnsInSyncOrder), this, Integer.MAX_VALUE) {
                @Override
                protected ClientResponse sendCommand(final List<MessageToClient> messages) throws DatabaseException {
                    // All tables of the session share the enclosing model's single exchange with
                    // the client.
                    return sendCommandToClient(messages);
                }
            };
        }

        public ArrayList<ColumnInfo> getDataColumnsInSyncOrder() {
            return dataColumnsInSyncOrder;
        }

        /**
         * @return the version of the MirrorSync script in the client's file, e.g. "2.0097"
         */
        public String getClientVersion() {
            return initialRequest.version;
        }

        @NotNull
        @Override
        public FileMakerGoDatabase getDatabase() {
            // The cast holds because the constructor only accepts a FileMakerGoDatabase.
            return (FileMakerGoDatabase) super.getDatabase();
        }

        @Override
        public SyncObjectStream getModificationsSince(final long timeInMilliseconds, final String nodeID, final boolean includeEtag, final boolean includeData, final boolean applyFilter) throws DatabaseException {
            // The helper may answer without querying the client; the modification query is sent
            // only when it returns null.
            SyncObjectStream result = helper.checkIfQueryIsNeeded(timeInMilliseconds);
            if (result == null) {
                result = helper.getModificationsSince(timeInMilliseconds, includeEtag, includeData);
            }
            return result;
        }

        @Override
        public void getSyncObjects(@NotNull final LinkedHashMap<String, SyncObject> syncObjectsByNodeId, final boolean requireData, final boolean checkIsActive) throws DatabaseException {
            helper.getSyncObjects(syncObjectsByNodeId, requireData, false, false, checkIsActive);
        }

        @Override
        public NodeIdIterator getNodeIds() throws DatabaseException {
            return helper.getNodeIds();
        }

        @Override
        public int getMaxBatchInsertSize() {
            // Container data makes each record expensive for the client to download
            return hasBinaryColumns() ? 25 : 500;
        }

        @Override
        public int getMaxBatchUpdateSize() {
            // The same limits as for inserts: 25 records with container columns, 500 without.
            return hasBinaryColumns() ? 25 : 500;
        }

        @Override
        public int getMaxBatchDeleteSize() {
            return 1000;
        }

        @Override
        public int getMaxGetSyncObjectsSize() {
            // For example, a table with container columns fetches at most 100 records per request,
            // and other tables 1000.
            return hasBinaryColumns() ? 100 : 1000;
        }

        @Override
        public void insert(@NotNull final List<WriteOperation> records, @NotNull final OperationCallback callback, final boolean skipWritebackValue) throws AbortException {
            helper.insert(records, callback, skipWritebackValue);
        }

        @Override
        public void update(@NotNull final List<WriteOperation> records, final WritebackMode writebackMode, @NotNull final OperationCallback callback) throws AbortException {
            helper.update(records, writebackMode, callback);
        }

        @Override
        public void delete(@NotNull final List<DeleteOperation> operations, @NotNull final OperationCallback callback) throws AbortException {
            helper.delete(operations, callback);
        }

        @Override
        public void deleteAll() throws AbortException {
            helper.deleteAll();
        }

        @Override
        public String getDataDescription(@NotNull final Object data) {
            return helper.getDataDescription(data);
        }

        @Override
        public String hashForDataObject(@NotNull final Object data, final boolean fromThisNode, final String sourceNodeId, final boolean logStringValues) {
            return helper.hashForDataObject(data, fromThisNode, sourceNodeId, logStringValues);
        }

        /**
         * Uses the count the client gave in its initial request.
         */
        @Override
        public boolean isEmpty() {
            final Long count = getDatabase().getCachedRecordCount(getName());
            // A missing count means unknown, so the table is treated as not empty; only an
            // explicit 0 counts as empty.
            return count != null && count == 0L;
        }

        @NotNull
        @Override
        public String getName() {
            return getTableConfig().getTableName();
        }

        @Override
        public void close() {
            // Closes only this table's helper; the session and the other tables stay open.
            helper.close();
        }

        @Override
        public String toString() {
            return initialRequest.clientName + "/" + getName();
        }
    }
}
