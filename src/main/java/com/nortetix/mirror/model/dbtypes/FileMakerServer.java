/*
 * Describes the pre-version-6 FileMaker Server type, kept for old configurations. DatabaseTypes
 * resolves it by class name, by the old name "FileMaker_Server" or by its display name, but all()
 * leaves it out. Fields are configured and typed, tables and fields are fixed, and it names the
 * same server info class as the old client type.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;

import org.jetbrains.annotations.Nullable;

/**
 * FileMaker Server in configurations before version 6, reached over JDBC or over HTTP. Such
 * configurations are converted to {@link FileMakerServerV6} when they are edited.
 */
public class FileMakerServer extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "FileMaker Server (before version 6)";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerInfo";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.fmServer;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Uses FMServerProperties with no arguments, unlike the V6 type, which passes a new UUID.
        return new FMServerProperties();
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
