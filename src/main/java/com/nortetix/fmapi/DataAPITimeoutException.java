/*
 * Retryable Data API failure for timeouts that keeps the server's own message apart from the
 * exception message, along with both codes.
 */
package com.nortetix.fmapi;

import java.net.URL;

public class DataAPITimeoutException extends DataAPIException {
    private final String serverMessage;
    public DataAPITimeoutException(String message, String serverMessage, int httpResponseCode, int filemakerErrorCode, URL url) {
        super(message, httpResponseCode, filemakerErrorCode, url, true);
        this.serverMessage = serverMessage;
    }

    public String getServerMessage() {
        return serverMessage;
    }
}
