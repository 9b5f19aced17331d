/*
 * Builds a message naming the host, the failing URL, three remedies and a Data API URL to test
 * with. It passes the caller's codes and cause through, with the DataAPIException flag set to
 * true.
 */
package com.nortetix.fmapi;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when the Data or Admin API can't communicate with FileMaker Server.
 */
public class APIDownException extends DataAPIException {
    public APIDownException(Integer httpResponseCode, int filemakerErrorCode, URL url, @Nullable Throwable cause) {
        super("The Data or Admin API on '" + url.getHost() + "' is unable to communicate with FileMaker Server. Failing URL is '" + url + "'. Either 1) turn the Data API off and on, 2) start the FileMaker Server service, or 3) reboot the FileMaker Server. You can test the Data API at " + dataApiTestUrl(url), httpResponseCode, filemakerErrorCode, url, true, cause);
    }

    private static URL dataApiTestUrl(URL url) {
        try {
            return new URL(url.getProtocol(), url.getHost(), "/fmi/data/v1/databases");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
