/*
 * Describes DynamoDB as a NoSQL target that differs from the SQL types on most flags. Fields and
 * tables are dynamic, schema creation is supported, field types are not understood, and the user
 * cannot choose the primary key. Its properties and server info come from the sync.dynamodb
 * package, and the server info is named only as a string.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.sync.dynamodb.DynamoProperties;

import org.jetbrains.annotations.Nullable;

/**
 * Amazon DynamoDB tables. Items have no fixed attributes, tables are created when needed, and the
 * primary key is the key schema of the table.
 */
public class DynamoDB extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "DynamoDB";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.sync.dynamodb.DynamoServerInfo";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.noSql;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        return new DynamoProperties();
    }

    @Override
    public boolean isConfigureFields() {
        return true;
    }

    @Override
    public boolean isDynamicFields() {
        return true;
    }

    @Override
    public boolean isDynamicTables() {
        return true;
    }

    @Override
    public boolean isPrimaryKeySelectable() {
        return false;
    }

    @Override
    public boolean isSchemaCreationSupported() {
        return true;
    }

    @Override
    public boolean isUnderstandsFieldTypes() {
        // Among the types in this package, only DynamoDB answers false here.
        return false;
    }
}
