/*
 * Immutable holder for the PutRecord reply, which Jackson fills through the annotated constructor
 * by mapping the JSON keys RecordId and Encrypted onto the two fields.
 */
package com.nortetix.aws.firehose;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PutRecordResponse {
    
    private final String recordId;
    private final boolean encrypted;
    
    /**
     * Jackson calls this constructor with the values of the two named JSON keys.
     */
    @JsonCreator
    public PutRecordResponse(@JsonProperty("RecordId") String recordId, @JsonProperty("Encrypted") boolean encrypted) {
        this.recordId = recordId;
        this.encrypted = encrypted;
    }
    
    public String getRecordId() {
        return recordId;
    }
    
    public boolean isEncrypted() {
        return encrypted;
    }
    
    @Override
    public String toString() {
        return "PutRecordResponse{" +
                "recordId='" + recordId + '\'' +
                ", encrypted=" + encrypted +
                '}';
    }
}
