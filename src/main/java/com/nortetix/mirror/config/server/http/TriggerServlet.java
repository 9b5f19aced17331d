/*
 * Starts a mirror sync from an HTTP request whose path, minus its leading slash, names either a
 * saved config or a raw trigger string. A known config name is triggered through its MirrorConfig,
 * and any other value is passed as the string. Licenses below major version 3 are refused with
 * 400. With a wait parameter the request blocks until the sync ends and reports the last finished
 * status. Without it the response is left empty with the default status once the sync has been
 * started.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.server.ConfigServerImpl;
import com.nortetix.mirror.config.server.SyncResult;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.ServerUnavailableException;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.InitialSyncModeUnspecifiedException;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.thread.ThreadUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Future;

/**
 * Class for triggering a mirror sync via an HTTP servlet.
 */
public class TriggerServlet extends HttpServlet {

    /**
     * POST is handled exactly like GET, so trigger URLs work with either method.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        SyncServer instance = SyncServer.getInstance();

        try {
            if (instance.getLicenseMajorVersion() < 3) {
                response.setStatus(400);
                response.getWriter().write("Server-to-server syncs must be triggered from the MirrorSync admin utility.");
            } else {
                // Only the parameter's presence matters: "?wait" and "?wait=false" both make the
                // request block.
                boolean wait = request.getParameter("wait")!=null;

                // Null or empty path info is rejected before substring(1), which would otherwise
                // fail; "/Orders" becomes "Orders".
                if (StringUtils.isEmpty(request.getPathInfo())) {
                    throw new ServletException("Invalid trigger URL");
                }
                String trigger = request.getPathInfo().substring(1);

                // The config server is closed when this block exits, which comes after the sync
                // finishes when wait is set.
                try (ConfigServerImpl configServer = new ConfigServerImpl(instance)) {
                    String userToken = request.getParameter("userToken");

                    Future<SyncResult> future;
                    try {
                        // The config-name lookup is tried first; a MissingConfigurationException
                        // means the path is not a config name, and the raw string is used instead.
                        MirrorConfig config = SyncServer.getInstance().getConfigNamed(trigger, false);
                        future = configServer.triggerSyncFromURL(config, userToken);

                    } catch (MissingConfigurationException e) {
                        future = configServer.triggerSyncFromURL(trigger, userToken);
                    }

                    try {
                        if (wait) {
                            // Blocks on the future; interruption maps to 503 and any other failure
                            // to 500 below.
                            ThreadUtil.getInterruptible(future, InitialSyncModeUnspecifiedException.class, CanceledException.class, DatabaseException.class);

                            // The reported status comes from the server's global last-finished
                            // sync, not from the future's own result.
                            SyncStatus status = SyncServer.getInstance().getStatus().getLastFinishedSyncStatus();

                            response.getWriter().write("SUCCESS\r\n" + status.getText());
                        }
                    } catch (InterruptedException e) {
                        response.setStatus(503);
                        response.getWriter().write("Sync was canceled by an administrator on the server.");
                    } catch (Exception e) {
                        response.setStatus(500);
                        // Prefers the cause's message, since the sync failure usually arrives
                        // wrapped. With no cause, or a cause without a message, the outer
                        // exception's toString is used.
                        String message = Optional.ofNullable(e.getCause()).map(Throwable::getMessage).orElse(e.toString());
                        if (message == null) {
                            message = e.getCause().toString();
                        }
                        response.getWriter().write(message);
                    }
                } catch (ServerUnavailableException e) {
                    // An unavailable server is reported to the caller as 400 with the exception's
                    // message.
                    response.setStatus(400);
                    response.getWriter().write(e.getMessage());
                }
            }
        } catch (InvalidLicenseException e) {
            // License failures are rethrown as ServletException and left to the servlet container.
            throw new ServletException(e);
        }
    }
}
