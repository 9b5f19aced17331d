/*
 * Wraps one JSON entry from the Admin API and keeps only its additionalDatabaseFolderPath text.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

public class AdditionalDatabaseFolder {
    private final String additionalDatabaseFolderPath;

    public AdditionalDatabaseFolder(JsonNode node) {
        // If the field is absent, at() returns a missing node, so this yields empty text instead
        // of throwing.
        additionalDatabaseFolderPath = node.at("/additionalDatabaseFolderPath").asText();
    }

    public String getAdditionalDatabaseFolderPath() {
        return additionalDatabaseFolderPath;
    }

    @Override
    public String toString() {
        return "AdditionalDatabaseFolder{" +
                "additionalDatabaseFolderPath='" + additionalDatabaseFolderPath + '\'' +
                '}';
    }
}
