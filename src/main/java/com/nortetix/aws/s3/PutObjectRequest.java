/*
 * Uploads a local file as one S3 object. call runs sendWithRetry, whose _send builds the
 * path-style URL and hands the file and content type to defaultSend as the PUT body; call then
 * validates the reply so a failed upload throws. Optional headers such as the storage class are
 * set on the request before call. The region is read only when _send runs.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uploads a file as one S3 object with a single PUT, in path style on the host of the request's
 * region. encrypt picks https over http.
 */
public class PutObjectRequest extends AwsRequest<PutObjectRequest> {
    private final boolean encrypt;
    private final String bucket;
    private final String key;
    private final File file;
    @Nullable
    private final String contentType;

    /**
     * @param contentType the object's Content-Type, or null for binary/octet-stream
     */
    public PutObjectRequest(@NotNull Signer signer, boolean encrypt, @NotNull String bucket, @NotNull String key, @NotNull File file,
                            @Nullable String contentType) {
        super(signer);
        this.encrypt = encrypt;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
        this.contentType = contentType;
    }

    /**
     * Adds the x-amz-storage-class header with the constant's code, so StorageClass.Glacier sends
     * GLACIER. The request is returned so that further settings can be chained before call.
     */
    public PutObjectRequest setStorageClass(StorageClass storageClass) {
        return setRequestProperty("x-amz-storage-class", storageClass.code);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        URL url = serviceUrl(encrypt ? "https" : "http", "s3." + getRegion().code + ".amazonaws.com",
                "/" + bucket + "/" + Signer.uriEncode(key, false));
        return defaultSend(url, -1, "s3", "PUT", ResponseStyle.none, ResponseStyle.none, file, contentType);
    }

    @Override
    public String toString() {
        // Shows the bucket, key and file only; the content type and any request headers are left
        // out.
        return "PutObjectRequest{bucket='" + bucket + "', key='" + key + "', file=" + file + '}';
    }
}
