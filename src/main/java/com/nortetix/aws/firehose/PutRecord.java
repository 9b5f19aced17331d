/*
 * Builds and sends one Firehose PutRecord call. The constructor fixes the target operation, and
 * the setters fill the JSON body with the stream name and a Record object whose Data field holds
 * base64 text. call() sends with retry, validates the result and maps the JSON reply onto
 * PutRecordResponse.
 */
package com.nortetix.aws.firehose;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PutRecord extends FirehoseRequest<PutRecord>  {
    
    public PutRecord(@NotNull Signer signer) {
        
        super(signer, "Firehose_20150804.PutRecord");
    }
    
    
    /**
     * Expects text that is already base64 encoded, and builds a fresh one-key map around it on
     * every call.
     */
    public PutRecord setRecordPayload(String base64EncodedPayload) {
    
        Map<String, String> jsonDataParam = new HashMap<>();
    
        jsonDataParam.put("Data", base64EncodedPayload);
    
        setJsonParam("Record", jsonDataParam);
    
        return this;
    }
    
    /**
     * Encodes the raw bytes to base64 first, so three input bytes become four characters, then
     * delegates to the String overload.
     */
    public PutRecord setRecordPayload(byte[] payload) {
        
        return setRecordPayload(new String(Base64.getEncoder().encode(payload)));
    }
    
    public PutRecord setDeliveryStreamName(String deliveryStream) {
        
        setJsonParam("DeliveryStreamName", deliveryStream);
        return this;
    }
    
    public PutRecordResponse call() throws IOException {
    
        AwsResult awsResult = sendWithRetry();
        
        awsResult.validate();
        
        return new ObjectMapper().readValue(awsResult.getResponseStream(), PutRecordResponse.class);
        
    }
}
