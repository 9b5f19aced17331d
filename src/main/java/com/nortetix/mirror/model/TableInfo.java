/*
 * Records one table's columns and foreign keys and names the columns that serve as keys,
 * timestamps and write-back column. These roles are stored as names and resolved against the
 * column list on each call through getColumnWithName with exact matching, so a role whose name is
 * not in the list yields an empty Optional. Setters for the timestamps store only the chosen
 * column's name, and TableConfig builds from and refreshes against these lookups.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a database reports about a table: its columns, the columns that serve as primary keys,
 * timestamps and write-back column, and its foreign keys. For FileMaker, the table is a layout
 * and the table occurrence is the one the layout shows.
 */
public class TableInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tableName;
    private String tableOccurrenceName;
    @Nullable
    private String pkColumnName1;
    @Nullable
    private String pkColumnName2;
    @Nullable
    private String modStampColumnName;
    @Nullable
    private String creationStampColumnName;
    /**
     * Copied from the constructor's list; getColumns(false) returns this list itself, not a copy.
     */
    private List<ColumnInfo> columns;
    private List<ForeignKeyInfo> foreignKeys;
    /**
     * Changes when the structure of the table changes.
     */
    @Nullable
    private String tableSchemaHash;
    @Nullable
    private String writebackColumnName;
    /**
     * Whether the table has no fixed set of columns, so records may hold further ones.
     */
    private boolean dynamicFields;

    /**
     * The column names name columns in the list; any of them may be null.
     */
    public TableInfo(String tableName, String tableOccurrenceName, @Nullable String pkColumnName1, @Nullable String pkColumnName2,
                     @Nullable String modStampColumnName, @Nullable String creationStampColumnName, List<ColumnInfo> columns,
                     @NotNull List<ForeignKeyInfo> foreignKeys, @Nullable String tableSchemaHash, @Nullable String writebackColumnName,
                     boolean dynamicFields) {
        this.tableName = tableName;
        this.tableOccurrenceName = tableOccurrenceName;
        this.pkColumnName1 = pkColumnName1;
        this.pkColumnName2 = pkColumnName2;
        this.modStampColumnName = modStampColumnName;
        this.creationStampColumnName = creationStampColumnName;
        // Both lists are copied, so later changes to the caller's lists do not reach this object.
        this.columns = new ArrayList<>(columns);
        this.foreignKeys = new ArrayList<>(foreignKeys);
        this.tableSchemaHash = tableSchemaHash;
        this.writebackColumnName = writebackColumnName;
        this.dynamicFields = dynamicFields;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private TableInfo() {
        // The lists start empty, so a JSON document that omits them leaves no null list behind.
        this.columns = new ArrayList<>();
        this.foreignKeys = new ArrayList<>();
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableOccurrenceName() {
        return tableOccurrenceName;
    }

    /**
     * @param limitedToFieldsOnLayout if true, only the columns on the FileMaker layout
     */
    public List<ColumnInfo> getColumns(boolean limitedToFieldsOnLayout) {
        // With false the caller gets this object's own list. With true it gets a new list of the
        // columns on the layout, in the same order.
        if (!limitedToFieldsOnLayout) {
            return columns;
        }
        List<ColumnInfo> result = new ArrayList<>(columns.size());
        for (ColumnInfo column : columns) {
            if (column.isPresentOnLayout()) {
                result.add(column);
            }
        }
        return result;
    }

    /**
     * @param exactMatch if false and no name matches exactly, a name that differs only in case
     *                   matches
     */
    public Optional<ColumnInfo> getColumnWithName(@Nullable String name, boolean exactMatch) {
        // A null name never matches, which is how an unset role yields an empty Optional.
        if (name == null) {
            return Optional.empty();
        }
        // An exact match anywhere in the list wins over a case-insensitive match earlier in it.
        // Example: for columns [ID, id], the name id gives the second column even with exactMatch
        // false.
        for (ColumnInfo column : columns) {
            if (name.equals(column.getName())) {
                return Optional.of(column);
            }
        }
        if (!exactMatch) {
            for (ColumnInfo column : columns) {
                if (name.equalsIgnoreCase(column.getName())) {
                    return Optional.of(column);
                }
            }
        }
        return Optional.empty();
    }

    public Optional<ColumnInfo> getPkColumn1() {
        // Roles are resolved exactly, so a stored name that differs in case from every column
        // gives an empty Optional.
        return getColumnWithName(pkColumnName1, true);
    }

    public Optional<ColumnInfo> getPkColumn2() {
        return getColumnWithName(pkColumnName2, true);
    }

    public Optional<ColumnInfo> getModStampColumn() {
        return getColumnWithName(modStampColumnName, true);
    }

    public void setModStampColumn(@Nullable ColumnInfo column) {
        // Stores only the name, so a column that is not in the list makes getModStampColumn return
        // empty; null clears the role.
        this.modStampColumnName = column == null ? null : column.getName();
    }

    public Optional<ColumnInfo> getCreationStampColumn() {
        return getColumnWithName(creationStampColumnName, true);
    }

    public void setCreationStampColumn(@Nullable ColumnInfo column) {
        // Stores only the name, with the same lookup rules as the modification timestamp.
        this.creationStampColumnName = column == null ? null : column.getName();
    }

    public Optional<ColumnInfo> getWriteback() {
        return getColumnWithName(writebackColumnName, true);
    }

    /**
     * Returns this object's own list, so changes made through it change the table description.
     */
    public List<ForeignKeyInfo> getForeignKeys() {
        return foreignKeys;
    }

    @Nullable
    public String getTableSchemaHash() {
        return tableSchemaHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableInfo that = (TableInfo) o;
        // Compares every field, including the schema hash and the dynamic-fields flag.
        return dynamicFields == that.dynamicFields && Objects.equals(tableName, that.tableName)
                && Objects.equals(tableOccurrenceName, that.tableOccurrenceName) && Objects.equals(pkColumnName1, that.pkColumnName1)
                && Objects.equals(pkColumnName2, that.pkColumnName2) && Objects.equals(modStampColumnName, that.modStampColumnName)
                && Objects.equals(creationStampColumnName, that.creationStampColumnName) && Objects.equals(columns, that.columns)
                && Objects.equals(foreignKeys, that.foreignKeys) && Objects.equals(tableSchemaHash, that.tableSchemaHash)
                && Objects.equals(writebackColumnName, that.writebackColumnName);
    }

    @Override
    public int hashCode() {
        // Uses only the table and occurrence names, both of which equals compares, so equal
        // descriptions get equal hashes.
        return Objects.hash(tableName, tableOccurrenceName);
    }

    @Override
    public String toString() {
        return tableName;
    }
}
