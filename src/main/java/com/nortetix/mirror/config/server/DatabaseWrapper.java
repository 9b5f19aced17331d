/*
 * Wrapper state is only the one delegate, fixed at construction; every getter, setter and
 * operation forwards to it with the same arguments, and its results and exceptions pass back
 * unchanged. Because setters and getters both reach the delegate, values written through the
 * wrapper are read back from the delegate's state. The members that do not simply forward are
 * close, which does nothing, and equals, which checks identity before asking the delegate.
 * hashCode and toString come from the delegate, so a wrapper looks like its delegate in hashed
 * collections and logs.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SetupState;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.OperationType;
import com.nortetix.sync.SyncStoreException;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a MirrorSyncDatabase and forwards calls to it, so that a subclass can
 * override just a subset of the delegate's behaviour.
 */
class DatabaseWrapper extends MirrorSyncDatabase {

    /**
     * Every forwarded call goes to this object; being final, the target cannot change after
     * construction.
     */
    private final MirrorSyncDatabase delegate;

    public DatabaseWrapper(@NotNull MirrorSyncDatabase delegate) {
        // The superclass is built from the delegate's properties, but getProperties is also
        // forwarded, so callers see whatever the delegate returns at call time.
        super(delegate.getProperties());
        this.delegate = delegate;
    }

    /**
     * Gives callers the unwrapped database, for example to close it, since close on the wrapper
     * leaves it open.
     */
    public MirrorSyncDatabase getDelegate() {
        return delegate;
    }

    @Override
    protected Node _createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig)
                throws IOException, SQLException, AbortException {
        // Calling the delegate's protected method is allowed because the wrapper is in the same
        // package as MirrorSyncDatabase.
        return delegate._createConnectedNode(mainConfig, tableConfig);
    }

    @Override
    public boolean isTimeZoneAware() {
        return delegate.isTimeZoneAware();
    }

    @Override
    public Collection<TableInfo> getTableDetails(Collection<String> whichTables) throws DatabaseException, NoSuchTableException {
        return delegate.getTableDetails(whichTables);
    }

    @NotNull
    @Override
    public Collection<String> getTableNames() throws DatabaseException {
        return delegate.getTableNames();
    }

    @Override
    public void establishConnection(ServerInfo serverInfo) throws DatabaseException {
        // The connection is made on the delegate, so connection state lives there and isClosed or
        // getConnectedNodes report it.
        delegate.establishConnection(serverInfo);
    }

    @Nullable
    @Override
    public String getDatabaseIdentifier() {
        return delegate.getDatabaseIdentifier();
    }

    @Nullable
    @Override
    public String getDatabaseInitialSyncToken() {
        return delegate.getDatabaseInitialSyncToken();
    }

    @Nullable
    @Override
    public Date getSyncDataCreationDate() {
        return delegate.getSyncDataCreationDate();
    }

    @Nullable
    @Override
    public Long getLastSyncCompletion() {
        return delegate.getLastSyncCompletion();
    }

    @Nullable
    @Override
    public Long getLastSyncSuccess() {
        return delegate.getLastSyncSuccess();
    }

    @Override
    public void setLastSyncSuccess(Long timeLastSyncSuccessful) {
        // Writes reach the delegate, so a later getLastSyncSuccess on either object returns this
        // value.
        delegate.setLastSyncSuccess(timeLastSyncSuccessful);
    }

    @Nullable
    @Override
    public Long getLastSyncWriteTime() {
        return delegate.getLastSyncWriteTime();
    }

    @Override
    public DatabaseProperties getProperties() {
        return delegate.getProperties();
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public boolean didSetLastSyncWrite() {
        return delegate.didSetLastSyncWrite();
    }

    @Override
    public void setLastSyncWrite(long time) {
        delegate.setLastSyncWrite(time);
    }

    @Override
    public void setLastSyncComplete(long time) {
        delegate.setLastSyncComplete(time);
    }

    @Override
    public void syncDidFinish(@Nullable SyncResult result,
                              Throwable exception,
                              NodeConfiguration config,
                              String ourDatabaseVersion,
                              SyncStatus status,
                              Date syncDataCreationDate) throws SQLException, SyncStoreException {
        // All six arguments, including a null result or exception, are passed on unchanged.
        delegate.syncDidFinish(result, exception, config, ourDatabaseVersion, status, syncDataCreationDate);
    }

    @NotNull
    @Override
    public UserInfo getUserInfo() {
        return delegate.getUserInfo();
    }

    @Override
    public boolean isHub() {
        return delegate.isHub();
    }

    @Override
    public boolean isUseForSync() {
        return delegate.isUseForSync();
    }

    /**
     * Because isClosed is forwarded, it can still return false after close has been called on the
     * wrapper.
     */
    @Override
    public void close() {
        // Does not close the delegate.
    }

    @Override
    public void willSync(NodeConfiguration nodeConfiguration,
                         List tables,
                         boolean prepForHub,
                         SyncStatus syncStatus) {
        // The raw List is handed over as is; no element types are checked here.
        delegate.willSync(nodeConfiguration, tables, prepForHub, syncStatus);
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Nullable
    @Override
    public String getSyncStoreIdentifier() {
        return delegate.getSyncStoreIdentifier();
    }

    @Override
    public ArrayList<Node> getConnectedNodes() {
        // The list returned by the delegate is returned directly, with no copy made in the
        // wrapper.
        return delegate.getConnectedNodes();
    }

    @Override
    public void resetSyncData(MirrorConfig mirrorConfig, boolean prepForHub) {
        delegate.resetSyncData(mirrorConfig, prepForHub);
    }

    @Override
    public void setDatabaseIdentifier(String uuid) throws DatabaseException {
        // A DatabaseException from the delegate propagates unchanged to the caller.
        delegate.setDatabaseIdentifier(uuid);
    }

    @Override
    public SetupState getSetupState(SetupState setupState, String configurationDirectory)
                throws MirrorSyncException {

        return delegate.getSetupState(setupState, configurationDirectory);
    }

    @Override
    public void validateConfiguration(MirrorConfig mirrorConfig,
                                      @Nullable EnumSet<ValidationParam> paramsOnly,
                                      boolean validateAll) throws MirrorSyncException {
        // A null paramsOnly is passed through, leaving its meaning to the delegate.
        delegate.validateConfiguration(mirrorConfig, paramsOnly, validateAll);
    }

    @Override
    public void prepForDownload(@Nullable String databaseToDownload) {
        delegate.prepForDownload(databaseToDownload);
    }

    @Override
    public Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(Collection<TableInfo> tables,
                                                                  Collection<TableConfig> tableConfigs,
                                                                  String configName) throws DatabaseException {
        // The map of detected foreign keys is the delegate's own result, returned without change.
        return delegate.autoDetectForeignKeys(tables, tableConfigs, configName);
    }

    @Override
    public void validateProperties() throws MirrorSyncException {
        delegate.validateProperties();
    }

    @Override
    public TableConfig duplicateTableConfig(MirrorConfig config, TableConfig tableConfig) {
        return delegate.duplicateTableConfig(config, tableConfig);
    }

    @Override
    public TableConfig postProcessTableConfiguration(MirrorConfig config, TableConfig tableConfig) {
        return delegate.postProcessTableConfiguration(config, tableConfig);
    }

    @Override
    public Serializable getMetaData() throws MirrorSyncException {
        return delegate.getMetaData();
    }

    @NotNull
    @Override
    public Set<String> getTableConfigsWithChangedSchema(@NotNull List<TableConfig> tables) {
        return delegate.getTableConfigsWithChangedSchema(tables);
    }

    @Override
    public void invalidateCaches() {
        delegate.invalidateCaches();
    }

    @Override
    public long getTimeOffset() {
        // The offset comes from the delegate, so time values read through the wrapper use the same
        // clock adjustment.
        return delegate.getTimeOffset();
    }

    @Override
    public long getDbDownloadDate() {
        return delegate.getDbDownloadDate();
    }

    @Override
    public boolean isMetadataStored() {
        return delegate.isMetadataStored();
    }

    @Override
    public void tickleConnections() throws AbortException {
        delegate.tickleConnections();
    }

    @Override
    public String getDatabaseVersion() {
        return delegate.getDatabaseVersion();
    }

    @Override
    public boolean shouldRetry(Exception e) {
        // Retry decisions are the delegate's, so a wrapper retries exactly the errors its delegate
        // would.
        return delegate.shouldRetry(e);
    }

    @Override
    public long getWriteTimeout(OperationType operationType) {
        return delegate.getWriteTimeout(operationType);
    }

    @Override
    public void setNodeFetchTimes(Map<Node, Long> nodeFetchTimes) throws AbortException {
        // An AbortException from the delegate propagates unchanged.
        delegate.setNodeFetchTimes(nodeFetchTimes);
    }

    @Override
    public int hashCode() {
        // Matches the forwarded equals, so a wrapper and its delegate fall in the same hash
        // bucket.
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Without this check, wrapper.equals(wrapper) would ask delegate.equals(wrapper), whose
        // answer depends on the delegate's own equals.
        if (obj == this) {
            return true;
        }
        // wrapper.equals(d), where d is the delegate, becomes d.equals(d); the reverse direction
        // depends on the delegate's equals.
        return delegate.equals(obj);
    }

    @Override
    public String toString() {
        // Log and debug output shows the delegate's text, with no sign of the wrapper.
        return delegate.toString();
    }
}
