/*
 * Describes the current FileMaker Server type, first in the list DatabaseTypes offers. Its flags
 * match the old FileMakerServer. It differs in its display name, in naming the V6 server info
 * class, and in how it creates properties.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A file hosted by FileMaker Server, reached over the Data API.
 */
public class FileMakerServerV6 extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "FileMaker Server";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerInfoV6";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.fmServer;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Each call draws a new random UUID, so every properties object created here starts with
        // its own identifier.
        return new FMServerPropertiesV6(UUID.randomUUID());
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
        // False here, but true for the SQL types other than CustomJDBC and for DynamoDB.
        return false;
    }

    @Override
    public boolean isUnderstandsFieldTypes() {
        return true;
    }
}
