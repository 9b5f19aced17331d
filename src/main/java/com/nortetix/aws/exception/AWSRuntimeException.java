/*
 * Defines the unchecked exception the AWS request code throws for a failed call or reply. The
 * constructor that takes a result copies its HTTP status and AWS error code into the fields and
 * builds the message from them. The other constructors set the status to -1 and the code to null.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

import org.jetbrains.annotations.Nullable;

/**
 * An AWS call that failed or a reply that could not be trusted. When built from a result, it
 * carries the HTTP status and the AWS error code of that reply.
 */
public class AWSRuntimeException extends RuntimeException {
    private final int statusCode;
    @Nullable
    private final String errorCode;

    public AWSRuntimeException(String message) {
        super(message);
        this.statusCode = -1;
        this.errorCode = null;
    }

    public AWSRuntimeException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
        this.errorCode = null;
    }

    public AWSRuntimeException(String message, AwsResult awsResult) {
        // Builds a message of the form "<message>: HTTP <status> <code>: <error text>" from the
        // result's status, error code and error message.
        super(message + ": HTTP " + awsResult.getStatusCode() + " " + awsResult.getErrorCode() + ": " + awsResult.getErrorMessage());
        this.statusCode = awsResult.getStatusCode();
        this.errorCode = awsResult.getErrorCode();
    }

    /**
     * -1 when the exception did not come from an HTTP reply.
     */
    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public String getErrorCode() {
        return errorCode;
    }
}
