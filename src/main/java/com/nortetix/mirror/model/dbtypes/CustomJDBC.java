/*
 * Describes a database reached through a configured JDBC driver as an SQL type. Its fields are
 * configured by the user and have known types, its tables and fields are fixed, and its primary
 * key can be chosen. The program does not create schemas in it, and its server info class is given
 * only by name, as a string.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;

import org.jetbrains.annotations.Nullable;

/**
 * A database reached through a JDBC driver and URL given in the configuration.
 */
public class CustomJDBC extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Custom JDBC";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.CustomJDBCServerInfo";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.sql;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Unlike MySQL, MSSQL and Oracle, this type creates its properties without passing itself
        // in.
        return new CustomJDBCProperties();
    }

    @Override
    public boolean isConfigureFields() {
        return true;
    }

    @Override
    public boolean isDynamicFields() {
        return false;
    }

    @Override
    public boolean isDynamicTables() {
        return false;
    }

    @Override
    public boolean isPrimaryKeySelectable() {
        return true;
    }

    @Override
    public boolean isSchemaCreationSupported() {
        return false;
    }

    @Override
    public boolean isUnderstandsFieldTypes() {
        return true;
    }
}
