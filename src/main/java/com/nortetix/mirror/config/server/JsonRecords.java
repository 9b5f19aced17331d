/*
 * Turns the record ID text that FileMaker reports for a written record into the record's insert
 * order, using -1 whenever there is no usable number. The private constructor leaves the class to
 * its static method.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.shared.StringUtils;
import com.nortetix.sync.Node;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Records exchanged with FileMaker as JSON, whose values are FileMaker text; they are converted as
 * {@link FmDataConverter} converts them, in the FileMaker users' time zone
 * ({@link FmDataConverter#fmsUsersTimeZone}).
 */
public class JsonRecords extends FmDataConverter {
    private static final Logger log = Logger.getLogger(JsonRecords.class.getName());

    private JsonRecords() {
    }

    /**
     * The insert order of a record FileMaker has written is its record ID.
     *
     * @param recid  the record ID FileMaker reported, or null
     * @param newKey the primary key of the record, for the log
     * @param node   the node written to, for the log
     * @return the record ID, or -1 if there is none or it is not a number
     */
    public static Long convertRecidToInsertOrder(@Nullable String recid, @Nullable String newKey, Node node) {
        if (StringUtils.isEmpty(recid)) {
            return -1L;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 42 " gives 42, while "4a" or a value
            // beyond the long range throws and falls to the catch.
            return Long.valueOf(recid.trim());
        } catch (NumberFormatException e) {
            log.log(Level.WARNING, "Could not read record ID '" + recid + "' of record '" + newKey + "' in " + node + " as a number; it will have no insert order", e);
            // The failure is only logged, and the caller gets the same -1 as for a missing ID.
            return -1L;
        }
    }
}
