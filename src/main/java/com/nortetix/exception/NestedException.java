/*
 * Wraps a cause in an unchecked exception so it can be rethrown where a checked one cannot.
 */
package com.nortetix.exception;

/**
 * Unchecked carrier for a checked exception that has to cross code which cannot declare it. The carried exception
 * is the cause.
 */
public class NestedException extends RuntimeException {

    public NestedException(Throwable cause) {
        // The message is the cause's toString, giving its class and message; a null cause throws
        // NullPointerException here.
        super(cause.toString(), cause);
    }

    public NestedException(String message, Throwable cause) {
        super(message, cause);
    }
}
