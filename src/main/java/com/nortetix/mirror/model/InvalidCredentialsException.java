/*
 * Signals a rejected username or password as a DatabaseException, keeping the underlying cause so
 * that callers can tell it apart from other database failures.
 */
package com.nortetix.mirror.model;

import com.nortetix.sync.DatabaseException;

/**
 * A database refused the username or password of the configuration.
 */
public class InvalidCredentialsException extends DatabaseException {
    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
