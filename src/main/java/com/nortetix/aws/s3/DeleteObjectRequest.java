/*
 * Sends a signed DELETE for one S3 object through the shared AwsRequest machinery. call runs
 * sendWithRetry, which calls _send to build the path-style URL and send the request without a
 * body, and then validates the result so a failed reply throws. The region is read only when _send
 * runs, so setRegion must be called before call.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deletes one S3 object, in path style on the host of the request's region. S3 answers a delete of
 * a missing key with success too. encrypt picks https over http.
 */
public class DeleteObjectRequest extends AwsRequest<DeleteObjectRequest> {
    private final boolean encrypt;
    private final String bucket;
    private final String key;

    public DeleteObjectRequest(@NotNull Signer signer, boolean encrypt, @NotNull String bucket, @NotNull String key) {
        super(signer);
        this.encrypt = encrypt;
        this.bucket = bucket;
        this.key = key;
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        URL url = serviceUrl(encrypt ? "https" : "http", "s3." + getRegion().code + ".amazonaws.com",
                "/" + bucket + "/" + Signer.uriEncode(key, false));
        // The two nulls send no upload file and no content type, because a delete has no body.
        return defaultSend(url, -1, "s3", "DELETE", ResponseStyle.none, ResponseStyle.none, null, null);
    }

    @Override
    public String toString() {
        return "DeleteObjectRequest{bucket='" + bucket + "', key='" + key + "'}";
    }
}
