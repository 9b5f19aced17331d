/*
 * Converts between whole seconds and colon-separated hours, minutes and seconds. Parsing folds
 * each part into the total by multiplying by 60, so two parts are minutes and seconds and one part
 * is plain seconds.
 */
package com.nortetix.format;

import java.text.ParseException;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes a duration in seconds as "h:mm:ss" (hours not limited to 24). Parsing also accepts "mm:ss" and a
 * plain number of seconds.
 */
public class SecondsDurationFormatter {

    /**
     * @return the number of seconds, or null for an empty text
     */
    @Nullable
    public Integer parse(@Nullable String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.trim().split(":");
        // More than three parts cannot be hours, minutes and seconds.
        if (parts.length > 3) {
            throw new ParseException("Not a duration: " + text, 0);
        }
        int result = 0;
        for (int i = 0; i < parts.length; i++) {
            try {
                // "1:02:03" gives ((1 × 60) + 2) × 60 + 3 = 3723; "2:30" gives 150.
                result = result * 60 + Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                // The error offset is the index of the bad part, not a character position.
                throw new ParseException("Not a duration: " + text, i);
            }
        }
        return result;
    }

    public String format(int seconds) {
        // 3723 formats as "1:02:03", and 90000 as "25:00:00".
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
