/*
 * Connects to a FileMaker Server database through the Data API and drives the sync worker script
 * that runs inside it. For a sync, establishConnection registers a model under a fresh session id
 * and starts the worker script on a two-thread pool. It then blocks until the script's initial
 * HTTP request reaches the nested model, which sets didSendScriptCall under databaseLock and
 * notifies; only then is the inherited table catalog read. A separate metadata client, reopened on
 * demand, serves table details, table names, setup checks and foreign key detection. Each of these
 * runs worker-script commands as pre-request or after-action scripts and parses JSON or delimited
 * text from the _gSync2 field or the script result. After a failed sync a background thread logs
 * the state of the MirrorSync record, and close releases the pool, both clients and the model.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.nortetix.core.AppSettings;
import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.Credentials;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.fmapi.APIDownException;
import com.nortetix.fmapi.DataAPIException;
import com.nortetix.fmapi.DataAPITimeoutException;
import com.nortetix.fmapi.DataClient;
import com.nortetix.fmapi.DeleteRecordRequest;
import com.nortetix.fmapi.ExecuteResult;
import com.nortetix.fmapi.ExecuteScriptRequest;
import com.nortetix.fmapi.FindRequest;
import com.nortetix.fmapi.GetLayoutNamesRequest;
import com.nortetix.fmapi.GetRecordsRequest;
import com.nortetix.fmapi.GetRecordsResult;
import com.nortetix.fmapi.InvalidCredentialsException;
import com.nortetix.fmapi.Layout;
import com.nortetix.fmapi.ProductInfo;
import com.nortetix.fmapi.ProductInfoRequest;
import com.nortetix.fmapi.QueryData;
import com.nortetix.fmapi.QueryTerm;
import com.nortetix.fmapi.ScriptCall;
import com.nortetix.fmapi.ScriptResult;
import com.nortetix.function.SupplierThrowable;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.ServerInfo;
import com.nortetix.mirror.config.server.SyncResult;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SetupState;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.mirror.model.SyncType;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.misc.util.DateUtils;
import com.nortetix.shared.Bool;
import com.nortetix.shared.CollectionUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DatabaseNotRunningException;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.sync.NoSuchDatabaseException;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.OperationsSummary;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.UrlUtil;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents a connection to a FileMaker Server database, using the Data API.
 */
public class FileMakerServerDatabaseV6 extends FileMakerDatabaseV6 {

    private static final Logger log = Logger.getLogger(
            FileMakerServerDatabaseV6.class.getName()
    );

    /**
     * Monitor guarding didSendScriptCall. The handshake waiter in establishConnection waits on it.
     * readInitialRequest in the nested model, and the finally block of
     * startServerMirrorSyncScript, set the flag and call notifyAll while holding it.
     */
    private final Object databaseLock = new Object();

    /**
     * Registered with SyncServletHelperV6 under sessionId before the script starts, so the
     * script's incoming requests find this connection; it is closed in close.
     */
    private SyncServletModelV6 model;

    /**
     * A random UUID made by the sync variant of establishConnection and passed to every
     * createDataClient call and into the script parameter. It stays null until then, and close
     * uses that to tell whether a connection was ever made.
     */
    private String sessionId;
    /**
     * Non-null only while establishConnection is waiting for the handshake; it is reset to null
     * when that wait ends, and the non-null check rejects overlapping calls on the same instance.
     */
    private ExecutorService service;
    /**
     * Built once in establishConnection and executed on the pool by startServerMirrorSyncScript.
     */
    private ExecuteScriptRequest executeScriptRequest;
    private SyncServer.DatabaseUploadResult uploadVersionResult;
    /**
     * Handshake flag, read and written only under databaseLock. It is set true when the initial
     * request arrives, or when the script call ends without one. The waiter sets it back to false
     * once it has seen it, so each handshake is consumed once.
     */
    private boolean didSendScriptCall = false;
    /**
     * When non-null, it means the script was successfully launched on the server.  The Data API connection is still open while
     * the script executes.
     */
    private volatile ExecuteResult<ScriptResult> scriptExecution;
    /**
     * Either the client that launched the worker script, which stays logged in while the script
     * runs, or the one set by establishConnection(ServerInfo). prepForDownload reuses it when it
     * is set.
     */
    private DataClient dataClient = null;
    /**
     * Created lazily by getMetadataClient and replaced whenever a caller asks for a refresh; close
     * releases it.
     */
    private DataClient metadataClient = null;
    /** Maximum number of transcript characters written to the log after a failed sync */
    private static final int MAX_LOGGED_TRANSCRIPT_CHARS = 100_000;
    /**
     * A lastSyncTranscript that starts with this text is taken as written during a sync still in
     * progress, which logMirrorSyncRecordAfterFailure uses to decide whether the transcript
     * belongs to the failed sync.
     */
    private static final String SAVED_ACTIVITY_PREFIX = "Sync in progress.";

    public FileMakerServerDatabaseV6(FMServerPropertiesV6 properties) {
        super(properties);
    }

    /**
     * <p>Starts the MirrorSync worker script on FileMaker Server, waits until the script has sent its initial request,
     * then reads the table catalog.</p>
     *
     * @throws DatabaseException if the script could not be started, the login fails, or the user cancels
     */
    @Override
    protected void establishConnection(
        MirrorConfig mainConfig,
        boolean hub,
        MirrorSyncDatabase hubDatabase,
        @NotNull UserInfo userInfo,
        OperationsSummary operationsSummary,
        boolean forSync // or just for setup, state, etc
    ) throws DatabaseException {
        // Stored first because startServerMirrorSyncScript reads useForSync on another thread to
        // decide whether to report the end of the script call.
        useForSync = forSync;
        setHub(hub);
        setMirrorConfig(mainConfig);
        if (service != null) {
            throw new IllegalStateException("establishConnection was called more than one times on " + this);
        }
        try (DebugTimer dt = new DebugTimer("Establishing connection to " + this + "; hub: " + hub)) {
            // Without a script name in userInfo the default is built from the configuration name;
            // for a configuration named Orders this gives MirrorSync 6 (Orders).
            String scriptName = StringUtils.isEmpty(userInfo.scriptName) ?
                    "MirrorSync 6 (" + mainConfig.getName() + ")"
                    : userInfo.scriptName;
            // A new session id for every connection. The same value is passed to the script as
            // $$sessionId and is the key under which the model is registered, so the script's
            // requests reach this instance.
            sessionId = UUID.randomUUID().toString();
            String syncStartId = userInfo.syncStartId;
            model = new FileMakerServerModel(SyncServer.getInstance(), sessionId, System.currentTimeMillis(), mainConfig);
            SyncServletHelperV6.putModel(sessionId, model);

            // Builds a FileMaker Let() calculation that sets the worker script's variables. Each
            // value is concatenated as-is between double quotes, so the text starts with Let(
            // [$command="serverSync"; $$MIRRORSYNC_URL=" and ends with ]; true ).
            StringBuilder sb = new StringBuilder();
            sb.append("Let( [$command=\"serverSync\"");
            // The internal URL comes from getSyncUrlForDatabase(true, true) and the external one
            // from (false, false). Both go to the script so it can call back on either address,
            // and both appear in the error message when the call-back fails.
            String syncUrl = getSyncUrlForDatabase(true, true);
            sb.append("; $$MIRRORSYNC_URL=\"" + syncUrl + "\"");

            String externalSyncUrl = getSyncUrlForDatabase(false, false);
            sb.append("; $$MIRRORSYNC_URL_EXTERNAL=\"" + externalSyncUrl + "\"");
            sb.append("; $$MIRRORSYNC_CONFIG_NAME=\"" + mainConfig.getName() + "\"");

            var isJesseDev = false;
            // Hub connections tell the script to try the internal address first, and spokes the
            // external one. The local flag is always false, so only hub decides.
            if (hub && !isJesseDev ) {
                sb.append("; $$addressToTryFirst=\"internal\"");
            }
            else {
                sb.append("; $$addressToTryFirst=\"external\"");
            }
            // A null user token is sent as an empty quoted string rather than the text null.
            sb.append("; $$MIRRORSYNC_USERTOKEN=\"" + (userInfo.usertoken == null ? "" : userInfo.usertoken) + "\"");
            sb.append("; $$detailedLogging=1");
            sb.append("; $$isServer=1");
            sb.append("; $$hub=" + (isHub() ? "1" : "0"));
            sb.append("; $$MIRRORSYNC_SCRIPTNAME=\"" + scriptName + "\"");
            sb.append("; $$syncStartId=\"" + syncStartId + "\"");
            sb.append("; $$sessionId=\"" + sessionId + "\"");
            // For setup or state checks, where forSync is false, the script is told to run the
            // handshake only (value 1); a sync sends 0.
            sb.append("; $$MIRRORSYNC_HANDSHAKE_ONLY=" + (forSync ? "0" : "1"));
            sb.append("]; true )");
            var scriptParam = sb.toString();

            // Only a warning and the sync goes on. It fires for a non-hub sync in a
            // client-to-server configuration whose database name equals the server database of the
            // FileMaker Go first-spoke properties. The RuntimeException is logged for its stack
            // trace and is never thrown.
            if (forSync && !isHub() && mainConfig.getSyncType() == SyncType.fmClientTofmServer && mainConfig.getFirstSpokeProperties() instanceof FileMakerGoPropertiesV6 && getProperties().getDatabase().equals(((FileMakerGoPropertiesV6) mainConfig.getFirstSpokeProperties()).getServerProperties().getDatabase())) {
                log.log(Level.WARNING, "We are triggering a sync with a spoke FileMaker Server database, even though the configuration is set for a client-to-server sync. This will create a client record on the database, which is probably incorrect.", new RuntimeException("Stack trace only"));
            }
            // The worker script runs in the context of the MirrorSync layout, with the Let() text
            // as its parameter.
            ScriptCall scriptCall = new ScriptCall("MirrorSync 6 worker", scriptParam);
            executeScriptRequest = new ExecuteScriptRequest("MirrorSync", scriptCall);
            var daemon = true;
            // Two threads: one waits for the handshake and the other makes the blocking script
            // call. The thread name carries the hostname and syncStartId. The overridden interrupt
            // hook cancels the in-flight script execution, when there is one, whenever the factory
            // interrupts a pool thread.
            service = Executors.newFixedThreadPool(2, new MyThreadFactory("FileMaker Server sync thread for " + getProperties().getHostname() + " syncStartId " + syncStartId, daemon) {
                @Override
                protected void interrupt(Thread thread) {
                    if (scriptExecution != null) {
                        scriptExecution.cancel();
                        log.fine("Canceling Script Execution");
                    }
                }
            });
            dt.markTime("Executing script to initiate sync on FileMaker Server");
            // The handshake waiter blocks on databaseLock until didSendScriptCall turns true, then
            // clears it. startServerMirrorSyncScript can also complete this future exceptionally
            // or cancel it from outside, and that is how login and script errors reach the caller.
            final CompletableFuture<Void> readFromServerTask = CompletableFuture.supplyAsync(new SupplierThrowable<>() {
                /** Waits until the initial request from the FileMaker script has been received */
                @Override
                public Void getThrowable() throws DatabaseException {
                    try {
                        dt.markTime("Waiting for initial request..");
                        synchronized (databaseLock) {
                            // Looping rather than waiting once keeps the waiter blocked through
                            // spurious wakeups until the flag is really set.
                            while (!didSendScriptCall) {
                                databaseLock.wait();
                            }
                            didSendScriptCall = false;
                        }
                        return null;
                    }
                    catch (InterruptedException e) {
                        throw new DatabaseException("Sync was interrupted while waiting for response from database", e);
                    }
                }
            }, service);
            // A blank password is rejected here, after the waiter has been submitted but before
            // any script call or login is attempted.
            if (StringUtils.isEmpty(getProperties().getPassword())) {
                throw new DatabaseException("It is not valid to sync with a blank password. Even if the database is configured" +
                        " with a blank password, MirrorSync does not support this. If you do not want to prompt the user for a password, edit the MirrorSync configuration," +
                        " and in the spoke configuration screen, select the option to use hub credentials");
            }
            // Starts the login and script call on the second pool thread. Its own future is not
            // kept; it reports failures only through readFromServerTask.
            CompletableFuture.supplyAsync(() -> {
                startServerMirrorSyncScript(scriptParam, readFromServerTask, syncUrl, externalSyncUrl);
                return null;
            }, service);
            try {
                // Blocks the caller until the handshake future finishes. An interrupt of the
                // calling thread, for example a user cancel, is turned into the DatabaseException
                // below.
                ThreadUtil.getInterruptible(readFromServerTask, DatabaseException.class);
                log.info("Finished reading handshake from server; proceeding");
            }
            catch (InterruptedException e) {
                throw new DatabaseException("User canceled sync while waiting to initiate connection with FileMaker Server " + this);
            }
            finally {
                // Stops the pool whether the wait succeeded or failed and clears service, so the
                // connection is no longer marked as waiting for a handshake.
                service.shutdownNow();
                service = null;
            }

            dt.markTime("super.establishConnection (getting table catalog)");
            // The table catalog is read only after the script has made contact, through the
            // inherited establishConnection.
            super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, forSync);
        }
    }

    /**
     * Runs on a pool thread. It logs in a new data client, runs the worker script and blocks until
     * the Data API call returns, which for a sync can be long after the handshake because the
     * script keeps running. Failures are handed to readFromServerTask with completeExceptionally.
     * When that returns false because the future is already finished, the future is canceled
     * instead and I/O errors are logged as happening after the handshake. The finally block makes
     * sure the waiter is woken in every case.
     */
    private void startServerMirrorSyncScript(String scriptParam, CompletableFuture<Void> readFromServerTask, String internalSyncUrl, String externalSyncUrl) {
        // Declared outside the try blocks so the finally block can add the raw FileMaker result to
        // its warning.
        var scriptResult = (ScriptResult) null;
        // Stays true unless the script call returns with no result text and script error 0; the
        // finally block warns about a missing handshake only in that success case.
        var exception = true;
        var scriptCallStart = System.currentTimeMillis();
        try {
            try {
                // The new client becomes dataClient only after a successful login. On a login
                // failure it is closed and the exception reaches the catches below while
                // dataClient is still null.
                var potentialClient = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId);
                log.info("Starting new sync data sessionId " + sessionId + " on FileMaker Server with scriptParam: " + scriptParam);
                // Try to login
                try {
                    clientLogin(potentialClient, getProperties());
                }
                catch (Exception e) {
                    potentialClient.close();
                    throw e;
                }
                dataClient = potentialClient;
                // scriptExecution is set before parse blocks, so the thread factory's interrupt
                // hook can cancel it during the long call; the inner finally clears it again.
                scriptExecution = executeScriptRequest.execute(dataClient);
                try {
                    scriptResult = scriptExecution.parse();
                    // The end of the script call is reported through scriptCallEnded only when
                    // this connection is for a sync and the handshake finished normally. A
                    // handshake-only connection, or one whose handshake failed, reports nothing
                    // here.
                    if (this.useForSync && handshakeCompleted(readFromServerTask)) {
                        this.scriptCallEnded("after " + secondsSince(scriptCallStart) + " seconds with scriptError " + scriptResult.getScriptError()
                                + scriptResult.getScriptResult().map(result -> " and the script result '" + result + "'").orElse(" and no script result")
                                + " (raw response: " + scriptResult.getRawResult() + ")", null);
                    }
                    // Despite its name this holds the script's result text. The worker is expected
                    // to return nothing, so any result text is treated as an error.
                    final var scriptError = scriptResult.getScriptResult();
                    if (scriptError.isPresent()) {
                        log.warning("Received an error from server " + getProperties().getHostname() + " with sessionId " + sessionId + "; was expecting a blank result. Error message: " + scriptError.get());

                        // The error is classified by substring: the connection-back message gives
                        // a network explanation, the text (error 301) gives a locked-record
                        // explanation, and anything else is passed on verbatim.
                        if (scriptError.get().contains("move to an area with better wireless coverage")) {
                            var msg = "The FileMaker Server at " + dataClient.getServer() + " could not establish a connection back to the computer where MirrorSync is running. Attempted URL: " + internalSyncUrl;
                            // The external URL is listed as well only when it differs from the
                            // internal one, so identical URLs appear once in the message.
                            if (!internalSyncUrl.equals(externalSyncUrl)) {
                                msg += ", " + externalSyncUrl;
                            }
                            msg += ".";


                            msg += " If you enable IPv6 in your firewall, MirrorSync will attempt to use that to connect back. This is often a good solution for reaching the MirrorSync server behind an NAT gateway.";
                            throw new DatabaseException(msg);
                        }
                        else if (scriptError.get().contains("(error 301)")) {
                            throw new DatabaseException("The MirrorSync record on '" + this + "' is locked by another user." +
                                " The sync cannot run until the user exits that record (error 301). If you continually encounter this error" +
                                " while MirrorSync is writing to your hub database, it's recommended that you replace the contents" +
                                " of your MirrorSync worker script to the contents of the the worker script in the MirrorSync support.fmp12 included in" +
                                " your latest installation package.");
                        }
                        else {
                            // For other unknown errors, fail immediately with the same error message that FileMaker gave us
                            throw new DatabaseException(scriptError.get());
                        }
                    }
                    // Reached only when there was no result text, so a nonzero script error code
                    // is reported with the URL of the Data API connection.
                    if (scriptResult.getScriptError() != 0) {
                        throw new DatabaseException("An error of type " + scriptResult.getScriptError()
                                + " occurred when trying to execute script via Data API"
                                + " on URL: " + scriptExecution.getConnection().getURL());
                    }
                    log.info("MirrorSync script execution on " + getDescription() + " completed without an exception being thrown.");
                    // The script completed without an exception
                    exception = false;
                }
                finally {
                    log.fine("Script execution finished");
                    scriptExecution = null;
                }
            }
            catch (APIDownException | DataAPITimeoutException e) {
                // A null dataClient means login never completed, so the script did not start; the
                // error goes to the waiter and the method returns. Once logged in, a timeout on
                // the long script call is only logged and the sync continues.
                if (dataClient == null) {
                    if (!readFromServerTask.completeExceptionally(e)) {
                        readFromServerTask.cancel(true);
                    }
                    return;
                }

                // The connection was already established, so the script was started; this error is ignored and the sync continues.
                log.log(Level.INFO, "A Data API error occurred " + secondsSince(scriptCallStart) + " seconds after the script started. This is normal if the script runs longer than 5 minutes. This will be ignored and the sync will continue. Error message: " + e);
            }
            catch (DatabaseException e) {
                // Covers the script-result errors thrown above and database errors raised by
                // clientLogin, such as NoSuchDatabaseException for error 802.
                if (!readFromServerTask.completeExceptionally(e)) {
                    readFromServerTask.cancel(true);
                }
            }
            catch (InvalidCredentialsException e) {
                log.log(Level.WARNING, "Login failed to " + this, e); // the password or username is probably wrong
                // The Data API's credentials exception is converted to the model package's
                // InvalidCredentialsException before it reaches the waiter.
                if (!readFromServerTask.completeExceptionally(new com.nortetix.mirror.model.InvalidCredentialsException(e.getMessage(), e))) {
                    readFromServerTask.cancel(true);
                }
            }
            catch (RuntimeException | Error e) {
                // Unexpected runtime errors and Errors are logged with their stack trace and then
                // handed to the waiter like any other failure.
                log.log(Level.SEVERE, "Unexpected error when starting script for session " + sessionId + ": " + e, e);
                if (!readFromServerTask.completeExceptionally(e)) {
                    readFromServerTask.cancel(true);
                }
            }
            catch (SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so Java requires this catch to come
                // before the general IOException catch; it gets a message about the Data API not
                // responding.
                if (!readFromServerTask.completeExceptionally(new DatabaseException(
                    "The Data API is not responding on FileMaker database: " + getDescription()
                            + ". Try stopping and starting the Data API in the FileMaker Server Admin Console."
                            + " If that doesn't solve the problem, try rebooting the computer where FileMaker Server is running.",
                    e
                ))) {
                    readFromServerTask.cancel(true);
                    logScriptCallErrorAfterHandshake(readFromServerTask, scriptCallStart, e);
                }
            }
            // Not as specific as the other exceptions, it's also a superclass.
            catch (IOException e) {
                if (!readFromServerTask.completeExceptionally(new DatabaseException("Error when attempting to execute script on FileMaker database: " + getDescription() + "; Session ID " + sessionId + "; " + e.getLocalizedMessage(), e))) {
                    readFromServerTask.cancel(true);
                    logScriptCallErrorAfterHandshake(readFromServerTask, scriptCallStart, e);
                }
            }
        }
        finally {
            // Makes sure the waiter cannot block forever. If neither the initial request arrived
            // nor the future finished, the flag is forced true and notifyAll wakes the waiter,
            // which then returns normally, so establishConnection goes on to read the table
            // catalog.
            synchronized (databaseLock) {
                if (!didSendScriptCall && !readFromServerTask.isDone()) {
                    if (!exception) {
                        var msg = "FileMaker script completed successfully, but did not set didSendScriptCall to true. This is unusual." ;
                        if (scriptResult != null) {
                            msg += " Raw FileMaker result: " + scriptResult.getRawResult();
                        }
                        log.warning(msg);
                    }
                    didSendScriptCall = true;
                    databaseLock.notifyAll();
                }
            }
        }
    }

    /**
     * True only for normal completion; a future that was canceled or completed exceptionally
     * counts as no handshake.
     */
    private static boolean handshakeCompleted(CompletableFuture<Void> readFromServerTask) {
        return readFromServerTask.isDone() && !readFromServerTask.isCompletedExceptionally();
    }

    /**
     * Integer division truncates, so 59,999 milliseconds gives 59 seconds.
     */
    private static long secondsSince(long startMillis) {
        return (System.currentTimeMillis() - startMillis) / 1000L;
    }

    private void logScriptCallErrorAfterHandshake(CompletableFuture<Void> readFromServerTask,
                                                  long scriptCallStart,
                                                  IOException e) {
        // Logs only when the handshake had succeeded, meaning the Data API call failed while the
        // sync was already running.
        if (handshakeCompleted(readFromServerTask)) {
            log.log(Level.WARNING, "The Data API call that runs the MirrorSync script on " + getDescription()
                    + " ended with an error " + secondsSince(scriptCallStart) + " seconds after the script started,"
                    + " while the sync was in progress. The script may still be running. Error: " + e, e);
        }
    }

    /**
     * Synchronized so concurrent callers share one metadata client. With refresh true, or when
     * none exists yet, any old client is closed, with a close failure only logged, and a new one
     * is created and logged in with the configured credentials.
     */
    private synchronized DataClient getMetadataClient(boolean refresh) throws IOException, DatabaseException {
        if (metadataClient == null || refresh) {
            if (metadataClient != null) {
                log.info("Closing metadataClient before opening a new one");
                try {
                    metadataClient.close();
                }
                catch (Exception e) {
                    log.log(Level.WARNING, "Failed to close old metadataClient. This will lead to multiple connected clients, and eventually cause a Capacity Exceeded error", e);
                }
            }
            log.info("Starting new sync metadata sessionId " + sessionId + " on FileMaker Server for username " + getProperties().getUsername());
            metadataClient = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId);
            clientLogin(metadataClient, getProperties());
            log.info("Data API login successful for username " + getProperties().getUsername());
        }
        return metadataClient;
    }


    @Override
    public FMServerPropertiesV6 getProperties() {
        return (FMServerPropertiesV6) super.getProperties();
    }

    /**
     * Creates and sets dataClient, making sure we could connect to the database.
     *
     * @exception DatabaseException if the connection or login fails
     * @exception DatabaseNotRunningException if the Data API does not respond at that location
     * @exception NoSuchDatabaseException if the database does not exist on the server
     */
    @Override
    public void establishConnection(ServerInfo serverInfo) throws DatabaseException {
        // Uses the current sessionId, which is still null unless the sync variant of
        // establishConnection ran first. On success the logged-in client becomes dataClient.
        try {
            // First just make sure we can connect and log in
            var potentialClient = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId);
            // Verify the credentials work
            try {
                clientLogin(potentialClient, getProperties());
                log.info("Created dataClient during establishConnection with username '" + getProperties().getUsername() + "'");
            }
            catch (Exception e) {
                potentialClient.close();
                throw e;
            }
            dataClient = potentialClient;
        }
        catch (DataAPIException e) {
            // FileMaker error 802 becomes NoSuchDatabaseException naming host and database; other
            // Data API errors are wrapped as DatabaseException.
            if (e.getFilemakerErrorCode() == 802) {
                throw new NoSuchDatabaseException(getProperties().getHostname(), getProperties().getDatabase());
            }
            throw new DatabaseException(e);
        }
        catch (SocketTimeoutException e) {
            throw new DatabaseNotRunningException("Could not contact the Data API for FileMaker Server at " + getProperties().getHostname() + ". Make sure that the Data API is enabled. This could also be caused by a firewall, or there is no computer running at that address.");
        }
        catch (UnknownHostException e) {
            throw new DatabaseException("There is no database server running at '" + e.getMessage() + "', or the network connection to the DNS server is down.");
        }
        catch (IOException e) {
            throw new DatabaseException(e.toString(), e);
        }
    }

    @Override
    @Nullable
    public String invalidDataCheck(List<TableConfig> tableConfigs) {
        // For each table with a first primary key and a modification time column, the
        // validateRecords command runs on that table's own layout. The errors array of the JSON
        // result is appended one message per line under a Hub or Spoke header with the hostname.
        // The result is an empty string when no table reports anything.
        var result = new StringBuilder();
        var client = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId);
        try {
            // One script call per table
            for (var config : new ArrayList<>(tableConfigs)) {
                // Tables without a first primary key or a modification time column are skipped,
                // because validateRecordsCommand dereferences both.
                if (config.getPrimaryKey1() != null && config.getModTimeColumn() != null) {
                    var validateRecords = validateRecordsCommand(config);
                    try {
                        var scriptResult = new ExecuteScriptRequest(config.getTableName(),
                                new ScriptCall("MirrorSync 6 worker", validateRecords)).execute(client);
                        // A missing script result is parsed as {} and so counts as a table with no
                        // errors.
                        var node = new ObjectMapper().readTree(
                                scriptResult.parse().getScriptResult().orElse("{}")
                        );

                        var errorNode = node.get("errors");
                        // A missing or empty errors array means the table passed, and nothing is
                        // written for it.
                        if (errorNode == null || errorNode.isEmpty()) {
                            continue;
                        }
                        result.append("=== " + (hub ? "Hub" : "Spoke") + " " + getProperties().getHostname() + " errors: ===\r");
                        errorNode.forEach(msgNode -> result.append(msgNode.textValue() + "\r"));
                    }
                    catch (IOException e) {
                        log.log(Level.WARNING, "Error while scanning " + config.getTableName() + " for invalid data (username " + getProperties().getUsername() + ")", e);
                        result.append("Could not scan table '" + config.getTableName() + "; because of an error: " + e.getMessage());
                        // Recreate the client after an error
                        client.close();
                        // After an I/O error the client is replaced, so the remaining tables use a
                        // fresh connection; the outer finally closes whichever client is current.
                        client = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId);
                    }
                }
            }
        }
        finally {
            client.close();
        }
        return result.toString();
    }

    /**
     * Builds the Let() text for validateRecords. For table Orders with numeric key ID, modstamp
     * Mod, data columns A and B, and no creation stamp or foreign keys, it gives Let(
     * [$command="validateRecords"; $layoutName="Orders"; $id1="ID"; $id1IsNumeric=1;
     * $modstamp="Mod"; $dataFieldCount=2; $field[1]="A"; $field[2]="B"; $fkCount=0]; 1). The first
     * primary key and modification column must be non-null.
     */
    static String validateRecordsCommand(TableConfig config) {
        var sb = new StringBuilder();
        sb.append("Let( [$command=\"validateRecords\"; $layoutName=\"" + config.getTableName() + "\"; $id1=\"" + config.getPrimaryKey1().getName() + "\"");
        if (config.getPrimaryKey1().isNumber()) {
            sb.append("; $id1IsNumeric=1");
        }
        if (config.getPrimaryKey2() != null) {
            sb.append("; $id2=\"" + config.getPrimaryKey2().getName() + "\"");
        }
        sb.append("; $modstamp=\"" + config.getModTimeColumn().getName() + "\"");
        if (config.getCreationTimestampColumn() != null) {
            sb.append("; $creationstamp=\"" + config.getCreationTimestampColumn().getName() + "\"");
        }
        sb.append("; $dataFieldCount=" + config.getDataColumnsCount());
        {
            var n = 0;
            // $field entries are numbered from 1 and skip the creation timestamp column, found by
            // reference comparison, which is passed on its own as $creationstamp.
            for (ColumnInfo column : config.getDataColumns()) {
                if (column == config.getCreationTimestampColumn()) {
                    continue;
                }
                ++n;
                sb.append("; $field[" + n + "]=\"" + column.getName() + "\"");
            }
        }
        {
            var foreignKeyCount = 0;
            // Foreign keys are numbered from 1 by their source column, and the final counter
            // becomes $fkCount, so an empty list gives $fkCount=0.
            for (ForeignKeyInfo foreignKey : config.getForeignKeys()) {
                ++foreignKeyCount;
                sb.append("; $fk[" + foreignKeyCount + "]=\"" + foreignKey.getFromColumn() + "\"");
            }
            sb.append("; $fkCount=" + foreignKeyCount);
        }
        sb.append("]; 1)");
        return sb.toString();
    }

    /**
     * Logs in to the Data API. If the login fails with an I/O error, the server version is checked and, if that check
     * passes, the login is tried once more.
     *
     * @param properties the server properties used for the version check
     */
    static void clientLogin(DataClient client, FMServerPropertiesV6 properties) throws IOException, DatabaseException {
        // Error 802 from login becomes NoSuchDatabaseException with the host and database name, or
        // <No database name> when the client has none. Invalid credentials, socket timeouts and
        // unknown hosts are rethrown unchanged, so they skip the version check and the retry.
        try {
            log.info("Attempting login to FileMaker Server " + client);
            try {
                client.login();
            }
            catch (DataAPIException e) {
                if (e.getFilemakerErrorCode() == 802) {
                    throw new NoSuchDatabaseException(client.getServer().getHost(), client.getDatabaseName().orElse("<No database name>"));
                }
                throw e;
            }
        }
        // just throw these
        catch (InvalidCredentialsException | SocketTimeoutException | UnknownHostException e) {
            throw e;
        }
        catch (IOException e) {
            if (!FileMakerServerInfoV6.checkVersion(client, true, properties)) {
                throw e;
            }
            client.login(); // Try again one more time
        }
    }
    /**
     * Synchronized with getMetadataClient, so a metadata client cannot be opened while this runs.
     * Each resource is released in its own try so one failure does not stop the rest: the pool
     * first, then both Data API clients, the model and finally the inherited state.
     */
    @Override
    public synchronized void close() {
        if (sessionId == null) {
            log.fine("Closing FileMakerServerDatabaseV6: " + this + "; it was never connected so this is probably just to call getSyncStoreIdentifier()");
        }
        else {
            log.config("Closing FileMakerServerDatabaseV6: " + this + " / sessionId " + sessionId);
        }
        try {
            if (service != null) {  // Shuts down any outstanding connections
                service.shutdown();
                service.shutdownNow();
            }
        }
        catch (Exception e) {
            log.log(Level.WARNING, "close() failed on " + this, e);
        }

        if (dataClient != null) {
            try {
                dataClient.close();
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Error calling close() on DataClient " + dataClient, e);
            }
        }
        if (metadataClient != null) {
            try {
                metadataClient.close();
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Error calling close() on metaDataClient", e);
            }
        }
        if (model != null) {
            model.close();
        }
        super.close();
    }

    /**
     * Only worker script versions from 6.1225 on understand the pause command. For those it sends
     * pause with $pauseSeconds set to 2 and closes the response right away. Errors are logged as
     * severe but not thrown.
     */
    @Override
    public void invalidateCaches() {
        // Sends a short pause command to the worker script
        if (getClientVersionNumeric() >= 6.1225f) {
            try {
                var response = readStreamFromClient(
                        Collections.singletonList(
                                new MessageToClient(
                                        "pause",
                                        getInitialRequest().sessionId,
                                        null,
                                        null,
                                        getClientVersionNumeric()
                                ).set(
                                        "$pauseSeconds",
                                        "2",
                                        false,
                                        false
                                )
                        ),
                        40,
                        null,
                        null,
                        null
                );
                response.close(); // Didn't request anything
            }
            catch (DatabaseException | IOException e) {
                log.log(Level.SEVERE, "Could not invalidate cache for " + this, e);
            }
        }
        else {
            log.warning("This older client version " + getClientVersionNumeric() + " does not support " + "the pause command; cannot invalidaate cache."
                    + " Update the MirrorSync 6 worker script.");
        }
    }

    @Override
    public Collection<TableInfo> getTableDetails(Collection<String> whichTables)
            throws DatabaseException, NoSuchTableException {
        log.info("getTableDetails: " + whichTables);
        // Fetches from the server only while tableData is still null; later calls use the
        // inherited lookup. It has two strategies: sequential with one fresh metadata client, or
        // one parallel task per table.
        if (tableData == null) { // table data is not loaded yet


            try (var dt = new DebugTimer("getTableDetails for " + whichTables.size() + " tables")) {
                dt.markTime("Log in to database to get table details for " + whichTables.size() + " tables");

                try {
                    // The existing metadata client, without refresh, is used only to read the
                    // server's product version.
                    var productInfo = new ProductInfoRequest().execute(getMetadataClient(false)).parse();
                    var threadedMetadata = "true".equals(AppSettings.getSharedInstance().getProperty("threadedMetadata"));
                    // The sequential path is used unless the threadedMetadata setting is exactly
                    // the text true and the server's major version is newer than FMS18.
                    if (!threadedMetadata || productInfo.getVersionMajor().compareTo(ProductInfo.FmsVersion.FMS18) <= 0) {
                        // Fetch the metadata one table at a time with a single client
                        var result = new ArrayList<TableInfo>(whichTables.size());
                        // refresh true opens a new, logged-in client that serves every table in
                        // the loop.
                        var singleClient = getMetadataClient(true);
                        for (var tableName : whichTables) {
                            var msg = "Get tableDetails for " + tableName;
                            dt.markTime(msg);
                            // Asks for one record from the MirrorSync layout after running
                            // tableMetadata for this layout as a pre-request. The script leaves
                            // the table's JSON description in that record's _gSync2 field, with
                            // $commitRecord set to 1.
                            GetRecordsRequest getRequest = new GetRecordsRequest("MirrorSync")
                                    .limit(1)
                                    .preRequest(new ScriptCall("MirrorSync 6 worker",
                                            "Let( [$command=\"tableMetadata\"; $layoutName=\"" + tableName + "\"; $commitRecord=1]; 1 )"
                                    ));

                            // Fetch the records, retrying on Data API errors
                            var timeoutSeconds = Integer.parseInt(AppSettings.getSharedInstance().getProperty(
                                    "getTableDetailsTimeout",
                                    "240")
                            );
                            List<QueryData> records;
                            try {
                                // The Retry retries only a Data API error 812, capacity exceeded,
                                // and rethrows every other exception. It makes up to 8 attempts
                                // with a delay argument of 1000. The first attempt uses the shared
                                // client, and later ones open and close a fresh client each time.
                                // The whole retry runs under a timeout of getTableDetailsTimeout
                                // seconds times 1000, so the default 240 gives 240000.
                                records = new TimeoutTask().doWithTimeout(() -> new Retry("get metadata for " + tableName) {
                                            @Override
                                            protected void shouldRetry(@NotNull Exception e) throws Exception {
                                                if (e instanceof DataAPIException dapiException && dapiException.getFilemakerErrorCode() == 812) {
                                                    log.warning("Error 812, host capacity exceeded. Will retry");
                                                }
                                                else {
                                                    throw e;
                                                }
                                            }
                                        }.doTask(8, 1000, DataAPIException.class, (whichAttempt, maxAttempts) -> {
                                           if (whichAttempt == 1) {
                                               return getRequest.execute(singleClient).parse();
                                           }
                                           else {
                                               log.info("Creating a new data client for attempt #" + whichAttempt);
                                               try (var retryDataClient = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId)) {
                                                   return getRequest.execute(retryDataClient).parse();
                                               }
                                           }
                                        }).getRecords(),
                                        timeoutSeconds * 1000, msg
                                );
                            }
                            catch (TimeoutException e) {
                                // The timeout message repeats the configured seconds and names the
                                // getTableDetailsTimeout setting.
                                throw new DatabaseException("Request to fetch metadata for '" + tableName + "' exceeded the timeout value of " + timeoutSeconds + " seconds." +
                                        " Restart your FileMaker Server's FMSE, and add/increase the 'getTableDetailsTimeout' parameter in MirrorSync.xml if you continue to get this error.", e);
                            }

                            // An empty record list would leave no _gSync2 value to read, so it
                            // fails with a DatabaseException naming the layout.
                            if (records.isEmpty()) {
                                throw new DatabaseException("No records were returned when trying to get table metadata for layout '" + tableName + "'; please contact support@vendor.example to get help with this.");
                            }
                            var queryData = records.get(0);
                            // A record without _gSync2 throws NullPointerException, which the
                            // outer catch wraps in a DatabaseException.
                            @NotNull var tableAndFieldJson = Objects.requireNonNull(queryData.getFieldData().get("_gSync2"), "_gSync2 is null for response " + queryData);
                            dt.markTime("Parse tableDetails for " + tableName);
                            result.add(parseSingleTableInfo(tableName, new StringReader(tableAndFieldJson)));
                        }
                        return result;
                    }

                    dt.markTime("Create ExecutorService for tableDetails");
                    // One pool thread per available processor. threadToClientMap gives each thread
                    // one client that it reuses across all the tables it handles; the map is a
                    // plain HashMap, so every access is synchronized on it.
                    var threads = Runtime.getRuntime().availableProcessors();
                    var tableDetailService = Executors.newFixedThreadPool(threads, new MyThreadFactory("getTableDetails"));
                    var threadToClientMap = new HashMap<Thread, DataClient>(threads);
                    try {
                        var tasks = new ArrayList<Future<TableInfo>>();
                        for (var tableName : whichTables) {
                            var task = tableDetailService.submit(new Callable<TableInfo>() {
                                @Override
                                public TableInfo call() throws NoSuchTableException, DatabaseException {
                                    try {
                                        dt.markTime("Log in during multi-threaded fetch to get table details for " + tableName);
                                        DataClient client;
                                        synchronized (threadToClientMap) {
                                            // A thread's client is created on its first task,
                                            // inside the synchronized block, so client creation is
                                            // serialized across threads.
                                            client = threadToClientMap.computeIfAbsent(Thread.currentThread(), thread -> FileMakerServerInfoV6.createDataClient(getProperties(), sessionId));
                                        }
                                        dt.markTime("Get tableDetails for " + tableName);
                                        GetRecordsRequest getRequest = new GetRecordsRequest("MirrorSync")
                                                .limit(1)
                                                .preRequest(new ScriptCall("MirrorSync 6 worker",
                                                        "Let( [$command=\"tableMetadata\"; $layoutName=\"" + tableName + "\"; $commitRecord=1]; 1 )"
                                                ));

                                        ExecuteResult<GetRecordsResult> executeResult = getRequest.execute(client);
                                        GetRecordsResult metaResult = executeResult.parse();
                                        if (metaResult.getRecords().isEmpty()) {
                                            throw new DatabaseException("The tableMetadata script call"
                                                    + " returned an empty result for table '" + tableName + "'. This is usually"
                                                    + " caused by a missing MirrorSync table. Try deleting the MirrorSync script folder,"
                                                    + " layout, table, and any MirrorSync table occurrences, then repeat the configuration"
                                                    + " process. If this is a multi-file solution, make sure that the fmrest extended"
                                                    + " privilege is enabled in all external databases for the account you are using"
                                                    + " to do the configuration.");
                                        }
                                        QueryData queryData = metaResult.getRecords().get(0);

                                        String tableAndFieldJson = queryData.getFieldData().get("_gSync2");
                                        // An empty JSON string is logged with the raw response and
                                        // thrown as a plain Exception, which the catch below wraps
                                        // with the layout name.
                                        if (StringUtils.isEmpty(tableAndFieldJson)) {
                                            var msg = "Received an empty string for tableAndFieldJson";
                                            log.warning(msg + ". Raw JSON: " + metaResult.getRawResult());
                                            throw new Exception(msg);
                                        }
                                        dt.markTime("Parse tableDetails for " + tableName);
                                        return parseSingleTableInfo(tableName, new StringReader(tableAndFieldJson));
                                    }
                                    catch (NoSuchTableException e) {
                                        throw e;
                                    }
                                    catch (Exception e) {
                                        // NoSuchTableException passes through unchanged; Data API
                                        // error 106 gets a setup-repair message, and every other
                                        // failure is wrapped with the layout name and this server.
                                        if (e instanceof DataAPIException && ((DataAPIException) e).getFilemakerErrorCode() == 106) {
                                            throw new DatabaseException("There is a problem with the MirrorSync scripts, layout, table, or table occurrence. Try deleting these and repeating the configuration process.", e);
                                        }
                                        else {
                                            throw new DatabaseException("Error while trying to read metadata for layout '" + tableName + "' from server " + FileMakerServerDatabaseV6.this, e);
                                        }
                                    }
                                }
                            });
                            tasks.add(task);
                        }
                        var threadedTableInfos = new ArrayList<TableInfo>(whichTables.size());
                        dt.markTime("Wait for threads to complete");
                        // Results are collected in submission order, so the returned list follows
                        // the order of whichTables. A failed task's ExecutionException goes to
                        // rethrowTypeSafeException with NoSuchTableException and DatabaseException
                        // as the allowed types.
                        for (var task : tasks) {
                            try {
                                threadedTableInfos.add(task.get());
                            }
                            catch (ExecutionException e) {
                                ExceptionCoreUtils.rethrowTypeSafeException(e, true, true, NoSuchTableException.class, DatabaseException.class);
                            }
                        }
                        // Once every task has returned, the per-thread clients are closed under
                        // the map lock before the results are returned.
                        synchronized (threadToClientMap) {
                            for (var dataClient : threadToClientMap.values()) {
                                dataClient.close();
                            }
                            return threadedTableInfos;
                        }
                    }
                    finally {
                        dt.markTime("Shut down executor service");
                        // shutdown rather than shutdownNow lets running tasks finish while no new
                        // ones are accepted.
                        tableDetailService.shutdown();
                    }
                }
                catch (NoSuchTableException | DatabaseException e) {
                    // Typed exceptions keep their type; everything else, such as I/O errors or a
                    // missing _gSync2, becomes a DatabaseException.
                    throw e;
                }
                catch (Exception e) {
                    throw new DatabaseException(e);
                }
            }
        }
        return super.getTableDetails(whichTables);
    }

    /**
     * Reads the list of layouts from the server, unless the table data has already been loaded.
     *
     * @throws DatabaseException if the list could not be retrieved
     */
    @NotNull
    @Override
    public Collection<String> getTableNames() throws DatabaseException {
        // While the catalog is not yet loaded, tableCatalog_Server runs as an after-action script
        // on a refreshed metadata client. The layouts property of the JSON result is split on
        // carriage returns, so Orders and Customers separated by \r give [Orders, Customers]. An
        // empty script result throws a RuntimeException that is not caught here.
        if (tableData == null) {
            var scriptCall = new ScriptCall("MirrorSync 6 worker", "Let( [$command=\"tableCatalog_Server\"]; 1)");
            try {
                var scriptResult = new GetRecordsRequest("MirrorSync")
                        .afterAction(scriptCall).limit(1)
                        .execute(getMetadataClient(true)).parse();
                var node = mapper.readTree(new StringReader(scriptResult.getScriptResult()
                        .orElseThrow(() -> new RuntimeException("Could not get the table catalog from the server; script result is empty"))
                ));
                var layouts = node.get("layouts").asText().split("\r");
                return Arrays.asList(layouts);
            }
            catch (DataAPIException e) {
                throw new DatabaseException("Could not retrieve list of tables from " + e.getUrl() +
                        ". Error message: " + e.getLocalizedMessage(), e);
            }
            catch (IOException e) {
                throw new DatabaseException("Could not retrieve list of tables. Error message: "
                        + e.getLocalizedMessage(), e);
            }
        }
        return super.getTableNames();
    }

    /**
     * @param oldState the state to update; a new one is created if this is null
     * @param configurationName used to build the name of the sync script
     */
    @Override
    public SetupState getSetupState(SetupState oldState, String configurationName) throws MirrorSyncException {
        // Reuses oldState when given and clears its error fields before probing. The first request
        // on a refreshed client proves the MirrorSync table exists. The second runs setupTest as a
        // pre-request with an offset of Integer.MAX_VALUE and reads only that script's JSON
        // result.
        var result = oldState == null ? new SetupState() : oldState;
        result.setErrorCode(0);
        result.setErrorMessage(null);
        try {
            try {
                var refresh = true;
                GetRecordsResult metaResult = new GetRecordsRequest("MirrorSync").limit(1).execute(getMetadataClient(refresh)).parse();
                // If the MirrorSync table were missing, the request above would have thrown error 105
                result.setSyncTableExists(true);
                result.setScriptWarning(null);

                var syncScriptName = "MirrorSync 6 (" + configurationName + ")";
                var scriptParam = "Let( [$command=\"setupTest\"; $$MIRRORSYNC_SCRIPTNAME=\"" + syncScriptName + "\"]; 1 )";

                metaResult = new GetRecordsRequest("MirrorSync")
                        .limit(1).offset(Integer.MAX_VALUE)
                        .preRequest(new ScriptCall("MirrorSync 6 worker", scriptParam))
                        .execute(getMetadataClient(false)).parse();

                JsonNode node = null;
                if (metaResult.getScriptResult_prerequest().isPresent()) {
                    var scriptResult = metaResult.getScriptResult_prerequest().get();
                    try {
                        node = mapper.readTree(scriptResult);
                    }
                    catch (JsonParseException e) {
                        log.log(Level.WARNING, "Unparseable JSON: " + scriptResult);
                        throw new MirrorSyncException(metaResult.getScriptResult_prerequest().get(), e);
                    }
                }
                float msVersion;
                // A missing result, a version of 0 or one below 5.9 marks both the script and the
                // layout as not set up. For example 5.8 stops here, while 5.95 goes on to the
                // detailed checks.
                if (node == null || (msVersion = node.get("mirrorSyncVersion").floatValue()) == 0 || msVersion < 5.9) { // Will be 0 if the version isn't present as a property
                    result.setSyncScriptExists(false);
                    result.setSyncLayoutIsSetup(false);
                }
                else {
                    var msLayoutFields = Arrays.asList(node.get("mirrorSyncFields").asText("").split("\r"));
                    // The layout counts as set up when its field list is non-empty and has no
                    // field named dialog1; the sync URLs are copied only when the script reports
                    // scriptExists as 1.
                    result.setSyncLayoutIsSetup(!msLayoutFields.isEmpty() && !msLayoutFields.contains("dialog1"));
                    result.setSyncScriptExists(node.get("scriptExists").intValue() == 1);
                    if (result.isSyncScriptExists()) {
                        result.setSyncUrl(node.get("syncUrl").asText());
                        result.setSyncUrlExternal(node.get("syncUrlExternal").asText());
                    }
                    result.setScriptWarning(null);
                    // The recommended version comes from the deployment properties, defaulting to
                    // 5.9047. A script at 5.95 gets no warning, while one at 5.901 is told to
                    // update.
                    if (msVersion < Float.parseFloat(DeploymentInfo.getApplicationInstance().getProperty("scriptVersionRecommended", "5.9047"))) {
                        result.setScriptWarning("The version of the MirrorSync 6 worker script that you have will work, but "
                                + "a newer version is recommended. Replace the version in your solution with the one in the MirrorSync Support.fmp12 file.");
                    }
                    result.setLayoutDamaged(false);

                    // With setupTestError present, the layout warning is first cleared. Code 0
                    // changes nothing. Code 102 warns about broken field references only when the
                    // layout is set up. Any other nonzero code marks the layout damaged with a
                    // warning, and codes other than 106 are also logged.
                    if (node.has("setupTestError")) {
                        result.setLayoutWarning("");
                        var setupTestError = node.get("setupTestError").asInt();
                        if (setupTestError != 0) {
                            if (setupTestError == 102) {
                                if (result.isSyncLayoutIsSetup()) {
                                    result.setScriptWarning("The MirrorSync 6 worker script has broken field references. Delete it and re-paste it from the MirrorSync support file.");
                                }
                            }
                            else {
                                if (setupTestError != 106) { // 106: layout not attached to a base table
                                    log.warning("Unexpected creationError: " + setupTestError);
                                }
                                result.setLayoutWarning("The MirrorSync layout is not associated with a valid base table."
                                        + " Delete it, then make sure there is exactly one table occurrence named 'MirrorSync'."
                                        + " Create a new layout named 'MirrorSync' attached to that table occurrence.");
                                result.setLayoutDamaged(true);
                            }
                        }
                    }

                    // The out-of-date check runs only when no error above wrote a layout warning,
                    // so a damaged-layout message is never replaced by this one.
                    if (StringUtils.isEmpty(result.getLayoutWarning())) {
                        if (msLayoutFields.contains("v_3_0")) {
                            result.setLayoutWarning("The MirrorSync layout is out of date. It will probably not break the sync, but status messages may not show up correctly. Re-paste the layout elements from the MirrorSync Support.fmp12 to fix this warning.");
                        }
                    }
                }
            }
            catch (DataAPIException e) {
                // Error 105 marks table, script and layout as missing, then rejects a layout
                // folder named MirrorSync in any letter case. Error 104 marks script and layout as
                // missing. Any other code is wrapped as MirrorSyncException.
                var fmCode = e.getFilemakerErrorCode();
                if (fmCode == 105) { // table not found
                    result.setSyncTableExists(false);
                    result.setSyncScriptExists(false);
                    result.setSyncLayoutIsSetup(false);
                    var layouts = new GetLayoutNamesRequest().execute(getMetadataClient(false)).parse();

                    var layoutFolderHasBadName = layouts.stream()
                            .filter(layout -> "MirrorSync".equalsIgnoreCase(layout.getName()))
                            .anyMatch(Layout::isFolder);
                    if (layoutFolderHasBadName) {
                        throw new MirrorSyncException("There is a layout folder named 'MirrorSync' in your database; it cannot be named this. Any other name, such as 'MirrorSync folder', is OK.");
                    }
                }
                else if (fmCode == 104) { // script not found
                    result.setSyncScriptExists(false);
                    result.setSyncLayoutIsSetup(false);
                }
                else {
                    throw new MirrorSyncException(e);
                }
            }
            return result;
        }
        catch (IOException e) {
            throw new MirrorSyncException("Could not communicate with FileMaker Server at " + getProperties().getHostname() + ": "
                    + e.getLocalizedMessage(), e);
        }
        catch (MirrorSyncException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new MirrorSyncException(t);
        }
    }

    @Override
    public String name() {
        return getProperties().getHostname();
    }

    @Override
    public String toString() {
        return "FileMaker Server " + name() + "; " + super.toString();
    }

    @Override
    public void syncDidFinish(@Nullable SyncResult syncResult, Throwable failure, NodeConfiguration nodeConfiguration, @Nullable String newDatabaseVersion,
                              SyncStatus syncStatus, Date syncDataResetTimestamp) {
        // The inherited handling runs first. The finally block still logs the MirrorSync record
        // when that throws, but only for sync connections that received an initial request and
        // ended with a failure or without a result.
        try {
            super.syncDidFinish(syncResult, failure, nodeConfiguration, newDatabaseVersion, syncStatus, syncDataResetTimestamp);
        }
        finally {
            if (useForSync && getInitialRequest() != null) {
                if (failure != null || syncResult == null) {
                    logMirrorSyncRecordAfterFailure();
                }
            }
        }
    }

    /**
     * Best-effort attempt, on a background thread, to log the state of the MirrorSync record of this hub or spoke
     * after a failed sync, using the Data API.
     */
    private void logMirrorSyncRecordAfterFailure() {
        // Hub connections inspect the record of type Hub and spokes the record of type Client.
        // sessionId is copied into a local, so the background task compares against the id of this
        // sync even if the field changes later.
        var recordType = isHub() ? "Hub" : "Client";
        var thisSessionId = sessionId;
        var worker = Executors.newSingleThreadExecutor(new MyThreadFactory("Read MirrorSync record on " + getProperties().getHostname()));
        worker.submit(() -> {
            try (var client = FileMakerServerInfoV6.createDataClient(getProperties(), thisSessionId)) {
                clientLogin(client, getProperties());

                // Finds every MirrorSync record of that type with a new logged-in client, and logs
                // one warning per matching record.
                var result = new FindRequest("MirrorSync", new QueryTerm("type", recordType))
                        .execute(client).parse();
                for (var record : result.getRecords()) {
                    var fields = record.getFieldData();
                    var isSyncRunning = fields.get("isSyncRunning");
                    var recordSessionId = fields.get("lastSessionId");
                    // Objects.equals makes a missing lastSessionId count as not written by this
                    // sync rather than failing.
                    var writtenByThisSync = Objects.equals(recordSessionId, thisSessionId);

                    // A missing transcript becomes an empty string, and carriage returns become
                    // line feeds so the log shows separate lines.
                    var transcript = Optional.ofNullable(fields.get("lastSyncTranscript"))
                            .orElse("")
                            .replace("\r", "\n");
                    int transcriptLength = transcript.length();
                    // Cap the logged transcript length, keeping the end of the transcript.
                    if (transcriptLength > MAX_LOGGED_TRANSCRIPT_CHARS) {
                        // Keeps the end of the transcript: a 150,000-character transcript becomes
                        // its last 100,000 characters. transcriptLength still holds the original
                        // length for the message.
                        transcript = transcript.substring(transcriptLength - MAX_LOGGED_TRANSCRIPT_CHARS);
                    }

                    var sb = new StringBuilder();
                    sb.append("After the failed sync, the ")
                            .append("MirrorSync").append(" record (type ").append(recordType)
                            .append(") on ").append(getDescription())
                            .append(" has ").append("isSyncRunning").append("=").append(isSyncRunning)
                            .append(" and ").append("lastSessionId").append("=").append(recordSessionId);
                    if (writtenByThisSync) {
                        sb.append(", which is this sync.");
                        if ("1".equals(isSyncRunning)) {
                            sb.append(" The script set ").append("isSyncRunning")
                                    .append(" when this sync started and never reached the end of the sync, where it clears it.");
                        }
                    }
                    else {
                        sb.append(", which is not this sync (").append(thisSessionId)
                                .append("), so the script did not get far enough in this sync to record its session.");
                    }
                    // The transcript is only treated as belonging to this sync if this sync wrote the record, and either the transcript
                    // starts with the in-progress prefix or isSyncRunning is not set.
                    var fromThisSync = writtenByThisSync
                            && (transcript.startsWith(SAVED_ACTIVITY_PREFIX) || !"1".equals(isSyncRunning));
                    // The message gives the full original length, so a truncated transcript is
                    // reported as, for example, 150000 characters, followed by the last 100000.
                    sb.append(" Its ").append("lastSyncTranscript")
                            .append(" has ").append(transcriptLength).append(" characters");
                    if (!fromThisSync) {
                        sb.append(" from an earlier sync, so it is not logged here.");
                    }
                    else {
                        if (transcriptLength > MAX_LOGGED_TRANSCRIPT_CHARS) {
                            sb.append("; the last ").append(MAX_LOGGED_TRANSCRIPT_CHARS).append(" follow");
                        }
                        sb.append(":\n").append(transcript);
                    }
                    log.warning(sb.toString());
                }
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Could not read the MirrorSync record on " + getDescription() +
                        " after the failed sync", e);
            }
        });
        // shutdown after submit lets the queued task run and then the thread ends; the caller
        // returns without waiting for the record to be read.
        worker.shutdown(); // Do not wait for shutdown
    }

    /**
     * Runs the prepForDownload command of the worker script.
     */
    @Override
    public void prepForDownload(@Nullable String failureEmailAddress) {

        try {
            GetRecordsResult metaResult;

            // Reuses dataClient when one exists, leaving it open. Otherwise a temporary client is
            // opened and closed by try-with-resources. I/O failures are logged and not thrown.
            if (dataClient != null) {
                metaResult = new GetRecordsRequest("MirrorSync").limit(1)
                        .preRequest(new ScriptCall("MirrorSync 6 worker", "Let( [$command=\"prepForDownload\"]; 1 )"))
                        .execute(dataClient).parse();
            }
            else {
                try (var client = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId)) {
                    metaResult = new GetRecordsRequest("MirrorSync")
                            .limit(1)
                            .preRequest(new ScriptCall("MirrorSync 6 worker", "Let( [$command=\"prepForDownload\"]; 1 )"))
                            .execute(client).parse();
                }
            }
            log.config("prepForDownload result for " + this + ": " + metaResult);
        }
        catch (IOException e) {
            log.log(Level.WARNING, "prepForDownload failed on server " + getProperties() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Passes a password token to the worker script with the setPasswordToken command.
     */
    @Deprecated
    public void setPasswordToken(@NotNull String passwordToken) {
        // The token is placed verbatim between double quotes as $passwordToken in the Let() text
        // and sent as a pre-request on a temporary client, which is closed afterwards.
        try (var client = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId)) {
            new GetRecordsRequest("MirrorSync").limit(1)
                    .preRequest(new ScriptCall("MirrorSync 6 worker", "Let( [$command=\"setPasswordToken\"; $passwordToken=\"" + passwordToken + "\"]; 1 )"))
                    .execute(client).parse();
            log.config("Password token was set successfully");
        }
        catch (IOException e) {
            log.log(Level.WARNING, "setPasswordToken failed on server " + getProperties() + ": " + e.getMessage(), e);
        }
    }


    /**
     * Uses the worker script to read the base table of every table occurrence and the relationships of the base tables
     * being detected, then extracts the foreign key info from the relationship definitions.
     *
     * @param tableInfosToDetect the subset of tables the user wants to try to match to foreign keys.
     * @param allTableConfigsInSync if a foreign key destination table isn't on this list, it's ignored when we detect the foreign key relationship. These are the table occurrences included in our entire sync.
     */
    @Override
    public Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(Collection<TableInfo> tableInfosToDetect,
                                                                  Collection<TableConfig> allTableConfigsInSync,
                                                                  String configurationName
    ) throws DatabaseException {

        // Relationship text from every scanned occurrence collects here, each chunk followed by a
        // blank line, so the parser below can find where one relationship ends.
        StringBuilder relationshipInfo = new StringBuilder();
        if (tableInfosToDetect.stream().anyMatch(Objects::isNull)) {
            log.log(Level.SEVERE, "Null references contained in list of tableInfos: " + tableInfosToDetect + " / configurationName: " + configurationName);
        }
        Set<String> allTableNamesInSync = allTableConfigsInSync.stream()
                .map(TableConfig::getTableName)
                .collect(Collectors.toSet());

        Map<String, TableInfo> tableInfoByName;
        HashMap<String, Set<ForeignKeyInfo>> tableNamesToForeignKeys;
        Set<String> baseTablesToDetect;
        Map<String, String> occurenceNameToBaseTable;
        try {
            // A refreshed metadata client serves getBaseTables and every getRelationInfo call
            // below.
            var metadataClient = getMetadataClient(true);

            log.config("Get base tables to detect foreign keys");
            GetRecordsResult metaResult = new GetRecordsRequest("MirrorSync")
                    .limit(1)
                    .preRequest(new ScriptCall("MirrorSync 6 worker", "Let( [$command=\"getBaseTables\"]; 1 )"))
                    .execute(metadataClient).parse();

            // An empty record list throws, and the catch below turns that into a
            // DatabaseException.
            QueryData queryData = metaResult.getRecords().get(0);

            String tableData = queryData.getFieldData().get("_gSync2");

            // Guava's uniqueIndex throws on two tableInfos with the same table name; that failure
            // is also wrapped below.
            tableInfoByName = Maps.uniqueIndex(tableInfosToDetect, TableInfo::getTableName);
            tableNamesToForeignKeys = new HashMap<>();
            occurenceNameToBaseTable = new HashMap<>();
            // Rows are separated by ~~row!~~ and columns by ~~col!~~; only the first column, the
            // occurrence, and the third, the base table, are kept. For example
            // Orders~~col!~~12~~col!~~OrdersBase~~col!~~Sales~~col!~~3 maps Orders to OrdersBase.
            // A row with fewer than five columns throws and is wrapped.
            for (String row : tableData.split("~~row!~~")) {
                String[] cols = row.split("~~col!~~");
                String occurrenceName = cols[0];
                String tableId = cols[1];
                String baseTable = cols[2];
                String fileName = cols[3];
                String modCount = cols[4];
                occurenceNameToBaseTable.put(occurrenceName, baseTable);
            }
            // The base tables of the occurrences being detected; an occurrence missing from the
            // catalog adds null to this set.
            baseTablesToDetect = tableInfosToDetect.stream()
                    .map(info -> occurenceNameToBaseTable.get(info.getTableOccurrenceName()))
                    .collect(Collectors.toSet());
            log.info("Base tables to scan for relationships: " + baseTablesToDetect);
            // getRelationInfo is called once per occurrence whose base table is being detected, so
            // a base table with three occurrences is queried three times.
            for (Map.Entry<String, String> entry : occurenceNameToBaseTable.entrySet()) {
                String occurrenceName = entry.getKey();
                String baseTable = entry.getValue();
                // Only read the relationships of table occurrences whose base table is being detected.
                if (baseTablesToDetect.contains(baseTable)) {
                    log.config("getRelationInfo to detect relationships for '" + occurrenceName + "'");
                    GetRecordsResult relationMetaResult = new GetRecordsRequest("MirrorSync")
                            .limit(1)
                            .preRequest(new ScriptCall("MirrorSync 6 worker", "Let( [$command=\"getRelationInfo\"; $tableOccurrence=\"" + occurrenceName + "\"]; 1 )"))
                            .execute(metadataClient).parse();
                    QueryData relationQueryData = relationMetaResult.getRecords().get(0);
                    String singleTableRelationInfo = relationQueryData.getFieldData().get("_gSync2");
                    if (!StringUtils.isEmpty(singleTableRelationInfo)) {
                        // Carriage returns become line feeds, and each chunk ends with a blank
                        // line.
                        relationshipInfo.append(singleTableRelationInfo.replace("\r", "\n")).append("\n\n");
                    }
                }
                else {
                    log.config("Skipping table occurrence '" + occurrenceName + "' because the base table '"
                            + baseTable + "' is not in our sync.");
                }
            }
        }
        catch (Exception e) {
            throw new DatabaseException("Unable to read foreign key relationship data from Filemaker Server", e);
        }

        // Parse relationship key lines, for example:
        // Orders::Customer ID = Customers::ID
        var keyMatcher = Pattern.compile("^(.*)::(.*) +([=<>≤≥]+) +(.*)::(.*) *$");

        // With no occurrences from the catalog nothing can be resolved, so an empty map is
        // returned.
        if (!occurenceNameToBaseTable.isEmpty()) {
            // Maps each base table to a configuration in the sync; when two configurations share a
            // base table, the last one wins.
            Map<String, TableConfig> baseTableToTableConfig = new HashMap<>();
            for (TableConfig eachTableConfig : allTableConfigsInSync) {
                String baseTable = occurenceNameToBaseTable.get(eachTableConfig.getTableOccurrenceName());
                if (baseTable != null) {
                    baseTableToTableConfig.put(baseTable, eachTableConfig);
                }
                else {
                    log.log(Level.WARNING, "Unable to find base table for " + eachTableConfig.getTableOccurrenceName());
                }
            }

            // Reads the text as blocks: three header lines, key lines up to an empty line, then
            // one more line skipped. Key lines look like Orders::Customer ID = Customers::ID,
            // which gives Orders, Customer ID, =, Customers and ID.
            String[] lines = relationshipInfo.isEmpty() ? new String[0] : relationshipInfo.toString().split("\n");
            int n = 0;
            while (n < lines.length) {
                // For a chunk H1, H2, H3, K1 followed by an empty line, n goes from 0 to 3, K1 is
                // parsed, the loop stops at index 4, and the step below moves n to 5, the start of
                // the next chunk.
                n += 3; // Skip the three header lines of each relationship
                for (; n < lines.length && lines[n] != null && !lines[n].isEmpty(); n++) {
                    String keyFieldRaw = lines[n];
                    var matcher = keyMatcher.matcher(keyFieldRaw);
                    if (matcher.find()) {
                        String tableOccurrence1 = matcher.group(1);
                        // column name
                        String col1 = matcher.group(2);
                        String operand = matcher.group(3);
                        String tableOccurrence2 = matcher.group(4);
                        // column name
                        String col2 = matcher.group(5);

                        if (tableOccurrence1 == null || col1 == null || operand == null || tableOccurrence2 == null || col2 == null) {
                            log.info("RelationshipInfo: " + relationshipInfo);
                            throw new IllegalArgumentException("Could not parse keyFieldRaw: " + keyFieldRaw);
                        }


                        // One direction of a key line: table1 and key1 are the candidate foreign
                        // key side, and table2 and key2 are the referenced side.
                        class RelationshipPair {
                            final String table1;
                            final String key1;
                            final String table2;
                            final String key2;

                            public RelationshipPair(String table1, String key1, String table2, String key2) {
                                this.table1 = table1;
                                this.key1 = key1;
                                this.table2 = table2;
                                this.key2 = key2;
                            }
                        }
                        // Each key line is tried in both directions, so either side can become the
                        // foreign key source and the other its destination.
                        RelationshipPair[] pairsBothDirection = {
                                new RelationshipPair(tableOccurrence1, col1, tableOccurrence2, col2),
                                new RelationshipPair(tableOccurrence2, col2, tableOccurrence1, col1)
                        };
                        nextPair:
                        for (RelationshipPair pair : pairsBothDirection) {
                            // A direction is considered only when the destination occurrence
                            // resolves to a base table that belongs to a configuration in the
                            // sync.
                            String destBaseTable = occurenceNameToBaseTable.get(pair.table2);
                            TableConfig destTable = baseTableToTableConfig.get(destBaseTable);
                            if (destTable != null) {
                                @Nullable String sourceBaseTable = occurenceNameToBaseTable.get(pair.table1);
                                // An unknown source occurrence throws IllegalStateException; this
                                // part is outside the try, so it reaches the caller unwrapped.
                                if (sourceBaseTable == null) {
                                    throw new IllegalStateException("baseTableByOccurenceName has no entry for occurrence '"
                                            + pair.table1 + "'. Entries: " + occurenceNameToBaseTable);
                                }
                                else if (sourceBaseTable.equals(destBaseTable) && pair.key1.equals(pair.key2)) {
                                    log.log(Level.FINE, "Source and destination are the same, ignoring relationship " + keyFieldRaw);
                                }
                                else if (!operand.equals("=")) {
                                    // Only equality relationships are treated as foreign keys;
                                    // comparisons such as < or ≥ are skipped for this direction.
                                    log.log(Level.FINE, "Operand is not '=', ignoring relationship " + keyFieldRaw);
                                }
                                else {
                                    TableConfig sourceConfig = baseTableToTableConfig.get(sourceBaseTable);
                                    TableInfo sourceInfo;
                                    // The source base table needs a configuration in the sync and
                                    // a TableInfo among the tables being detected, otherwise this
                                    // direction adds nothing.
                                    if (sourceConfig != null && (sourceInfo = tableInfoByName.get(sourceConfig.getTableName())) != null) {
                                        Set<String> sourceColumnNames = sourceInfo.getColumns(sourceConfig.isLimitedToFieldsOnLayout()).stream()
                                                .map(ColumnInfo::getName)
                                                .collect(Collectors.toSet());
                                        // The source field must be among the source table's
                                        // columns, limited to layout fields when the configuration
                                        // asks for that.
                                        if (!sourceColumnNames.contains(pair.key1)) {
                                            log.log(Level.FINE, "Not using foreign key " + keyFieldRaw
                                                    + "; it is based on a column that is not included in the sync");
                                        }
                                        else {
                                            // The destination field must be one of the destination
                                            // configuration's primary keys. The first matching key
                                            // either adds the foreign key and breaks the loop, or
                                            // skips to the next direction.
                                            for (ColumnInfo eachKey : destTable.getPrimaryKeys()) {
                                                if (eachKey.getName().equals(pair.key2)) {
                                                    @Nullable TableInfo tableInfo = tableInfoByName.get(sourceConfig.getTableName());
                                                    @Nullable ColumnInfo fkColumn = tableInfo == null ? null : tableInfo.getColumnWithName(pair.key1, false).orElse(null);
                                                    if (fkColumn == null) {
                                                        log.log(Level.FINE, "Not mapping relationship " + keyFieldRaw + ", it uses an unknown field (this would happen if the destination key is a global or calculation field)");
                                                        continue nextPair; // Proceed to the next pair
                                                    }
                                                    else if (fkColumn.isGlobal() || fkColumn.isBinary() || fkColumn.isSummary()) {
                                                        log.log(Level.FINE, "Not mapping relationship " + keyFieldRaw + ", it uses a global/container/summary field as its foreign key");
                                                        continue nextPair; // Proceed to the next pair
                                                    }
                                                    else if (sourceConfig.getPrimaryKeys().contains(fkColumn) && ! sourceConfig.isPrimaryKeyAlsoData()) {
                                                        log.log(Level.FINE, "The primary key '" + pair.key1 + "' in table '" +  sourceConfig +
                                                                "' is also used as a foreign key to table '" + destTable +
                                                                "'. This will be ignored for MirrorSync purposes, because the primary key is not a data column.");
                                                        continue nextPair; // Proceed to the next pair
                                                    }
                                                    else if (!allTableNamesInSync.contains(destTable.getTableName())) {
                                                        // Foreign keys to tables outside this configuration are not included
                                                        log.finest("The foreign key destination table '" + destTable.getTableName() +
                                                                "' is not part of this configuration, so we will not include" +
                                                                " it in the resulting list of foreign keys");
                                                        continue nextPair; // Proceed to the next pair
                                                    }
                                                    else {
                                                        // Results are grouped by source table name in sets,
                                                        // so the same foreign key found twice, for example
                                                        // through several occurrences, is stored once.
                                                        ForeignKeyInfo fk = new ForeignKeyInfo(pair.key1, destTable.getTableName());
                                                        CollectionUtils.putInMultiMapSet(tableNamesToForeignKeys, sourceConfig.getTableName(),
                                                                fk
                                                        );
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Skips the line after a block's key lines, the empty separator, so the next block
                // starts at its first header line.
                n++; // Skip the blank line between relationships
            }
        }

        // Only source tables with at least one accepted key appear in the map; tables with none
        // are absent rather than mapped to an empty set.
        return tableNamesToForeignKeys;
    }

    @Override
    public boolean needsUpdate(MirrorSyncDatabase hubDatabase) {
        // Only a FileMaker Server hub is compared. The databaseVersion values from both initial
        // requests are compared ignoring case, and a mismatch means the hub copy is written to the
        // spoke when the update window allows it.
        if (hubDatabase instanceof FileMakerServerDatabaseV6) {
            String hubVersion = ((FileMakerServerDatabaseV6) hubDatabase).getInitialRequest().databaseVersion;
            String spokeVersion = getInitialRequest().databaseVersion;
            if (!Bool.equalsIgnoreCase(hubVersion, spokeVersion)) {
                LocalTime startWindow = getMirrorConfig().getServerCopyStart();
                LocalTime endWindow = getMirrorConfig().getServerCopyEnd();
                boolean isWithinUpdateWindow;
                if (getMirrorConfig().isServerCopyAnytime()) {
                    isWithinUpdateWindow = true;
                }
                else {
                    // Without the anytime option, the current time must fall between the
                    // configured start and end of the server copy window.
                    isWithinUpdateWindow = DateUtils.isTimeBetween(startWindow, endWindow, new Date());
                }
                if (isWithinUpdateWindow) {
                    log.info("hubVersion (" + hubVersion + ") does not equal spoke version (" + spokeVersion
                            + "); will write copy of hub database to spoke before starting sync");
                    return true;
                }
                log.info("hubVersion (" + hubVersion + ") does not equal spoke version (" + spokeVersion
                        + "), but we are outside the update window of " + startWindow + " and " + endWindow);
            }
        }
        return false;
    }

    @Override
    public Serializable getMetaData() throws MirrorSyncException {
        return null;
    }

    @Override
    @NotNull
    public Credentials authenticate(boolean promptForUsername) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    /**
     * The model registered in establishConnection. It receives the worker script's initial
     * request, wakes the handshake waiter and hands back the outer database instead of creating a
     * new one.
     */
    private class FileMakerServerModel extends SyncServletModelV6 {

        private final MirrorConfig mainConfig;

        public FileMakerServerModel(SyncServer syncServer, String sesssionId, long syncStartTime, MirrorConfig mainConfig) {
            super(syncServer, sesssionId, syncStartTime);
            this.mainConfig = mainConfig;
        }

        @Override
        public void readInitialRequest(InitialRequest initialRequest, long requestReceivedTime, HttpSession httpSession) throws MissingConfigurationException, CanceledException, LicenseExceededException {
            // The configuration name is overwritten with this connection's configuration before
            // the inherited processing reads it.
            initialRequest.configurationName = mainConfig.getName();
            // The flag is set before the inherited processing, and notifyAll runs in finally, so
            // the waiter wakes even when that processing throws. The waiter cannot resume until
            // this block ends, because it has to re-acquire databaseLock.
            synchronized (databaseLock) {
                try {
                    didSendScriptCall = true;
                    super.readInitialRequest(initialRequest, requestReceivedTime, httpSession);
                }
                finally {
                    databaseLock.notifyAll();
                }
            }
        }

        @NotNull
        @Override
        protected FileMakerDatabaseV6 createDatabase(MirrorConfig mainConfig, HttpSyncHelperV6.DbDownloadDateInfo dbDownloadDateInfo, InitialRequest initReq, HttpSession httpSession, long requestReceivedTime) throws AbortException {
            // Returns the outer instance after storing the initial request on it, together with
            // the download date chosen by dbDownloadDateInfo.
            FileMakerDatabaseV6 result = FileMakerServerDatabaseV6.this;
            FileMakerServerDatabaseV6.this.setInitialRequest(initReq, mainConfig, httpSession, requestReceivedTime, dbDownloadDateInfo.getDateToUse());
            return result;
        }
    }

    @Override
    public void resetSyncData(MirrorConfig whichConfig, boolean hub) {
        // Only for the hub: every MirrorSync record of type Hub is deleted on a temporary client.
        // A failed delete is logged and the rest continue, and any other failure is logged; the
        // inherited reset always runs afterwards.
        if (hub) {
            try (var client = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId)) {
                var result = new FindRequest("MirrorSync", new QueryTerm("type", "Hub"))
                        .execute(client).parse();
                log.warning("resetSyncData: deleting MirrorSync record where type='Hub'");

                result.getRecords().forEach(record -> {
                    try {
                        new DeleteRecordRequest("MirrorSync", record.getRecordId()).execute(client).parse();
                    }
                    catch (IOException e1) {
                        log.log(Level.SEVERE, "Could not remove MirrorSync records from hub database when resetting sync data", e1);
                    }
                });
                // The count is of records found, not of deletions that succeeded.
                log.info("Deleted " + result.getRecords().size() +
                        " records from MirrorSync table when the sync data was reset for " +
                        whichConfig.getName());
            }
            catch (Exception e) {
                log.log(Level.WARNING, "An error occurred while attempting to delete metadata during a sync reset", e);
            }
        }
        super.resetSyncData(whichConfig, hub);
    }

    /**
     *
     * @return if the server is a FileMaker Cloud server
     */
    public boolean isFileMakerCloud() throws IOException {
        // A temporary client answers the check and is closed by try-with-resources; no login is
        // made first.
        try (var potentialFmCloudDataClient = FileMakerServerInfoV6.createDataClient(getProperties(), sessionId)) {
            return potentialFmCloudDataClient.isFileMakerCloud();
        }
    }

    /**
     * This can be used without logging in first.
     */
    @NotNull
    public static String getHttpAddress(FMServerPropertiesV6 properties) {
        var url = UrlUtil.convertToURL(properties.getHostname(), true);
        var customProtocol = properties.getHostname().toLowerCase().startsWith("http://") || properties.getHostname().toLowerCase().startsWith("https://");
        String address;
        try {
            address = new URL(customProtocol ? url.getProtocol() : "https", url.getHost(), url.getPort(), "/").toExternalForm();
        }
        catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        return address;
    }

    @Override
    public String getDescription() {
        // Used in log and error messages as hostname / database, which identifies both the server
        // and the file.
        return getProperties().getHostname() + " / " + getProperties().getDatabase();
    }
}
