/*
 * Deletes attributes of one item in a SimpleDB domain, optionally only when a stated condition on
 * an attribute holds. The builder methods add numbered query parameters, and call() sends the
 * request and checks for a failed condition before the generic validation.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.ConditionalCheckFailedException;

import java.io.IOException;

public class DeleteAttributesRequest extends SimpleDbRequest {

    /**
     * Numbering starts at 0 here, so the first deleteAttribute writes Attribute.0.Name.
     */
    private int attributeIndex = 0;

    public DeleteAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName) {
        super(signer, encrypt);
        setQueryParam("Action", "DeleteAttributes");
        setQueryParam("DomainName", domain);
        setQueryParam("ItemName", itemName);
    }

    public DeleteAttributesRequest deleteAttribute(String name, String value) {
        setQueryParam("Attribute." + attributeIndex + ".Name", name);
        setQueryParam("Attribute." + attributeIndex + ".Value", value);
        attributeIndex++;
        return this;
    }

    public DeleteAttributesRequest deleteAttribute(String name) {
        setQueryParam("Attribute." + attributeIndex + ".Name", name);
        attributeIndex++;
        return this;
    }

    /**
     * value must be non-null because its length is read: a 99-character value goes in the query
     * string, while one of 100 or more goes as a POST parameter. With mustExist false, no Exists
     * parameter is set.
     */
    public DeleteAttributesRequest requireCondition(String name, String value, boolean mustExist) {
        setQueryParam("Expected.Name", name);
        if (value.length() < 100) {
            setQueryParam("Expected.Value", value);
        } else {
            setPostParam("Expected.Value", value);
        }
        if (mustExist) {
            setQueryParam("Expected.Exists", "true");
        }
        return this;
    }

    public DeleteAttributesRequest requireNonExistence(String name) {
        setQueryParam("Expected.Name", name);
        setQueryParam("Expected.Exists", "false");
        return this;
    }

    public void call() throws IOException, ConditionalCheckFailedException {
        AwsResult awsResult = sendWithRetry();
        // Runs before validate, so a failed condition can raise its own exception type.
        ConditionalCheckFailedException.check(awsResult, this);
        validate(awsResult);
    }
}
