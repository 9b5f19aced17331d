/*
 * Serves the updater FileMaker file as a download. It reads the file from the
 * "customUpdaterAppUrl" setting when that is non-empty, and otherwise from a
 * MirrorSyncLauncher.fmp12 resource found relative to this class. It then streams the file to the
 * response under a fixed attachment filename.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.fmpjdbc.util.StringUtils;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.io.IOUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class DownloadUpdaterServlet extends HttpServlet
{

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        URL whichUrl;
        @Nullable String customUrl = AppSettings.getSharedInstance().getProperty("customUpdaterAppUrl");

        if (StringUtils.isEmpty(customUrl))
        {
            String filename = "MirrorSyncLauncher.fmp12";
            // If the resource is not packaged, the request fails with a RuntimeException.
            whichUrl = ClassUtils.getResource(this.getClass(), filename).orElseThrow(
                () -> new RuntimeException(filename + " is not embedded in the MirrorSync .war file; this is a build problem"));
        }
        else
        {
            whichUrl = new URL(customUrl);
            StringUtils.textAfter(whichUrl.getPath(), "/");
        }

        // The header is set before any body bytes are written, because headers cannot change once
        // the response output is committed.
        resp.setHeader("Content-Disposition", "attachment;filename=MirrorSyncUpdater.fmp12");
        // The try-with-resources closes the source stream, and the content is copied in 8192-byte
        // chunks.
        try (InputStream updaterStream = whichUrl.openStream())
        {
            IOUtils.writeInputToOutput(updaterStream, resp.getOutputStream(), 8192);
        }
    }

}
