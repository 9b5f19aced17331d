/*
 * Narrows DatabaseException to a pair of databases already busy with another sync.
 */
package com.nortetix.sync;

/**
 * Another sync is already running between the same databases.
 */
public class DatabasesInUseException extends DatabaseException {
    public DatabasesInUseException(String message) {
        super(message);
    }
}
