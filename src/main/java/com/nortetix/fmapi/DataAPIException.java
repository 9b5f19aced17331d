/*
 * IOException for failed Data API calls that carries the HTTP status, the FileMaker error code,
 * the request URL and whether the call may be retried; every constructor funnels into the
 * six-argument one.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class DataAPIException extends IOException {
    private final int httpErrorCode;
    private final int filemakerErrorCode;
    private final URL url;
    private final boolean retry;

    public DataAPIException(String message, int httpErrorCode, int filemakerErrorCode, URL url, boolean retry, @Nullable Throwable cause) {
        super(message);
        this.httpErrorCode = httpErrorCode;
        this.filemakerErrorCode = filemakerErrorCode;
        this.url = url;
        this.retry = retry;
        // The cause is set only when one is given, because initCause may run only once; leaving it
        // unset keeps it open for a later initCause call.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * Without codes, both codes are stored as -1.
     */
    public DataAPIException(String message, URL url, boolean retry) {
        this(message, -1, -1, url, retry);
    }

    public DataAPIException(String message, URL url, boolean retry, @Nullable Throwable cause) {
        this(message, -1, -1, url, retry, cause);
    }

    public DataAPIException(String message, int httpErrorCode, int filemakerErrorCode, URL url, boolean retry) {
        this(message, httpErrorCode, filemakerErrorCode, url, retry, null);
    }

    /**
     * The message is built from the FileMaker code, so code 5 gives "An error 5 occurred.".
     */
    public DataAPIException(int httpErrorCode, int filemakerErrorCode, URL url, boolean retry) {
        this("An error " + filemakerErrorCode + " occurred.", httpErrorCode, filemakerErrorCode, url, retry, null);
    }

    public DataAPIException(int httpErrorCode, int filemakerErrorCode, URL url, boolean retry, @Nullable Throwable cause) {
        this("An error " + filemakerErrorCode + " occurred.", httpErrorCode, filemakerErrorCode, url, retry, cause);
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public int getFilemakerErrorCode() {
        return filemakerErrorCode;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Appends both codes and the URL to the standard class-and-message text.
        String result = super.toString();
        result += " (httpResponseCode " + httpErrorCode + ")";
        result += " (filemakerErrorCode " + filemakerErrorCode + ")";
        result += " / URL: " + url;
        return result;
    }

    /**
     * The internal-error and timeout subclasses pass true here.
     */
    public boolean isRetry() {
        return retry;
    }
}
