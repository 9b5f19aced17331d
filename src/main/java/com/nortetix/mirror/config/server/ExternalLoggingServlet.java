/*
 * Accepts JSON log messages POSTed from outside the server and writes them to this servlet's
 * java.util.logging logger. A request is processed only when SecurityUtils.consumeKey accepts its
 * X-ExternalLoggingAuth header. The logSource, message and loggingLevel fields then supply the
 * text and level, with a default for each missing field. Authenticated requests get
 * {"status":"ok"} even when the body is not valid JSON, and a 500 only for other failures.
 * Unauthenticated requests are only logged.
 */
package com.nortetix.mirror.config.server;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.misc.security.SecurityUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionListener;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Enables clients other than the server to route logging through the Java logging system
 * used by the server.
 */
public class ExternalLoggingServlet extends HttpServlet implements HttpSessionListener {

    private static final Logger log = Logger.getLogger(ExternalLoggingServlet.class.getName());
    /**
     * Shared by all requests; Jackson's ObjectMapper is thread-safe for reading once it is
     * configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (SecurityUtils.consumeKey(req.getHeader("X-ExternalLoggingAuth"))) {
            // Lines are joined without separators, which JSON tolerates because line breaks
            // between tokens are only whitespace.
            String rawBody = req.getReader().lines().collect(Collectors.joining());
            try {
                JsonNode json = objectMapper.readTree(rawBody);
                String logSource = json.path("logSource").asText("unknown source");
                // Carriage returns become newlines, so CR or CRLF endings show as line breaks; for
                // example "a\r\nb" becomes "a\n\nb".
                String message = json.path("message").asText("(no message attribute supplied)").replace('\r', '\n');
                // Upper-cased so that names like "warning" parse; Level.parse also accepts numeric
                // values such as 900.
                String loggingLevel = json.path("loggingLevel").asText("INFO").toUpperCase();
                Level level;
                try {
                    level = Level.parse(loggingLevel);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not parse '" + loggingLevel + "; using INFO. " + e.toString());
                    level = Level.INFO;
                }
                String userAgent = req.getHeader("User-Agent");
                log.log(level, String.format("External log received from %s with User-Agent %s. Message: \n%s", logSource, userAgent, message));

                resp.setContentType("application/json");
                resp.getWriter().write("{\"status\":\"ok\"}");
            } catch (JsonParseException e) {
                log.log(Level.WARNING, String.format("External log request was received and authenticated, but its body was malformed. " +
                        "Body: " + rawBody));
                resp.getWriter().write("{\"status\":\"ok\"}");
            } catch(Exception e) {
                log.log(Level.SEVERE, "Failed to process external log message", e);
                resp.sendError(500);
            }
        } else {
            // The NoAuthSupplied marker is logged at INFO with the launcher's local fallback; any
            // other missing or rejected key is logged as SEVERE. Neither branch writes a status or
            // a body.
            if ("NoAuthSupplied".equals(req.getHeader("X-ExternalLoggingAuth"))) {
                log.log(Level.INFO, "A MirrorSyncLauncher instance attempted to submit an external log message, but the MirrorSync 6 " +
                        "script doesn't have the required change to do pass authentication to MirrorSyncLauncher. The MirrorSyncLauncher " +
                        "file will attempt to save the log as 'MirrorSyncLauncher.log' in the local documents folder.");
            } else {
                log.severe("Some entity tried to log an external log message, but it didn't supply a valid X-ExternalLoggingAuth header in the request.");
            }
        }
    }
}
