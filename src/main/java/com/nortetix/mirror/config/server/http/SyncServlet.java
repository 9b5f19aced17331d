/*
 * Answers each long-poll request from an older client. The session is found by its id parameter,
 * and the request body goes to the session model as the answer to the model's previous commands.
 * The thread then waits, for up to the poll setting, for the model's next commands. Those are
 * written as plain text, one command per line. When none came, a single message tells the client
 * either to wait and ask again or that the sync is complete.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.io.IOUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The requests of FileMaker Pro/Go clients of configurations before version 6, in the sessions of
 * {@link SyncServletModel}. The client POSTs to {@code ?sessionId=...}; the body answers the commands of its last
 * request, if it got any. The answer is the next commands, FileMaker {@code Let([...];True)} expressions one per line;
 * or {@code $command="wait"} if the sync gave none within {@code clientPollSeconds} (20 by default), upon which the
 * client asks again; or {@code $command="syncComplete"} once the session has ended. An unknown session gets 404.
 * The pages of this servlet's package ({@code audit.html}) are resources beside this class.
 */
@Deprecated
public class SyncServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(SyncServlet.class.getName());

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String sessionId = req.getParameter("sessionId");
        // A missing parameter skips the map lookup, because a ConcurrentHashMap throws on a null
        // key; both cases end in the 404 below.
        final SyncServletModel model = sessionId == null ? null : SyncServletModel.modelsBySessionId.get(sessionId);
        if (model == null) {
            log.warning("A request came for session " + sessionId + ", which does not exist");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "There is no sync session " + sessionId);
            return;
        }
        final String body = IOUtils.inputStreamAsString(req.getInputStream(), StandardCharsets.UTF_8);
        final List<MessageToClient> messages;
        try {
            // A non-numeric poll setting makes parseInt throw NumberFormatException, which is not
            // caught here.
            messages = model.handleRequest(body, Integer.parseInt(AppSettings.getSharedInstance().getProperty("clientPollSeconds", "20")), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the container thread still sees it; the client gets
            // 503 instead of commands.
            Thread.currentThread().interrupt();
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server is shutting down");
            return;
        }
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("UTF-8");
        final Writer writer = resp.getWriter();
        if (messages == null) {
            // A null result means either no commands within the poll time or a closed session.
            // isClosed decides which: syncComplete when closed, wait otherwise.
            new MessageToClient(model.isClosed() ? "syncComplete" : "wait", sessionId, null, null, 0f).appendTo(writer);
        } else {
            for (int n = 0; n < messages.size(); n++) {
                // The newline goes only between messages, so the body never ends with one.
                if (n > 0) {
                    writer.write('\n');
                }
                messages.get(n).appendTo(writer);
            }
        }
        writer.flush();
    }
}
