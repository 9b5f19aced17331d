package com.nortetix.mirror.config.server;

import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.ColumnInfo;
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
import com.nortetix.sync.Database;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.OperationsSummary;
import com.nortetix.sync.SyncStoreException;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract class to be extended by database integrations.  
 *
 */
public abstract class MirrorSyncDatabase extends Database {
	
    private final static Logger log = Logger.getLogger(MirrorSyncDatabase.class.getName());

	private final DatabaseProperties properties;

	@NotNull
    protected UserInfo userInfo = new UserInfo();
	/**
	 * True if this database should be used in creating a sync group.  This is false for
	 * virtual connections from a web client
	 */
	protected boolean useForSync = true;
	/**
	 * Only this constructor sets properties; the no-argument one leaves them null, which
	 * getDescription checks for.
	 */
	protected MirrorSyncDatabase(DatabaseProperties properties) {
		this.properties = properties;
	}

	
	protected MirrorSyncDatabase() {
		super();
		properties = null;
	}
	
	public DatabaseProperties getProperties() {
		return properties;
	}
	
	/**
	 * Create a node for the configuration that implement when syncing with this 
	 * database. This adds the new node to an internal list maintained for cleanup
	 * on close
	 * 
	 * @param mainConfig The overall mirror sync configuration for this sync instance
	 * @param tableConfig The table/query specific configuration for this particular node
	 * @return the newly created node
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws AbortException
	 */
    public final Node createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig) throws IOException, SQLException, AbortException {
        // A node is tracked only after _createConnectedNode returns. If it throws, nothing is
        // added and close() will not see it.
        Node result = _createConnectedNode(mainConfig, tableConfig);
        // Pre-sizes the list to the number of hub tables, since this is called once per table
        // config. Each call still adds exactly one node.
        connectedNodes.ensureCapacity(mainConfig.getHubTables().size());
        connectedNodes.add(result);
        return result;
	}
	
    protected abstract Node _createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig) throws IOException, SQLException, AbortException;
	@Override
	public String getDescription() {
		// Used when the no-argument constructor left properties null.
		if (getProperties() == null) return super.getDescription();
		return getProperties().getDescription();
	}

	public boolean didSetLastSyncWrite() {
		// Default says the last sync write was done, paired with the no-op setLastSyncWrite below.
		return true;
	}
	public void setLastSyncWrite(long lastReadTimestamp) {
	}
	

    public void setLastSyncComplete(long lastSyncComplete) {

    }
 
    /**
     * Signals that the given sync is either complete or aborted. No-op by default.
     * @param syncResult The result of the sync, if applicable, otherwise null.
     * @param syncError the throwable that caught the error if the sync failed.  If there was no error, this
     * will be null. 
     * @param updatedNodeConfig The node configuration that was used for the sync.
     * @param newDatabaseVersion The node's configured database version.
     * @param syncStatus The current status of sync for the hosting database.
     * @param syncDataResetTimestamp The time the sync data was reset, if applicable.
     * @throws SQLException 
     * @throws SyncStoreException
     */
    public void syncDidFinish(@Nullable SyncResult syncResult, Throwable syncError, NodeConfiguration updatedNodeConfig, String newDatabaseVersion, SyncStatus syncStatus, Date syncDataResetTimestamp) throws SQLException,
			SyncStoreException {
	}

	@NotNull
    public UserInfo getUserInfo() {
        return userInfo;
    }
	
	/**
	 * Setup database connection.  Subclasses should override this method call this super implementation before using the Connection to manage
	 * a supporting JDBC connection, if applicable, and assign the userInfo property.
	 * 
	 * @param mainConfig
	 * @param hub True if this is a hub database
	 * @param hubDatabase 
	 * @param userInfo the authenticated user info of the user connecting. 
	 * @param useForSync if false, this connection is being established for read-only purposes (e.g., web client view)
	 * @throws com.nortetix.sync.DatabaseException if there is a problem establishing the connection.
	 */
	protected void establishConnection(MirrorConfig mainConfig, boolean hub, @Nullable MirrorSyncDatabase hubDatabase, @NotNull UserInfo userInfo, @Nullable OperationsSummary operationsSummary, boolean useForSync) throws DatabaseException {
		// Subclasses call this first, so these fields are set before they use the connection.
		this.mirrorConfig = mainConfig;
		// Replaces the default empty UserInfo, so getUserInfo never returns null.
		this.userInfo = userInfo;
		this.hub = hub;
		this.operationsSummary = operationsSummary;
		this.useForSync = useForSync;
	}

	private MirrorConfig mirrorConfig;
	public MirrorConfig getMirrorConfig() {
		return mirrorConfig;
	}
	
	public void setMirrorConfig(MirrorConfig mirrorConfig) {
		this.mirrorConfig = mirrorConfig;
	}

	/**
	 * Return whether or not the connection is used for sync.  If false, the connection is being established
	 * for read-only purposes (e.g., web clients)
	 * @return true if the connection is used for sync
	 */
	public boolean isUseForSync() {
		return useForSync;
	}
	
	private OperationsSummary operationsSummary;
	
	/**
	 * Get the {@link OperationsSummary} instance that was passed in when the connection was established.
	 * @return the operations summary, or null
	 */
	public OperationsSummary getOperationsSummary() {
		return operationsSummary;
	}

	/**
	 * Returns true if an initial sync of the database data would affect the db on the server
	 * @return false by default
	 */
	public boolean isInitialSyncOnServer() {
		return false;
	}
 
	/**
	 * Closes all connected nodes.  Subclasses overriding this method should always call the super method. 
	 * This method should never throw an exception.
	 */
    @Override
	public void close() {
        // Each node is closed on its own, so one failing node is logged and the remaining nodes
        // are still closed. The list is not cleared afterwards.
        for (Node node : connectedNodes) {
			try {
                node.close();
            } catch (Throwable error) {
                log.log(Level.SEVERE, "Error while closing node: " + node, error);
            }
        }
		// Set even when some nodes failed to close.
		closed = true;
	}
	
    public void willSync(NodeConfiguration nodeConfig, List<Node> nodes, boolean isHub, SyncStatus syncStatus) {
        // no op by default
    }
	private boolean closed;
	public boolean isClosed() {
		return closed;
	}
	

	/**
	 * Returns an identifier that is used to associate this database and its tables with a particular sync
	 * data store used by this database.
	 * @return the sync store identifier from the database properties
	 */
	@Nullable
    @Override
	public String getSyncStoreIdentifier() {
		if (getProperties() == null) return null;
		return getProperties().getSyncStoreIdentifier();
	}
	
    private final ArrayList<Node> connectedNodes = new ArrayList<>();
	/**
	 * Returns the internal list itself, not a copy. Adding or removing nodes here changes what
	 * close() will close.
	 */
	public ArrayList<Node> getConnectedNodes() {
		return connectedNodes;
	}
	
	@Override
    public abstract boolean isTimeZoneAware();
	
	/**
	 * Resets the data stored in the sync data store for this Mirror Sync Database instance.
	 * No-op by default.
	 * 
	 * @param mirrorConfig The configuration whose sync data is reset
	 * @param hub True if this is the hub database
	 */
    public void resetSyncData(MirrorConfig mirrorConfig, boolean hub) {
		
	}

    public void setDatabaseIdentifier(String databaseId) throws DatabaseException {
	
	}
    public abstract Collection<TableInfo> getTableDetails(Collection<String> tables) throws DatabaseException, NoSuchTableException;
	public final TableInfo getTableDetail(String tableName) throws DatabaseException, NoSuchTableException {
		// Relies on getTableDetails returning at least one entry for a single name. An empty
		// result makes next() throw NoSuchElementException.
		return getTableDetails(Collections.singleton(tableName)).iterator().next();
	}
	/**
	 * 
	 * Allows the connection to update the current state of the setup with whatever
	 * it needs.  The default implementation returns the given state unchanged.
	 * @param setupState the instance of {@link SetupState} to update
	 * @return the updated setup state
	 */
	public SetupState getSetupState(SetupState setupState, String configurationName) throws MirrorSyncException {
		return setupState;
	}
	
	/**
	 * Validates the configuration for this type of database. No-op by default.
	 * 
	 * @param mirrorConfig
	 * @param hub True if this is the hub database
	 */
	public void validateConfiguration(MirrorConfig mirrorConfig, @Nullable EnumSet<ValidationParam> expectedParams, boolean hub) throws MirrorSyncException {
	}
	
	public void prepForDownload(@Nullable String emailAddress) {
	}
	
	/**
	 * Detect foreign key definitions for the given set of tables.  The default implementation just adds all 
	 * available declared foreign keys for the table
	 * 
	 * @param tableInfosToDetect set of individual tables to detect relationships for.
	 * @param allTableConfigsInSync The set of all tables that are included in sync operations.  Foreign keys that
	 * fall outside of this set will be filtered out (just not added to detected key set)
	 * 
	 * @return a mapping of table names to the declared foreign keys detected for that table.  
	 * Tables without matching foreign keys are left out.
	 */
	@SuppressWarnings("deprecation")
	public Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(Collection<TableInfo> tableInfosToDetect, Collection<TableConfig> allTableConfigsInSync, String configName) throws DatabaseException {
		// Table names are compared with exact string equality, so case must match the table
		// configs.
		final Set<String> allTableNames = allTableConfigsInSync.stream().map(TableConfig::getTableName).collect(Collectors.toSet());

	    // linked hash map to retain original ordering of tables
	    final LinkedHashMap<String, Set<ForeignKeyInfo>> tableNameToKeys = new LinkedHashMap<>();
	    for (TableInfo tableInfo: tableInfosToDetect) {
	        // Keys that point to a table outside the sync set are dropped.
	        final List<ForeignKeyInfo> keysForTable = tableInfo.getForeignKeys().stream().filter(fk -> allTableNames.contains(fk.getToTable())).collect(Collectors.toList());
	        // A table with no remaining keys gets no entry at all, rather than an empty set.
	        if (keysForTable.size() > 0) {
	            // The set removes keys that are equal to each other.
	            tableNameToKeys.put(tableInfo.getTableName(), new HashSet<>(keysForTable));
	        }
	    }
	    return tableNameToKeys;
	}
	
	/**
	 * Implementation should validate the properties.
	 * @throws MirrorSyncException thrown if validation fails
	 */
	public void validateProperties() throws MirrorSyncException {
	}

	/**
	 * Creates a copy of a hub table configuration for this spoke database instance.
	 * 
	 * @param hubConfig the original config from the hub database
	 * @return A duplicate table config, marked as duplicate and virtual.
	 */
	public TableConfig duplicateTableConfig(MirrorConfig dbMirrorConfig, TableConfig hubConfig) {
        log.info("Duplicating table config for hub table " + hubConfig.toString() + " to spoke database " + this);
        // The flags below are set on the clone only; the hub config itself is not touched here.
        TableConfig duplicateConfig = hubConfig.clone();
        duplicateConfig.setDuplicate(true);
        duplicateConfig.setVirtual(true);

        // Spoke-duplicate configs keep each column's writeable flag as it is on the hub. All other
        // configs make every data column writeable.
        if (! dbMirrorConfig.isSpokeDuplicate()) {
            // make all data columns writeable
            for (ColumnInfo column : duplicateConfig.getDataColumns()) {
                column.setWriteable(true);
            }
        }
		return duplicateConfig;
	}
	
	public TableConfig postProcessTableConfiguration(MirrorConfig mainConfig, TableConfig tableConfig) {
	    return tableConfig;
	}
	
    /**
     * @return a list of tables or views available to this database, so long
     *         as they might be synchronized
     */
    @NotNull
    public abstract Collection<String> getTableNames() throws DatabaseException;
    
    protected void validateMirrorSyncTable(DatabaseProperties dbToDupeProperties) throws DatabaseException {
        
    }
	/**
	 * Return a copy of the database's meta data that is useful to do validation of whether or not meta data
	 * has changed between two of the same database models.
	 * 
	 * @return null by default
	 */
	public Serializable getMetaData() throws MirrorSyncException {
		return null;
	}
	

    /**
     * Establishes a connection to the database.
	 * 
     * @param serverInfo The server information to connect with
     * @throws DatabaseException
     */
    public abstract void establishConnection(ServerInfo serverInfo) throws DatabaseException;
    
    /**
     * For the provided tables, check with the database metadata to determine if the available schema
     * matches with the schema of the provided configurations.
     * @param configurations The ordered list of table configs.
     * @return the names of the changed tables; empty by default
     */
	@NotNull
    public Set<String> getTableConfigsWithChangedSchema(@NotNull List<TableConfig> configurations) {
		return Collections.emptySet();
	}

	/**
	 * Resets or updates the stored up schema information associated with the given configurations.
	 * @param configs
	 */
    public void updateConfigurationSchemaHash(List<TableConfig> configs) {
	}
    
    /**
     * Override and implement a database-specific validation that returns an error message 
     * if there is invalid data in a given configuration.  For example some databases
     * may return a precision that is bigger than what is supported in a different database.
     * @param tableConfigs
     * @return an error message, or null if the data is valid
     */
    @Nullable
    public String invalidDataCheck(List<TableConfig> tableConfigs) throws DatabaseException {
        return null;
    }

    public boolean needsUpdate(MirrorSyncDatabase newDatabase) {
		return false;
	}
	

	@NotNull
	public LinkedHashMap<String, Object> getDatabaseMetrics(OperationsSummary operationsSummary) {
	    return new LinkedHashMap<>();
	}
	


    public void setSyncEndTime(long currentTimeMillis) {

    }
    
    public void setSyncResult(String syncResult) {

    }
	
    public TableInfo duplicateTableInfo(TableInfo tableInfo) {
        return tableInfo;
    }
	

    /**
     * Returns the token that would represent the consistent state of the database when
     * the data is initialized by the {@link MirrorSyncDatabase} instance hosting this method.
     * @return the token, or null
     */
	@Nullable
    public abstract String getDatabaseInitialSyncToken();
	
	
    /**
     * Returns the date the sync data was generated, or null if unknown.
     * @return null by default
     */
    @Nullable
	public Date getSyncDataCreationDate() {
	    return null;
	}
	
	
}
