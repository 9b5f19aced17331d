/*
 * Holds one sync configuration: the hub and spoke connection properties, two table lists paired by
 * position, the sync server addresses, the daily window for server copies and the valid download
 * passwords. It is read and copied through the shared JSON mapper, and the single-spoke key of
 * older JSON is mapped into the spoke list on reading. validate checks the whole configuration
 * before a sync; the lookup methods translate names and foreign keys between paired tables by
 * index; and getSyncUrl builds the servlet address from the stored addresses and the hub's SSL
 * setting. Equality covers every stored field except brandNew.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.core.FeedbackException;
import com.nortetix.sync.SyncDirection;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sync configuration: the hub database, the spoke databases, and the tables that sync between
 * them. Hub table n syncs with spoke table n. Configurations are stored and sent as JSON written
 * by {@link #jsonConfigMapper}.
 */
public class MirrorConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Writes and reads configurations and everything else the admin API and the sync pages send
     * as JSON. The fields of the project's classes are written under their Java names; transient
     * fields are left out; unknown properties are ignored when reading. {@link DatabaseProperties}
     * are written with the class name of their type and read back as the same class.
     */
    public static final ObjectMapper jsonConfigMapper = ConfigJsonModule.createMapper();

    /**
     * Each new configuration gets a random id; reading JSON replaces it when the JSON holds one.
     */
    private UUID id = UUID.randomUUID();
    private String name;
    /**
     * The major version of MirrorSync that wrote the configuration, or null for versions before 6.
     */
    @Nullable
    private Integer msVersion;
    /**
     * Null until set; validate rejects a configuration without it.
     */
    @Nullable
    private DatabaseProperties hubDatabaseProperties;
    /**
     * validate checks the properties of every spoke, but takes the table type from the first spoke
     * only.
     */
    private List<DatabaseProperties> spokesDatabaseProperties = new ArrayList<>();
    /**
     * hubTables and spokeTables must stay the same length, since index n of one pairs with index n
     * of the other; addTablesToSync and removeAllTablesToSync change both lists together.
     */
    private List<TableConfig> hubTables = new ArrayList<>();
    private List<TableConfig> spokeTables = new ArrayList<>();
    @Nullable
    private String adminEmail;
    /**
     * Whether the spoke has a schema of its own, whose fields are mapped to those of the hub;
     * otherwise the spoke is a copy of the hub.
     */
    private boolean schemaMapped;
    /**
     * Whether the tables to sync are the layouts whose names start with the layout scan prefix.
     */
    private boolean detectLayouts;
    @Nullable
    private String layoutScanPrefix;
    /**
     * Whether syncs connect to the hub with the credentials of the configuration, rather than those
     * of the user who syncs.
     */
    private boolean useHubCredentials = true;
    @Nullable
    private String syncServerInternalAddress;
    @Nullable
    private String syncServerExternalAddress;
    private boolean externalAddressesDifferent;
    /**
     * Whether a spoke server may get a new copy of the hub database at any time of day, rather
     * than only between serverCopyStart and serverCopyEnd.
     */
    private boolean serverCopyAnytime;
    @Nullable
    private LocalTime serverCopyStart;
    @Nullable
    private LocalTime serverCopyEnd;
    /**
     * The passwords of the download URLs for full copies of the hub database that are still valid.
     */
    private Set<String> fullDownloadUuids = new LinkedHashSet<>();
    /**
     * The passwords of the download URLs for offline clones (copies without records) that are still valid.
     */
    private Set<String> cloneDownloadUuids = new LinkedHashSet<>();
    /**
     * Set by the configuration client while it creates the configuration; not stored.
     */
    private transient boolean brandNew;

    /**
     * Reads a configuration from JSON, including the JSON of versions before 6, whose single spoke
     * was stored as "spokeDatabaseProperties".
     *
     * @throws UncheckedIOException if the JSON cannot be read
     */
    public static MirrorConfig fromJSON(Reader json) {
        try {
            // This mapper ignores unknown properties; the old single-spoke key is routed to
            // setSpokeDatabaseProperties.
            return jsonConfigMapper.readValue(json, MirrorConfig.class);
        } catch (IOException e) {
            // The original IOException stays as the cause, so its details are not lost.
            throw new UncheckedIOException("Could not read the configuration from JSON: " + e.getMessage(), e);
        }
    }

    /**
     * @return a copy that shares no object with this configuration.
     */
    public MirrorConfig deepClone() {
        try {
            // A round trip through JSON bytes rebuilds every stored field as new objects; brandNew
            // is transient and would be lost, so it is copied by hand next.
            MirrorConfig result = jsonConfigMapper.readValue(jsonConfigMapper.writeValueAsBytes(this), MirrorConfig.class);
            result.brandNew = brandNew;
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not copy configuration " + name, e);
        }
    }

    /**
     * The same as {@link #deepClone()}, so that the copy can be compared with the configuration
     * after the configuration changed.
     */
    @Override
    public MirrorConfig clone() {
        return deepClone();
    }

    /**
     * Checks that the configuration can be synced: it has a name, a hub and at least one spoke
     * whose properties are valid, as many spoke tables as hub tables, each table valid for its
     * database, no table twice on a side, and foreign keys that relate tables of the same side.
     *
     * @throws FeedbackException naming the first problem found
     */
    public void validate() throws FeedbackException {
        // Checks run in a fixed order and stop at the first failure, so the message names the
        // earliest problem found.
        if (name == null || name.isEmpty()) {
            throw new FeedbackException("The configuration has no name.");
        }
        if (hubDatabaseProperties == null) {
            throw new FeedbackException("Configuration '" + name + "' has no hub database.");
        }
        // A list holding a null counts as having no spoke, which also keeps the loop below from
        // calling validate on null.
        if (spokesDatabaseProperties.isEmpty() || spokesDatabaseProperties.contains(null)) {
            throw new FeedbackException("Configuration '" + name + "' has no spoke database.");
        }
        hubDatabaseProperties.validate();
        for (DatabaseProperties eachSpoke : spokesDatabaseProperties) {
            eachSpoke.validate();
        }
        // The sizes must match before the loop, which reads both lists at the same index.
        if (hubTables.size() != spokeTables.size()) {
            throw new FeedbackException("Configuration '" + name + "' has " + hubTables.size() + " hub tables, but " + spokeTables.size() + " spoke tables.");
        }
        IDatabaseType hubType = hubDatabaseProperties.getType();
        // The first spoke's type stands for all spokes when the spoke tables are checked.
        IDatabaseType spokeType = spokesDatabaseProperties.get(0).getType();
        for (int n = 0; n < hubTables.size(); n++) {
            hubTables.get(n).validate(true, hubType);
            spokeTables.get(n).validate(false, spokeType);
        }
        // Duplicate and relationship checks run per side, after each table has passed its own
        // check.
        validateTables(hubTables, "hub");
        validateTables(spokeTables, "spoke");
    }

    private static void validateTables(List<TableConfig> tables, String side) throws FeedbackException {
        // add returns false on a repeated name; for example, tables A, B, A fail at the second A.
        Set<String> tableNames = new HashSet<>(tables.size());
        for (TableConfig eachTable : tables) {
            if (!tableNames.add(eachTable.getTableName())) {
                throw new FeedbackException("Table '" + eachTable.getTableName() + "' is configured more than once for the " + side + ".");
            }
        }
        // A second pass is needed because a key may point at a table later in the list, which the
        // first pass had not seen yet.
        for (TableConfig eachTable : tables) {
            for (ForeignKeyInfo eachKey : eachTable.getForeignKeys()) {
                // Null entries in the key list are skipped rather than rejected.
                if (eachKey == null) {
                    continue;
                }
                eachKey.validate();
                // The related table must be on the same side; for example, a hub key that names a
                // table synced only on the spoke fails.
                if (!tableNames.contains(eachKey.getToTable())) {
                    throw new FeedbackException("For " + side + " table '" + eachTable.getTableName() + "', the relationship to '" + eachKey.getToTable()
                            + "' is not valid, because that table is not synced.");
                }
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Integer getMsVersion() {
        return msVersion;
    }

    @Nullable
    public DatabaseProperties getHubDatabaseProperties() {
        return hubDatabaseProperties;
    }

    public void setHubDatabaseProperties(@Nullable DatabaseProperties hubDatabaseProperties) {
        this.hubDatabaseProperties = hubDatabaseProperties;
    }

    /**
     * @return the properties of the spokes; the list is the configuration's own.
     */
    public List<DatabaseProperties> getSpokesDatabaseProperties() {
        return spokesDatabaseProperties;
    }

    public void setSpokesDatabaseProperties(@NotNull List<DatabaseProperties> spokesDatabaseProperties) {
        // Copying the argument keeps later changes to the caller's list from reaching the
        // configuration.
        this.spokesDatabaseProperties = new ArrayList<>(spokesDatabaseProperties);
    }

    /**
     * Configurations before version 6 had one spoke, stored under this name.
     */
    @JsonProperty("spokeDatabaseProperties")
    private void setSpokeDatabaseProperties(@Nullable DatabaseProperties spokeDatabaseProperties) {
        // Replaces any spokes already read; a null value leaves an empty list, which validate then
        // reports as having no spoke.
        this.spokesDatabaseProperties = new ArrayList<>();
        if (spokeDatabaseProperties != null) {
            this.spokesDatabaseProperties.add(spokeDatabaseProperties);
        }
    }

    /**
     * @return the properties of the first spoke, or null if there is none.
     */
    @Nullable
    public DatabaseProperties getFirstSpokeProperties() {
        return spokesDatabaseProperties.isEmpty() ? null : spokesDatabaseProperties.get(0);
    }

    /**
     * @return the hub tables; the list is the configuration's own.
     */
    public List<TableConfig> getHubTables() {
        return hubTables;
    }

    /**
     * @return the spoke tables, each paired with the hub table at the same position; the list is
     * the configuration's own.
     */
    public List<TableConfig> getSpokeTables() {
        return spokeTables;
    }

    /**
     * Adds a pair of tables that sync with each other.
     */
    public void addTablesToSync(TableConfig hubTable, TableConfig spokeTable) {
        // The flags are set so that isHub can still answer for a table after it leaves the lists.
        hubTable.setHub(true);
        spokeTable.setHub(false);
        // Both lists grow together, keeping hub table n paired with spoke table n.
        hubTables.add(hubTable);
        spokeTables.add(spokeTable);
    }

    public void removeAllTablesToSync() {
        hubTables.clear();
        spokeTables.clear();
    }

    /**
     * @throws IllegalArgumentException if there is no hub table with that name
     */
    public TableConfig getHubTableWithName(String tableName) {
        return tableWithName(hubTables, tableName, "hub");
    }

    /**
     * @throws IllegalArgumentException if there is no spoke table with that name
     */
    public TableConfig getSpokeTableWithName(String tableName) {
        return tableWithName(spokeTables, tableName, "spoke");
    }

    private TableConfig tableWithName(List<TableConfig> tables, String tableName, String side) {
        // The lookup is by exact, case-sensitive name and returns the first match.
        int index = indexOfTable(tables, tableName);
        if (index == -1) {
            throw new IllegalArgumentException("There is no " + side + " table named '" + tableName + "' in configuration " + name);
        }
        return tables.get(index);
    }

    private static int indexOfTable(List<TableConfig> tables, @Nullable String tableName) {
        for (int n = 0; n < tables.size(); n++) {
            // Objects.equals lets a null name match a table whose name is null.
            if (Objects.equals(tables.get(n).getTableName(), tableName)) {
                return n;
            }
        }
        return -1;
    }

    /**
     * The hub table of a pair names the pair (the group).
     *
     * @param isHub whether tableName names a hub table rather than a spoke table
     * @return the name of the hub table paired with the named table
     * @throws IllegalArgumentException if there is no such table
     */
    public String getGroupNameForTable(String tableName, boolean isHub) {
        int index = indexOfTable(isHub ? hubTables : spokeTables, tableName);
        // The bound on hubTables covers a spoke list longer than the hub list: spoke index 3 with
        // only 3 hub tables throws rather than reading past the end.
        if (index == -1 || index >= hubTables.size()) {
            throw new IllegalArgumentException("There is no " + (isHub ? "hub" : "spoke") + " table named '" + tableName + "' in configuration " + name);
        }
        // For example, spoke table Kunden at index 1, paired with hub table Customers at index 1,
        // gives Customers.
        return hubTables.get(index).getTableName();
    }

    /**
     * @return true for a table of the hub list, false for one of the spoke list; a table in
     * neither list is taken as what it recorded itself to be.
     */
    public boolean isHub(@NotNull TableConfig tableConfig) {
        for (TableConfig each : hubTables) {
            // Identity, not equals, is compared, so an equal copy of a listed table is not found
            // and falls through to its own flag.
            if (each == tableConfig) {
                return true;
            }
        }
        for (TableConfig each : spokeTables) {
            if (each == tableConfig) {
                return false;
            }
        }
        return tableConfig.isHub();
    }

    /**
     * @return the data columns of the table in the order in which their values are passed between
     * hub and spoke: the order of the configuration, in which the data columns of paired tables
     * pair up. The list is a copy.
     */
    public ArrayList<ColumnInfo> getDataColumnsInSyncOrder(@NotNull TableConfig tableConfig) {
        // Copying protects the table's own list from callers that reorder or trim the result.
        return new ArrayList<>(tableConfig.getDataColumns());
    }

    /**
     * @param hub whether the direction is wanted for the hub's table rather than the spoke's
     * @return the direction of the table, as seen from the hub or from the spoke
     */
    public SyncDirection getSyncDirectionAdjusted(TableConfig tableConfig, boolean hub) {
        return tableConfig.getSyncDirection(hub);
    }

    /**
     * Translates a foreign key of a table into the foreign key of the table it syncs with: the
     * column becomes the paired column (data columns pair by position, as do primary keys), and
     * the related table becomes the table paired with it.
     *
     * @param isForeignKeyFromHub whether sourceTable is a hub table
     * @throws IllegalArgumentException if the column does not sync, or the related table is not
     *                                  in the configuration
     */
    public ForeignKeyInfo translateForeignKeyInfo(TableConfig sourceTable, TableConfig destTable, ForeignKeyInfo foreignKey, boolean isForeignKeyFromHub) {
        // Null inputs are reported as IllegalArgumentException before any lookup.
        if (foreignKey == null || sourceTable == null || destTable == null) {
            throw new IllegalArgumentException("Cannot translate foreign key " + foreignKey + " from table " + sourceTable + " to table " + destTable);
        }
        // Data columns are tried first; only when the column is not among them is it looked up
        // among the primary keys, by the same position rule.
        String destColumn = pairedColumnName(sourceTable.getDataColumns(), destTable.getDataColumns(), foreignKey.getFromColumn());
        if (destColumn == null) {
            destColumn = pairedColumnName(sourceTable.getPrimaryKeys(), destTable.getPrimaryKeys(), foreignKey.getFromColumn());
        }
        if (destColumn == null) {
            throw new IllegalArgumentException("The foreign key column '" + foreignKey.getFromColumn() + "' of table '" + sourceTable.getTableName()
                    + "' is not synced with a column of table '" + destTable.getTableName() + "'");
        }
        // The related table is found on the source side, and its position picks the table on the
        // other side; for example, a hub key to Orders at hub index 2 becomes a key to spoke table
        // 2.
        List<TableConfig> sourceSide = isForeignKeyFromHub ? hubTables : spokeTables;
        List<TableConfig> destSide = isForeignKeyFromHub ? spokeTables : hubTables;
        int tableIndex = indexOfTable(sourceSide, foreignKey.getToTable());
        // The bound on destSide covers sides of different length.
        if (tableIndex == -1 || tableIndex >= destSide.size()) {
            throw new IllegalArgumentException("The table '" + foreignKey.getToTable() + "' that column '" + foreignKey.getFromColumn() + "' of table '"
                    + sourceTable.getTableName() + "' relates to is not synced in configuration " + name);
        }
        return new ForeignKeyInfo(destColumn, destSide.get(tableIndex).getTableName());
    }

    @Nullable
    private static String pairedColumnName(List<ColumnInfo> sourceColumns, List<ColumnInfo> destColumns, @Nullable String sourceColumnName) {
        // Stops at the shorter list, so a column beyond the other side's count has no partner;
        // source [id, name, cust] with destination [id, name] cannot pair cust.
        for (int n = 0; n < sourceColumns.size() && n < destColumns.size(); n++) {
            ColumnInfo column = sourceColumns.get(n);
            // A null entry on either side does not pair, and a match needs the exact name.
            if (column != null && column.getName().equals(sourceColumnName) && destColumns.get(n) != null) {
                return destColumns.get(n).getName();
            }
        }
        return null;
    }

    /**
     * @return fmClientTofmServer if the spokes are FileMaker Pro/Go clients, else serverToServer.
     */
    public SyncType getSyncType() {
        DatabaseProperties spoke = getFirstSpokeProperties();
        // Only the first spoke decides; with no spoke, the result is serverToServer.
        return spoke != null && spoke.getType().getDatabaseClassification() == DatabaseClassification.fmClient
                ? SyncType.fmClientTofmServer : SyncType.serverToServer;
    }

    public boolean isServerToServer() {
        return getSyncType() == SyncType.serverToServer;
    }

    public boolean isSchemaMapped() {
        return schemaMapped;
    }

    /**
     * @return whether the spokes are copies of the hub rather than databases with a mapped schema.
     */
    public boolean isSpokeDuplicate() {
        return !schemaMapped;
    }

    /**
     * @return whether the hub is on FileMaker Server and the spoke is a FileMaker copy of it.
     */
    public boolean isFileMakerSpokeDuplicateOfHub() {
        DatabaseClassification spoke = classificationOf(getFirstSpokeProperties());
        // classificationOf gives null for missing properties, so a configuration without a hub or
        // a spoke gives false.
        return isSpokeDuplicate() && classificationOf(hubDatabaseProperties) == DatabaseClassification.fmServer
                && (spoke == DatabaseClassification.fmServer || spoke == DatabaseClassification.fmClient);
    }

    /**
     * @return whether hub and spoke are both on FileMaker Server.
     */
    public boolean isFileMakerServerToFileMakerServer() {
        return classificationOf(hubDatabaseProperties) == DatabaseClassification.fmServer
                && classificationOf(getFirstSpokeProperties()) == DatabaseClassification.fmServer;
    }

    @Nullable
    private static DatabaseClassification classificationOf(@Nullable DatabaseProperties properties) {
        return properties == null ? null : properties.getType().getDatabaseClassification();
    }

    @Nullable
    public String getAdminEmail() {
        return adminEmail;
    }

    public boolean isDetectLayouts() {
        return detectLayouts;
    }

    @Nullable
    public String getLayoutScanPrefix() {
        return layoutScanPrefix;
    }

    public boolean isUseHubCredentials() {
        return useHubCredentials;
    }

    @Nullable
    public String getSyncServerInternalAddress() {
        return syncServerInternalAddress;
    }

    public void setSyncServerInternalAddress(@Nullable String syncServerInternalAddress) {
        this.syncServerInternalAddress = syncServerInternalAddress;
    }

    @Nullable
    public String getSyncServerExternalAddress() {
        return syncServerExternalAddress;
    }

    public void setSyncServerExternalAddress(@Nullable String syncServerExternalAddress) {
        this.syncServerExternalAddress = syncServerExternalAddress;
    }

    /**
     * @return whether clients outside the network reach the sync server at another address than
     * the databases inside it.
     */
    public boolean isExternalAddressesDifferent() {
        return externalAddressesDifferent;
    }

    public void setExternalAddressesDifferent(boolean externalAddressesDifferent) {
        this.externalAddressesDifferent = externalAddressesDifferent;
    }

    /**
     * @param contextName the name of the web application of the sync server
     * @param internal    whether the URL is used inside the network of the hub and spoke; if not,
     *                    the external address is used when there is a different one
     * @return the URL of the sync servlet, for example "https://sync.example.com/MirrorSync/v6/sync".
     * Plain http is used unless the hub is a SQL server that uses SSL.
     * @throws IllegalStateException if no address of the sync server is set
     */
    public URL getSyncUrl(String contextName, boolean internal) {
        String address = syncServerInternalAddress;
        // The external address is used only for use outside the network, with the flag on and a
        // non-empty external address; otherwise the internal one stays.
        if (!internal && externalAddressesDifferent && syncServerExternalAddress != null && !syncServerExternalAddress.isEmpty()) {
            address = syncServerExternalAddress;
        }
        if (address == null || address.isEmpty()) {
            throw new IllegalStateException("The address of the sync server is not set in configuration " + name);
        }
        // Only a hub whose properties are SqlProperties can switch to https; any other hub gives
        // http.
        boolean ssl = hubDatabaseProperties instanceof SqlProperties && ((SqlProperties) hubDatabaseProperties).isSsl();
        boolean hasProtocol = address.startsWith("http");
        // An address that already ends with the context name does not get it added a second time.
        boolean hasContextName = address.endsWith(contextName);
        try {
            return new URL((hasProtocol ? "" : (ssl ? "https" : "http") + "://") + address + (hasContextName ? "" : "/" + contextName) + "/v6/sync");
        } catch (MalformedURLException e) {
            throw new IllegalStateException("The address of the sync server, " + address + ", does not make a valid URL", e);
        }
    }

    /**
     * @return whether a spoke server may get a new copy of the hub database at any time of day.
     */
    public boolean isServerCopyAnytime() {
        return serverCopyAnytime;
    }

    /**
     * @return the start of the daily window in which a spoke server whose database version differs
     * from the hub's gets a new copy of the hub database; the window may wrap past midnight.
     */
    @Nullable
    public LocalTime getServerCopyStart() {
        return serverCopyStart;
    }

    public void setServerCopyStart(@Nullable LocalTime serverCopyStart) {
        this.serverCopyStart = serverCopyStart;
    }

    /**
     * @return the end of the daily window for copies of the hub database.
     */
    @Nullable
    public LocalTime getServerCopyEnd() {
        return serverCopyEnd;
    }

    public void setServerCopyEnd(@Nullable LocalTime serverCopyEnd) {
        this.serverCopyEnd = serverCopyEnd;
    }

    /**
     * @return the passwords of the valid full download URLs; the set is the configuration's own.
     */
    public Set<String> getFullDownloadUuids() {
        return fullDownloadUuids;
    }

    /**
     * @return the passwords of the valid offline clone download URLs; the set is the configuration's own.
     */
    public Set<String> getCloneDownloadUuids() {
        return cloneDownloadUuids;
    }

    public boolean isBrandNew() {
        return brandNew;
    }

    public void setBrandNew(boolean brandNew) {
        this.brandNew = brandNew;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MirrorConfig that = (MirrorConfig) o;
        // brandNew is left out, so a copy equals its source whatever that flag holds.
        return schemaMapped == that.schemaMapped && detectLayouts == that.detectLayouts && useHubCredentials == that.useHubCredentials
                && externalAddressesDifferent == that.externalAddressesDifferent && serverCopyAnytime == that.serverCopyAnytime
                && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(msVersion, that.msVersion) && Objects.equals(hubDatabaseProperties, that.hubDatabaseProperties)
                && Objects.equals(spokesDatabaseProperties, that.spokesDatabaseProperties) && Objects.equals(hubTables, that.hubTables)
                && Objects.equals(spokeTables, that.spokeTables) && Objects.equals(adminEmail, that.adminEmail)
                && Objects.equals(layoutScanPrefix, that.layoutScanPrefix) && Objects.equals(syncServerInternalAddress, that.syncServerInternalAddress)
                && Objects.equals(syncServerExternalAddress, that.syncServerExternalAddress) && Objects.equals(serverCopyStart, that.serverCopyStart)
                && Objects.equals(serverCopyEnd, that.serverCopyEnd) && Objects.equals(fullDownloadUuids, that.fullDownloadUuids)
                && Objects.equals(cloneDownloadUuids, that.cloneDownloadUuids);
    }

    @Override
    public int hashCode() {
        // Only id and name are hashed; equals compares both, so equal configurations hash alike,
        // and edits to other fields leave the hash unchanged.
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        // Returns null before the configuration is named.
        return name;
    }
}
