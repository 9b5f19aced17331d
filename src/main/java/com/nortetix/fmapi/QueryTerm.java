package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * One find criterion: a field name, a value, and whether matching records are omitted. addTo
 * merges it into an existing query object, while asJSON builds a standalone object. Both strings
 * must be non-null, or the constructor throws IllegalArgumentException.
 */
public class QueryTerm {
    private final String fieldName;

    private final String fieldValue;
    private final boolean omit;

    public QueryTerm(String fieldName, String fieldValue, boolean omit) {
        if (fieldName == null) {
            throw new IllegalArgumentException("Query term created with null fieldName");
        }
        if (fieldValue == null) {
            throw new IllegalArgumentException("Query term for field '" + fieldName + "' has a null value");
        }

        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.omit = omit;
    }

    public QueryTerm(String fieldName, String fieldValue) {
        this(fieldName, fieldValue, false);
    }

    public JsonNode asJSON() {
        ObjectNode objectNode = DataAPIUtils.objectMapper.createObjectNode();

        // put returns the same node, so termNode is objectNode and the result holds both the field
        // and an omit key. Example: ("Name", "Smith", false) gives
        // {"Name":"Smith","omit":"false"}.
        ObjectNode termNode = objectNode.put(this.fieldName, this.fieldValue);
        termNode.put("omit", String.valueOf(this.omit));


        return termNode;
    }

    /**
     * Unlike asJSON, omit is written only when true, as the string "true"; a field name already in
     * the query object is overwritten.
     */
    void addTo(ObjectNode query) {
        query.put(this.fieldName, this.fieldValue);
        if (this.omit) query.put("omit", "true");
    }
}
