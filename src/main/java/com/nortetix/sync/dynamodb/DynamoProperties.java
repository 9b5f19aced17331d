/*
 * Holds the connection settings, foreign-key exclusions and capacity limits of a DynamoDB
 * configuration, and checks that the settings are complete before use. writeFields and readFields
 * turn the object into JSON fields and back. readFields keeps the current value of every field the
 * JSON lacks, so an object can be filled in from partial input. getDescription and toString build
 * a readable label from the prefix and region, while equals and hashCode compare configurations by
 * value.
 */
package com.nortetix.sync.dynamodb;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.dbtypes.DynamoDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties of the DynamoDB tables of an AWS account: the key, the region and the prefix of the
 * table names. Without an access key, the default AWS credentials are used. The capacity limits
 * of the account are filled in when the configuration is validated.
 */
public class DynamoProperties implements DatabaseProperties {
    private static final long serialVersionUID = 1L;
    /**
     * One shared type instance: getName, getType and the class name written by writeFields all
     * come from it.
     */
    private static final IDatabaseType databaseType = new DynamoDB();

    @Nullable
    private String awsAccessKey;
    @Nullable
    private String awsSecretKey;
    @Nullable
    private String awsRegionCode;
    /**
     * Put in front of every table name; may be null.
     */
    @Nullable
    private String tablePrefix;
    /**
     * Foreign keys that are not to be detected, as "table.column".
     */
    private List<String> foreignKeyExclusions = new ArrayList<>();
    /**
     * The four capacity limits start at 0, are only changed through their setters or readFields,
     * and are written as plain numbers.
     */
    private int maxTableWrite;
    private int maxTableRead;
    private int maxAccountWrite;
    private int maxAccountRead;

    @Override
    public String getName() {
        return databaseType.getName();
    }

    @Override
    public String getDescription() {
        // With prefix "shop_" and region "eu-west-1" the result is "Tables shop_* on DynamoDB in
        // eu-west-1"; with no prefix and a null region it is just "DynamoDB". Only a null region
        // is left out, so an empty region still appends " in ".
        return (tablePrefix == null || tablePrefix.isEmpty() ? "" : "Tables " + tablePrefix + "* on ") + "DynamoDB"
                + (awsRegionCode == null ? "" : " in " + awsRegionCode);
    }

    /**
     * @throws FeedbackException if the region is not set, or only one half of the key is
     */
    @Override
    public void validate() throws FeedbackException {
        if (awsRegionCode == null || awsRegionCode.isEmpty()) {
            throw new FeedbackException("Enter the AWS region of the DynamoDB tables.");
        }
        // Each side is true when that half of the key is blank, so the check fails when exactly
        // one is blank: an access key with an empty secret gives true != false and throws, while
        // both blank or both set pass.
        if ((awsAccessKey == null || awsAccessKey.isEmpty()) != (awsSecretKey == null || awsSecretKey.isEmpty())) {
            throw new FeedbackException("Enter both the AWS access key and the secret key, or neither to use the default AWS credentials.");
        }
    }

    @NotNull
    @Override
    public IDatabaseType getType() {
        return databaseType;
    }

    @Nullable
    @Override
    public UUID getUniqueId() {
        return null;
    }

    /**
     * @return null; the database finds the account of its tables itself.
     */
    @Nullable
    @Override
    public String getSyncStoreIdentifier() {
        return null;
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

    @Nullable
    public String getTablePrefix() {
        return tablePrefix;
    }

    /**
     * Returns the live list, so changes made by the caller show up in writeFields and equals;
     * readFields may later replace it with a new list.
     */
    public List<String> getForeignKeyExclusions() {
        return foreignKeyExclusions;
    }

    public void setMaxTableWrite(int maxTableWrite) {
        this.maxTableWrite = maxTableWrite;
    }

    public void setMaxTableRead(int maxTableRead) {
        this.maxTableRead = maxTableRead;
    }

    public void setMaxAccountWrite(int maxAccountWrite) {
        this.maxAccountWrite = maxAccountWrite;
    }

    public void setMaxAccountRead(int maxAccountRead) {
        this.maxAccountRead = maxAccountRead;
    }

    @Override
    public void writeFields(JsonGenerator gen) throws IOException {
        // This class name is only written; readFields never reads it back.
        gen.writeStringField("type2ClassName", databaseType.getClass().getName());
        // Null strings are written as JSON null, which text() turns back into null when the fields
        // are read.
        gen.writeStringField("awsAccessKey", awsAccessKey);
        gen.writeStringField("awsSecretKey", awsSecretKey);
        gen.writeStringField("awsRegionCode", awsRegionCode);
        gen.writeStringField("tablePrefix", tablePrefix);
        gen.writeArrayFieldStart("foreignKeyExclusions");
        for (String each : foreignKeyExclusions) {
            gen.writeString(each);
        }
        gen.writeEndArray();
        gen.writeNumberField("maxTableWrite", maxTableWrite);
        gen.writeNumberField("maxTableRead", maxTableRead);
        gen.writeNumberField("maxAccountWrite", maxAccountWrite);
        gen.writeNumberField("maxAccountRead", maxAccountRead);
    }

    @Override
    public void readFields(JsonNode node, JsonParser parser) {
        // A field missing from the JSON keeps its current value, so partial input only overrides
        // the fields it carries.
        awsAccessKey = text(node, "awsAccessKey", awsAccessKey);
        awsSecretKey = text(node, "awsSecretKey", awsSecretKey);
        awsRegionCode = text(node, "awsRegionCode", awsRegionCode);
        tablePrefix = text(node, "tablePrefix", tablePrefix);
        if (node.has("foreignKeyExclusions")) {
            // The list is replaced as a whole rather than appended to, so a list obtained earlier
            // from the getter is left unchanged.
            foreignKeyExclusions = new ArrayList<>();
            for (JsonNode each : node.get("foreignKeyExclusions")) {
                foreignKeyExclusions.add(each.asText());
            }
        }
        // path() yields a missing node for an absent field, and asInt then returns the given
        // default, which is the current value.
        maxTableWrite = node.path("maxTableWrite").asInt(maxTableWrite);
        maxTableRead = node.path("maxTableRead").asInt(maxTableRead);
        maxAccountWrite = node.path("maxAccountWrite").asInt(maxAccountWrite);
        maxAccountRead = node.path("maxAccountRead").asInt(maxAccountRead);
    }

    @Nullable
    private static String text(JsonNode node, String field, @Nullable String currentValue) {
        // Three cases: an absent field keeps currentValue, an explicit JSON null gives null, and
        // anything else gives its text, so a number 5 becomes "5".
        if (!node.has(field)) {
            return currentValue;
        }
        return node.get(field).isNull() ? null : node.get(field).asText();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DynamoProperties that = (DynamoProperties) o;
        // The exclusion lists must match in the same order, because List.equals compares element
        // by element.
        return maxTableWrite == that.maxTableWrite && maxTableRead == that.maxTableRead && maxAccountWrite == that.maxAccountWrite
                && maxAccountRead == that.maxAccountRead && Objects.equals(awsAccessKey, that.awsAccessKey)
                && Objects.equals(awsSecretKey, that.awsSecretKey) && Objects.equals(awsRegionCode, that.awsRegionCode)
                && Objects.equals(tablePrefix, that.tablePrefix) && Objects.equals(foreignKeyExclusions, that.foreignKeyExclusions);
    }

    @Override
    public int hashCode() {
        // Only three of the fields compared by equals are hashed, which still gives equal objects
        // equal hashes; objects that differ only in the limits, secret key or exclusions share a
        // hash.
        return Objects.hash(awsAccessKey, awsRegionCode, tablePrefix);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
