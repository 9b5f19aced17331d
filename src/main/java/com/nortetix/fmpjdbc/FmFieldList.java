/*
 * An ordered list of a layout's field definitions. The order of add calls must be layout order,
 * because a field's position here is the position of its value in each record, and FmResultSet
 * relies on that. Name lookup ignores case and returns the first match.
 */
package com.nortetix.fmpjdbc;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The field definitions of a layout, in layout order, as an XML response describes them.
 */
public class FmFieldList implements Iterable<FmFieldList.FmField> {

    /**
     * @param type      normal, calculation or summary
     * @param result    the kind of value: text, number, date, time, timestamp or container
     * @param autoEnter whether FileMaker enters a value itself (serial number, timestamp, ...)
     * @param notEmpty  whether a value is required
     */
    public record FmField(String name, String type, String result, boolean autoEnter, boolean notEmpty) {

        /**
         * @return the java.sql.Types code of the field's values
         */
        public int sqlType() {
            // Numbers map to DECIMAL so they read as BigDecimal without rounding. Text, container
            // and any unknown result fall to VARCHAR, so a container field reads as text.
            return switch (result) {
                case "number" -> Types.DECIMAL;
                case "date" -> Types.DATE;
                case "time" -> Types.TIME;
                case "timestamp" -> Types.TIMESTAMP;
                default -> Types.VARCHAR;
            };
        }
    }

    private final List<FmField> fields = new ArrayList<>();

    public void add(FmField field) {
        fields.add(field);
    }

    public int size() {
        return fields.size();
    }

    public FmField get(int index) {
        // The index is zero-based, unlike JDBC columns. An index out of range throws
        // IndexOutOfBoundsException from the list.
        return fields.get(index);
    }

    /**
     * FileMaker field names are case-insensitive.
     *
     * @return the position of the named field, or -1
     */
    public int indexOf(String fieldName) {
        // A linear scan, so if two names differ only in case, the earlier one wins.
        for (int n = 0; n < fields.size(); n++) {
            if (fields.get(n).name().equalsIgnoreCase(fieldName)) {
                return n;
            }
        }
        return -1;
    }

    @Override
    public Iterator<FmField> iterator() {
        return fields.iterator();
    }

    @Override
    public String toString() {
        return "FmFieldList" + fields;
    }
}
