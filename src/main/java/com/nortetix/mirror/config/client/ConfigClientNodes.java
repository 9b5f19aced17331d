package com.nortetix.mirror.config.client;

import com.nortetix.data.tuple.Pair;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.sync.NoSuchDatabaseException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Track database nodes used for configuration.
 *
 */
public class ConfigClientNodes implements Serializable {

    private static final long serialVersionUID =  1L;
    private static final Logger log = Logger.getLogger(ConfigClientNodes.class.getName());
    // Is this a Hub or not
    private final boolean hub;
    private DatabaseProperties databaseProperties;
    private Collection<String> tableNames;
    private final WizardModel model;
    
    /**
     * Package-private constructor. databaseProperties may stay null until setSelectedType or
     * setDatabaseProperties supplies them.
     */
    ConfigClientNodes(WizardModel model, boolean hub, @Nullable DatabaseProperties databaseProperties) {
        this.model = model;
        this.databaseProperties = databaseProperties;
        this.hub = hub;
    }

    public ConfigClientNodes(WizardModel model, boolean hub) {
        this(model, hub, null);
    }

     public DatabaseProperties getDatabaseProperties() {
        return databaseProperties;
    }

    /**
     * Compares by reference, so passing the same instance again keeps every cache. Any other
     * instance drops this side's Table entries from the model and the cached name list, so the
     * next getTableNames call asks the server again.
     */
    public void setDatabaseProperties(final DatabaseProperties databaseProperties) {
        if (databaseProperties != this.databaseProperties) {
            this.databaseProperties = databaseProperties;
            tables().clear();
            for (Table eachTable : tables().values()) {
                eachTable.setTableInfo(null);
            }
            // Clear previous table names
            tableNames = null;
        }
    }

    /**
     * The hub reads and writes the model's source tables and a spoke its destination tables, so
     * both nodes can share one WizardModel without their entries colliding.
     */
    private Map<String, Table> tables() {
        return hub? model.getSourceTables() : model.getDestinationTables();
    }

    public void storeTableInfo(TableInfo tableInfo) {
        tableNamed(tableInfo.getTableName()).setTableInfo(tableInfo);
    }

    @NotNull
    private Table tableNamed(String tableName) {
        // Keys are lower-cased, so "Orders" and "orders" share one Table entry.
        tableName = tableName.toLowerCase();
        final Table table;
        // Locks the shared map itself so that concurrent lookups of a new name create only one
        // Table.
        synchronized (tables()) {
            table = tables().computeIfAbsent(tableName, k -> new Table(this));
        }
        assert table != null;   // We .put it if it doesn't map yet.
        return table;
    }


    /**
     * @param table table descriptor
     * @param onlyIfTableInfoExists  if true, a missing configuration will not create a default configuration.
     * @return the current configuration, or empty if onlyIfTableInfoExists is true and there is currently no config for the table
     */
    @NotNull
    public Optional<TableConfig> getTableConfigWithName(final String table, boolean onlyIfTableInfoExists) {
        // Lookup order is the in-memory Table first, then the model's table map, and only then a
        // freshly built default config.
        TableConfig result = tableNamed(table).getTableConfig();
        if (result == null) {
            // On a spoke the map is not keyed by the spoke name, so pair.b names are scanned and
            // the first match wins. The hub looks its name up directly and takes pair.a.
            if (!hub) {
                // This table may be duplicated on the spoke; there may be an existing config with a different tablename.
                for (Pair<TableConfig, TableConfig> pair : getModel().getTableMap().values()) {
                    if (pair.b != null) {
                        if (table.equals(pair.b.getTableName())) {
                            result = pair.b;
                            break;
                        }
                    }
                }
            } else {
                final Pair<TableConfig, TableConfig> pair = getModel().getTableMap().get(table);
                result = pair == null? null : pair.a;
            }
        }

        if (result == null && ! onlyIfTableInfoExists) {
            result = createTableConfigWithName(table);
        }

        return result == null ? Optional.empty() : Optional.of(result);
    }

    WizardModel getModel() {
        return model;
    }

    /**
     * Builds a config but does not store it in the Table. Throws IllegalStateException if the
     * Table already holds one, and wraps lookup failures, including NoSuchTableException, in
     * RuntimeException.
     */
    public TableConfig createTableConfigWithName(final String table) {
        final Table tableObj = tableNamed(table);
        if (tableObj.getTableConfig() == null) {
            try {
                return new TableConfig(getTableInfo(table, true));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalStateException("Cannot create a new table named '" + table + "'; it already " +
                    "exists in the configuration");
        }
    }

    /** Gets names of all tables in the client database represented by this node.
     * @param refresh refresh any cached table name list
     * @return names of database tables
     */
    @NotNull
    public Collection<String> getTableNames(boolean refresh)
            throws MirrorSyncException, NoSuchDatabaseException {
        try {
            // The name list is cached for this node until refresh is true or the database
            // properties change.
            if (tableNames == null || refresh) {
                tableNames = model.getConfigServer().getTableNames(this.databaseProperties);
            }
            return tableNames;
        } catch (RemoteException e) {
            throw new MirrorSyncException(e);
        }
    }

    /** Get Table Info for one table. */
    @NotNull
    public TableInfo getTableInfo(final String name, boolean useHubConfigIfSpokeIsMissing) throws RemoteException, MirrorSyncException, NoSuchTableException {
        // Queries a single name. If no info comes back under exactly this name,
        // NoSuchTableException reports the SQL hostname, or "<unknown>" for non-SQL properties.
        final Map<String, TableInfo> tableInfos = getTableInfos(Collections.singletonList(name), useHubConfigIfSpokeIsMissing);
        if (tableInfos.containsKey(name)) {
            final TableInfo info = tableInfos.get(name);
            assert info != null;
            return info;
        }
        final String hostname = databaseProperties instanceof SqlProperties? ((SqlProperties) databaseProperties).getHostname() : "<unknown>";
        throw new NoSuchTableException("No table could be found on server '" + hostname + "' for table named '" + name + "'", name);
    }

    /** Get Table Info for multiple tables.
     *
     * @param inputNames names to retrieve; "&lt;Create this table&gt;" entries are skipped.
     * @param useHubConfigIfSpokeIsMissing if the spoke tables cannot be found by the config server, and the spoke duplicates the hub or has dynamic tables, then if this is true the tables will be retrieved from the Hub instead.
     * @return tables indexed by table names.
     * @throws MirrorSyncException    if there's a problem making the call
     * @throws RemoteException        if there's a problem making the call
     * @throws NoSuchTableException   if tableInfo does not exist for the table
     */

    public Map<String, TableInfo> getTableInfos(@NotNull Collection<String> inputNames, boolean useHubConfigIfSpokeIsMissing) throws MirrorSyncException, RemoteException, NoSuchTableException{
        final List<String> names;
        names = new ArrayList<>(inputNames);
        // The wizard placeholder is dropped before any lookup. An input holding only placeholders
        // returns an empty map without a server call.
        names.removeIf("<Create this table>"::equals);
        if (names.isEmpty()) {
            log.config("inputNames.size is " + inputNames.size() + "; names.size is 0 after filtering out <Create this table>");
            return Collections.emptyMap();
        }

        final Map<String, TableInfo> result = new HashMap<>(names.size());
        // Stops at the first name with no cached info. A partial hit is then discarded and every
        // name is queried again, so the result is either all cached or all fresh.
        for (String name : names) {
            final TableInfo info = tableNamed(name).getTableInfo();
            if (info == null) {
                break;
            } else {
                result.put(name, info);
            }
        }
        if (result.size() == names.size()) {
            log.config("In-memory entries were found for all " + names.size() + " requested tables, will not request from " + (hub? "hub" : "spoke") + " database: " + names);
        } else {
            result.clear();
            final Collection<String> tablesToQuery;
            if (isHub()) {
                tablesToQuery = names;
            } else {
                // LinkedHashSet keeps the request order and lets virtual table names be removed
                // below.
                tablesToQuery = new LinkedHashSet<>(names);
                // See if any of the tables to query are supposed to be virtual;
                // if so, query them from the source, then duplicate the DDL to the tableInfo
                final Collection<String> virtualTables = new ArrayList<>();
                // Virtual spoke tables have their structure fetched from the hub, and the config
                // server duplicates it for this spoke's database.
                model.getTableMap().values().stream().map(pair -> pair.b).
                        filter(Objects::nonNull).
                        filter(spokeTable -> names.contains(spokeTable.getTableName())).
                        forEach(spokeTable -> {
                            if (spokeTable.isVirtual()) {
                                // import from hub rather than spoke, and then update the spoke with the columns
                                virtualTables.add(spokeTable.getTableName());
                                tablesToQuery.remove(spokeTable.getTableName());
                            }
                        });
                if (!virtualTables.isEmpty()) {
                    final Map<String, TableInfo> sourceTableInfos = model.getSource().getTableInfos(virtualTables, true);
                    final List<TableInfo> duplicatedTableInfos = model.getConfigServer().duplicateTableInfos(this.databaseProperties, new ArrayList<>(sourceTableInfos.values()));
                    duplicatedTableInfos.forEach(tableInfo -> result.put(tableInfo.getTableName(), tableInfo));
                }
            }
            // The tables that aren't supposed to be virtual can be queried from the spoke as usual
            try {
                model.getConfigServer().getTableDetailInfos(this.databaseProperties, new ArrayList<>(tablesToQuery)).
                        forEach(tableInfo -> result.put(tableInfo.getTableName(), tableInfo));
            } catch (NoSuchTableException e) {
                // Falling back to hub structure applies only on a spoke that duplicates a
                // FileMaker hub or has dynamic tables, and only when the caller allows it. If the
                // fallback is not allowed, or the hub lacks some names, the original exception is
                // rethrown.
                if (!hub && (model.getCurrentConfig().isFileMakerSpokeDuplicateOfHub() || this.databaseProperties.getType().isDynamicTables()) && useHubConfigIfSpokeIsMissing) {
                    // Copy the tables in from the hub
                    result.clear();
                    result.putAll(model.getSource().getTableInfos(names, true));
                }
                // If we didn't fall back successfully to source tables, declare an error for the original missing tables
                if (result.size() != names.size()) {
                    throw e;
                }
            }
            // Fresh infos are cached on their Tables, and any existing config is refreshed,
            // passing on the type's dynamic-fields flag.
            for (TableInfo eachInfo : result.values()) {
                final String name = eachInfo.getTableName();
                final Table tableObj = tableNamed(name);
                tableObj.setTableInfo(eachInfo);
                final TableConfig tableConfig = tableObj.getTableConfig();
                if (tableConfig != null) {
                    // Refresh from tableInfo even if the columns were edited;
                    // previously edited columns will probably be overridden.
                    tableConfig.refreshFrom(eachInfo, this.databaseProperties.getType().isDynamicFields());
                }
            }
        }
        // On a cache hit the keys are the requested names. After a query they are the names from
        // TableInfo.getTableName(), and getTableInfo relies on those matching the request.
        return result;
    }

    @Override
    public String toString() {
        return "ConfigClientNodes{" +
                "hub=" + hub +
                ", databaseProperties=" + databaseProperties +
                '}';
    }

    public void setSelectedType(IDatabaseType selectedType) {
        // Picking the type already in use keeps the current properties and caches. A new type
        // starts from that type's default properties.
        if (getDatabaseProperties() == null || !getDatabaseProperties().getType().equals(selectedType)) {
            final DatabaseProperties newProperties = selectedType.createDatabaseProperties();

            // For a FileMakerServerV6 hub with SQL properties, the hostname defaults to the sync
            // server's internal address.
            if (hub && newProperties instanceof SqlProperties && selectedType instanceof FileMakerServerV6) {
                final SqlProperties sqlProperties = (SqlProperties)newProperties;
                sqlProperties.setHostname(model.getSyncServerInternalAddress());
            }

            setDatabaseProperties(newProperties);
        }
    }

    public boolean isHub() {
        return hub;
    }

    /**
     * @param exactMatch whether the name must match exactly
     * @return matching column, if any
     */
    public Optional<ColumnInfo> getColumnWithName(TableInfo destInfo, String name, boolean exactMatch) {
        // Name matching rules belong to the database type, and databaseProperties must be set
        // before this is called.
        final IDatabaseType type = databaseProperties.getType();
        return type.getColumnWithName(destInfo, name, exactMatch);
    }
}
