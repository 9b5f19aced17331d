/*
 * Read-only view of the server's folder settings, parsed once from a JSON node by the constructor;
 * the getters only return the stored values.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

public class CurrentFolderSettings {
    private final String defaultDatabaseFolder;
    private final String secureDatabaseFolder;
    private final boolean additionalDatabaseFolderEnabled;
    private final boolean additionalRemoteContainerFolderEnabled;
    private final String backupPath;
    private final boolean progressiveBackupsEnabled;
    private final String progressiveBackupFolder;

    /**
     * Paths missing from the node give empty strings and false flags, since at() yields a missing
     * node whose text is empty.
     */
    public CurrentFolderSettings(JsonNode json) {
        defaultDatabaseFolder = json.at("/defaultDatabaseFolder").asText();
        secureDatabaseFolder = json.at("/secureDatabaseFolder").asText();
        backupPath = json.at("/backupPath").asText();
        // These settings arrive as arrays whose first element is the text enabled when switched
        // on; any other text, or no element, gives false.
        additionalDatabaseFolderEnabled = "enabled".equals(json.at("/additionalDatabaseFolder/0").asText());
        additionalRemoteContainerFolderEnabled = "enabled".equals(json.at("/additionalRemoteContainerFolder/0").asText());
        // The progressive backup array holds the state at index 0 and the folder at index 1, so
        // ["enabled", "/backups/"] gives true and /backups/.
        JsonNode progressiveBackupNode = json.at("/progressiveBackupFolder");
        progressiveBackupsEnabled = "enabled".equals(progressiveBackupNode.at("/0").asText());
        progressiveBackupFolder = progressiveBackupNode.at("/1").asText();
    }

    public String getDefaultDatabaseFolder() {
        return defaultDatabaseFolder;
    }

    public String getSecureDatabaseFolder() {
        return secureDatabaseFolder;
    }

    public boolean isAdditionalDatabaseFolderEnabled() {
        return additionalDatabaseFolderEnabled;
    }

    public boolean isAdditionalRemoteContainerFolderEnabled() {
        return additionalRemoteContainerFolderEnabled;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public boolean isProgressiveBackupsEnabled() {
        return progressiveBackupsEnabled;
    }

    public String getProgressiveBackupFolder() {
        return progressiveBackupFolder;
    }

    @Override
    public String toString() {
        return "CurrentFolderSettings{" +
                "defaultDatabaseFolder='" + defaultDatabaseFolder + '\'' +
                '}';
    }
}
