/*
 * Serves plain-text listings of a folder's direct entries over HTTP GET, with the folder taken
 * from the path after the servlet mapping. init resolves the data folder once and keeps its
 * canonical form. doGet checks each request's canonical path against that folder before listing,
 * so it relies on init having run.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.MirrorSyncContextListener;
import com.nortetix.servlet.ServletUtil;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilesListServlet extends HttpServlet {
    private File dataDir;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // Canonical form is needed because doGet compares canonical paths, and a data folder
            // reached through a symlink or ".." would otherwise never match.
            dataDir = MirrorSyncContextListener.locateDataDir(ServletUtil.getContextName(config.getServletContext(), "MirrorSync")).getCanonicalFile();
        } catch (IOException e) {
            throw new ServletException("Problem discovering location of the data folder", e);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String requestedPath = req.getPathInfo();
        // The extra path, such as /srv/data/x from a URL ending files/srv/data/x, is used directly
        // as an absolute filesystem path.
        if (requestedPath == null) throw new ServletException("No requested path, try again with a path at the end of the URL after files/");
        // Only the data folder and the folders in it are listed.
        if (!new File(requestedPath).getCanonicalFile().toPath().startsWith(dataDir.toPath())) {
            // Path.startsWith matches whole name elements, so /data2 fails when the data folder is
            // /data.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Only the data folder and the folders in it are listed");
            return;
        }
        resp.setContentType("text/plain");
        try (Stream<Path> paths = Files.list(Paths.get(requestedPath))) {
            // Only direct entries are collected, in the order the filesystem returns them.
            List<Path> pathList = paths.collect(Collectors.toList());
            // The list prints in List.toString form, for example [/srv/data/a, /srv/data/b].
            resp.getWriter().write("Files at " + requestedPath + "\n" + pathList);
        } catch(IOException e) {
            // A path that names a regular file or a missing folder ends up here, and the error
            // text is written into the normal response body.
            resp.getWriter().write("Error read " + requestedPath + ": " + e);
        }
    }
}
