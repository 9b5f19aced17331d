/*
 * Narrows DatabaseException to a server that gives no answer at all.
 */
package com.nortetix.sync;

/**
 * Nothing answers at the address of the database server.
 */
public class DatabaseNotRunningException extends DatabaseException {
    public DatabaseNotRunningException(String message) {
        super(message);
    }
}
