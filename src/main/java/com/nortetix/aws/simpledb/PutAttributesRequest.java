/*
 * Writes attributes of one item in a SimpleDB domain, optionally guarded by a condition on an
 * attribute. Attributes are numbered from 1 in the query parameters. call() sends with retry, lets
 * ConditionalCheckFailedException inspect the result first, and then validates it.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.ConditionalCheckFailedException;

import java.io.IOException;

public class PutAttributesRequest extends SimpleDbRequest {

    private int attributeIndex = 0;

    public PutAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName) {
        super(signer, encrypt);
        setQueryParam("Action", "PutAttributes");
        setQueryParam("DomainName", domain);
        setQueryParam("ItemName", itemName);
    }

    /**
     * A null value is skipped entirely; otherwise the attribute is added and marked Replace=true
     * under the same number, so the new value replaces stored ones.
     */
    public PutAttributesRequest setAttribute(String name, String value) {
        if (value != null) {
            addAttribute(name, value);
            setQueryParam("Attribute." + attributeIndex + ".Replace", "true");
        }
        return this;
    }

    /**
     * Without Replace the value is stored alongside existing ones: addAttribute("color","blue")
     * then addAttribute("color","red") gives Attribute.1 and Attribute.2.
     */
    public PutAttributesRequest addAttribute(String name, String value) {
        if (value != null) {
            attributeIndex++;
            setQueryParam("Attribute." + attributeIndex + ".Name", name);
            setQueryParam("Attribute." + attributeIndex + ".Value", value);
        }
        return this;
    }

    /**
     * value must be non-null because its length is read; with mustExist false, no Exists parameter
     * is set.
     */
    public PutAttributesRequest requireCondition(String name, String value, boolean mustExist) {
        setQueryParam("Expected.Name", name);
        if (value.length() < 100) {
            setQueryParam("Expected.Value", value);
        } else {
            setQueryParam("Expected.Value", value);
        }
        if (mustExist) {
            setQueryParam("Expected.Exists", "true");
        }
        return this;
    }

    /**
     * Expected.Exists=false asks that the write go through only if the named attribute is absent.
     */
    public PutAttributesRequest requireNonExistence(String name) {
        setQueryParam("Expected.Name", name);
        setQueryParam("Expected.Exists", "false");
        return this;
    }

    public void call() throws IOException, ConditionalCheckFailedException {
        AwsResult awsResult = sendWithRetry();
        ConditionalCheckFailedException.check(awsResult, this);
        validate(awsResult);
    }
}
