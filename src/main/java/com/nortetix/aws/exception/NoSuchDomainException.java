/*
 * Maps a SimpleDB reply with the NoSuchDomain error code to its own exception type, whose message
 * names the request's DomainName parameter. check returns normally for every other code, including
 * on success.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

/**
 * SimpleDB answered that the domain named in the request does not exist.
 */
public class NoSuchDomainException extends AWSRuntimeException {

    public NoSuchDomainException(String message, AwsResult awsResult) {
        super(message, awsResult);
    }

    /**
     * Throws when the result carries the NoSuchDomain error code; otherwise returns normally.
     */
    public static void check(AwsResult awsResult, AwsRequest<?> request) throws NoSuchDomainException {
        if ("NoSuchDomain".equals(awsResult.getErrorCode())) {
            throw new NoSuchDomainException("No such SimpleDB domain '" + request.getParam("DomainName") + "'", awsResult);
        }
    }
}
