/*
 * Read-only view over server metadata JSON: each getter reads one top-level key by JSON Pointer,
 * and isVersionAtLeast compares the dotted ServerVersion segment by segment.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

public class MetadataResponse
        extends MetadataRequest {
    private final JsonNode jsonNode;

    public MetadataResponse(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }


    public String getServerVersion() {
        // For an absent key, at() returns a missing node rather than null, so asText gives "" and
        // asInt gives 0 instead of throwing.
        return jsonNode.at("/ServerVersion").asText();
    }


    public String getServerName() {
        return jsonNode.at("/ServerName").asText();
    }


    public String getServerID() {
        return jsonNode.at("/ServerID").asText();
    }


    public String getServerIPAddress() {
        return jsonNode.at("/ServerIPAddress").asText();
    }


    public String getTimezone() {
        return jsonNode.at("/Timezone").asText();
    }


    public int getOffset() {
        return jsonNode.at("/Offset").asInt();
    }


    /**
     * Example: "19.6.2" against (19, 5) returns true at the second segment since 6 > 5. Against
     * (19, 6) both segments tie, and the loop ends returning true, so equal counts as at least.
     * Extra actual segments are ignored.
     */
    public boolean isVersionAtLeast(int... requiredVersionSegments) {
        String[] actualSegments = getServerVersion().split("\\.");
        for (int n = 0; n < requiredVersionSegments.length; n++) {
            int actualVersionSegment = Integer.parseInt(actualSegments[n]);
            if (actualVersionSegment > requiredVersionSegments[n]) return true;
            if (actualVersionSegment < requiredVersionSegments[n]) return false;
        }
        return true;
    }
}
