/*
 * Describes one relationship as a column name and the name of the table whose key that column
 * holds. validate rejects a missing or empty column or table with a message for the user;
 * MirrorConfig calls it when checking tables, and builds new instances when it translates a key to
 * the paired side. Equality and hashing use both names.
 */
package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;

import java.io.Serializable;
import java.util.Objects;

/**
 * A relationship: the column of a table that holds the primary key of a record in another table
 * of the same database.
 */
public class ForeignKeyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not final, so that the no-argument constructor can leave both fields for the JSON reader.
     */
    private String fromColumn;
    private String toTable;

    /**
     * @param fromColumn the column that holds the key
     * @param toTable    the table whose primary key it holds
     */
    public ForeignKeyInfo(String fromColumn, String toTable) {
        this.fromColumn = fromColumn;
        this.toTable = toTable;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private ForeignKeyInfo() {
    }

    public String getFromColumn() {
        return fromColumn;
    }

    public String getToTable() {
        return toTable;
    }

    /**
     * @throws FeedbackException if the column or the related table is not set
     */
    public void validate() throws FeedbackException {
        // The column is checked first, so when both are missing the message shows the table as
        // null.
        if (fromColumn == null || fromColumn.isEmpty()) {
            throw new FeedbackException("The relationship to '" + toTable + "' has no foreign key column.");
        }
        if (toTable == null || toTable.isEmpty()) {
            throw new FeedbackException("The foreign key column '" + fromColumn + "' is not related to any table.");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ForeignKeyInfo that = (ForeignKeyInfo) o;
        return Objects.equals(fromColumn, that.fromColumn) && Objects.equals(toTable, that.toTable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromColumn, toTable);
    }

    @Override
    public String toString() {
        // For example, customer_id -> Customers.
        return fromColumn + " -> " + toTable;
    }
}
