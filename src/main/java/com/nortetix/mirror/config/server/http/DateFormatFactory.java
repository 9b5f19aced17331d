/*
 * Works out the date and time patterns a client uses from how it rendered one known moment (3
 * February 2001, 20:30:40), and builds formatters for dates, times and combined timestamps.
 * forSampleTimeStamp splits the rendered sample at its first space. It matches the date half
 * against fixed regular expressions for field order and separator, and the time half against
 * 12-hour, 24-hour and dotted forms, with or without a trailing " Uhr". The constructor pairs the
 * date pattern with each time pattern to make the timestamp patterns, and each create method
 * returns a new formatter.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.format.FlexibleDateFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class DateFormatFactory
{
    private final String dateFormatString;
    private final String[] timeFormatStrings;
    /**
     * Holds one entry per time pattern at the same index: the date pattern, a space, then that
     * time pattern. It is built once in the constructor.
     */
    private final String[] timestampFormatStrings;

    public DateFormatFactory(final String dateFormatString, final String[] timeFormatStrings)
    {
        this.dateFormatString = dateFormatString;
        this.timeFormatStrings = timeFormatStrings;
        // For example, "MM/dd/yyyy" with the time patterns "HH:mm:ss" and "HH:mm" gives
        // "MM/dd/yyyy HH:mm:ss" and "MM/dd/yyyy HH:mm".
        timestampFormatStrings = new String[timeFormatStrings.length];
        for (int i = 0; i < timeFormatStrings.length; i++)
        {
            String eachTimeFormatString = timeFormatStrings[i];
            timestampFormatStrings[i] = dateFormatString + " " + eachTimeFormatString;
        }
    }

    public static Calendar sampleTimestamp()
    {
        Calendar instance = Calendar.getInstance();
        // Calendar.set leaves the millisecond field alone, so zeroing the time first makes the
        // sample's milliseconds 0; the fields are in the default time zone.
        instance.setTimeInMillis(0L);
        instance.set(2001, Calendar.FEBRUARY, 3, 20, 30, 40);
        return instance;
    }


    public static DateFormatFactory forSampleTimeStamp(final String clientTimeStampString)
    {
        // The SQL-style rendering matches sqlInstance's patterns exactly, so it skips the
        // regular-expression matching.
        if (clientTimeStampString.equals("2001-02-03 20:30:40"))
        {
            return sqlInstance();
        }

        // A sample without a space makes indexOf return -1, so this substring call throws.
        final String datePortion = clientTimeStampString.substring(0, clientTimeStampString.indexOf(' '));
        final String timePortion = clientTimeStampString.substring(clientTimeStampString.indexOf(' ') + 1);

        String[] timePatterns = timePatternFor(timePortion);
        return new DateFormatFactory(datePatternFor(datePortion), timePatterns);
    }

    /**
     * String.matches must match the whole string; leading zeros and the "20" century are optional.
     * Month 2, day 3 and year 01 fix the field order, so "3.2.01" gives "dd.MM.yyyy". An unknown
     * shape throws.
     */
    private static String datePatternFor(final String datePortion)
    {
        if (datePortion.matches("^0?2/0?3/(20)?01"))
        {
            return "MM/dd/yyyy";
        }
        if (datePortion.matches("^0?2\\.0?3\\.(20)?01"))
        {
            return "MM.dd.yyyy";
        }
        if (datePortion.matches("^0?3/0?2/(20)?01"))
        {
            return "dd/MM/yyyy";
        }
        if (datePortion.matches("^0?3-0?2-(20)?01"))
        {
            return "dd-MM-yyyy";
        }
        if (datePortion.matches("^0?3\\.0?2\\.(20)?01"))
        {
            return "dd.MM.yyyy";
        }
        if (datePortion.matches("^(20)?01-0?2-0?3"))
        {
            return "yyyy-MM-dd";
        }
        if (datePortion.matches("^(20)?01\\.0?2\\.0?3"))
        {
            return "yyyy.MM.dd";
        }
        if (datePortion.matches("^(20)?01/0?2/0?3"))
        {
            return "yyyy/MM/dd";
        }
        throw new IllegalArgumentException("Unable to determine date pattern for '" + datePortion + "'");
    }

    private static String[] timePatternFor(final String timePortion)
    {
        boolean didStripUhr = false;
        String suffix = " Uhr";
        String timePortionLocal = timePortion;
        // A German-style " Uhr" suffix is removed before matching and added back later as a quoted
        // literal.
        if (timePortionLocal.endsWith(suffix))
        {
            didStripUhr = true;
            timePortionLocal = timePortionLocal.substring(0, timePortionLocal.length() - suffix.length());
        }
        String[] result;
        final String[] standardFormat = {"hh:mm:ss a", "hh:mm a", "HH:mm:ss", "HH:mm", "hh a", "hha"};
        final String[] danishFormat = {"HH.mm.ss", "HH.mm", "H.mm"};
        // "8:30 pm" or "08:30:40 PM" selects the list with 12-hour patterns first.
        if (timePortionLocal.matches("^0?8:30(:40)? (pm|PM)$"))
        {
            result = standardFormat;
        }
        else if (timePortionLocal.matches("^20:30(:40)? (pm|PM)$"))
        {
            result = standardFormat;
        }
        else if (timePortionLocal.matches("^20:30(:40)?$"))
        {
            // A bare 24-hour time lists the 24-hour patterns first and keeps the 12-hour ones
            // after them.
            result = new String[] {"HH:mm:ss", "HH:mm", "hh:mm:ss a", "hh:mm a"};
        }
        else if (timePortionLocal.matches("^20\\.30(\\.40)?$"))
        {
            result = danishFormat;
        }
        else
        {
            throw new IllegalArgumentException("Unable to determine time pattern for " + timePortionLocal);
        }


        // Each pattern is followed by its plain form, with the 'Uhr' variant first. For example,
        // "HH.mm.ss", "HH.mm" and "H.mm" become six entries: "HH.mm.ss 'Uhr'", "HH.mm.ss", and so
        // on.
        if (didStripUhr)
        {
            List<String> modifiedResult = new ArrayList<>(result.length * 2);

            for (String eachFormat : result)
            {
                modifiedResult.add(eachFormat + " 'Uhr'");
                modifiedResult.add(eachFormat);
            }

            result = modifiedResult.toArray(new String[0]);
        }
        return result;
    }

    public static DateFormatFactory sqlInstance()
    {
        return new DateFormatFactory("yyyy-MM-dd", new String[] {"HH:mm:ss"});
    }

    public DateFormat createDayFormat()
    {
        // Each call builds a new instance because SimpleDateFormat holds mutable state and is not
        // thread-safe.
        return new SimpleDateFormat(dateFormatString);
    }

    public DateFormat createTimeFormat()
    {
        return new FlexibleDateFormat(timeFormatStrings);
    }

    public DateFormat createTimestampFormat()
    {
        return new FlexibleDateFormat(timestampFormatStrings);
    }
}
