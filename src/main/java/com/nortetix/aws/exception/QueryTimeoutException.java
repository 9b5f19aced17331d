/*
 * Turns a SimpleDB reply whose error code is RequestTimeout into a QueryTimeoutException carrying
 * the reply's status and code. check returns normally for any other result.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

/**
 * A SimpleDB Select ran past the service's time limit (error code RequestTimeout).
 */
public class QueryTimeoutException extends AWSRuntimeException {

    public QueryTimeoutException(String message, AwsResult awsResult) {
        super(message, awsResult);
    }

    public static void check(AwsResult awsResult) throws QueryTimeoutException {
        if ("RequestTimeout".equals(awsResult.getErrorCode())) {
            throw new QueryTimeoutException("SimpleDB query timed out", awsResult);
        }
    }
}
