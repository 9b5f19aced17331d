package com.nortetix.mirror.config.server;

import com.google.gson.JsonSyntaxException;
import com.nortetix.sync.DatabaseException;

/**
 * An UnterminatedJsonException is thrown when JSON data ended unexpectedly. It keeps
 * the last record that was received.
 */
public class UnterminatedJsonException extends Exception
{
    /**
     * This is set only in the constructor, and getLastRecord returns it as is.
     */
    private String lastRecord;

    public UnterminatedJsonException(String lastRecord, JsonSyntaxException e)
    {
        // No space follows the colon, so the record text starts right after it.
        super("JSON data ended unexpectedly. Last record received:" + lastRecord, e);
        this.lastRecord = lastRecord;
    }

    public String getLastRecord()
    {
        return lastRecord;
    }

    /**
     * This always throws a {@link DatabaseException} with a message explaining the issue.
     */
    public static DatabaseException handleUnterminatedJsonException(
            UnterminatedJsonException e,
            String tableName)
            throws DatabaseException
    {
        // The declared return type lets callers write "throw
        // handleUnterminatedJsonException(...)". The compiler then sees that branch end, even
        // though this method throws and never returns.
        throw new DatabaseException("There is an invalid character in FileMaker on layout " + tableName + ". " +
                "Last text received was [" + e.getLastRecord() + "]. There is an invisible ASCII 0 at the end" +
                " of this text which needs to be fixed. Please find this record, remove the invisible character," +
                " and try the sync again.");
    }

}
