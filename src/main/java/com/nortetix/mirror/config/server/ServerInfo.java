package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.sync.DatabaseException;

import java.util.List;

/**
 * Each SQL platform supplies its own database and schema listing and its own MirrorSyncDatabase
 * subclass. Overriding checkServer is optional.
 */
public abstract class ServerInfo
{
    public abstract List<DatabaseInfo> getDatabaseNames() throws DatabaseException;

    public abstract List<String> getSchemaNames() throws DatabaseException;

    /**
     * Checks the server, optionally attempting to fix problems. Does nothing by default.
     *
     * @throws DatabaseException if the server can't be checked or fixed
     */
    @SuppressWarnings("EmptyMethod")
    public void checkServer(boolean attemptToFix) throws DatabaseException
    {

    }

    /**
     * Create a subclass of MirrorSyncDatabase that is specific to this particular SQL platform.
     */
    public abstract MirrorSyncDatabase createDatabase();
}
