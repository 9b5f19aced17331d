/*
 * Pairs a newly created download URL with the configuration that holds the download passwords it
 * was made with; both are fixed at construction.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;

/**
 * The result of creating a download URL: the URL, and the configuration with the download
 * passwords it was created with.
 */
public class DatabaseDownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String downloadUrl;
    private final MirrorConfig configuration;

    public DatabaseDownloadInfo(String downloadUrl, MirrorConfig configuration) {
        this.downloadUrl = downloadUrl;
        this.configuration = configuration;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private DatabaseDownloadInfo() {
        // Leaves both fields null until the JSON reader sets them.
        this(null, null);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public MirrorConfig getConfiguration() {
        return configuration;
    }
}
