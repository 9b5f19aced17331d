/*
 * Describes Microsoft SQL Server as an SQL type with the same flags as MySQL and Oracle. Fields
 * are configured and typed, tables are fixed, the primary key is selectable and schema creation is
 * supported. Its properties are the shared SqlProperties, built with this type passed in.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.SqlProperties;

import org.jetbrains.annotations.Nullable;

/**
 * A Microsoft SQL Server database.
 */
public class MSSQL extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Microsoft SQL Server";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.MSSQLServerInfo";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.sql;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        return new SqlProperties(this);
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
        // True here, while CustomJDBC, which otherwise answers every flag the same way, says
        // false.
        return true;
    }

    @Override
    public boolean isUnderstandsFieldTypes() {
        return true;
    }
}
