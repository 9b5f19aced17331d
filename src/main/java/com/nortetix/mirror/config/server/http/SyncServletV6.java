/*
 * Serves the v6 sync protocol and the conflict and audit pages. doPost routes by parameters: a
 * resolveConflicts action goes to the form handler, a request without a sessionId starts or joins
 * a session, and any other request is a client round trip. Each round trip looks up the session
 * through SyncServletHelperV6, passes the client's payload to the model, checks the sequence and
 * writes the next commands; the helper's maps and the models are the state shared across requests.
 * Failures are sent as an error command in the same text format, so the client can read them.
 * doGet serves the HTML pages.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.AuditLogService;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.MissingConfigurationException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * The server side of the v6 client protocol, at {@code /<context>/v6/sync}. FileMaker Pro/Go clients, and the worker
 * script FileMaker Server runs, sync through it:
 * <ol>
 * <li>The client POSTs its {@link InitialRequest} as JSON, without a {@code sessionId} parameter. A request that
 * names in its JSON the {@code sessionId} of a session the server opened (a sync of FileMaker Server that the server
 * started) joins that session; any other starts a session and a sync.</li>
 * <li>Each answer is a list of FileMaker {@code Let([...];True)} expressions, one per line, each possibly followed
 * by a line of {@code $additionalContentLength} characters. The first sets {@code $command}, {@code $sessionId} and
 * {@code $sequence}.</li>
 * <li>The client runs the commands and POSTs the result to {@code v6/sync?sessionId=...&sequence=...} with the
 * sequence it got, as JSON (not as a form), optionally with the headers {@code x-requeststamp} (its clock, in
 * milliseconds) and {@code x-mstime} (milliseconds it took). A request that repeats the sequence before gets the
 * last answer again; any other sequence is refused with status 409 and ends the sync. An unknown session gets 404, an
 * expired one 410.</li>
 * <li>This goes on until the command is {@code syncComplete} or {@code error}.</li>
 * </ol>
 * GET {@code ?action=conflicts&configurationId=...&databaseId=...} shows the page that resolves conflicts, whose form
 * POSTs its choices to {@code ?action=resolveConflicts&databaseId=...}; GET {@code ?action=audit&configurationId=...}
 * shows the audit history of a configuration.
 */
public class SyncServletV6 extends HttpServlet {
    private static final Logger log = Logger.getLogger(SyncServletV6.class.getName());

    /** How long a client's request waits for commands before it is told to ask again. */
    private static int pollSeconds() {
        return Integer.parseInt(AppSettings.getSharedInstance().getProperty("clientPollSeconds", "20"));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Taken first, so the model's timings are measured from arrival, before the body is read.
        long received = System.currentTimeMillis();
        String action = req.getParameter("action");
        // Checked before sessionId, because the conflict form carries no session.
        if ("resolveConflicts".equals(action)) {
            submitConflictResolutions(req, resp);
            return;
        }
        String sessionId = req.getParameter("sessionId");
        try {
            if (StringUtils.isEmpty(sessionId)) {
                initialRequest(req, resp, received);
            } else {
                clientRequest(req, resp, sessionId, received);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // sessionId is empty here when the interrupt came during an initial request, so the
            // error then names no session.
            writeError(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, sessionId, "The server is shutting down");
        }
    }

    private void initialRequest(HttpServletRequest req, HttpServletResponse resp, long received) throws IOException, InterruptedException {
        String body = IOUtils.inputStreamAsString(req.getInputStream(), StandardCharsets.UTF_8);
        InitialRequest initialRequest;
        try {
            // A body that is the JSON literal null parses to a null object, which is handled
            // below; unreadable JSON throws an IOException.
            initialRequest = MirrorConfig.jsonConfigMapper.readValue(body, InitialRequest.class);
        } catch (IOException e) {
            // The body is truncated to 2000 characters in the log.
            log.log(Level.WARNING, "Could not read initial request: " + StringUtils.truncate(body, 2000), e);
            writeError(resp, HttpServletResponse.SC_BAD_REQUEST, null, "The request could not be read: " + e.getMessage());
            return;
        }
        if (initialRequest == null) {
            writeError(resp, HttpServletResponse.SC_BAD_REQUEST, null, "The request was empty");
            return;
        }
        if (StringUtils.isEmpty(initialRequest.clientIpAddress)) {
            // An address the client reported itself is kept; the request's address is used only
            // when none was given.
            initialRequest.clientIpAddress = ServletUtil.getRequestIpAddress(req);
        }
        SyncServer syncServer;
        try {
            syncServer = SyncServer.getInstance();
        } catch (IllegalStateException e) {
            // An IllegalStateException from getInstance becomes a 503 carrying its message.
            writeError(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, null, e.getMessage());
            return;
        }
        // Joining needs a sessionId in the JSON that names an open session. An unknown or closed
        // id falls through and starts a new session under a new id, and the id that was sent is
        // ignored.
        SyncServletModelV6 model = StringUtils.isEmpty(initialRequest.sessionId) ? null : SyncServletHelperV6.modelsBySessionId.getIfPresent(initialRequest.sessionId);
        boolean startedByClient = model == null;
        String sessionId;
        if (startedByClient) {
            sessionId = UUID.randomUUID().toString();
            model = new SyncServletModelV6(syncServer, sessionId, received);
            // Registered before the sync starts, so the session can be found and is tracked for
            // idleness from this point on.
            SyncServletHelperV6.putModel(sessionId, model);
        } else {
            sessionId = initialRequest.sessionId;
            log.info("Initial request from " + initialRequest.clientName + " joins session " + sessionId + ", which the server started");
        }
        try {
            model.readInitialRequest(initialRequest, received, req.getSession(true));
            // Only a session this request created starts its sync; the sync of a joined session
            // was started by the server.
            if (startedByClient) {
                model.startSync();
            }
        } catch (Exception e) {
            // fail cancels and closes the model even when the session was joined, which also ends
            // that server-started sync.
            fail(model, sessionId, resp, e);
            return;
        }
        // Waits up to the poll time for the first commands; no sequence and no pending reply exist
        // yet for an initial request.
        List<MessageToClient> messages = model.getMessageForClient(pollSeconds(), TimeUnit.SECONDS, req.getQueryString(), null, false, null);
        int length = writeMessages(resp, HttpServletResponse.SC_OK, messages);
        // The request size is counted in characters of the body, not in bytes.
        model.incrementRequests(body.length(), length, false);
    }

    private void fail(SyncServletModelV6 model, String sessionId, HttpServletResponse resp, Exception e) throws IOException {
        log.log(Level.WARNING, "Could not start the sync of session " + sessionId, e);
        model.cancel(FileMakerDatabaseV6.CancelReason.error, e);
        model.close();
        String message = e.getLocalizedMessage();
        // Sent with status 200, unlike the other errors, so the client reads it as an ordinary
        // answer whose command is error. An exception without a message falls back to toString.
        writeError(resp, HttpServletResponse.SC_OK, sessionId, message == null ? e.toString() : message);
    }

    private void clientRequest(HttpServletRequest req, HttpServletResponse resp, String sessionId, long received) throws IOException, InterruptedException {
        SyncServletModelV6 model;
        try {
            // Expired ids are answered with 410 and unknown ids with 404, as the protocol
            // describes.
            model = SyncServletHelperV6.getModel(sessionId);
        } catch (SessionExpiredException e) {
            writeError(resp, HttpServletResponse.SC_GONE, sessionId, e.getMessage());
            return;
        } catch (MissingSessionException e) {
            writeError(resp, HttpServletResponse.SC_NOT_FOUND, sessionId, e.getMessage());
            return;
        }
        FileMakerDatabaseV6 db = model.getDatabase();
        // A session whose initial request has not been read has no database yet, so the client is
        // refused with 409.
        if (db == null) {
            writeError(resp, HttpServletResponse.SC_CONFLICT, sessionId, "The initial request of session " + sessionId + " was not read");
            return;
        }
        ClientRequestPayload payload;
        try {
            // An AbortException or IllegalArgumentException while reading the body and headers is
            // answered with 400.
            payload = new ClientRequestPayload(req, received, model.getDeviceName());
        } catch (AbortException | IllegalArgumentException e) {
            // The client did not get through; it repeats the request
            log.warning("Could not read the request of session " + sessionId + ": " + e.getMessage());
            writeError(resp, HttpServletResponse.SC_BAD_REQUEST, sessionId, e.getMessage());
            return;
        }
        String sequenceText = req.getParameter("sequence");
        Object pendingReply = null;
        try {
            // Hands the payload to the node waiting for it. A POST the model did not expect may
            // carry a reply that was already prepared, which is then sent again instead of new
            // commands.
            model.notifyWaitingNode(payload);
        } catch (UnexpectedPOSTException e) {
            log.warning(e.getMessage() + " (session " + sessionId + ", mode " + model.getCurrentMode() + ")");
            pendingReply = e.getPendingReply();
        }
        int status = HttpServletResponse.SC_OK;
        // A request that got a pending reply skips the sequence check. Otherwise an
        // out-of-sequence number sends status 409 along with whatever commands the model returns.
        if (pendingReply == null) {
            try {
                db.validateSequence(sequenceText);
            } catch (OutOfSequenceException e) {
                status = HttpServletResponse.SC_CONFLICT;
            }
        }
        // The pending reply, if there is one, is passed along so that a repeated request gets its
        // earlier answer again.
        List<MessageToClient> messages = model.getMessageForClient(pollSeconds(), TimeUnit.SECONDS, req.getQueryString(), sequenceText, pendingReply == null, pendingReply);
        int length = writeMessages(resp, status, messages);
        // A negative content length is counted as 0.
        model.incrementRequests((int) Math.max(0, payload.getContentLength()), length, pendingReply != null);
    }

    /**
     * @return the number of characters written
     */
    private static int writeMessages(HttpServletResponse resp, int status, List<MessageToClient> messages) throws IOException {
        // Built in memory first, so the Content-Length can be set to the exact UTF-8 byte count
        // before anything is written.
        StringWriter text = new StringWriter();
        // The delimiter is empty for the first message, so the lines are joined with no trailing
        // newline.
        String delimiter = "";
        for (MessageToClient message : messages) {
            text.write(delimiter);
            message.appendTo(text);
            delimiter = "\n";
        }
        resp.setStatus(status);
        resp.setContentType("text/plain; charset=UTF-8");
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
        // Returns characters, not bytes; for example, a message containing one two-byte character
        // writes one byte more than the count returned.
        return text.getBuffer().length();
    }

    private static void writeError(HttpServletResponse resp, int status, @Nullable String sessionId, String message) throws IOException {
        MessageToClient error = new MessageToClient("error", sessionId, null, null, 0f);
        error.set("$errorMessage", message, false, false);
        // The error is the only command and is marked final, since the protocol ends at an error
        // command.
        error.setFinalMessage(true);
        writeMessages(resp, status, Collections.singletonList(error));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String action = req.getParameter("action");
        try {
            // Both pages need a configuration, so a missing configurationId is refused before any
            // lookup.
            if (("conflicts".equals(action) || "audit".equals(action)) && StringUtils.isEmpty(req.getParameter("configurationId"))) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No configurationId was given");
            } else if ("conflicts".equals(action)) {
                conflictPage(req, resp);
            } else if ("audit".equals(action)) {
                auditPage(req, resp);
            } else {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action '" + action + "'");
            }
        } catch (MissingConfigurationException e) {
            // An unknown configuration id is answered with 404.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server is shutting down");
        }
    }

    private void conflictPage(HttpServletRequest req, HttpServletResponse resp) throws IOException, MissingConfigurationException, InterruptedException {
        String databaseId = req.getParameter("databaseId");
        // A missing databaseId, or one with no client waiting, gives 404 before the configuration
        // is looked up.
        TransientClientData client = databaseId == null ? null : TransientClientData.clientWithId(databaseId);
        if (client == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No conflicts are waiting to be resolved for database " + databaseId);
            return;
        }
        MirrorConfig config = SyncServer.getInstance().getConfigById(req.getParameter("configurationId"), true);
        String adminToken = req.getParameter("adminToken");
        // An empty token never matches, even when the client's own token is empty.
        boolean adminTokenMatches = adminToken != null && !adminToken.isEmpty() && adminToken.equals(client.getAdminToken());
        ResolveConflictForm form = new ResolveConflictForm();
        AuditLogService auditLogService = SyncServer.getInstance().getAuditLogServiceFor(config, false);
        String html;
        // Without an audit log, the page is built without history; otherwise it is built inside
        // invokeNow, which hands the log to the callback.
        if (auditLogService == null) {
            html = form.generateResolveConflictsHtml(config, databaseId, client, null, adminTokenMatches);
        } else {
            html = auditLogService.invokeNow(auditLog -> form.generateResolveConflictsHtml(config, databaseId, client, auditLog, adminTokenMatches));
        }
        writeHtml(resp, html);
    }

    private void submitConflictResolutions(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String databaseId = req.getParameter("databaseId");
        TransientClientData client = databaseId == null ? null : TransientClientData.clientWithId(databaseId);
        if (client == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No conflicts are waiting to be resolved for database " + databaseId);
            return;
        }
        String data = IOUtils.inputStreamAsString(req.getInputStream(), StandardCharsets.UTF_8);
        try {
            // The raw form body and the admin token are handed to the action together.
            new ResolveConflictAction().processFormSubmission(client, data, req.getParameter("adminToken"));
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Could not read the conflict resolutions for database " + databaseId + ": " + StringUtils.truncate(data, 2000), e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The resolutions could not be read: " + e.getMessage());
            return;
        }
        // A null list of resolutions is logged as 0.
        log.info("Received resolutions of " + (client.getManualResolutions() == null ? 0 : client.getManualResolutions().size()) + " conflicts for database " + databaseId);
        resp.setContentType("text/plain; charset=UTF-8");
        resp.getWriter().write("OK");
    }

    private void auditPage(HttpServletRequest req, HttpServletResponse resp) throws IOException, MissingConfigurationException, InterruptedException {
        MirrorConfig config = SyncServer.getInstance().getConfigById(req.getParameter("configurationId"), true);
        AuditLogService auditLogService = SyncServer.getInstance().getAuditLogServiceFor(config, false);
        // Unlike the conflict page, the audit page needs an audit log, so it gives 404 without
        // one.
        if (auditLogService == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "There is no audit log for configuration " + config.getName());
            return;
        }
        // clientId may be null; it is passed to the page unchanged.
        String clientId = req.getParameter("clientId");
        writeHtml(resp, auditLogService.invokeNow(auditLog -> new AuditHistoryPage().generateHtml(auditLog, config, clientId)));
    }

    private static void writeHtml(HttpServletResponse resp, String html) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        Writer writer = resp.getWriter();
        // The writer is not flushed here; the container commits the response when the request
        // ends.
        writer.write(html);
    }
}
