/*
 * A checked exception that keeps the missing table's name beside its message, so a caller can
 * report that table by name.
 */
package com.nortetix.mirror.config;

/**
 * A database has no table (or layout) with the requested name.
 */
public class NoSuchTableException extends Exception {
    private final String tableName;

    public NoSuchTableException(String message, String tableName) {
        super(message);
        this.tableName = tableName;
    }

    /**
     * @return the name of the table that could not be found.
     */
    public String getTableName() {
        return tableName;
    }
}
