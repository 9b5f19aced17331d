/*
 * Keeps the InitialRequest a FileMaker client sends for a sync session and answers per-table
 * lookups from it: cached record counts and TableProperties. A flag forces queries once the cached
 * modification timestamps have been invalidated. The per-table lookups need setInitialRequest to
 * have run first. didDeleteRecords clears the counts so that later lookups report them as unknown.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.config.server.MirrorSyncSqlDatabase;
import com.nortetix.mirror.model.SqlProperties;

import java.util.Date;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Behavior common to FileMaker Server and FileMaker Go.
 */
@SuppressWarnings("WeakerAccess")
public abstract class FileMakerDatabase extends MirrorSyncSqlDatabase
{
    private static final Logger log = Logger.getLogger(FileMakerDatabase.class.getName());
    /**
     * This is volatile so that a request set on one thread is seen by other threads reading it.
     */
    private volatile InitialRequest initialRequest;
    /**
     * Only invalidateCaches sets this flag, and nothing in this class clears it.
     */
    private boolean cachedModstampsAreInvalid = false;

    public FileMakerDatabase(final SqlProperties properties)
    {
        super(properties);
    }

    public void setInitialRequest(@NotNull final InitialRequest initialRequest)
    {
        this.initialRequest = initialRequest;
        log.info("Initial request data: " + initialRequest);

    }

    public InitialRequest getInitialRequest()
    {
        return initialRequest;
    }

    @Nullable Long getCachedRecordCount(String tableName)
    {
        // Reads the volatile field once, so the null check and the lookup use the same request.
        InitialRequest initialReq = initialRequest;
        if (initialReq != null && initialReq.tables != null)
        {
            // The count can be null after didDeleteRecords has cleared it.
            return initialReq.tables.get(tableName).getCount();
        }
        return null;
    }


    TableProperties getTableProperties(final String tableName)
    {
        if (initialRequest == null)
        {
            // With no request yet this returns null, but a missing table under a request throws
            // below.
            return null;
        }
        TableProperties result = initialRequest.tables.get(tableName);
        if (result == null)
        {
            throw new IllegalStateException("Data from FileMaker Server did not include requested table '" + tableName + "'. table data: " + initialRequest.tables);
        }
        return result;
    }

    @Override
    public String getDatabaseInitialSyncToken()
    {
        // Assumes setInitialRequest has already run; with no request this dereferences null.
        return getInitialRequest().msRecordCreationDate;
    }

    @Nullable
    @Override
    public Date getSyncDataCreationDate()
    {
        return null;
    }

    /**
     * Records were deleted during the sync session, so we should start fetching counts again.
     */
    void didDeleteRecords()
    {
        if (initialRequest != null)
        {
            log.info("Deleting cached record counts");
            for (TableProperties table : initialRequest.tables.values())
            {
                // A null count makes getCachedRecordCount return null, so the caller has to fetch
                // the count again.
                table.setCount(null);
            }
        }
    }

    public boolean isQueryNeeded(final long milliseconds, final TableProperties properties)
    {
        // After invalidateCaches, every call returns true whatever the table's own timestamps say.
        return cachedModstampsAreInvalid || properties.isQueryNeeded(milliseconds);
    }

    /**
     * Marks all cached modification timestamps as invalid.
     */
    @Override
    public void invalidateCaches()
    {
        cachedModstampsAreInvalid = true;
    }

    @Override
    public String toString()
    {
        return "FileMakerDatabase{" +
            "databaseId='" + getDatabaseIdentifier() + "'} " + super.toString();
    }
}
