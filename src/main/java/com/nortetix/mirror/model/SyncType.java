package com.nortetix.mirror.model;

/**
 * Who starts a sync.
 */
public enum SyncType {
    /** The sync server syncs the hub with spoke servers on its own schedule. */
    serverToServer,
    /** FileMaker Pro or Go clients start the sync with a FileMaker Server hub. */
    fmClientTofmServer
}
