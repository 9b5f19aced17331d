/*
 * An API error for a database name the server does not host, with a message that tells the user
 * what to check.
 */
package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class DatabaseMissingException extends DataAPIException
{
    public DatabaseMissingException(String databaseName, int httpErrorCode, int filemakerErrorCode, URL url, @Nullable Throwable cause)
    {
        // The database name is put into the message text. The HTTP code, FileMaker code, URL and
        // optional cause go to DataAPIException unchanged.
        super("""
      There is no database hosted named '%s'. Check that the file exists, and that fmrest extended privilege is enabled""".formatted(
        databaseName), httpErrorCode, filemakerErrorCode, url, false, cause);
    }
}
