/*
 * Lists the S3 storage classes an upload can request. PutObjectRequest.setStorageClass sends the
 * chosen constant's code as the header value.
 */
package com.nortetix.aws.s3;

/**
 * S3 storage classes; code is the value of the x-amz-storage-class header.
 */
public enum StorageClass {
    Standard("STANDARD"),
    ReducedRedundancy("REDUCED_REDUNDANCY"),
    StandardInfrequentAccess("STANDARD_IA"),
    OneZoneInfrequentAccess("ONEZONE_IA"),
    IntelligentTiering("INTELLIGENT_TIERING"),
    Glacier("GLACIER"),
    GlacierInstantRetrieval("GLACIER_IR"),
    DeepArchive("DEEP_ARCHIVE");

    public final String code;

    StorageClass(String code) {
        this.code = code;
    }
}
