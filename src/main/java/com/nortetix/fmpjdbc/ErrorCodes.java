/*
 * Forwards getMessage unchanged to com.nortetix.fm.ErrorCodes. The fully qualified name is needed
 * because this class has the same simple name.
 */
package com.nortetix.fmpjdbc;

/**
 * The meanings of FileMaker's error codes for the driver's messages. The table is shared with
 * {@link com.nortetix.fm.ErrorCodes}.
 */
public class ErrorCodes {

    /**
     * @return the meaning of the code, or "Unknown error" for a code not in the table
     */
    public static String getMessage(int errorCode) {
        return com.nortetix.fm.ErrorCodes.getMessage(errorCode);
    }
}
