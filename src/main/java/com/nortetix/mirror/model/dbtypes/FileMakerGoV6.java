/*
 * Describes the current FileMaker Pro/Go client type, the second entry offered by DatabaseTypes.
 * Its flags match the old FileMakerGo exactly. It differs in its display name and its properties
 * class, and in naming the V6 server info class, which it shares with FileMakerServerV6.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;

import org.jetbrains.annotations.Nullable;

/**
 * FileMaker Pro/Go clients whose files are copies of a file on FileMaker Server; the clients start
 * the sync. Their tables are those of the hosted file, so their fields are not configured.
 */
public class FileMakerGoV6 extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "FileMaker Pro/Go";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerInfoV6";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        // Same classification as the old client type; both server types use fmServer.
        return DatabaseClassification.fmClient;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // The properties constructor takes no arguments here, whereas FileMakerServerV6 passes a
        // fresh UUID.
        return new FileMakerGoPropertiesV6();
    }

    @Override
    public boolean isConfigureFields() {
        return false;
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
