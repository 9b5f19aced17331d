/*
 * Converts loosely typed values to String, Timestamp, java.sql.Date or Time. The timestamp
 * converter is the hub: the date and time converters handle their own types and plain date or time
 * strings directly, and send everything else through it. They then take the date or the time of
 * day in the default zone. A null either returns null or throws, depending on nullAllowed.
 */
package com.nortetix.data;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts values between the basic JDBC types. Numbers convert to dates and times as
 * milliseconds since 1970-01-01 UTC; strings are parsed in JDBC escape format ("2024-05-01
 * 13:45:00") or ISO-8601 ("2024-05-01T13:45:00Z"). Local values are taken in the default time zone.
 */
public class BasicTypeConverter {

  /**
   * @param nullAllowed if false, a null value throws IllegalArgumentException
   * @return the value as text: timestamps in JDBC escape format, decimals without exponent, bytes
   *     in Base64; anything else by its toString
   */
  public static String convertObjectToString(Object value, boolean nullAllowed) {
    if (value == null) {
      return nullOrThrow(nullAllowed, String.class);
    }
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    if (value instanceof byte[]) {
      return Base64.getEncoder().encodeToString((byte[]) value);
    }
    // Other Date values are printed through Timestamp, so a java.util.Date gives "2024-05-01
    // 13:45:00.0"; SQL Date and Time keep their own toString.
    if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Time)) {
      return convertObjectToTimestamp(value, false).toString();
    }
    return value.toString();
  }

  /**
   * @param nullAllowed if false, a null value throws IllegalArgumentException
   * @throws IllegalArgumentException if the value cannot be read as a timestamp
   */
  public static Timestamp convertObjectToTimestamp(Object value, boolean nullAllowed) {
    if (value == null) {
      return nullOrThrow(nullAllowed, Timestamp.class);
    }
    // Timestamp is checked before Date because it is a Date subclass and would otherwise lose its
    // nanoseconds.
    if (value instanceof Timestamp) {
      return (Timestamp) value;
    }
    if (value instanceof Date) {
      return new Timestamp(((Date) value).getTime());
    }
    // A number is read as epoch milliseconds through longValue, so a fractional Double is
    // truncated: 1500.9 becomes 1500 ms.
    if (value instanceof Number) {
      return new Timestamp(((Number) value).longValue());
    }
    if (value instanceof Calendar) {
      return new Timestamp(((Calendar) value).getTimeInMillis());
    }
    if (value instanceof Instant) {
      return Timestamp.from((Instant) value);
    }
    if (value instanceof LocalDateTime) {
      return Timestamp.valueOf((LocalDateTime) value);
    }
    if (value instanceof LocalDate) {
      return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
    }
    if (value instanceof OffsetDateTime) {
      return Timestamp.from(((OffsetDateTime) value).toInstant());
    }
    if (value instanceof ZonedDateTime) {
      return Timestamp.from(((ZonedDateTime) value).toInstant());
    }
    if (value instanceof CharSequence) {
      // Formats are tried from most to least specific: JDBC escape, ISO with an offset, ISO local
      // date-time, then a date alone. Only the last failure is reported, with its parse exception
      // as the cause.
      String s = value.toString().trim();
      try {
        // Timestamp.valueOf needs seconds, so "2024-05-01 13:45" fails here and in every later
        // step, while "2024-05-01T13:45" is taken by the LocalDateTime step.
        return Timestamp.valueOf(s);
      } catch (IllegalArgumentException e) {
        // not in JDBC escape format; try the ISO forms below
      }
      try {
        return Timestamp.from(OffsetDateTime.parse(s).toInstant());
      } catch (DateTimeParseException e) {
        // no offset
      }
      try {
        return Timestamp.valueOf(LocalDateTime.parse(s));
      } catch (DateTimeParseException e) {
        // no time part
      }
      try {
        return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
      } catch (DateTimeParseException e) {
        throw new IllegalArgumentException("Cannot convert '" + s + "' to a timestamp", e);
      }
    }
    throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " '" + value + "' to a timestamp");
  }

  /**
   * The day of the value in the default time zone.
   *
   * @param nullAllowed if false, a null value throws IllegalArgumentException
   * @throws IllegalArgumentException if the value cannot be read as a date
   */
  public static java.sql.Date convertObjectToSqlDate(Object value, boolean nullAllowed) {
    if (value == null) {
      return nullOrThrow(nullAllowed, java.sql.Date.class);
    }
    // A java.sql.Date is returned unchanged, even if its milliseconds are not at midnight.
    if (value instanceof java.sql.Date) {
      return (java.sql.Date) value;
    }
    if (value instanceof LocalDate) {
      return java.sql.Date.valueOf((LocalDate) value);
    }
    if (value instanceof CharSequence) {
      try {
        // Only a plain ISO date such as 2024-05-01 is parsed here. A longer string takes the
        // timestamp route, so "2024-05-01 23:30:00" gives 2024-05-01 in the default zone.
        return java.sql.Date.valueOf(LocalDate.parse(value.toString().trim()));
      } catch (DateTimeParseException e) {
        // a timestamp string; handled below
      }
    }
    Timestamp timestamp = convertObjectToTimestamp(value, false);
    return java.sql.Date.valueOf(timestamp.toLocalDateTime().toLocalDate());
  }

  /**
   * The time of day of the value in the default time zone, on 1970-01-01. A number is taken as
   * milliseconds and kept as it is.
   *
   * @param nullAllowed if false, a null value throws IllegalArgumentException
   * @throws IllegalArgumentException if the value cannot be read as a time
   */
  public static Time convertObjectToTime(Object value, boolean nullAllowed) {
    if (value == null) {
      return nullOrThrow(nullAllowed, Time.class);
    }
    if (value instanceof Time) {
      return (Time) value;
    }
    if (value instanceof LocalTime) {
      return Time.valueOf((LocalTime) value);
    }
    if (value instanceof CharSequence) {
      try {
        // LocalTime.parse accepts ISO times such as 13:45 or 13:45:30.250, so seconds and
        // fractions are optional here.
        return timeOfDay(LocalTime.parse(value.toString().trim()));
      } catch (DateTimeParseException e) {
        // a timestamp string; handled below
      }
    }
    // Checked after the string case, so a Number never reaches the timestamp route, whose result
    // would be cut down to the time of day.
    if (value instanceof Number) {
      return new Time(((Number) value).longValue());
    }
    return timeOfDay(convertObjectToTimestamp(value, false).toLocalDateTime().toLocalTime());
  }

  /**
   * For 13:45:30.250, valueOf gives 13:45:30 and the 250 ms are added back; digits finer than a
   * millisecond are dropped by the integer division.
   */
  private static Time timeOfDay(LocalTime localTime) {
    Time result = Time.valueOf(localTime);
    // Time.valueOf drops the fraction of the second
    result.setTime(result.getTime() + localTime.getNano() / 1_000_000);
    return result;
  }

  private static <T> T nullOrThrow(boolean nullAllowed, Class<T> targetType) {
    if (nullAllowed) {
      return null;
    }
    throw new IllegalArgumentException("Cannot convert null to " + targetType.getSimpleName());
  }
}
