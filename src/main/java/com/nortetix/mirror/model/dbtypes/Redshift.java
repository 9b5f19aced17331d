/*
 * Describes Amazon Redshift as an SQL type with the same flags as MySQL, MSSQL and Oracle. Its
 * properties and server info come from the redshift package. RedShiftProperties passes a new
 * Redshift to its super constructor, so the type and its properties refer to each other.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.redshift.RedShiftProperties;

import org.jetbrains.annotations.Nullable;

/**
 * An Amazon Redshift database, reached over JDBC; batches of records are loaded through S3.
 */
public class Redshift extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Amazon Redshift";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.redshift.RedShiftServerInfo";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.sql;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // No type is passed here; the properties constructor supplies its own Redshift instance,
        // which equals this one because equality goes by class.
        return new RedShiftProperties();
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
        return true;
    }

    @Override
    public boolean isUnderstandsFieldTypes() {
        return true;
    }
}
