/*
 * A Jackson date serializer pinned to the deserializer's timestamp pattern, so dates it writes
 * read back through AdminApiDateDeserializer.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.ser.std.DateSerializer;

import java.text.SimpleDateFormat;

/**
 * Writes dates in the Admin API's "yyyy-MM-dd HH:mm:ss" form, in the JVM default time zone. A
 * {@code @JsonFormat} pattern on a property (e.g. a date-only end date) still takes precedence.
 */
public class AdminApiDateSerializer extends DateSerializer {
    public AdminApiDateSerializer() {
        // Boolean.FALSE turns off numeric timestamps, so dates are written as text.
        super(Boolean.FALSE, new SimpleDateFormat(AdminApiDateDeserializer.TIMESTAMP_PATTERN));
    }
}
