/*
 * Adapts database creation to SQL Server by bracket-quoting the name; table creation is inherited
 * unchanged.
 */
package com.nortetix.db;

/**
 * SQL Server quotes names in square brackets.
 */
public class MSSQLSchemaGenerator extends SchemaGenerator {

    /**
     * @return {@code CREATE DATABASE [name]}, with a "]" in the name doubled
     */
    @Override
    public String createDatabaseSql(String databaseName) {
        // For example, a]b becomes [a]]b], so the bracket cannot end the name early.
        return "CREATE DATABASE [" + databaseName.replace("]", "]]") + "]";
    }
}
