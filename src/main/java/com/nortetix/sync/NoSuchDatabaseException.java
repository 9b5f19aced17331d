/*
 * Separates a missing database from other DatabaseException failures. It keeps the host and
 * database names for callers, and both also appear in the message.
 */
package com.nortetix.sync;

/**
 * The server is reachable, but it has no database with the requested name.
 */
public class NoSuchDatabaseException extends DatabaseException {
    private final String hostname;
    private final String databaseName;

    public NoSuchDatabaseException(String hostname, String databaseName) {
        super("There is no database named '" + databaseName + "' on " + hostname);
        this.hostname = hostname;
        this.databaseName = databaseName;
    }

    public String getHostname() {
        return hostname;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
