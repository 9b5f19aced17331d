/*
 * Carries a validation failure together with the record, field name and offending value it
 * concerns.
 */
package com.nortetix.model;

/**
 * A record holds a value that fails validation, so it cannot be synced until the data is fixed.
 */
public class InvalidDataException extends Exception {
    /**
     * record and value are transient, so a serialized and restored exception has null for both,
     * while fieldName is kept.
     */
    private final transient Object record;
    private final String fieldName;
    private final transient Object value;

    /**
     * @param record    the record that failed validation
     * @param fieldName the field holding the invalid value
     * @param value     the invalid value, or null if the value is missing
     */
    public InvalidDataException(String message, Object record, String fieldName, Object value) {
        super(message);
        this.record = record;
        this.fieldName = fieldName;
        this.value = value;
    }

    public Object getRecord() {
        return record;
    }

    public Object getValue() {
        return value;
    }
}
