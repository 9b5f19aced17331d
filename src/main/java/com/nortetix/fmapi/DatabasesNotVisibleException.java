/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.nortetix.fmapi;

public class DatabasesNotVisibleException
    extends RuntimeException
{
    public DatabasesNotVisibleException(String msg)
    {
        super(msg);
    }
}
