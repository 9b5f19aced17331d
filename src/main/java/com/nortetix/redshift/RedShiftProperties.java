/*
 * Extends the custom JDBC properties with an AWS access key, secret key, region code and S3 bucket
 * name, and carries them through JSON and equality. Each step calls the superclass first, so the
 * JDBC part is written, read and compared before the Redshift fields. The constructor ties these
 * properties to a new Redshift type.
 */
package com.nortetix.redshift;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.dbtypes.Redshift;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Properties of a Redshift database: its JDBC connection, and the AWS key, region and S3 bucket
 * through which batches of records are loaded.
 */
public class RedShiftProperties extends CustomJDBCProperties {
    private static final long serialVersionUID = 1L;

    @Nullable
    private String awsAccessKey;
    @Nullable
    private String awsSecretKey;
    @Nullable
    private String awsRegionCode;
    @Nullable
    private String bucketName;

    public RedShiftProperties() {
        super(new Redshift());
    }

    @Nullable
    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    @Nullable
    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    @Nullable
    public String getAwsRegionCode() {
        return awsRegionCode;
    }

    /**
     * @return the S3 bucket in which batches are staged for COPY.
     */
    @Nullable
    public String getBucketName() {
        return bucketName;
    }

    @Override
    public void writeFields(JsonGenerator gen) throws IOException {
        super.writeFields(gen);
        // The fields are written even when null, so every saved configuration has all four keys.
        gen.writeStringField("awsAccessKey", awsAccessKey);
        gen.writeStringField("awsSecretKey", awsSecretKey);
        gen.writeStringField("awsRegionCode", awsRegionCode);
        gen.writeStringField("bucketName", bucketName);
    }

    @Override
    public void readFields(JsonNode node, JsonParser parser) {
        super.readFields(node, parser);
        // Read after super.readFields, in the same order as writeFields, with each field's current
        // value handed to text alongside its key.
        awsAccessKey = text(node, "awsAccessKey", awsAccessKey);
        awsSecretKey = text(node, "awsSecretKey", awsSecretKey);
        awsRegionCode = text(node, "awsRegionCode", awsRegionCode);
        bucketName = text(node, "bucketName", bucketName);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        RedShiftProperties that = (RedShiftProperties) o;
        // Reached only when super.equals holds; the four AWS and bucket fields must then match,
        // with null matching null.
        return Objects.equals(awsAccessKey, that.awsAccessKey) && Objects.equals(awsSecretKey, that.awsSecretKey)
                && Objects.equals(awsRegionCode, that.awsRegionCode) && Objects.equals(bucketName, that.bucketName);
    }

    @Override
    public int hashCode() {
        // Only the JDBC part is hashed. Objects equal here are also equal in super, so their
        // hashes agree, while objects that differ only in the AWS fields share a hash.
        return super.hashCode();
    }
}
