/*
 * Holds timeout settings and a URL for request subclasses, which supply field definitions, request
 * execution and closing. Each instance copies the class-wide timeout defaults when it is
 * constructed, so a later change to a default affects only requests created after it.
 */
package com.nortetix.fmpjdbc;

import java.io.IOException;
import java.sql.SQLException;

/** 
 * Abstract class to factor out common functionality of requests
 */
public abstract class  FmRequest {
    private static int defaultConnectTimeoutMilliseconds = 60000;
    private static int defaultReadTimeoutMilliseconds = 0;

    /**
     * Taken from the static default at construction, and each setter below overrides it for this
     * request only.
     */
    private int connectTimeoutMilliseconds = defaultConnectTimeoutMilliseconds;
    private int readTimeoutMilliseconds = defaultReadTimeoutMilliseconds;

    public static int getDefaultConnectTimeoutMilliseconds() {
        return defaultConnectTimeoutMilliseconds;
    }

    public static void setDefaultConnectTimeoutMilliseconds(int defaultConnectTimeoutMilliseconds) {
        FmRequest.defaultConnectTimeoutMilliseconds = defaultConnectTimeoutMilliseconds;
    }

    public static int getDefaultReadTimeoutMilliseconds() {
        return defaultReadTimeoutMilliseconds;
    }

    public static void setDefaultReadTimeoutMilliseconds(int defaultReadTimeoutMilliseconds) {
        FmRequest.defaultReadTimeoutMilliseconds = defaultReadTimeoutMilliseconds;
    }

    public int getConnectTimeoutMilliseconds() {
        return connectTimeoutMilliseconds;
    }

    public void setConnectTimeoutMilliseconds(int connectTimeoutMilliseconds) {
        this.connectTimeoutMilliseconds = connectTimeoutMilliseconds;
    }

    public int getReadTimeoutMilliseconds() {
        return readTimeoutMilliseconds;
    }

    public void setReadTimeoutMilliseconds(int readTimeoutMilliseconds) {
        this.readTimeoutMilliseconds = readTimeoutMilliseconds;
    }

    /**
     * Protected so subclasses can assign it, and volatile so a write by one thread is seen by
     * another thread calling getFullUrl.
     */
    protected volatile String concatUrl;

    public abstract  FmFieldList getFieldDefinitions()  throws IOException, SQLException;

    public abstract void closeRequest();

    public abstract void doRequest(String resultMapping) throws IOException, SQLException;

    /**
     * Returns null until concatUrl has been assigned.
     */
    String getFullUrl() { return concatUrl; }

}
