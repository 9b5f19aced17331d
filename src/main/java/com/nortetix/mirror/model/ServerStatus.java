package com.nortetix.mirror.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * The state of the sync server.
 */
public class ServerStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable
    private volatile SyncStatus lastFinishedSyncStatus;

    /**
     * @return the status of the sync that finished last, or null if none has finished yet.
     */
    @Nullable
    public SyncStatus getLastFinishedSyncStatus() {
        return lastFinishedSyncStatus;
    }

    public void setLastFinishedSyncStatus(@Nullable SyncStatus lastFinishedSyncStatus) {
        this.lastFinishedSyncStatus = lastFinishedSyncStatus;
    }
}
