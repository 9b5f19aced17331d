package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One record from a query response: field data, modification id, record id and the raw portal data
 * JSON, all read once in the package-private constructor.
 */
public class QueryData {
    private final FieldData fieldData;
    private final int modId;
    private final int recordId;
    private final JsonNode portalDataJson;

    QueryData(JsonNode node) {
        this.fieldData = new FieldData(node.get("fieldData"));
        // modId and recordId must arrive as JSON strings of digits: textValue is null for a
        // numeric node, and parseInt then throws NumberFormatException.
        this.modId = Integer.parseInt(node.get("modId").textValue());
        this.recordId = Integer.parseInt(node.get("recordId").textValue());
        this.portalDataJson = node.get("portalData");
    }

    public FieldData getFieldData() {
        return this.fieldData;
    }

    public int getModId() {
        return this.modId;
    }

    public int getRecordId() {
        return this.recordId;
    }


    /**
     * Null when the record has no portalData key, since get returns null for a missing key.
     */
    public JsonNode getPortalDataJson() {
        return this.portalDataJson;
    }


    /**
     * Portal data is left out of the text.
     */
    public String toString() {
        return "QueryData{fieldData=" + this.fieldData + ", modId=" + this.modId + ", recordId=" + this.recordId + '}';
    }
}
