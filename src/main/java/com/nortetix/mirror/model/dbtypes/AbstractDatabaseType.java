/*
 * Gives every database type the same identity and default column handling. Two objects are equal
 * exactly when they are of the same class, and the hash and toString follow from the class and its
 * display name. Column lookup is handed to the table info.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.TableInfo;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * What the database types share: they have no state, so all objects of a type are equal; columns
 * are looked up in the table info, and are taken over as they are.
 */
public abstract class AbstractDatabaseType implements IDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public Optional<ColumnInfo> getColumnWithName(TableInfo tableInfo, String name, boolean exactMatch) {
        return tableInfo.getColumnWithName(name, exactMatch);
    }

    @Override
    public Optional<ColumnInfo> convertToDatabaseColumn(@Nullable ColumnInfo column, @Nullable String fallbackName) {
        // By default the column is returned as it is and fallbackName is ignored; a null column
        // gives empty. Oracle overrides this.
        return Optional.ofNullable(column);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
