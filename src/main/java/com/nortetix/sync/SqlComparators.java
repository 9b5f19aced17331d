package com.nortetix.sync;

import java.sql.Types;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Comparators for node ids stored as strings, chosen by SQL type. Note that these are used in maps, so care must be
 * given to returning 0 only when the values are actually equal.
 */
public final class SqlComparators {
    private static final Logger log = Logger.getLogger(SqlComparators.class.getName());

    private SqlComparators() {
    }

    /**
     * Return the appropriate comparator for the given SQL type.
     */
    @NotNull
    public static Comparator<String> comparatorForSqlType(final int sqlType, final String tableName, final String fieldName) {

        // Text types compare case-insensitively, whole-number and bit/boolean types as long
        // values, and fractional types as double values.
        switch (sqlType) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
                return new CaseInsensitiveStringComparator();

            case Types.BIGINT:
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.SMALLINT:
            case Types.TINYINT:
                return new IntegerNodeIdComparator();

            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
                return new FloatingPointNodeIdComparator();
        }

        // Types.OTHER and any unlisted type fall back to string comparison, logging a warning on
        // every call.
        if (sqlType == Types.OTHER) {
            log.log(Level.WARNING, tableName + "." + fieldName + " column type is Types.OTHER, will compare as a string");
            return new CaseInsensitiveStringComparator();
        }

        log.log(Level.WARNING, tableName + "." + fieldName + " is an unknown SQL type: " + sqlType + ", will compare as a string");
        return new CaseInsensitiveStringComparator();
    }

    /**
     * Return a comparator for compound keys made of two parts separated by the delimiter. The first parts are compared
     * with comparator1 and, if equal, the remaining parts with comparator2.
     */
    @NotNull
    public static Comparator<String> compoundComparator(final String delimiter, final Comparator<String> comparator1, final Comparator<String> comparator2) {
        return new CompoundComparator(delimiter, comparator1, comparator2);
    }

    /**
     * Return a compound key comparator whose two parts are each compared according to their SQL type.
     */
    public static Comparator<String> compoundComparator(final String delimiter, final int sqlType1, final String tableName1, final String fieldName1, final int sqlType2, final String tableName2, final String fieldName2) {
        return compoundComparator(delimiter, comparatorForSqlType(sqlType1, tableName1, fieldName1), comparatorForSqlType(sqlType2, tableName2, fieldName2));
    }

    /**
     * Handles identical, null and empty strings; everything else is left to compareNonEmpty().
     */
    private static abstract class AbstractStringComparator implements Comparator<String> {

        /**
         * Order is null, then empty, then everything else. Subclasses only see distinct, non-null,
         * non-empty strings, so the numeric parsers never receive "" or null.
         */
        public final int compare(final String o1, final String o2) {

            if (o1 == o2) {
                return 0;
            }

            if (o1 == null) {
                return -1;
            }

            if (o2 == null) {
                return 1;
            }

            // Identical text returns 0 before any parsing happens.
            if (o1.equals(o2)) {
                return 0;
            }

            if (o1.length() == 0) {
                return o2.length() == 0 ? 0 : -1;
            }

            if (o2.length() == 0) {
                return 1;
            }

            return compareNonEmpty(o1, o2);
        }

        /**
         * o1 and o2 are neither null nor empty, and not equal.
         */
        abstract int compareNonEmpty(final String o1, final String o2);
    }

    private final static class IntegerNodeIdComparator extends AbstractStringComparator {
        int compareNonEmpty(final String o1, final String o2) {
            // This gives numeric order: "9" sorts before "10", and "007" equals "7". Text that
            // does not parse as a long throws NumberFormatException.
            return Long.valueOf(o1).compareTo(Long.valueOf(o2));
        }
    }

    private static class FloatingPointNodeIdComparator extends AbstractStringComparator {
        int compareNonEmpty(final String o1, final String o2) {
            // Double.compareTo treats "1.0" and "1" as equal and orders NaN above every number.
            return Double.valueOf(o1).compareTo(Double.valueOf(o2));
        }
    }

    /**
     * Compares compound keys of two parts. The first comparator compares the strings up to the first delimiter, the
     * second compares everything following that delimiter.
     */
    private static class CompoundComparator extends AbstractStringComparator {
        final String delimiter;
        final Comparator<String> comparator1;
        final Comparator<String> comparator2;

        private CompoundComparator(final String delimiter, final Comparator<String> comparator1, final Comparator<String> comparator2) {
            this.delimiter = delimiter;
            this.comparator1 = comparator1;
            this.comparator2 = comparator2;
        }

        int compareNonEmpty(final String o1, final String o2) {

            // Splits at the first delimiter only. The remainder, including any later delimiters,
            // goes to comparator2; with "|", "3|x|y" splits into "3" and "x|y".
            int index1 = o1.indexOf(delimiter);
            if (index1 == -1) {
                throw new IllegalArgumentException("Expected to receive a compound key with a " + delimiter + " delimiter, but received a single value: " + o1);
            }

            int index2 = o2.indexOf(delimiter);
            if (index2 == -1) {
                throw new IllegalArgumentException("Expected to receive a compound key with a " + delimiter + " delimiter, but received a single value: " + o2);
            }

            // Each part goes through its comparator's full compare(), so an empty part, as in
            // "|5", sorts before any non-empty part.
            int result = comparator1.compare(o1.substring(0, index1), o2.substring(0, index2));
            if (result == 0) {
                result = comparator2.compare(o1.substring(index1 + delimiter.length()), o2.substring(index2 + delimiter.length()));
            }

            return result;
        }
    }

    private static class CaseInsensitiveStringComparator extends AbstractStringComparator {
        int compareNonEmpty(final String o1, final String o2) {
            // Lower-cases with the default locale before comparing, so "apple" sorts before
            // "Banana".
            return o1.toLowerCase().compareTo(o2.toLowerCase());
        }
    }

}
