/*
 * DataAPIException for a missing resource, carrying the HTTP and FileMaker error codes and the
 * URL, with the last flag fixed to false.
 */
package com.nortetix.fmapi;

import java.net.URL;

public class MissingResourceException
        extends com.nortetix.fmapi.DataAPIException {
    public MissingResourceException(String message, int httpResponseCode, int filemakerErrorCode, URL url) {
        super(message, httpResponseCode, filemakerErrorCode, url, false);
    }
}
