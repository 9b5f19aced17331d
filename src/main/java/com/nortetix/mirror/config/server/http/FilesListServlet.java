/*
 * Writes a plain-text listing of the directory named by the URL path after the servlet mapping.
 */
package com.nortetix.mirror.config.server.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilesListServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String requestedPath = req.getPathInfo();
        if (requestedPath == null) throw new ServletException("No requested path, try again with a path at the end of the URL after files/");
        // The path info, which begins with a slash, is used as a file-system path as is; the
        // directory stream is closed by try-with-resources.
        try (Stream<Path> paths = Files.list(Paths.get(requestedPath))) {
            List<Path> pathList = paths.collect(Collectors.toList());
            resp.getWriter().write("Files at " + requestedPath + "\n" + pathList);
        } catch(IOException e) {
            // An unreadable or missing directory produces error text in the response body, not an
            // error status.
            resp.getWriter().write("Error read " + requestedPath + ": " + e);
        }
    }
}
