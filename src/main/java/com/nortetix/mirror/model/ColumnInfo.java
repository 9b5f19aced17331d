/*
 * Describes one table column and converts values between nodes and the column's data type.
 * convertExternalValueToStatedDataType turns any incoming scalar into a class chosen from the JDBC
 * type. convertToNode does that first and then narrows the result to the node's javaClassName.
 * convertFromNode does the same conversion without a table name. The private helpers toBigDecimal
 * and toBoolean do all numeric and boolean parsing for both paths. Identity rests only on the
 * name, so clones or later reports with other properties still compare equal.
 */
package com.nortetix.mirror.model;

import com.nortetix.data.BasicTypeConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A column (field) of a table: its name, its JDBC data type ({@link Types}) and what the database
 * reports about it. In JSON the fields are written under their Java names.
 */
public class ColumnInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * One of {@link Types}.
     */
    private int dataType;
    @Nullable
    private Integer size;
    @Nullable
    private Integer precision;
    private boolean writeable;
    private boolean isIndexed;
    private boolean isAutoIncrement;
    /**
     * These initial values (nullable, AutoEnter.Unknown, one repetition, present on layout) hold
     * for the three-argument constructor and for JSON that omits the field, since both leave the
     * initializers in place.
     */
    private boolean isNullable = true;
    private boolean caseSensitive;
    private AutoEnter autoEnter = AutoEnter.Unknown;
    private int maxRepetitions = 1;
    private boolean calculation;
    private boolean summary;
    /**
     * The default value; for a calculation, its formula.
     */
    @Nullable
    private String defaultValue;
    private boolean global;
    @Nullable
    private String comment;
    /**
     * The Java class a node uses for values of this column, or null if it uses the class that
     * fits the data type.
     */
    @Nullable
    private String javaClassName;
    private boolean presentOnLayout = true;
    /**
     * The name the database gives the data type.
     */
    @Nullable
    private String typeName;

    /**
     * A nullable column with nothing else known about it.
     */
    public ColumnInfo(String name, int dataType, boolean writeable) {
        this.name = name;
        this.dataType = dataType;
        this.writeable = writeable;
    }

    /**
     * @param maxRepetitions  the number of repetitions of a FileMaker field; 1 for other columns
     * @param defaultValue    the default value, or for a calculation its formula
     * @param javaClassName   the Java class the node uses for values, or null
     * @param presentOnLayout whether the field is on the FileMaker layout the table is read from
     * @param typeName        the name the database gives the data type
     */
    public ColumnInfo(String name, int dataType, @Nullable Integer size, @Nullable Integer precision, boolean writeable, boolean indexed,
                      boolean autoIncrement, boolean nullable, boolean caseSensitive, AutoEnter autoEnter, int maxRepetitions,
                      boolean calculation, boolean summary, @Nullable String defaultValue, boolean global, @Nullable String comment,
                      @Nullable String javaClassName, boolean presentOnLayout, @Nullable String typeName) {
        this.name = name;
        this.dataType = dataType;
        this.size = size;
        this.precision = precision;
        this.writeable = writeable;
        this.isIndexed = indexed;
        this.isAutoIncrement = autoIncrement;
        this.isNullable = nullable;
        this.caseSensitive = caseSensitive;
        this.autoEnter = autoEnter;
        this.maxRepetitions = maxRepetitions;
        this.calculation = calculation;
        this.summary = summary;
        this.defaultValue = defaultValue;
        this.global = global;
        this.comment = comment;
        this.javaClassName = javaClassName;
        this.presentOnLayout = presentOnLayout;
        this.typeName = typeName;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private ColumnInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * @return the size the database reports (characters of text, digits of a number), or null.
     */
    @Nullable
    public Integer getSize() {
        return size;
    }

    /**
     * @return the digits after the decimal point, or null.
     */
    @Nullable
    public Integer getPrecision() {
        return precision;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    public boolean isIndexed() {
        return isIndexed;
    }

    public void setIndexed(boolean indexed) {
        this.isIndexed = indexed;
    }

    public boolean isAutoIncrement() {
        return isAutoIncrement;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public void setNullable(boolean nullable) {
        this.isNullable = nullable;
    }

    public AutoEnter getAutoEnter() {
        return autoEnter;
    }

    public void setAutoEnter(AutoEnter autoEnter) {
        this.autoEnter = autoEnter;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public boolean isCalculation() {
        return calculation;
    }

    public void setCalculation(boolean calculation) {
        this.calculation = calculation;
    }

    public boolean isSummary() {
        return summary;
    }

    @Nullable
    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public boolean isPresentOnLayout() {
        return presentOnLayout;
    }

    /**
     * Only the JDBC character and character-LOB types count as text; every other code, including
     * binary and date types, gives false.
     */
    public boolean isText() {
        switch (dataType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    /**
     * Booleans count as numbers, since a FileMaker field stores them as 0 and 1.
     */
    public boolean isNumber() {
        // The floating types and NUMERIC/DECIMAL are grouped here, but the conversion below maps
        // them to different classes: Double for FLOAT, REAL and DOUBLE, BigDecimal for NUMERIC and
        // DECIMAL.
        switch (dataType) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    public boolean isDate() {
        return dataType == Types.DATE;
    }

    public boolean isTime() {
        // Both time codes are handled alike, and the conversion hands both to convertObjectToTime.
        return dataType == Types.TIME || dataType == Types.TIME_WITH_TIMEZONE;
    }

    public boolean isTimestamp() {
        return dataType == Types.TIMESTAMP || dataType == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    /**
     * Binary columns hold files, such as FileMaker container fields.
     */
    public boolean isBinary() {
        switch (dataType) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return whether the column can hold the primary key: it holds a stored value of its own for
     * each record, and that value is not a file.
     */
    public boolean isPrimaryKeyEligible() {
        // For example, a global text field fails, and so do a summary, a calculation and any
        // binary column, whatever its other flags.
        return !isBinary() && !global && !summary && !calculation;
    }

    /**
     * Converts a value that came from another node to the Java type that fits the data type of
     * this column: a String for text, a Timestamp, Date or Time for dates and times, a Boolean,
     * Long, Double or BigDecimal for numbers. An empty string for a number or date becomes null.
     * Values of other kinds than strings, numbers, booleans, dates and byte arrays, such as
     * markers of the sync engine, are returned as they are.
     *
     * @param tableName the table of the column, for the error message
     * @throws IllegalArgumentException if the value cannot be converted
     */
    @Nullable
    public Object convertExternalValueToStatedDataType(@Nullable Object value, @Nullable String tableName) {
        // Null also takes this path, since instanceof is false for null, so a null value always
        // comes back as null.
        if (!(value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Date || value instanceof byte[])) {
            return value;
        }
        try {
            // Text is handled before the blank check below, so a blank string for a text column is
            // never turned into null here.
            if (isText()) {
                return BasicTypeConverter.convertObjectToString(value, true);
            }
            // A blank or whitespace-only string such as "  " for an INTEGER or DATE column becomes
            // null instead of failing to parse.
            if ((isNumber() || isTimestamp() || isDate() || isTime()) && value instanceof CharSequence && value.toString().trim().isEmpty()) {
                return null;
            }
            if (isTimestamp()) {
                return BasicTypeConverter.convertObjectToTimestamp(value, true);
            }
            if (isDate()) {
                return BasicTypeConverter.convertObjectToSqlDate(value, true);
            }
            if (isTime()) {
                return BasicTypeConverter.convertObjectToTime(value, true);
            }
            // Only numeric and boolean codes remain to be handled here, because text, dates and
            // times have already returned.
            switch (dataType) {
                case Types.BIT:
                case Types.BOOLEAN:
                    return toBoolean(value);
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                    // Every integer width becomes a Long. "12.0" gives 12. "12.5" or a value
                    // beyond the long range makes longValueExact throw ArithmeticException, which
                    // the catch below reports.
                    return toBigDecimal(value).longValueExact();
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    // doubleValue may round; a BigDecimal with more than about 17 significant
                    // digits loses the rest.
                    return toBigDecimal(value).doubleValue();
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return toBigDecimal(value);
                default:
                    // Other codes, such as binary columns, keep the value as it came.
                    return value;
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            // The database's type name is preferred; without it, the message shows the numeric
            // Types code.
            throw new IllegalArgumentException("The value '" + value + "' for column '" + name + "' in table '" + tableName
                    + "' cannot be converted to the column's data type " + (typeName == null ? String.valueOf(dataType) : typeName) + ": " + e.getMessage(), e);
        }
    }

    /**
     * Converts a value that is to be written to a node to the Java class the node uses for this
     * column. Without a Java class, the value is converted as by
     * {@link #convertExternalValueToStatedDataType}.
     *
     * @throws IllegalArgumentException if the value cannot be converted
     */
    @Nullable
    public Object convertToNode(@Nullable Object value, @Nullable String tableName) {
        // Normalize first, so that the switch below only sees String, Long, Double, BigDecimal,
        // Boolean, date classes or values passed through unchanged.
        Object converted = convertExternalValueToStatedDataType(value, tableName);
        // The class name must match exactly. A java.sql.Timestamp for a column declared as
        // java.util.Date therefore still goes through the switch and becomes a plain Date.
        if (converted == null || javaClassName == null || converted.getClass().getName().equals(javaClassName)) {
            return converted;
        }
        try {
            switch (javaClassName) {
                case "java.lang.String":
                    return BasicTypeConverter.convertObjectToString(converted, true);
                case "java.lang.Boolean":
                    return toBoolean(converted);
                case "java.lang.Byte":
                    // byteValueExact, shortValueExact and intValueExact throw ArithmeticException
                    // on fractions or out-of-range values; for example, 300 for Byte fails.
                    return toBigDecimal(converted).byteValueExact();
                case "java.lang.Short":
                    return toBigDecimal(converted).shortValueExact();
                case "java.lang.Integer":
                    return toBigDecimal(converted).intValueExact();
                case "java.lang.Long":
                    return toBigDecimal(converted).longValueExact();
                case "java.lang.Float":
                    // floatValue rounds to float precision, so large or long-fraction values can
                    // change.
                    return toBigDecimal(converted).floatValue();
                case "java.lang.Double":
                    return toBigDecimal(converted).doubleValue();
                case "java.math.BigDecimal":
                    return toBigDecimal(converted);
                case "java.sql.Date":
                    return BasicTypeConverter.convertObjectToSqlDate(converted, true);
                case "java.sql.Time":
                    return BasicTypeConverter.convertObjectToTime(converted, true);
                case "java.sql.Timestamp":
                    return BasicTypeConverter.convertObjectToTimestamp(converted, true);
                case "java.util.Date":
                    // The value goes through a Timestamp so that the milliseconds are kept; the
                    // result is a plain java.util.Date, not the subclass.
                    return new Date(BasicTypeConverter.convertObjectToTimestamp(converted, true).getTime());
                default:
                    // Unlisted class names get the normalized value unchanged.
                    return converted;
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            // The message shows the value as passed in, not the normalized one.
            throw new IllegalArgumentException("The value '" + value + "' for column '" + name + "' in table '" + tableName
                    + "' cannot be converted to " + javaClassName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Converts a value read from a node to the Java type that fits the data type of this column,
     * as {@link #convertExternalValueToStatedDataType} does.
     */
    @Nullable
    public Object convertFromNode(@Nullable Object value) {
        // The table name is unknown here, so conversion errors name the table as 'null'.
        return convertExternalValueToStatedDataType(value, null);
    }

    /**
     * Booleans pass through. Any nonzero number is true, so 0.5 gives true and 0 gives false.
     * Strings are trimmed and matched, ignoring case, against true/yes and false/no. Any other
     * string is parsed as a number: "2" gives true, "0.0" gives false, and a non-number such as
     * "maybe" throws IllegalArgumentException.
     */
    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s)) {
            return false;
        }
        return toBigDecimal(s).signum() != 0;
    }

    /**
     * Double and Float go through BigDecimal.valueOf, which uses the shortest decimal form of the
     * double. A double 0.1 becomes 0.1, but a float 0.1f is first widened and becomes
     * 0.10000000149011612. NaN or Infinity throw NumberFormatException. Other Numbers, such as
     * Long or BigInteger, are parsed from toString and stay exact. A Date becomes its epoch
     * milliseconds. Strings are trimmed and parsed, so "1e3" gives 1E+3.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + value + "' is not a number");
        }
    }

    @Override
    public ColumnInfo clone() {
        try {
            return (ColumnInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Columns are the same column when they have the same name; the other properties are what the
     * database reported at some time, and copies may differ in them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps a subclass instance from equalling a ColumnInfo with the
        // same name.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((ColumnInfo) o).name);
    }

    @Override
    public int hashCode() {
        // Hashes only the name, to stay consistent with equals.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Only the name is shown, so messages and logs that print a column show just its name.
        return name;
    }
}
