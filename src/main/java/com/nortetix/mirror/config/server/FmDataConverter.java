package com.nortetix.mirror.config.server;

import com.nortetix.core.AppSettings;
import com.nortetix.fm.FMDateUtils;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts values read from FileMaker as text into Java types (Timestamp, Time, Date, Number or
 * String), using the system locale's number format or the US format.
 */
public class FmDataConverter {

    private static final Logger log = Logger.getLogger(FmDataConverter.class.getName());
    public static TimeZone fmsUsersTimeZone;

    static {
        // Optional override for the time zone used when converting FileMaker timestamps; null if not configured.
        @Nullable String timeZoneOverride = AppSettings.getSharedInstance().getProperty("fmUsersTimeZone");
        if (StringUtils.isEmpty(timeZoneOverride)) {
            fmsUsersTimeZone = null;
        } else {
            fmsUsersTimeZone = TimeZone.getTimeZone(timeZoneOverride);
        }
    }

    /**
     * Windows-style line breaks in text values are normalized to a single \n.
     */
    private static final Pattern CRLF = Pattern.compile("\r\n", Pattern.LITERAL);

    private final NumberFormat numberFormat;
    private final NumberFormat usFormat;
    private final NumberFormat fallbackFormat;     // US format, or null if the system format is already equal to it
    private final char systemDecimalSeparator;

    public FmDataConverter() {
        // The system separator is found by formatting 5.1: "5,1" gives ',' and anything else gives
        // '.'.
        this.numberFormat = NumberFormat.getInstance();
        String formattedDecimal = numberFormat.format(5.1);
        if (formattedDecimal.contains(",")) {
            systemDecimalSeparator = ',';
        } else {
            systemDecimalSeparator = '.';
        }
        // At least 17 fraction digits, so a parsed double formats back in full for the text
        // comparison. With the default of 3, "0.1234" would format as "0.123", fail the comparison
        // and stay text.
        numberFormat.setMaximumFractionDigits(Math.max(numberFormat.getMaximumFractionDigits(), 17));
        this.usFormat = NumberFormat.getInstance(Locale.US);
        usFormat.setMaximumFractionDigits(Math.max(numberFormat.getMaximumFractionDigits(), 17));
        // When the system format already is the US format, no fallback is kept, so a failed parse
        // is not retried with the same format.
        if (this.usFormat.equals(this.numberFormat)) {
            fallbackFormat = null;
        } else {
            fallbackFormat = this.usFormat;
        }
    }

    /**
     * @param recordDescription what we'll show if there's an error.
     */
    public Object convertFmStringToJavaType(String inputString, ColumnInfo dataColumn, Object recordDescription, boolean fromExecuteSql) throws DatabaseException {
        try {
            Object result;
            if (inputString == null) {
                result = null;
            } else if (dataColumn.getDataType() == Types.TIMESTAMP) {
                if (inputString.length() == 0) {
                    result = null;
                } else {
                    long time = millisecondsForFileMakerTimestamp(inputString, null, recordDescription);
                    result = time == -1L ? null : new Timestamp(time);
                }
            } else if (dataColumn.getDataType() == Types.TIME) {
                if (inputString.length() == 0) {
                    result = null;
                } else {
                    result = timeFor(inputString, dataColumn, recordDescription);
                }
            } else if (dataColumn.getDataType() == Types.DATE) {
                if (inputString.length() == 0) {
                    result = null;
                } else {
                    result = sqlDateFor(inputString, dataColumn, recordDescription);
                }
            } else if ("".equals(inputString) && dataColumn.isNullable()) {
                result = null;
            } else if (dataColumn.isNumber()) {
                String columnName = dataColumn.getName();
                // ExecuteSQL results always use US number formatting, whatever the system locale.
                NumberFormat formatForCell = fromExecuteSql ? this.usFormat : this.numberFormat;
                result = stringToNumber(inputString, recordDescription, fromExecuteSql, columnName, formatForCell);
            } else if (inputString instanceof String) {
                result = CRLF.matcher(inputString).replaceAll("\n");
            } else {
                result = inputString;
            }
            return result;

        } catch (ParseException e) {
            // Only ParseException is wrapped here; a NumberFormatException from the helpers
            // propagates unchanged.
            throw new DatabaseException("Invalid value (" + inputString + ") for column (" + dataColumn + ") of record (" + recordDescription + "). Error message: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns a Number only when the parsed value shows the same digits as the text, otherwise the
     * original input string. Example: "007" parses to 7, but "7" differs from "007", so the text
     * is kept.
     */
    @NotNull Object stringToNumber(String inputString, Object recordDescription, boolean fromExecuteSql, String columnName, NumberFormat formatForCell) {
        @NotNull Object result;
        try {
            String trimmedString = inputString.trim();
            if (trimmedString.length() == 0) {
                result = inputString;
            } else if (trimmedString.startsWith("$")) {
                result = inputString;
                // Do nothing - this is a String and must be returned that way.
            } else {
                @NotNull Number numberResult;
                try {
                    try {
                        numberResult = formatForCell.parse(trimmedString);
                    } catch (NumberFormatException e) {
                        ParseException parseException = new ParseException(trimmedString, 0);
                        parseException.initCause(e);
                        throw parseException;
                    }
                } catch (ParseException | NumberFormatException e) {
                    if (fallbackFormat == null) {
                        throw e;
                    } else {
                        try {
                            numberResult = fallbackFormat.parse(trimmedString);
                            // Later formatting uses whichever format actually parsed the text, so
                            // the round-trip comparison matches that parse.
                            formatForCell = fallbackFormat;
                        } catch (ParseException | NumberFormatException ignored) {
                            // Throw the exception from the primary format, not the fallback.
                            throw e;
                        }
                    }
                }

                // Values from ExecuteSQL always use a period as decimal separator; otherwise the system's separator applies.
                char decimalSeparator = fromExecuteSql ? '.' : systemDecimalSeparator;
                String decimalSeparatorString = new String(new char[]{decimalSeparator});
                int decimalMark = trimmedString.lastIndexOf(decimalSeparator);

                if (numberResult.equals(Double.NaN)) {
                    // Not a real number; keep this as text.
                    log.warning("Invalid numeric value; will treat as text instead: " + trimmedString);
                    result = inputString;
                } else if (trimmedString.length() > 50 && (numberResult.toString().contains("E") || numberResult.toString().contains("e"))) {
                    // A very long input that the parsed number only represents in exponential form; keep the trimmed text.
                    result = trimmedString;
                } else {

                    // Compare the parsed number with the original text; only if they are equivalent is it returned as a number.
                    // Trailing zeros and decimal separators are trimmed, and grouping characters removed, before comparing.

                    // Here we trim any extraneous zeros after the decimal separator.
                    int rightTrim;
                    // Trailing zeros, and then a bare separator, are dropped, but only after a
                    // decimal mark and never below one character. Example: "2.0" becomes "2" and
                    // "1.500" becomes "1.5".
                    for (rightTrim = trimmedString.length(); decimalMark != -1 && rightTrim > 1 && rightTrim > decimalMark; rightTrim--) {
                        char lastChar = trimmedString.charAt(rightTrim - 1);
                        if (lastChar != '0' && lastChar != decimalSeparator) {
                            break;
                        }
                    }
                    if (rightTrim != trimmedString.length()) {
                        trimmedString = trimmedString.substring(0, rightTrim);
                    }

                    String comparisonString = trimmedString;

                    // Changes to comparisonString below this point are simply for comparing to the numberResult.  Changes to trimmedString are from this point forward considered to be permanent.
                    if (trimmedString.startsWith(decimalSeparatorString)) {
                        // ".5" is compared as "0.5" because formatting 0.5 yields a leading zero.
                        // The stored text keeps ".5".
                        comparisonString = "0" + comparisonString;
                    } else if (trimmedString.startsWith("-" + decimalSeparatorString)) {
                        comparisonString = "-0" + comparisonString.substring(1);
                    }

                    // For text without the format's grouping separator, commas, periods and spaces
                    // are removed on both sides, so either separator is ignored. Example: US "1234.5"
                    // gives "12345" on both sides. Text with it keeps its separators, which must
                    // stand where the format puts them, so a comma locale doesn't read "1234.5" as 12345.
                    boolean textIsGrouped = comparisonString.indexOf(((DecimalFormat) formatForCell).getDecimalFormatSymbols().getGroupingSeparator()) != -1;
                    String simplifiedNumber = formatForCell.format(numberResult).replace(" ", "");
                    String simplifiedText = comparisonString.replace(" ", "");
                    if (!textIsGrouped) {
                        simplifiedNumber = simplifiedNumber.replace(",", "").replace(".", "");
                        simplifiedText = simplifiedText.replace(",", "").replace(".", "");
                    }
                    boolean didTruncate = false;
                    if (simplifiedNumber.length() > 12) {  // only compare the leading 12 digits
                        simplifiedNumber = simplifiedNumber.substring(0, 12);
                        didTruncate = true;
                    }
                    if (simplifiedText.length() > 12) {  // only compare the leading 12 digits
                        simplifiedText = simplifiedText.substring(0, 12);
                        didTruncate = true;
                    }
                    if (simplifiedNumber.equals(simplifiedText)) {
                        // NumberFormat returns a Long for whole values. One that fits in an int is
                        // narrowed: "42" becomes Integer 42, while "3000000000" stays a Long.
                        if (numberResult instanceof Long) {
                            if ((Long) numberResult > Integer.MAX_VALUE || (Long) numberResult < Integer.MIN_VALUE) {
                                // This stays a Long.
                            } else {
                                numberResult = numberResult.intValue();
                            }
                        } else {
                            // The leading digits matched but were truncated for the comparison, so use an exact representation of the text.
                            // With a decimal mark it becomes a BigDecimal, otherwise a BigInteger.
                            if (didTruncate) {
                                if (decimalMark == -1) {
                                    numberResult = new BigInteger(trimmedString.replaceAll("[^0-9-]", ""));
                                } else {
                                    numberResult = new BigDecimal(trimmedString.replaceAll("[^0-9" + decimalSeparator + "-]", "").replace(decimalSeparator, '.'));
                                }
                            }
                        }
                        result = numberResult;
                    } else {
                        log.info("The text was parseable, but numeric value '" + numberResult + "' is not equivalent to text value '" + trimmedString + "' (simplified number value '" + simplifiedNumber + "', simplified text value '" + simplifiedText + "'); will return as text (column '" + columnName + "', numberFormat max fraction digits: " + formatForCell.getMaximumFractionDigits() + ")");
                        result = inputString;
                    }
                }
            }
        } catch (ParseException | NumberFormatException e) {
            // If we can't convert it, it must be a string.
            result = inputString;
            log.log(Level.FINE, "Can not convert '" + result + "' to a decimal value; will just keep as a string. Column: " + columnName + " / " + recordDescription);
        }
        // The result must never be null; a null return throws IllegalStateException.
        if (result == null) {
            reportNullReturn(2);
        }
        return result;
    }

    NumberFormat getUsFormat() {
        return usFormat;
    }

    /**
     * Converts a FileMaker timestamp number into milliseconds since January 1, 1970 UTC.
     * @return the milliseconds, or -1 if the value was blank or a question mark
     */
    long millisecondsForFileMakerTimestamp(Object fileMakerDate, Long clockAdjustMilliseconds, Object recordDescription) {
        if ((fileMakerDate == null) || (fileMakerDate.toString().length() == 0) || ("?".equals(fileMakerDate))) {
            return -1L;
        } else {
            String timestampString = String.valueOf(fileMakerDate);
            try {
                // The text is parsed with the system locale format, and any fractional seconds are
                // dropped by longValue().
                long numSeconds = numberFormat.parse(timestampString).longValue();
                long result = FMDateUtils.fmTimestampNumberToMilliseconds(numSeconds, fmsUsersTimeZone, clockAdjustMilliseconds);
                if (result >= 4102531200000L) {
                    // Warn about results after the year 2100.
                    log.warning("For text input value '" + timestampString + "' and long input value " + numSeconds + ", returned an output value of " + result + ", which is " + new Date(result) + ". " + recordDescription);
                }
                return result;
            } catch (ParseException e) {
                NumberFormatException nfe = new NumberFormatException("Could not convert value '" + timestampString + "' in " + recordDescription + "' to a timestamp numeric value");
                nfe.initCause(e);
                throw nfe;
            }
        }
    }

    private Time timeFor(Object fileMakerDate, ColumnInfo whichColumn, Object recordDescription) throws ParseException {
        if ((fileMakerDate == null) || (fileMakerDate.toString().length() == 0) || ("?".equals(fileMakerDate))) {
            return null;
        } else {
            String timeString = String.valueOf(fileMakerDate);
            try {
                double numSeconds = numberFormat.parse(timeString).doubleValue();
                return FMDateUtils.fmTimeNumberToSqlTime(numSeconds);
            } catch (NumberFormatException e) {
                NumberFormatException nfe = new NumberFormatException("Could not convert value '" + timeString + "' from column '" + whichColumn + "' for record '" + recordDescription + " to a time numeric value");
                nfe.initCause(e);
                throw nfe;
            }
        }
    }

    private java.sql.Date sqlDateFor(Object fileMakerDate, ColumnInfo whichColumn, Object recordDescription) throws ParseException {
        if ((fileMakerDate == null) || (fileMakerDate.toString().length() == 0) || ("?".equals(fileMakerDate))) {
            return null;
        } else {
            String numDaysString = String.valueOf(fileMakerDate);
            try {
                // The day count must be a plain integer. Text such as "45000.0" or "45,000" throws
                // NumberFormatException.
                int numDays = Integer.parseInt(numDaysString);
                return FMDateUtils.fmDateNumberToSqlDate(numDays);
            } catch (NumberFormatException e) {
                NumberFormatException nfe = new NumberFormatException("Could not convert value '" + numDaysString + "' from column '" + whichColumn + "' in " + recordDescription + "' to a date numeric value");
                nfe.initCause(e);
                throw nfe;
            }
        }
    }

    private static void reportNullReturn(int index) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/nortetix/mirror/config/server/FmDataConverter", "stringToNumber"));
    }

}
