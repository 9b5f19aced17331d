/*
 * Answers a download URL by looking up the configuration named in the path, then deciding from the
 * query which password list, if any, the request matches. A full password streams the hosted
 * database copy through a short-lived ConfigServerImpl, which is closed as soon as the copy has
 * been written. A clone password gets 501, and anything else gets 403.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.mirror.config.server.ConfigServerImpl;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.ServerUnavailableException;
import com.nortetix.security.LoginFailedException;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.sync.MissingConfigurationException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the download URLs that {@link ConfigServerImpl#createDownloadURL} makes:
 * {@code /download/<configuration id>?full=<password>} sends a copy of the configuration's hosted FileMaker database
 * ({@link ConfigServerImpl#downloadDatabases}) when the password is one of the configuration's full download passwords;
 * {@link ConfigServerImpl#revokeDownloadURL} makes them all invalid. A URL whose password is one of the clone download
 * passwords ({@code clone=<password>}) is refused with 501: an offline clone, a copy without records, cannot be made
 * here. Any other URL is refused with 403, one of no configuration with 404.
 */
public class DatabaseDownloadServlet extends HttpServlet {
    /**
     * Both the download and the refusal are logged with the caller's IP address.
     */
    private static final Logger log = Logger.getLogger(DatabaseDownloadServlet.class.getName());

    /** The path of the download URLs in the web app; the configuration's id follows it. */
    public static final String PATH = "download/";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        SyncServer syncServer = SyncServer.getInstance();
        String pathInfo = req.getPathInfo();
        MirrorConfig config;
        try {
            // The path info starts with a slash, so "/abc" yields the id "abc"; a request with no
            // path info passes null to the lookup.
            config = syncServer.getConfigById(pathInfo == null ? null : pathInfo.substring(1), false);
        } catch (MissingConfigurationException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "There is no configuration for this download URL");
            return;
        }
        String full = req.getParameter("full");
        String clone = req.getParameter("clone");
        // The full password is checked before the clone password, so a value that is in both lists
        // gets the full copy.
        if (full != null && config.getFullDownloadUuids().contains(full)) {
            log.info("Sending a copy of the database of configuration '" + config.getName() + "' to " + ServletUtil.getRequestIpAddress(req));
            // The resources close in reverse order: the stream of the copy first, then the
            // ConfigServerImpl that made it.
            try (ConfigServerImpl configServer = new ConfigServerImpl(syncServer); InputStreamInfo copy = configServer.downloadDatabases(config)) {
                ServletUtil.writeInputStreamInfo(copy, resp);
            } catch (LoginFailedException | ServerUnavailableException e) {
                log.log(Level.WARNING, "Could not download the database of configuration '" + config.getName() + "': " + e.getMessage(), e);
                resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
            } catch (MirrorSyncException | CanceledException e) {
                log.log(Level.WARNING, "Could not download the database of configuration '" + config.getName() + "': " + e.getMessage(), e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        } else if (clone != null && config.getCloneDownloadUuids().contains(clone)) {
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "This server cannot make an offline clone of the database of '" + config.getName() + "'");
        } else {
            log.info("Refused a download URL of configuration '" + config.getName() + "' without a valid password from " + ServletUtil.getRequestIpAddress(req));
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "This download URL is not valid; it may have been revoked");
        }
    }
}
