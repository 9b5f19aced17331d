package com.nortetix.io;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * An HTTP request that failed with a response: keeps the status code and the body of the error response.
 */
public class HttpIOException extends IOException {

    private final int responseCode;
    private final @Nullable String errorString;

    public HttpIOException(String message, int responseCode, @Nullable String errorString, @Nullable Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
        this.errorString = errorString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The body of the error response, or null when there was none. */
    @Nullable
    public String getErrorString() {
        return errorString;
    }
}
