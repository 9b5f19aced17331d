/*
 * Database exception for a database type whose JDBC driver is absent, with or without the
 * underlying cause.
 */
package com.nortetix.mirror.model;

import com.nortetix.sync.DatabaseException;

/**
 * The JDBC driver for a database type is not installed.
 */
public class MissingDriverException extends DatabaseException {
    public MissingDriverException(String message) {
        super(message);
    }

    public MissingDriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
