/*
 * Static converters from FileMaker date, time and timestamp numbers to Java values. Dates and
 * timestamps count from DAY_ONE, and times count from the local midnight of 1970-01-01. Each
 * result is computed with java.time before it becomes a Java or JDBC value.
 */
package com.nortetix.fm;

import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

/**
 * Converts FileMaker's numeric date and time values to Java values. FileMaker counts dates in days
 * from 0001-01-01 (day 1), timestamps in seconds from 0001-01-01 00:00:00 in local time, and times
 * in seconds from midnight; all on the Gregorian calendar.
 */
public class FMDateUtils {
    private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);
    /**
     * Midnight at the start of DAY_ONE, the zero point for timestamp seconds.
     */
    private static final LocalDateTime SECOND_ZERO = DAY_ONE.atStartOfDay();

    /**
     * Converts a FileMaker timestamp number in the default time zone. For example, 63082281600 is
     * 2000-01-01 00:00:00.
     *
     * @return milliseconds since 1970-01-01 UTC
     */
    public static long fmTimestampNumberToMilliseconds(long fmSeconds) {
        return fmTimestampNumberToMilliseconds(fmSeconds, null, null);
    }

    /**
     * @param timeZone                the zone the FileMaker timestamp is local to; null for the
     *                                default time zone
     * @param clockAdjustMilliseconds added to the result; null for none
     * @return milliseconds since 1970-01-01 UTC
     */
    public static long fmTimestampNumberToMilliseconds(long fmSeconds, @Nullable TimeZone timeZone, @Nullable Long clockAdjustMilliseconds) {
        ZoneId zone = timeZone == null ? ZoneId.systemDefault() : timeZone.toZoneId();
        // The seconds are added to a local date-time and only then given a zone, so that zone's
        // rules apply. For example, 63082281600 is 730119 days, landing on 2000-01-01 00:00 local.
        // A count beyond the LocalDateTime range throws DateTimeException.
        long result = SECOND_ZERO.plusSeconds(fmSeconds).atZone(zone).toInstant().toEpochMilli();
        return clockAdjustMilliseconds == null ? result : result + clockAdjustMilliseconds;
    }

    /**
     * @param fmSeconds seconds since midnight; a fraction gives milliseconds. For example, 45296.5
     *                  is 12:34:56.500.
     * @return the time of day in the default time zone, on 1970-01-01 (a value of 24 hours or more
     *         runs into the following days)
     */
    public static Time fmTimeNumberToSqlTime(double fmSeconds) {
        // Local midnight of 1970-01-01 in milliseconds since the epoch; for example, it is
        // -3600000 in a zone one hour ahead of UTC.
        long midnight = LocalDate.EPOCH.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Rounds to the nearest millisecond, so 45296.5 seconds is 45296500 ms.
        return new Time(midnight + Math.round(fmSeconds * 1000));
    }

    /**
     * @param fmDays days counted from 0001-01-01 as day 1. For example, 730120 is 2000-01-01.
     */
    public static java.sql.Date fmDateNumberToSqlDate(int fmDays) {
        // One is subtracted because day 1 is DAY_ONE itself: 730120 adds 730119 days to reach
        // 2000-01-01. Subtracting as a long keeps Integer.MIN_VALUE from wrapping.
        return java.sql.Date.valueOf(DAY_ONE.plusDays(fmDays - 1L));
    }
}
