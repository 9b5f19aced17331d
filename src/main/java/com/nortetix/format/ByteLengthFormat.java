/*
 * Converts byte counts to a short text with a 1024-based unit, and reads such text back to a whole
 * number of bytes. Formatting scales down by 1024 per unit step; parsing scans a number, skips
 * spaces, then matches a unit name without regard to case.
 */
package com.nortetix.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a number of bytes for people: "512 bytes", "1.5 KB", "3.2 GB" (units of 1024). Parses that form back to
 * a Long.
 */
public class ByteLengthFormat extends Format {

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB"};

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        double value = ((Number) obj).doubleValue();
        int unit = 0;
        // Divides until the value drops below 1024 or the largest unit is reached; 1536 becomes
        // 1.5 with unit 1, giving "1.5 KB", and Math.abs lets negatives scale the same way.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Bytes print as whole numbers, larger units with at most one decimal; English symbols
        // give the '.' separator that parseObject expects.
        DecimalFormat numberFormat = new DecimalFormat(unit == 0 ? "0" : "0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return toAppendTo.append(numberFormat.format(value)).append(' ').append(UNITS[unit]);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        int start = pos.getIndex();
        int i = start;
        while (i < source.length() && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.' || source.charAt(i) == '-')) {
            i++;
        }
        if (i == start) {
            pos.setErrorIndex(start);
            return null;
        }
        double value;
        try {
            value = Double.parseDouble(source.substring(start, i));
        } catch (NumberFormatException e) {
            pos.setErrorIndex(start);
            return null;
        }
        while (i < source.length() && source.charAt(i) == ' ') {
            i++;
        }
        String rest = source.substring(i).toUpperCase(Locale.ENGLISH);
        // Upper-cased on both sides, so "1.5 kb" reads as 1.5 × 1024 = 1536.
        for (int unit = UNITS.length - 1; unit >= 0; unit--) {
            if (rest.startsWith(UNITS[unit].toUpperCase(Locale.ENGLISH))) {
                pos.setIndex(i + UNITS[unit].length());
                return Math.round(value * Math.pow(1024, unit));
            }
        }
        // Text with no known unit counts as bytes, and the position stops after the spaces.
        pos.setIndex(i);
        return Math.round(value);
    }
}
