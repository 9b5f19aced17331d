/*
 * Serializable snapshot of the sync server, holding the last finished sync's status and a map of
 * the syncs in progress. Both fields are volatile, so a value set by one thread is seen by readers
 * on other threads. The map is stored and returned as given, without copying, so the setter's
 * caller and every reader share the same map.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The state of the sync server.
 */
public class ServerStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable
    private volatile SyncStatus lastFinishedSyncStatus;
    /**
     * The syncs that run now, each with what it is doing, by the configuration (and client) it syncs.
     */
    @Nullable
    private volatile Map<String, SyncStatus> runningSyncs;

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

    @Nullable
    public Map<String, SyncStatus> getRunningSyncs() {
        return runningSyncs;
    }

    public void setRunningSyncs(@Nullable Map<String, SyncStatus> runningSyncs) {
        this.runningSyncs = runningSyncs;
    }
}
