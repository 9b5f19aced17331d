/*
 * A DateFormat that holds several SimpleDateFormat patterns: the first one writes dates and
 * defines the time zone and leniency that are reported, while parsing tries every pattern from the
 * same start. Time zone and leniency changes go to all patterns so they parse alike. Cloning
 * copies each pattern so that copies share no parser state.
 */
package com.nortetix.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date format that formats with the first of its patterns and parses with whichever pattern reads the text:
 * the first one that reads all of it, else the one that reads the most.
 */
public class FlexibleDateFormat extends DateFormat {

    private SimpleDateFormat[] formats;

    public FlexibleDateFormat(String... patterns) {
        if (patterns.length == 0) {
            throw new IllegalArgumentException("At least one pattern is needed");
        }
        formats = new SimpleDateFormat[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            formats[i] = new SimpleDateFormat(patterns[i]);
        }
        // The inherited calendar and numberFormat fields point at the first pattern's objects so
        // that DateFormat's own methods see the same settings it formats with.
        calendar = formats[0].getCalendar();
        numberFormat = formats[0].getNumberFormat();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return formats[0].format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        int start = pos.getIndex();
        Date best = null;
        int bestEnd = -1;
        for (SimpleDateFormat format : formats) {
            ParsePosition attempt = new ParsePosition(start);
            Date date = format.parse(source, attempt);
            // Only a strictly longer match replaces the best, so on a tie the earlier pattern
            // wins.
            if (date != null && attempt.getIndex() > bestEnd) {
                best = date;
                bestEnd = attempt.getIndex();
                // A pattern that reaches the end of the text is taken at once without trying the
                // rest.
                if (bestEnd == source.length()) {
                    break;
                }
            }
        }
        // When no pattern reads anything, the error index is the start and pos.getIndex() stays
        // unchanged.
        if (best == null) {
            pos.setErrorIndex(start);
            return null;
        }
        pos.setIndex(bestEnd);
        return best;
    }

    @Override
    public void setTimeZone(TimeZone zone) {
        for (SimpleDateFormat format : formats) {
            format.setTimeZone(zone);
        }
    }

    @Override
    public TimeZone getTimeZone() {
        return formats[0].getTimeZone();
    }

    @Override
    public void setLenient(boolean lenient) {
        for (SimpleDateFormat format : formats) {
            format.setLenient(lenient);
        }
    }

    @Override
    public boolean isLenient() {
        return formats[0].isLenient();
    }

    @Override
    public Object clone() {
        FlexibleDateFormat copy = (FlexibleDateFormat) super.clone();
        // Each SimpleDateFormat is cloned, and the calendar and numberFormat fields are pointed at
        // the copy's first pattern, so the copy shares no parser with the original.
        copy.formats = new SimpleDateFormat[formats.length];
        for (int i = 0; i < formats.length; i++) {
            copy.formats[i] = (SimpleDateFormat) formats[i].clone();
        }
        copy.calendar = copy.formats[0].getCalendar();
        copy.numberFormat = copy.formats[0].getNumberFormat();
        return copy;
    }
}
