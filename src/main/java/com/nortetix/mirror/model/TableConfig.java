/*
 * Holds the sync settings of one hub or spoke table and keeps them in step with what the database
 * reports. An instance is built either from a TableInfo (keys, timestamps and write-back cloned,
 * no data columns) or from explicit values, which the second constructor checks. refreshFrom later
 * swaps each configured column for the current one of the same name, or for MISSING_COLUMN, so
 * data column n still pairs with column n of the other side. validate then rejects a configuration
 * that holds a missing column or lacks a required key or timestamp. clone copies the columns while
 * keeping shared column objects shared, and getSyncDirection(true) derives the hub's direction
 * from the stored spoke direction.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nortetix.core.FeedbackException;
import com.nortetix.sync.SyncDirection;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How one table of the hub or of a spoke is synced: its primary key(s), timestamps, write-back
 * column, the data columns that sync, its foreign keys and the sync options. A hub table and the
 * spoke table it syncs with are paired: data column n of the one syncs with data column n of the
 * other.
 */
public class TableConfig implements Serializable, Cloneable, Comparable<TableConfig> {
    private static final long serialVersionUID = 1L;

    /**
     * Stands in for a configured column that the database no longer has.
     */
    public static final ColumnInfo MISSING_COLUMN = new ColumnInfo("<Missing column>", Types.NULL, false);

    private String tableName;
    private String tableOccurrenceName;
    /**
     * Set through setHub and compared in equals and hashCode, so a hub table and a spoke table
     * with the same name are different configurations.
     */
    private boolean hub;
    /**
     * Both keys are held as two fields, but they are read from and written to JSON as the single
     * list primaryKeys through getPrimaryKeys and setPrimaryKeys.
     */
    @JsonIgnore
    @Nullable
    private ColumnInfo primaryKey1;
    @JsonIgnore
    @Nullable
    private ColumnInfo primaryKey2;
    @Nullable
    private ColumnInfo modTimestampColumn;
    @Nullable
    private ColumnInfo creationTimestampColumn;
    /**
     * A column of the spoke that receives the primary key the hub gave the record.
     */
    @Nullable
    private ColumnInfo writeback;
    /**
     * Kept in pairing order. After refreshFrom an entry may be MISSING_COLUMN, and the name
     * lookups skip null entries.
     */
    private List<ColumnInfo> dataColumns = new ArrayList<>();
    private List<ForeignKeyInfo> foreignKeys = new ArrayList<>();
    /**
     * Names of the columns the user chose not to sync.
     */
    private List<String> ignoredFields = new ArrayList<>();
    /**
     * Kept as seen from the spoke; getSyncDirection(true) derives the hub's direction from it.
     */
    private SyncDirection syncDirection = SyncDirection.readWrite;
    private ConflictStrategy conflictStrategy = ConflictStrategy.UserPicks;
    /**
     * Whether the primary keys are managed by the developer (UUIDs), rather than by MirrorSync.
     */
    private boolean uuid;
    private boolean autoMergeEnabled = true;
    private boolean limitedToFieldsOnLayout = true;
    /**
     * A spoke table that does not exist yet and is built from the hub table.
     */
    private boolean virtual;
    private boolean duplicate;
    private boolean createSchema;
    /**
     * SQL that generates a new primary key, or null.
     */
    @Nullable
    private String pkGenerationSql;
    /**
     * SQL appended after the table name when its records are read, which limits the records that
     * sync (a WHERE clause, possibly after joins); $$MIRRORSYNC_USERNAME and $$MIRRORSYNC_USERTOKEN
     * in it stand for the user the sync runs for. Null for all records.
     */
    @Nullable
    private String customWhereClause;
    private boolean customWhereClauseDistinct;

    /**
     * Configures a table as the database reports it: its keys and timestamps, no data columns,
     * and the default options.
     */
    public TableConfig(@NotNull TableInfo tableInfo) {
        this.tableName = tableInfo.getTableName();
        this.tableOccurrenceName = tableInfo.getTableOccurrenceName();
        // Each role column is cloned, so this configuration holds its own ColumnInfo objects
        // rather than those in the TableInfo's list. A role the TableInfo cannot resolve leaves
        // the field null.
        this.primaryKey1 = tableInfo.getPkColumn1().map(ColumnInfo::clone).orElse(null);
        this.primaryKey2 = tableInfo.getPkColumn2().map(ColumnInfo::clone).orElse(null);
        this.modTimestampColumn = tableInfo.getModStampColumn().map(ColumnInfo::clone).orElse(null);
        this.creationTimestampColumn = tableInfo.getCreationStampColumn().map(ColumnInfo::clone).orElse(null);
        this.writeback = tableInfo.getWriteback().map(ColumnInfo::clone).orElse(null);
        // Only references are added, so the foreign key objects are the TableInfo's own. Data
        // columns stay empty until they are added.
        this.foreignKeys.addAll(tableInfo.getForeignKeys());
    }

    /**
     * @param uuid                    whether the primary keys are managed by the developer
     * @param autoMergeEnabled        whether changes of different fields of a record are merged
     *                                instead of treated as a conflict
     * @param limitedToFieldsOnLayout whether only the fields on the FileMaker layout are offered
     * @throws FeedbackException if the table name, the direction or the conflict strategy is
     *                           missing, or there is a second primary key without a first
     */
    public TableConfig(String tableName, String tableOccurrenceName, @Nullable ColumnInfo primaryKey1, @Nullable ColumnInfo primaryKey2,
                       @Nullable ColumnInfo modTimestampColumn, @Nullable ColumnInfo creationTimestampColumn, List<ColumnInfo> dataColumns,
                       List<ForeignKeyInfo> foreignKeys, boolean uuid, SyncDirection syncDirection, ConflictStrategy conflictStrategy,
                       boolean autoMergeEnabled, boolean limitedToFieldsOnLayout) throws FeedbackException {
        if (tableName == null || tableName.isEmpty()) {
            throw new FeedbackException("A table configuration needs a table name.");
        }
        // A lone second key would come back as the first key after a JSON round trip, because
        // getPrimaryKeys lists only the keys that are set.
        if (primaryKey1 == null && primaryKey2 != null) {
            throw new FeedbackException("Table '" + tableName + "' has a second primary key, but no first one.");
        }
        if (syncDirection == null || conflictStrategy == null) {
            throw new FeedbackException("Table '" + tableName + "' needs a sync direction and a conflict strategy.");
        }
        this.tableName = tableName;
        this.tableOccurrenceName = tableOccurrenceName;
        this.primaryKey1 = primaryKey1;
        this.primaryKey2 = primaryKey2;
        this.modTimestampColumn = modTimestampColumn;
        this.creationTimestampColumn = creationTimestampColumn;
        // The caller's lists are copied into this configuration's own, so later changes to them do
        // not reach it.
        this.dataColumns.addAll(dataColumns);
        this.foreignKeys.addAll(foreignKeys);
        this.uuid = uuid;
        this.syncDirection = syncDirection;
        this.conflictStrategy = conflictStrategy;
        this.autoMergeEnabled = autoMergeEnabled;
        this.limitedToFieldsOnLayout = limitedToFieldsOnLayout;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private TableConfig() {
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableOccurrenceName() {
        return tableOccurrenceName;
    }

    /**
     * @return whether this is a table of the hub, as recorded in the configuration.
     */
    boolean isHub() {
        return hub;
    }

    void setHub(boolean hub) {
        this.hub = hub;
    }

    @Nullable
    public ColumnInfo getPrimaryKey1() {
        return primaryKey1;
    }

    public void setPrimaryKey1(@Nullable ColumnInfo primaryKey1) {
        this.primaryKey1 = primaryKey1;
    }

    /**
     * @return the second column of a compound primary key, or null.
     */
    @Nullable
    public ColumnInfo getPrimaryKey2() {
        return primaryKey2;
    }

    public void setPrimaryKey2(@Nullable ColumnInfo primaryKey2) {
        this.primaryKey2 = primaryKey2;
    }

    /**
     * @return the primary key columns that are set, first key first. Changing the list does not
     * change the configuration.
     */
    @JsonProperty("primaryKeys")
    public List<ColumnInfo> getPrimaryKeys() {
        // Example: keys id and line give [id, line], only id gives [id], and no keys give an empty
        // list.
        List<ColumnInfo> result = new ArrayList<>(2);
        if (primaryKey1 != null) {
            result.add(primaryKey1);
        }
        if (primaryKey2 != null) {
            result.add(primaryKey2);
        }
        return result;
    }

    @JsonProperty("primaryKeys")
    private void setPrimaryKeys(@Nullable List<ColumnInfo> primaryKeys) {
        // A null or empty list clears both keys, and entries past the second are ignored. Example:
        // [a] sets key 1 to a and key 2 to null.
        this.primaryKey1 = primaryKeys == null || primaryKeys.isEmpty() ? null : primaryKeys.get(0);
        this.primaryKey2 = primaryKeys == null || primaryKeys.size() < 2 ? null : primaryKeys.get(1);
    }

    /**
     * @return whether every primary key column is also a data column.
     */
    public boolean isPrimaryKeyAlsoData() {
        List<ColumnInfo> primaryKeys = getPrimaryKeys();
        // Without this check, a table with no keys would pass the empty loop and count as having
        // all its keys among the data columns.
        if (primaryKeys.isEmpty()) {
            return false;
        }
        for (ColumnInfo primaryKey : primaryKeys) {
            // Each key is looked up by name among the data columns, not by object identity.
            if (!dataColumnsContain(primaryKey)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public ColumnInfo getModTimeColumn() {
        return modTimestampColumn;
    }

    public void setModTimeColumn(@Nullable ColumnInfo modTimeColumn) {
        this.modTimestampColumn = modTimeColumn;
    }

    @Nullable
    public ColumnInfo getCreationTimestampColumn() {
        return creationTimestampColumn;
    }

    public void setCreationTimestampColumn(@Nullable ColumnInfo creationTimestampColumn) {
        this.creationTimestampColumn = creationTimestampColumn;
    }

    @Nullable
    public ColumnInfo getWriteback() {
        return writeback;
    }

    public void setWriteback(@Nullable ColumnInfo writeback) {
        this.writeback = writeback;
    }

    /**
     * @return the data columns, in the order in which they pair with those of the other side. The
     * list is the configuration's own.
     */
    public List<ColumnInfo> getDataColumns() {
        return dataColumns;
    }

    public int getDataColumnsCount() {
        return dataColumns.size();
    }

    /**
     * Appends at the end, so the column pairs with the other side's column at the same position.
     * Duplicate names are not checked.
     */
    public void addDataColumn(ColumnInfo column) {
        dataColumns.add(column);
    }

    /**
     * Columns are compared by name.
     */
    public boolean dataColumnsContain(@Nullable ColumnInfo column) {
        // A null column gives false. Otherwise a column matches when a data column has exactly the
        // same name.
        return column != null && indexOfDataColumn(column.getName()) != -1;
    }

    /**
     * Removes the first data column with the name of the given one.
     */
    public void removeDataColumn(ColumnInfo column) {
        // Removing a column shifts the later columns down one place, so each then pairs with the
        // other side's column one position earlier.
        int index = indexOfDataColumn(column.getName());
        if (index != -1) {
            dataColumns.remove(index);
        }
    }

    public void clearDataColumns() {
        dataColumns.clear();
    }

    public Optional<ColumnInfo> getDataColumnWithName(@Nullable String name) {
        // Returns the first data column with exactly this name.
        int index = indexOfDataColumn(name);
        return index == -1 ? Optional.empty() : Optional.of(dataColumns.get(index));
    }

    private int indexOfDataColumn(@Nullable String name) {
        for (int n = 0; n < dataColumns.size(); n++) {
            ColumnInfo column = dataColumns.get(n);
            // Objects.equals lets a null name match a column whose name is null. Null entries are
            // skipped, matching is case-sensitive, and the first match wins.
            if (column != null && Objects.equals(name, column.getName())) {
                return n;
            }
        }
        return -1;
    }

    /**
     * @return the foreign keys; the list is the configuration's own.
     */
    public List<ForeignKeyInfo> getForeignKeys() {
        return foreignKeys;
    }

    /**
     * @return for each of the given columns, the foreign key whose column it is, or null.
     */
    public ForeignKeyInfo[] getOrderedForeignKeyArray(List<ColumnInfo> columns) {
        // The array has one slot per given column, in the same order. A slot stays null when its
        // column is null or when no foreign key starts from it. Example: columns [id, custId] with
        // a key from custId give [null, that key].
        ForeignKeyInfo[] result = new ForeignKeyInfo[columns.size()];
        for (int n = 0; n < result.length; n++) {
            ColumnInfo column = columns.get(n);
            if (column == null) {
                continue;
            }
            for (ForeignKeyInfo foreignKey : foreignKeys) {
                // The first foreign key whose from-column has exactly this name wins; null foreign
                // keys are skipped.
                if (foreignKey != null && column.getName().equals(foreignKey.getFromColumn())) {
                    result[n] = foreignKey;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the configuration's own list, so changes made through it change the configuration.
     */
    public List<String> getIgnoredFields() {
        return ignoredFields;
    }

    public void addIgnoredField(String columnName) {
        ignoredFields.add(columnName);
    }

    public void clearIgnoredFields() {
        ignoredFields.clear();
    }

    /**
     * @return the direction of the spoke table; see {@link MirrorConfig#getSyncDirectionAdjusted}
     * for the hub.
     */
    public SyncDirection getSyncDirection() {
        return syncDirection;
    }

    public void setSyncDirection(SyncDirection syncDirection) {
        this.syncDirection = syncDirection;
    }

    /**
     * The direction is kept as seen from the spoke. The hub receives what the spoke sends and
     * sends what the spoke receives: the hub is written when the spoke is read, and read when the
     * spoke is written. A spoke that is only read makes a hub that is only written; a spoke that
     * is written but not read makes a hub that is only read; a write-only spoke whose inserts are
     * read makes a hub that is read and written.
     */
    SyncDirection getSyncDirection(boolean forHub) {
        // For the spoke, the stored value is the answer. Example: a readOnly spoke only sends, so
        // the hub only receives and is given writeOnlyRelaxed.
        if (!forHub) {
            return syncDirection;
        }
        // readWrite, and any direction not listed here, falls to default and is the same for both
        // sides.
        switch (syncDirection) {
            case readOnly:
                return SyncDirection.writeOnlyRelaxed;
            case writeOnlyRelaxed:
                return SyncDirection.readOnly;
            case writeOnlyStrict:
                return SyncDirection.readWrite;
            default:
                return syncDirection;
        }
    }

    /**
     * @return whether records are written to this table on the hub or on the spoke.
     */
    public boolean isWriteable(boolean hub) {
        // Uses the side-adjusted direction, so for the hub the answer comes from the mapped value.
        // For example, a readOnly spoke table is judged on writeOnlyRelaxed for the hub.
        return getSyncDirection(hub).isWriteable();
    }

    public ConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(ConflictStrategy conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }

    /**
     * @return whether the primary keys are managed by the developer (UUIDs).
     */
    public boolean isUUID() {
        return uuid;
    }

    public void setUUID(boolean uuid) {
        this.uuid = uuid;
    }

    public boolean isAutoMergeEnabled() {
        return autoMergeEnabled;
    }

    public void setAutoMergeEnabled(boolean autoMergeEnabled) {
        this.autoMergeEnabled = autoMergeEnabled;
    }

    public boolean isLimitedToFieldsOnLayout() {
        return limitedToFieldsOnLayout;
    }

    public void setLimitedToFieldsOnLayout(boolean limitedToFieldsOnLayout) {
        this.limitedToFieldsOnLayout = limitedToFieldsOnLayout;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public void setCreateSchema(boolean createSchema) {
        this.createSchema = createSchema;
    }

    @Nullable
    public String getPkGenerationSql() {
        return pkGenerationSql;
    }

    @Nullable
    public String getCustomWhereClause() {
        return customWhereClause;
    }

    public boolean isCustomWhereClauseDistinct() {
        return customWhereClauseDistinct;
    }

    /**
     * Takes over the options of another table: direction, conflict strategy, developer-managed
     * keys, auto-merge and limiting to the fields on the layout.
     */
    public void updateOptionsFrom(TableConfig other) {
        // Only these five options are copied. Names, keys, timestamps, columns, ignored fields,
        // the virtual flag and the custom WHERE clause stay as they are.
        this.syncDirection = other.syncDirection;
        this.conflictStrategy = other.conflictStrategy;
        this.uuid = other.uuid;
        this.autoMergeEnabled = other.autoMergeEnabled;
        this.limitedToFieldsOnLayout = other.limitedToFieldsOnLayout;
    }

    /**
     * Replaces each configured column by the column of the same name that the database now
     * reports, so its properties are current. A data column or primary key the table no longer
     * has becomes {@link #MISSING_COLUMN}, keeping the pairing with the other side; a timestamp or
     * write-back column it no longer has is unset. For a database with dynamic fields, columns it
     * does not report are kept, since they are created when written.
     */
    public void refreshFrom(TableInfo tableInfo, boolean dynamicFields) {
        // The table occurrence name is replaced as well, while the table name is kept.
        this.tableOccurrenceName = tableInfo.getTableOccurrenceName();
        // Keys fall back to MISSING_COLUMN rather than null, so validate reports them instead of
        // treating the table as keyless or turning a compound key into a single key. Timestamps
        // and write-back fall back to null.
        primaryKey1 = refreshed(tableInfo, primaryKey1, dynamicFields, MISSING_COLUMN);
        primaryKey2 = refreshed(tableInfo, primaryKey2, dynamicFields, MISSING_COLUMN);
        modTimestampColumn = refreshed(tableInfo, modTimestampColumn, dynamicFields, null);
        creationTimestampColumn = refreshed(tableInfo, creationTimestampColumn, dynamicFields, null);
        writeback = refreshed(tableInfo, writeback, dynamicFields, null);
        // replaceAll keeps every position, so a vanished column leaves MISSING_COLUMN in its slot
        // and the columns after it keep their pairing.
        dataColumns.replaceAll(column -> refreshed(tableInfo, column, dynamicFields, MISSING_COLUMN));
    }

    @Nullable
    private static ColumnInfo refreshed(TableInfo tableInfo, @Nullable ColumnInfo column, boolean dynamicFields, @Nullable ColumnInfo missing) {
        // Unset columns and columns already missing are returned unchanged, so refreshing twice
        // gives the same result.
        if (column == null || column == MISSING_COLUMN) {
            return column;
        }
        // exactMatch is false, so a column whose name differs only in case is still found, and the
        // clone carries the database's current name.
        Optional<ColumnInfo> current = tableInfo.getColumnWithName(column.getName(), false);
        if (current.isPresent()) {
            return current.get().clone();
        }
        // With dynamic fields, the old column object is kept even though the database does not
        // list it; otherwise the given fallback is used.
        return dynamicFields ? column : missing;
    }

    /**
     * Checks that the table can be synced.
     *
     * @param hub  whether this is the hub table
     * @param type the type of its database; keys and timestamps are only required where the type
     *             configures fields
     * @throws FeedbackException naming the first problem found
     */
    public void validate(boolean hub, IDatabaseType type) throws FeedbackException {
        if (tableName == null || tableName.isEmpty()) {
            throw new FeedbackException("A table configuration has no table name.");
        }
        // The checks run in this order and stop at the first failure, so the message names only
        // one problem.
        if (syncDirection == null || conflictStrategy == null) {
            throw new FeedbackException("Table '" + tableName + "' needs a sync direction and a conflict strategy.");
        }
        if (primaryKey1 == null && primaryKey2 != null) {
            throw new FeedbackException("Table '" + tableName + "' has a second primary key, but no first one.");
        }
        // Where the database type does not configure fields, a table may have no primary key and
        // no modification timestamp.
        if (type.isConfigureFields()) {
            if (primaryKey1 == null) {
                throw new FeedbackException("No primary key is specified for table '" + tableName + "'.");
            }
            // Only a spoke table whose direction is writeOnlyRelaxed may lack the modification
            // timestamp. The same table as hub, or a readOnly spoke, must have one.
            boolean timestampOptional = !hub && syncDirection == SyncDirection.writeOnlyRelaxed;
            if (modTimestampColumn == null && !timestampOptional) {
                throw new FeedbackException("No modification timestamp is specified for table '" + tableName + "'.");
            }
        }
        for (ColumnInfo column : new ColumnInfo[] { primaryKey1, primaryKey2, modTimestampColumn, creationTimestampColumn, writeback }) {
            // A column counts as missing both when it is MISSING_COLUMN itself and when only its
            // name matches. The name check also catches a copy, such as one read from JSON, that
            // is not the same object.
            if (column == MISSING_COLUMN || column != null && MISSING_COLUMN.getName().equals(column.getName())) {
                throw new FeedbackException("A key, timestamp or write-back column of table '" + tableName + "' no longer exists in the database.");
            }
        }
        for (ColumnInfo column : dataColumns) {
            // Null data columns are rejected here, since a null entry would break the positional
            // pairing.
            if (column == null) {
                throw new FeedbackException("Table '" + tableName + "' contains one or more empty columns.");
            }
            if (MISSING_COLUMN.getName().equals(column.getName())) {
                throw new FeedbackException("Table '" + tableName + "' syncs a column that no longer exists in the database.");
            }
        }
    }

    /**
     * Copies the columns and foreign keys too, so the copy can be changed without changing this
     * configuration. A column that serves in several roles stays one object in the copy.
     */
    @Override
    public TableConfig clone() {
        try {
            TableConfig result = (TableConfig) super.clone();
            // An identity map means a column object used in several roles, for example as key 1
            // and as a data column, is cloned once, and the copy is shared the same way. Equal but
            // distinct objects stay distinct.
            Map<ColumnInfo, ColumnInfo> copies = new IdentityHashMap<>();
            result.primaryKey1 = copyOf(primaryKey1, copies);
            result.primaryKey2 = copyOf(primaryKey2, copies);
            result.modTimestampColumn = copyOf(modTimestampColumn, copies);
            result.creationTimestampColumn = copyOf(creationTimestampColumn, copies);
            result.writeback = copyOf(writeback, copies);
            result.dataColumns = new ArrayList<>(dataColumns.size());
            for (ColumnInfo column : dataColumns) {
                result.dataColumns.add(copyOf(column, copies));
            }
            // Only the lists are new; the foreign key objects and the ignored field names are
            // shared with the original.
            result.foreignKeys = new ArrayList<>(foreignKeys);
            result.ignoredFields = new ArrayList<>(ignoredFields);
            return result;
        } catch (CloneNotSupportedException e) {
            // super.clone cannot fail here, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Nullable
    private static ColumnInfo copyOf(@Nullable ColumnInfo column, Map<ColumnInfo, ColumnInfo> copies) {
        // MISSING_COLUMN is never cloned, so the identity checks against it in refreshed and
        // validate keep working on the copy.
        if (column == null || column == MISSING_COLUMN) {
            return column;
        }
        return copies.computeIfAbsent(column, ColumnInfo::clone);
    }

    /**
     * Orders by table name, ignoring case first.
     */
    @Override
    public int compareTo(@NotNull TableConfig other) {
        // Compares ignoring case first, then with case to break ties, so names that differ only in
        // case still sort in a fixed order. Example: Apple, Banana, banana. String.valueOf turns a
        // null name into the text null.
        int result = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(tableName), String.valueOf(other.tableName));
        return result != 0 ? result : String.valueOf(tableName).compareTo(String.valueOf(other.tableName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableConfig that = (TableConfig) o;
        // Compares every field, including hub and the two columns-as-roles, but not through
        // hashCode's smaller set.
        return hub == that.hub && uuid == that.uuid && autoMergeEnabled == that.autoMergeEnabled
                && limitedToFieldsOnLayout == that.limitedToFieldsOnLayout && virtual == that.virtual && duplicate == that.duplicate
                && createSchema == that.createSchema && customWhereClauseDistinct == that.customWhereClauseDistinct
                && Objects.equals(tableName, that.tableName) && Objects.equals(tableOccurrenceName, that.tableOccurrenceName)
                && Objects.equals(primaryKey1, that.primaryKey1) && Objects.equals(primaryKey2, that.primaryKey2)
                && Objects.equals(modTimestampColumn, that.modTimestampColumn) && Objects.equals(creationTimestampColumn, that.creationTimestampColumn)
                && Objects.equals(writeback, that.writeback) && Objects.equals(dataColumns, that.dataColumns)
                && Objects.equals(foreignKeys, that.foreignKeys) && Objects.equals(ignoredFields, that.ignoredFields)
                && syncDirection == that.syncDirection && conflictStrategy == that.conflictStrategy
                && Objects.equals(pkGenerationSql, that.pkGenerationSql) && Objects.equals(customWhereClause, that.customWhereClause);
    }

    @Override
    public int hashCode() {
        // Uses only the table name and hub, both of which equals compares, so equal configurations
        // always get equal hashes.
        return Objects.hash(tableName, hub);
    }

    @Override
    public String toString() {
        return tableName;
    }
}
