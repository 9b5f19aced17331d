/*
 * Servlet for the jar files in the Extensions folder under the data directory. A GET ending in
 * /listExtensions returns one download URL per jar, separated by newlines. The same request sets
 * java.rmi.server.codebase to the codebase captured at init plus each jar's file URL, separated by
 * spaces. A GET containing /downloadExtension/ streams the named jar or answers 404. init must run
 * first, because doGet relies on the dataDir and the starting codebase it sets.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.io.IOUtils;
import com.nortetix.mirror.MirrorSyncContextListener;
import com.nortetix.servlet.ServletUtil;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Lists the jar files in the /Extensions folder, adds their URLs to java.rmi.server.codebase,
 * and serves the jar files for download.
 */
public class ExtensionManager extends HttpServlet {

    private File dataDir;
    private String startingRmiCodebase;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // Captured once, so each listing rebuilds the property from this base instead of adding to
        // what an earlier listing set.
        startingRmiCodebase = System.getProperty("java.rmi.server.codebase");
        if (startingRmiCodebase==null)
            startingRmiCodebase = "";

        String contextName = ServletUtil.getContextName(config.getServletContext(), "MirrorSync");
        try {
            dataDir = MirrorSyncContextListener.locateDataDir(contextName);
        } catch(IOException e) {
            throw new ServletException("Problem discovering location of database types", e);
        }
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        File extensionDir = new File(dataDir, "Extensions");
        if (request.getRequestURI().endsWith("/listExtensions")) {
            response.setContentType("text/plain");
            PrintWriter writer = response.getWriter();
            String delim="";
            File[] extensionJars = extensionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            StringBuilder sb = new StringBuilder();
            // When the folder is missing, listFiles returns null, the response body stays empty
            // and the codebase property is set to an empty string.
            if (extensionJars != null) {
                sb.append(startingRmiCodebase);
                for (File extensionJar : extensionJars) {
                    // A space goes between entries, and none comes before the first jar when the
                    // starting codebase is empty.
                    if (sb.length()>0) sb.append(" ");
                    sb.append(extensionJar.toURL().toString());

                    // Resolved against the request URL, so .../listExtensions becomes
                    // .../downloadExtension/<encoded name>. URLEncoder turns spaces into '+', which
                    // the download decodes.
                    URL downloadUrl = new URL(new URL(request.getRequestURL().toString()), "downloadExtension/"+ URLEncoder.encode(extensionJar.getName(), "utf-8"));
                    writer.write(delim+downloadUrl.toString());
                    delim="\n";
                }
            }
            // Runs on every listing, so the property follows the jars present at the latest
            // request.
            System.setProperty("java.rmi.server.codebase", sb.toString());
        } else if (request.getRequestURI().contains("/downloadExtension/")) {
            // The jar name is everything after the last '/' of the decoded URI.
            String uri = URLDecoder.decode(request.getRequestURI(), "utf-8");
            String jarName = uri.substring(uri.lastIndexOf('/')+1);
            File jarFile = new File(extensionDir, jarName);
            // The jar is streamed only if it exists and its parent folder, compared in canonical
            // form, is the Extensions folder itself.
            if (jarFile.exists() && extensionDir.getCanonicalFile().equals(jarFile.getParentFile().getCanonicalFile())) {
                response.setContentType("application/java-archive");
                response.setContentLength((int) jarFile.length());
                FileInputStream in = new FileInputStream(jarFile);
                IOUtils.writeInputToOutput(in, response.getOutputStream(), 8192);
            }
            else {
                // A missing file and a name whose parent is not the Extensions folder both get a
                // 404 that shows the absolute path tried.
                response.setStatus(404);
                response.getWriter().write("Could not locate jar file at "+jarFile.getAbsolutePath());
            }
        }
    }
}
