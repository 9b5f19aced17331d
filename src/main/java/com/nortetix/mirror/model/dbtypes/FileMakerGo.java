/*
 * Describes the pre-version-6 FileMaker Pro/Go client type, which DatabaseTypes still resolves by
 * name but does not offer for new configurations. It is classed as an FM client with fixed,
 * unconfigured fields and tables and a selectable primary key. It shares its server info class
 * name with the old FileMakerServer type, not with the V6 one.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FileMakerGoProperties;

import org.jetbrains.annotations.Nullable;

/**
 * FileMaker Pro/Go clients in configurations before version 6. Such configurations are converted to
 * {@link FileMakerGoV6} when they are edited.
 */
public class FileMakerGo extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "FileMaker Pro/Go (before version 6)";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerInfo";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.fmClient;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        return new FileMakerGoProperties();
    }

    @Override
    public boolean isConfigureFields() {
        // False, as for FileMakerGoV6; the server types answer true.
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
