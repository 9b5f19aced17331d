/*
 * Stands for a FileMaker Pro or Go client in sync setup. It cannot open a connection itself,
 * because the sync starts on the device. It reports no sync history, and resetting sync data does
 * nothing. Connection setup only records the user, and createTimestamp and
 * establishConnection(ServerInfo) throw AbstractMethodError.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.ServerInfo;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationType;
import com.nortetix.sync.OperationsSummary;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileMakerGoDatabase extends FileMakerDatabase
{
    public FileMakerGoDatabase(final SqlProperties properties)
    {
        // A null properties argument is replaced by a default FileMakerGoProperties.
        super(properties == null ? new FileMakerGoProperties() : properties);
    }

    @Override
    public Node _createConnectedNode(@NotNull final MirrorConfig mainConfig, @NotNull final TableConfig tableConfig) throws SQLException
    {
        // This always throws, so a node can never be created from the server side.
        throw new SQLException("For FileMaker Pro/Go, the sync must be initiated from the offline database.");
    }

    @Override
    public boolean isTimeZoneAware()
    {
        return true;
    }

    @NotNull
    @Override
    public String getDatabaseIdentifier()
    {
        return "FileMaker Go";
    }

    @Nullable
    @Override
    public Long getLastSyncCompletion()
    {
        // This method, getLastSyncWriteTime and getLastSyncSuccess return null, meaning no
        // recorded sync times.
        return null;
    }

    @Nullable
    @Override
    public Long getLastSyncWriteTime()
    {
        return null;
    }

    @Nullable
    @Override
    public Long getLastSyncSuccess()
    {
        return null;
    }

    @Override
    public void resetSyncData(final MirrorConfig whichConfig, final boolean hub)
    {
        // noop
    }

    @Override
    public void createTimestamp(final String columnName, final String tableName, final boolean modification)
    {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    protected void establishConnection(final MirrorConfig mainConfig, final boolean hub, final MirrorSyncDatabase hubDatabase, @NotNull final UserInfo userInfo, final OperationsSummary operationsSummary, final boolean forSync) throws DatabaseException
    {
        // This stores the user and nothing more: it opens no connection and does not call the
        // superclass.
        this.userInfo = userInfo;
    }

    @Override
    public void establishConnection(final ServerInfo serverInfo) throws DatabaseException
    {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public long getWriteTimeout(final OperationType operationType)
    {
        // 7,200,000 ms is two hours, the same for every operation type.
        return 7_200_000; // 2 hr
    }
}
