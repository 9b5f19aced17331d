package com.nortetix.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * Uses the base generator for everything but always quotes column names with backticks in the
 * field creation clause, and the database name in CREATE DATABASE.
 */
public class MySQLSchemaGenerator extends SchemaGenerator {
    @Override
    public void appendFieldCreationClause(StringBuffer buffer, String columnName, String targetTypename, int columnSize, int precision, boolean nullsProhibited, boolean isPrimaryKey, String identifierQuoteString, ResultSet columnMetaData) {
        // MySQL quotes identifiers with backticks, so the passed-in quote string is ignored
        String quoteString = "`";
        super.appendFieldCreationClause(buffer, columnName, targetTypename, columnSize, precision, nullsProhibited, isPrimaryKey, quoteString, columnMetaData);
    }

    /**
     * @return {@code CREATE DATABASE `name`}, with a "`" in the name doubled
     */
    @Override
    public String createDatabaseSql(String databaseName) {
        return "CREATE DATABASE `" + databaseName.replace("`", "``") + "`";
    }

    /**
     * Delegates unchanged to the base generator.
     */
    @Override
    public String createTableSql(DatabaseMetaData metaData, @Nullable String schema, String tableName) throws SQLException {
        return super.createTableSql(metaData, schema, tableName);
    }
}
