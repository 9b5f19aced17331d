/*
 * Signals that the Data or Admin API is switched off on the server. The second constructor picks
 * the message by client type: a DataClient gets the Data API advice and any other client gets the
 * Admin API advice. Both constructors pass false for the DataAPIException flag, which the outage
 * and session-limit exceptions set to true.
 */
package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class APIDisabledException extends DataAPIException {

    public APIDisabledException(String msg, URL url, int httpErrorCode, int fileMakerErrorCode, @Nullable Throwable t) {
        super(msg, httpErrorCode, fileMakerErrorCode, url, false, t);
    }

    public APIDisabledException(APIClient apiClient, URL url, int httpErrorCode, int fileMakerErrorCode, @Nullable Throwable t) {
        this(apiClient instanceof DataClient ?
                "The Data API is disabled on '" + url.getHost() + "'. Enable it in the FileMaker Server Admin Console." :
                "The Admin API is disabled on '" + url.getHost() + "'. Use the 'fmsadmin start adminserver' command-line tool to start it, or reboot the FileMaker Server",
                url, httpErrorCode, fileMakerErrorCode, t);
    }
}
