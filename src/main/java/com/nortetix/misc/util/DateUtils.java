/*
 * Checks whether a moment's local time of day falls in a daily window, including windows that wrap
 * past midnight.
 */
package com.nortetix.misc.util;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtils {

    private DateUtils() { }

    /**
     * True when the time of day of {@code when} (in the default time zone) is from {@code start} up to
     * {@code end}, inclusive. A window whose end is before its start runs past midnight (22:00 to 02:00).
     */
    public static boolean isTimeBetween(LocalTime start, LocalTime end, Date when) {
        LocalTime time = when.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
        if (!end.isBefore(start)) {
            return !time.isBefore(start) && !time.isAfter(end);
        }
        // In a wrapping window of 22:00 to 02:00, 23:30 and 01:00 pass, but 03:00 fails because it
        // is both before the start and after the end.
        return !time.isBefore(start) || !time.isAfter(end);
    }
}
