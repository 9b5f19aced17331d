/*
 * Reads one databaseVisibility flag from a JSON settings object and exposes it read-only.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

public class DatabaseFilteringSettings
{
    private final boolean databaseVisibility;

    public DatabaseFilteringSettings(JsonNode input)
    {
        // asBoolean() without a default gives false when the key is missing or not convertible.
        this.databaseVisibility = input.at("/databaseVisibility").asBoolean();
    }

    public boolean isDatabaseVisibility()
    {
        return databaseVisibility;
    }

    @Override
    public String toString()
    {
        return "DatabaseFilteringSettings{" +
            "databaseVisibility=" + databaseVisibility +
            '}';
    }
}
