/*
 * A Jackson deserializer that turns the Admin API's date text into java.util.Date, picking the
 * pattern by the text's length. Text it cannot parse is passed to Jackson's handling of odd string
 * values. The timestamp pattern is shared with AdminApiDateSerializer, so both directions use one
 * format.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the Admin API's dates: "yyyy-MM-dd HH:mm:ss" for timestamps and "yyyy-MM-dd" for date-only
 * values such as a schedule's end date, both in the JVM default time zone. An empty string is null.
 */
public class AdminApiDateDeserializer extends StdDeserializer<Date> {
    /**
     * Package-visible so that AdminApiDateSerializer writes exactly this pattern.
     */
    static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public AdminApiDateDeserializer() {
        super(Date.class);
    }

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String text = parser.getValueAsString();
        // getValueAsString gives null for a JSON null or a non-scalar token, so these become a
        // null date, as blank text does.
        if (text == null || text.isBlank()) {
            return null;
        }
        text = text.trim();
        try {
            // SimpleDateFormat is not thread-safe, so each value gets its own
            return new SimpleDateFormat(text.length() > DATE_PATTERN.length() ? TIMESTAMP_PATTERN : DATE_PATTERN).parse(text);
        } catch (ParseException e) {
            // Registered problem handlers may supply a value here; otherwise Jackson throws an
            // invalid-format exception carrying this message.
            return (Date) context.handleWeirdStringValue(Date.class, text, "expected the Admin API format '" + TIMESTAMP_PATTERN + "' or '" + DATE_PATTERN + "'");
        }
    }
}
