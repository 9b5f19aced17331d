package com.nortetix.aws.firehose;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.URL;

/**
 * Base class for Firehose JSON calls. The X-Amz-Target header picks the Firehose operation, so a
 * null target is rejected when the request is built.
 */
public abstract class FirehoseRequest<T> extends AwsRequest<T> {
    
    public FirehoseRequest(Signer signer, String xAmzTarget)  {
    
        super(signer);
        if (getSigner() == null) {
            throw new IllegalStateException("There must be a non-null signer object");
        }
    
        if (xAmzTarget == null) {
            throw new IllegalStateException("There must be a non-null xAmzTarget parameter indicating which Firehose function to call");
        }
    
        setRequestProperty("X-Amz-Target", xAmzTarget);
        // us-east-1 unless the caller sets another region; the host below follows it.
        setRegion(Region.usEast1);
    }
    
    
    @Override
    protected AwsResult _send(String nextToken) throws IOException {
        
        // The host uses the signing region, and both the request and the response bodies are
        // handled as JSON.
        final URL endpoint = serviceUrl("https", "firehose." + getRegion().code + ".amazonaws.com", "");
    
        return defaultSend(endpoint,
            -1,
            "firehose",
            null,
            ResponseStyle.json,
            ResponseStyle.json,
            null,
            "application/x-amz-json-1.1");
    }
}
