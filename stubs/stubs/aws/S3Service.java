/*
 * Only object PUT and DELETE in path style are served; GET, HEAD, listing and bucket calls, which
 * S3 supports, get NotImplemented or MethodNotAllowed.
 */
package stubs.aws;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stubs.aws.AwsStandIn.AwsError;
import stubs.aws.AwsStandIn.Call;
import stubs.aws.AwsStandIn.Reply;

/**
 * Part of the stand-in for AWS (see {@link AwsStandIn}): S3 in path style (/bucket/key). PUT stores
 * an object with its content type and storage class, DELETE removes it (and succeeds for a missing
 * key, as S3 does). Buckets are made with {@link #createBucket}.
 */
class S3Service {
    private static final Set<String> STORAGE_CLASSES =
            Set.of("STANDARD", "REDUCED_REDUNDANCY", "STANDARD_IA", "ONEZONE_IA", "INTELLIGENT_TIERING", "GLACIER", "GLACIER_IR", "DEEP_ARCHIVE");

    private record StoredObject(byte[] data, String contentType, String storageClass) {
    }

    private final Map<String, Map<String, StoredObject>> buckets = new TreeMap<>();

    synchronized void createBucket(String name) {
        buckets.putIfAbsent(name, new TreeMap<>());
    }

    synchronized byte[] getObject(String bucket, String key) {
        StoredObject object = buckets.getOrDefault(bucket, Map.of()).get(key);
        return object == null ? null : object.data();
    }

    synchronized String getStorageClass(String bucket, String key) {
        StoredObject object = buckets.getOrDefault(bucket, Map.of()).get(key);
        return object == null ? null : object.storageClass();
    }

    synchronized Reply handle(Call call) {
        // the path arrives decoded: /bucket/key, where the key may hold further slashes
        int slash = call.path.indexOf('/', 1);
        if (slash < 0 || slash == call.path.length() - 1) {
            throw new AwsError(501, "NotImplemented", "This stand-in offers object PUT and DELETE only");
        }
        String bucketName = call.path.substring(1, slash);
        String key = call.path.substring(slash + 1);
        Map<String, StoredObject> bucket = buckets.get(bucketName);
        if (bucket == null) throw new AwsError(404, "NoSuchBucket", "The specified bucket does not exist");

        switch (call.method) {
            case "PUT" -> {
                String storageClass = call.header("x-amz-storage-class");
                if (storageClass == null) storageClass = "STANDARD";
                if (!STORAGE_CLASSES.contains(storageClass)) {
                    throw new AwsError(400, "InvalidStorageClass", "The storage class you specified is not valid");
                }
                String contentType = call.header("Content-Type");
                // User metadata headers and Content-MD5 are ignored, whereas S3 stores
                // x-amz-meta-* values and rejects a body whose MD5 does not match.
                bucket.put(key, new StoredObject(call.body, contentType == null ? "binary/octet-stream" : contentType, storageClass));
                String etag = "\"" + AwsStandIn.hex(AwsStandIn.digest("MD5", call.body)) + "\"";
                return new Reply(200, "application/xml", new byte[0], Map.of("ETag", etag));
            }
            case "DELETE" -> {
                bucket.remove(key);
                return new Reply(204, "application/xml", new byte[0], Map.of());
            }
            default -> throw new AwsError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }
}
