/*
 * Passes the caller's message, codes, URL and cause through to DataAPIException unchanged, with
 * the boolean flag set to true.
 */
package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/*
 Thrown when no more Admin API sessions can be created on the server.
 */
public class AdminApiSessionLimitExceeded extends DataAPIException {
    public AdminApiSessionLimitExceeded(String message, int httpErrorCode, int filemakerErrorCode, URL url, @Nullable Throwable cause) {
        super(message, httpErrorCode, filemakerErrorCode, url, true, cause);
    }
}
