/*
 * Data API settings parsed from a JSON node.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.Nullable;

public class DataApiSettings {
    public final boolean enabled;
    public final @Nullable Long fmdapiBandwidthOut;

    @Override
    public String toString() {
        return String.format("enabled: %s", enabled ? "true" : "false") + "\n"
                + String.format("fmdapiBandwidthOut: %s", fmdapiBandwidthOut);
    }

    public DataApiSettings(JsonNode node) {
        // A missing enabled key makes get return null and throws, and a non-boolean value reads as
        // false.
        enabled = node.get("enabled").booleanValue();
        JsonNode item = node.get("fmdapiBandwidthOut");
        // Only an absent key gives null; an explicit JSON null reads as 0.
        if (item == null) {
            fmdapiBandwidthOut = null;
        } else {
            fmdapiBandwidthOut = item.longValue();
        }
    }
}
