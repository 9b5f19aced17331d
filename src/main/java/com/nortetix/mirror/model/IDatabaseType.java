/*
 * Describes a kind of database through stateless answers: its display name, its classification,
 * the server class to load, a factory for empty properties, and flags about schema, columns and
 * keys. Callers consult the flags to decide what the user configures and what the server may
 * create. The two column methods find a column by name and fit columns from another database into
 * this one.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of database that can be a hub or spoke: what it can do, the properties that connect to
 * it, and the ServerInfo class the server uses for it. Types have no state; two types are equal
 * when they are of the same class. The types are in {@link com.nortetix.mirror.model.dbtypes}.
 */
public interface IDatabaseType extends Serializable {

    /**
     * @return the name shown to the user.
     */
    String getName();

    /**
     * @return the name of the ServerInfo class that DatabaseFactory loads for this type, or null
     * if the server cannot connect to this type (types of old configurations only).
     */
    @Nullable
    String getServerInfoClassName();

    /**
     * MirrorConfig reads this to classify hub and spokes; for example, an fmClient spoke makes it
     * report a client-to-server sync.
     */
    DatabaseClassification getDatabaseClassification();

    /**
     * @return new, empty connection properties of this type.
     */
    DatabaseProperties createDatabaseProperties();

    /**
     * @return whether the primary key, timestamp and data columns of its tables are configured.
     */
    boolean isConfigureFields();

    /**
     * @return whether columns are created as records are written, so a table has no fixed set of
     * columns.
     */
    boolean isDynamicFields();

    /**
     * @return whether tables are created as they are needed.
     */
    boolean isDynamicTables();

    /**
     * @return whether the user picks the primary key; if not, it comes from the table itself.
     */
    boolean isPrimaryKeySelectable();

    /**
     * @return whether the server can create tables in such a database.
     */
    boolean isSchemaCreationSupported();

    /**
     * @return whether the database reports field types that tell which columns can be keys.
     */
    boolean isUnderstandsFieldTypes();

    /**
     * @param exactMatch whether the name must match exactly; if not, a column whose name differs
     *                   only in case also matches
     */
    Optional<ColumnInfo> getColumnWithName(TableInfo tableInfo, String name, boolean exactMatch);

    /**
     * Makes a column of another database fit this type. The column may be changed in place, so
     * callers pass a copy if they keep the original.
     *
     * @param column       the column, or null
     * @param fallbackName the name to give the column when its own name cannot be used in this
     *                     type of database, or null to keep the name
     * @return the converted column, or empty if column is null
     */
    Optional<ColumnInfo> convertToDatabaseColumn(@Nullable ColumnInfo column, @Nullable String fallbackName);
}
