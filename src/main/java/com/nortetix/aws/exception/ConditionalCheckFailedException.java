/*
 * Turns a SimpleDB reply that reports a failed conditional write into its own exception type.
 * Callers run check on each result; either of the two error codes raises this type. The message is
 * built from the request's Expected.Name and ItemName parameters.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

/**
 * A conditional SimpleDB put or delete was refused because its Expected condition did not hold.
 */
public class ConditionalCheckFailedException extends AWSRuntimeException {

    public ConditionalCheckFailedException(String message, AwsResult awsResult) {
        super(message, awsResult);
    }

    /**
     * SimpleDB reports a value mismatch or an attribute that exists against Exists=false as
     * ConditionalCheckFailed, and a missing attribute against Exists=true as AttributeDoesNotExist;
     * both throw. Any other result returns normally.
     */
    public static void check(AwsResult awsResult, AwsRequest<?> request) throws ConditionalCheckFailedException {
        String errorCode = awsResult.getErrorCode();
        if ("ConditionalCheckFailed".equals(errorCode) || "AttributeDoesNotExist".equals(errorCode)) {
            // The message reads the request's own parameters, so a request that has no
            // Expected.Name parameter shows null in its place.
            throw new ConditionalCheckFailedException("Condition on '" + request.getParam("Expected.Name") + "' failed for item '"
                    + request.getParam("ItemName") + "'", awsResult);
        }
    }
}
