/*
 * In-memory Database for tests: fixed identifiers, no sync completion or write times, and a
 * last-success time and download date that are only stored and returned through their setters.
 */
package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

public class TestDatabase extends Database {
    @Override
    public String getDatabaseIdentifier() {
        return databaseIdentifier;
    }

    /**
     * getDbDownloadDate returns -1 until setDbDownloadDate is called, and lastSyncSuccess stays
     * null until set.
     */
    private long dbDownloadDate = -1;
    private final String databaseIdentifier;
    private Long lastSyncSuccess = null;

    public TestDatabase(String databaseIdentifier) {
        this.databaseIdentifier = databaseIdentifier;
    }
    /**
     * Every instance made this way reports the same identifier.
     */
    public TestDatabase() {
        this.databaseIdentifier = "TestDatabase";
    }

    @Override
    @Nullable
    public Long getLastSyncCompletion() {
        return null;
    }

    @Override
    @Nullable
    public Long getLastSyncWriteTime() {
        return null;
    }

    @Override
    public Long getLastSyncSuccess() {
        return lastSyncSuccess;
    }

    @Override
    public void setLastSyncSuccess(Long lastSyncSuccess) {
        this.lastSyncSuccess = lastSyncSuccess;
    }

    @Override
    public long getDbDownloadDate() {
        return dbDownloadDate;
    }

    public void setDbDownloadDate(long dbDownloadDate) {
        this.dbDownloadDate = dbDownloadDate;
    }

    @Override
    @Nullable
    public String getSyncStoreIdentifier() {
        return "TestDatabaseSyncStore";
    }
}
