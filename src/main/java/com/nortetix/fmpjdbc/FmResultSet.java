/*
 * Holds the records of one FmXmlRequest as text and converts values only when a getter asks.
 * forRequest maps the requested column names to positions in the layout's field list and copies
 * each record's values into string arrays in column order. A forward-only cursor moves through the
 * rows by next. Every typed getter goes through raw, which checks the open state, cursor and
 * column index and sets wasNull. Label getters resolve the label with findColumn first. The inner
 * MetaData class reads the same column lists, and every other ResultSet method throws
 * SQLFeatureNotSupportedException.
 */
package com.nortetix.fmpjdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
/**
 * The records of one XML response, read forward only. FileMaker does not tell an empty field from
 * a missing value, so an empty field reads as SQL NULL. Numbers read as BigDecimal; dates, times
 * and timestamps are parsed with the response's formats.
 */
public class FmResultSet implements ResultSet {
    /**
     * Null when the set is built without a statement; getStatement then returns null.
     */
    @Nullable
    private final Statement statement;
    /**
     * Reported by MetaData as the catalog of every column.
     */
    private final String catalog;
    /**
     * columnNames and columnTypes are parallel: entry n describes JDBC column n + 1. Every row
     * array has the same length as these lists.
     */
    private final List<String> columnNames;
    private final List<Integer> columnTypes;
    /**
     * Each array is one record's values in column order. Null or "" both read as SQL NULL.
     */
    private final List<String[]> rows;
    /**
     * Plain SimpleDateFormat patterns. A new formatter is built from them on each parse.
     */
    private final String dateFormat;
    private final String timeFormat;
    private final String timestampFormat;
    /**
     * A zero-based cursor: -1 before the first row and rows.size() once past the last. getRow
     * turns it into the 1-based JDBC number.
     */
    private int row = -1;
    /**
     * Overwritten by every raw call, so it always describes the most recent getter.
     */
    private boolean wasNull;
    /**
     * Set only by close. checkOpen consults it in next and raw.
     */
    private boolean closed;

    /**
     * @param columnTypes the java.sql.Types code of each column
     * @param rows        the values as text, "" or null for empty
     * @param dateFormat  the SimpleDateFormat pattern of date values; likewise the next two
     */
    FmResultSet(@Nullable Statement statement, String catalog, List<String> columnNames, List<Integer> columnTypes, List<String[]> rows, String dateFormat, String timeFormat, String timestampFormat) {
        // The lists are kept by reference, so the caller must not change them after handing them
        // over.
        this.statement = statement;
        this.catalog = catalog;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.rows = rows;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.timestampFormat = timestampFormat;
    }

    /**
     * The records of a response.
     *
     * @param columns the field names to read, or "*" for all; "recid" and "modid" read the
     *                record's id and modification count
     * @throws SQLException if a column is not on the layout
     */
    static FmResultSet forRequest(Statement statement, FmXmlRequest request, List<String> columns) throws SQLException {
        // The layout's field definitions give the position of each field's value inside a record.
        FmFieldList fields = request.getFieldDefinitions();
        List<String> names = new ArrayList<>();
        for (String column : columns) {
            // "*" expands in place to the record id, the modification id, then every layout field
            // in layout order. For a layout with fields a and b, the columns ["x", "*"] become x,
            // recid, modid, a, b.
            if ("*".equals(column)) {
                names.add(FmStatement.RECID);
                names.add(FmStatement.MODID);
                for (FmFieldList.FmField field : fields) {
                    names.add(field.name());
                }
            } else {
                names.add(column);
            }
        }
        List<String> columnNames = new ArrayList<>();
        List<Integer> columnTypes = new ArrayList<>();
        // Holds the layout position of each field column. For the id columns it stays 0 and is
        // never read, because the row-building switch takes their values from the record itself.
        int[] fieldIndexes = new int[names.size()];
        for (int n = 0; n < names.size(); n++) {
            String name = names.get(n);
            // Id names match in any case. They are stored lower-cased so that the switch below can
            // compare them exactly with the constants.
            if (FmStatement.RECID.equalsIgnoreCase(name) || FmStatement.MODID.equalsIgnoreCase(name)) {
                columnNames.add(name.toLowerCase(Locale.ROOT));
                columnTypes.add(Types.BIGINT);
            } else {
                // The lookup ignores case, and the column takes the layout's spelling. A request
                // for "NAME" becomes the column "Name" when the layout spells it that way.
                fieldIndexes[n] = fields.indexOf(name);
                if (fieldIndexes[n] == -1) {
                    // One unknown name fails the whole call before any row is built.
                    throw new SQLException("There is no field '" + name + "' on the layout");
                }
                columnNames.add(fields.get(fieldIndexes[n]).name());
                columnTypes.add(fields.get(fieldIndexes[n]).sqlType());
            }
        }
        List<String[]> rows = new ArrayList<>();
        // Builds one array per record in column order.
        for (FmXmlRequest.FmRecord record : request.getRecords()) {
            String[] values = new String[names.size()];
            for (int n = 0; n < values.length; n++) {
                values[n] = switch (columnNames.get(n)) {
                    case FmStatement.RECID -> record.recordId();
                    case FmStatement.MODID -> record.modId();
                    // record.values() is indexed by layout position, so it must follow the order
                    // of getFieldDefinitions.
                    default -> record.values()[fieldIndexes[n]];
                };
            }
            rows.add(values);
        }
        // Calls getConnection on the statement, so forRequest needs a non-null statement even
        // though the field allows null. The three formats come from the same response as the
        // records.
        return new FmResultSet(statement, statement.getConnection().getCatalog(), columnNames, columnTypes, rows, request.getDateFormat(), request.getTimeFormat(),
            request.getTimestampFormat());
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // The cursor stops at rows.size(), so calls after the end keep returning false without
        // moving further. With two rows, successive calls move -1 to 0 (true), then 1 (true), then
        // 2 (false), and the cursor stays at 2 (false).
        if (row < rows.size()) {
            row++;
        }
        return row < rows.size();
    }

    @Override
    public int getRow() {
        // Row index 0 is reported as 1. Before the first row and after the last, the result is 0.
        return row >= 0 && row < rows.size() ? row + 1 : 0;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // The comparison ignores case, and the first match wins. That matters when a name appears
        // twice, for example a field requested explicitly and again through "*".
        for (int n = 0; n < columnNames.size(); n++) {
            if (columnNames.get(n).equalsIgnoreCase(columnLabel)) {
                return n + 1;
            }
        }
        throw new SQLException("There is no column '" + columnLabel + "'");
    }

    /**
     * @return the raw text, or null for an empty field
     */
    @Nullable
    private String raw(int columnIndex) throws SQLException {
        // The checks run in order: closed state, then cursor position, then column range. A getter
        // called before next therefore fails with "not on a row".
        checkOpen();
        if (row < 0 || row >= rows.size()) {
            throw new SQLException("The cursor is not on a row");
        }
        if (columnIndex < 1 || columnIndex > columnNames.size()) {
            throw new SQLException("Column index " + columnIndex + " is out of range 1.." + columnNames.size());
        }
        String value = rows.get(row)[columnIndex - 1];
        // wasNull is set before any conversion, so a typed getter that then fails to parse leaves
        // wasNull false for that value.
        wasNull = value == null || value.isEmpty();
        return wasNull ? null : value;
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Only the empty string counts as NULL here, so whitespace-only text is returned as it is.
        return raw(columnIndex);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // The declared column type picks the typed getter. Record-id and modification-id columns
        // (BIGINT) are checked with raw first so that an empty value gives null rather than the 0
        // that getLong returns, and a value is boxed as Long.
        return switch (columnTypes.get(columnIndex - 1)) {
            case Types.BIGINT -> raw(columnIndex) == null ? null : getLong(columnIndex);
            case Types.DECIMAL -> getBigDecimal(columnIndex);
            case Types.DATE -> getDate(columnIndex);
            case Types.TIME -> getTime(columnIndex);
            case Types.TIMESTAMP -> getTimestamp(columnIndex);
            default -> getString(columnIndex);
        };
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        String value = raw(columnIndex);
        try {
            // Surrounding whitespace is trimmed before parsing, so " 12.50 " gives 12.50. Text
            // such as "1,5" fails with SQLState 22018.
            return value == null ? null : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("'" + value + "' in " + columnNames.get(columnIndex - 1) + " is not a number", "22018", e);
        }
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // NULL gives 0, as JDBC expects of primitive getters. intValue drops the fraction, so
        // "3.9" gives 3, and a value beyond the int range keeps only the low 32 bits.
        return value == null ? 0 : value.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // NULL gives 0. longValue drops the fraction and, beyond the long range, keeps only the
        // low 64 bits.
        return value == null ? 0 : value.longValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // NULL gives 0. doubleValue may round values with many digits.
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * A number other than 0 is true, as in FileMaker.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // Only the sign is tested, so "-1" and "0.5" are true, while "0", "0.00" and an empty
        // field are false.
        return value != null && value.signum() != 0;
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        java.util.Date value = parse(columnIndex, dateFormat);
        // The parsed instant is wrapped unchanged. A pure date pattern gives midnight in the JVM
        // default zone.
        return value == null ? null : new Date(value.getTime());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        java.util.Date value = parse(columnIndex, timeFormat);
        // Wraps the parsed instant. A time-only pattern leaves the date part at the formatter's
        // base date.
        return value == null ? null : new Time(value.getTime());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        java.util.Date value = parse(columnIndex, timestampFormat);
        // Wraps the parsed instant. Fractional seconds appear only if the pattern includes them.
        return value == null ? null : new Timestamp(value.getTime());
    }

    @Nullable
    private java.util.Date parse(int columnIndex, String pattern) throws SQLException {
        String value = raw(columnIndex);
        try {
            // A new formatter per call avoids sharing a SimpleDateFormat. Locale.US makes month
            // and weekday names in a pattern parse in English whatever the JVM locale, and the JVM
            // default time zone applies. Unparseable text fails with SQLState 22007.
            return value == null ? null : new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            throw new SQLException("'" + value + "' in " + columnNames.get(columnIndex - 1) + " does not have the format " + pattern, "22007", e);
        }
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Each label overload resolves the label with findColumn first, so an unknown label throws
        // before any value is read.
        return getString(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Each call builds a fresh view over the same column lists.
        return new MetaData();
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    @Override
    public int getType() {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() {
        return CONCUR_READ_ONLY;
    }

    @Override
    public void close() {
        // Only sets the flag: rows stay in memory, getMetaData keeps working, and next and every
        // value getter then throw.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are ever collected.
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be returned, for any interface or class it implements.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The result set is closed");
        }
    }

    // Not supported by this driver

    @Override public boolean absolute(int p1) throws SQLException { throw unsupported("absolute"); }
    /**
     * These include the positioning tests such as isBeforeFirst and isLast, so the cursor can be
     * observed only through next and getRow.
     */
    @Override public void afterLast() throws SQLException { throw unsupported("afterLast"); }
    @Override public void beforeFirst() throws SQLException { throw unsupported("beforeFirst"); }
    @Override public void cancelRowUpdates() throws SQLException { throw unsupported("cancelRowUpdates"); }
    @Override public void deleteRow() throws SQLException { throw unsupported("deleteRow"); }
    @Override public boolean first() throws SQLException { throw unsupported("first"); }
    @Override public Array getArray(String p1) throws SQLException { throw unsupported("getArray"); }
    @Override public Array getArray(int p1) throws SQLException { throw unsupported("getArray"); }
    @Override public InputStream getAsciiStream(String p1) throws SQLException { throw unsupported("getAsciiStream"); }
    @Override public InputStream getAsciiStream(int p1) throws SQLException { throw unsupported("getAsciiStream"); }
    @Override public BigDecimal getBigDecimal(String p1, int p2) throws SQLException { throw unsupported("getBigDecimal"); }
    @Override public BigDecimal getBigDecimal(int p1, int p2) throws SQLException { throw unsupported("getBigDecimal"); }
    @Override public InputStream getBinaryStream(String p1) throws SQLException { throw unsupported("getBinaryStream"); }
    @Override public InputStream getBinaryStream(int p1) throws SQLException { throw unsupported("getBinaryStream"); }
    @Override public Blob getBlob(String p1) throws SQLException { throw unsupported("getBlob"); }
    @Override public Blob getBlob(int p1) throws SQLException { throw unsupported("getBlob"); }
    @Override public byte getByte(String p1) throws SQLException { throw unsupported("getByte"); }
    @Override public byte getByte(int p1) throws SQLException { throw unsupported("getByte"); }
    @Override public byte[] getBytes(String p1) throws SQLException { throw unsupported("getBytes"); }
    @Override public byte[] getBytes(int p1) throws SQLException { throw unsupported("getBytes"); }
    @Override public Reader getCharacterStream(String p1) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override public Reader getCharacterStream(int p1) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override public Clob getClob(String p1) throws SQLException { throw unsupported("getClob"); }
    @Override public Clob getClob(int p1) throws SQLException { throw unsupported("getClob"); }
    @Override public String getCursorName() throws SQLException { throw unsupported("getCursorName"); }
    /**
     * The Calendar overloads fail too, so dates, times and timestamps always parse in the JVM
     * default zone.
     */
    @Override public Date getDate(String p1, Calendar p2) throws SQLException { throw unsupported("getDate"); }
    @Override public Date getDate(int p1, Calendar p2) throws SQLException { throw unsupported("getDate"); }
    @Override public int getFetchDirection() throws SQLException { throw unsupported("getFetchDirection"); }
    /**
     * Fetch size and direction have no effect here, since forRequest has already copied every
     * record into memory.
     */
    @Override public int getFetchSize() throws SQLException { throw unsupported("getFetchSize"); }
    @Override public float getFloat(String p1) throws SQLException { throw unsupported("getFloat"); }
    @Override public float getFloat(int p1) throws SQLException { throw unsupported("getFloat"); }
    @Override public int getHoldability() throws SQLException { throw unsupported("getHoldability"); }
    @Override public Reader getNCharacterStream(String p1) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override public Reader getNCharacterStream(int p1) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override public NClob getNClob(String p1) throws SQLException { throw unsupported("getNClob"); }
    @Override public NClob getNClob(int p1) throws SQLException { throw unsupported("getNClob"); }
    @Override public String getNString(String p1) throws SQLException { throw unsupported("getNString"); }
    @Override public String getNString(int p1) throws SQLException { throw unsupported("getNString"); }
    /**
     * Typed and map-based getObject fail; callers convert the result of getObject(int) themselves.
     */
    @Override public <T> T getObject(String p1, Class<T> p2) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(String p1, Map<String, Class<?>> p2) throws SQLException { throw unsupported("getObject"); }
    @Override public <T> T getObject(int p1, Class<T> p2) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(int p1, Map<String, Class<?>> p2) throws SQLException { throw unsupported("getObject"); }
    @Override public Ref getRef(String p1) throws SQLException { throw unsupported("getRef"); }
    @Override public Ref getRef(int p1) throws SQLException { throw unsupported("getRef"); }
    @Override public RowId getRowId(String p1) throws SQLException { throw unsupported("getRowId"); }
    @Override public RowId getRowId(int p1) throws SQLException { throw unsupported("getRowId"); }
    @Override public SQLXML getSQLXML(String p1) throws SQLException { throw unsupported("getSQLXML"); }
    @Override public SQLXML getSQLXML(int p1) throws SQLException { throw unsupported("getSQLXML"); }
    @Override public short getShort(String p1) throws SQLException { throw unsupported("getShort"); }
    @Override public short getShort(int p1) throws SQLException { throw unsupported("getShort"); }
    @Override public Time getTime(String p1, Calendar p2) throws SQLException { throw unsupported("getTime"); }
    @Override public Time getTime(int p1, Calendar p2) throws SQLException { throw unsupported("getTime"); }
    @Override public Timestamp getTimestamp(String p1, Calendar p2) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public Timestamp getTimestamp(int p1, Calendar p2) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public URL getURL(String p1) throws SQLException { throw unsupported("getURL"); }
    @Override public URL getURL(int p1) throws SQLException { throw unsupported("getURL"); }
    @Override public InputStream getUnicodeStream(String p1) throws SQLException { throw unsupported("getUnicodeStream"); }
    @Override public InputStream getUnicodeStream(int p1) throws SQLException { throw unsupported("getUnicodeStream"); }
    @Override public void insertRow() throws SQLException { throw unsupported("insertRow"); }
    @Override public boolean isAfterLast() throws SQLException { throw unsupported("isAfterLast"); }
    @Override public boolean isBeforeFirst() throws SQLException { throw unsupported("isBeforeFirst"); }
    @Override public boolean isFirst() throws SQLException { throw unsupported("isFirst"); }
    @Override public boolean isLast() throws SQLException { throw unsupported("isLast"); }
    @Override public boolean last() throws SQLException { throw unsupported("last"); }
    @Override public void moveToCurrentRow() throws SQLException { throw unsupported("moveToCurrentRow"); }
    @Override public void moveToInsertRow() throws SQLException { throw unsupported("moveToInsertRow"); }
    @Override public boolean previous() throws SQLException { throw unsupported("previous"); }
    @Override public void refreshRow() throws SQLException { throw unsupported("refreshRow"); }
    @Override public boolean relative(int p1) throws SQLException { throw unsupported("relative"); }
    @Override public boolean rowDeleted() throws SQLException { throw unsupported("rowDeleted"); }
    @Override public boolean rowInserted() throws SQLException { throw unsupported("rowInserted"); }
    @Override public boolean rowUpdated() throws SQLException { throw unsupported("rowUpdated"); }
    @Override public void setFetchDirection(int p1) throws SQLException { throw unsupported("setFetchDirection"); }
    @Override public void setFetchSize(int p1) throws SQLException { throw unsupported("setFetchSize"); }
    @Override public void updateArray(String p1, Array p2) throws SQLException { throw unsupported("updateArray"); }
    @Override public void updateArray(int p1, Array p2) throws SQLException { throw unsupported("updateArray"); }
    @Override public void updateAsciiStream(String p1, InputStream p2, int p3) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(String p1, InputStream p2, long p3) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(String p1, InputStream p2) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(int p1, InputStream p2, int p3) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(int p1, InputStream p2, long p3) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(int p1, InputStream p2) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateBigDecimal(String p1, BigDecimal p2) throws SQLException { throw unsupported("updateBigDecimal"); }
    @Override public void updateBigDecimal(int p1, BigDecimal p2) throws SQLException { throw unsupported("updateBigDecimal"); }
    @Override public void updateBinaryStream(String p1, InputStream p2, int p3) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(String p1, InputStream p2, long p3) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(String p1, InputStream p2) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(int p1, InputStream p2, int p3) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(int p1, InputStream p2, long p3) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(int p1, InputStream p2) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBlob(String p1, InputStream p2, long p3) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(String p1, InputStream p2) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(String p1, Blob p2) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(int p1, InputStream p2, long p3) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(int p1, InputStream p2) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(int p1, Blob p2) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBoolean(String p1, boolean p2) throws SQLException { throw unsupported("updateBoolean"); }
    @Override public void updateBoolean(int p1, boolean p2) throws SQLException { throw unsupported("updateBoolean"); }
    @Override public void updateByte(String p1, byte p2) throws SQLException { throw unsupported("updateByte"); }
    @Override public void updateByte(int p1, byte p2) throws SQLException { throw unsupported("updateByte"); }
    @Override public void updateBytes(String p1, byte[] p2) throws SQLException { throw unsupported("updateBytes"); }
    @Override public void updateBytes(int p1, byte[] p2) throws SQLException { throw unsupported("updateBytes"); }
    @Override public void updateCharacterStream(String p1, Reader p2, int p3) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(String p1, Reader p2, long p3) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(String p1, Reader p2) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(int p1, Reader p2, int p3) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(int p1, Reader p2) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateClob(String p1, Reader p2, long p3) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(String p1, Reader p2) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(String p1, Clob p2) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(int p1, Reader p2, long p3) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(int p1, Reader p2) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(int p1, Clob p2) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateDate(String p1, Date p2) throws SQLException { throw unsupported("updateDate"); }
    @Override public void updateDate(int p1, Date p2) throws SQLException { throw unsupported("updateDate"); }
    @Override public void updateDouble(String p1, double p2) throws SQLException { throw unsupported("updateDouble"); }
    @Override public void updateDouble(int p1, double p2) throws SQLException { throw unsupported("updateDouble"); }
    @Override public void updateFloat(String p1, float p2) throws SQLException { throw unsupported("updateFloat"); }
    @Override public void updateFloat(int p1, float p2) throws SQLException { throw unsupported("updateFloat"); }
    @Override public void updateInt(String p1, int p2) throws SQLException { throw unsupported("updateInt"); }
    @Override public void updateInt(int p1, int p2) throws SQLException { throw unsupported("updateInt"); }
    @Override public void updateLong(String p1, long p2) throws SQLException { throw unsupported("updateLong"); }
    @Override public void updateLong(int p1, long p2) throws SQLException { throw unsupported("updateLong"); }
    @Override public void updateNCharacterStream(String p1, Reader p2, long p3) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(String p1, Reader p2) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(int p1, Reader p2) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNClob(String p1, Reader p2, long p3) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(String p1, Reader p2) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(String p1, NClob p2) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(int p1, Reader p2, long p3) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(int p1, Reader p2) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(int p1, NClob p2) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNString(String p1, String p2) throws SQLException { throw unsupported("updateNString"); }
    @Override public void updateNString(int p1, String p2) throws SQLException { throw unsupported("updateNString"); }
    @Override public void updateNull(String p1) throws SQLException { throw unsupported("updateNull"); }
    @Override public void updateNull(int p1) throws SQLException { throw unsupported("updateNull"); }
    @Override public void updateObject(String p1, Object p2, int p3) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateObject(String p1, Object p2) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateObject(int p1, Object p2, int p3) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateObject(int p1, Object p2) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateRef(String p1, Ref p2) throws SQLException { throw unsupported("updateRef"); }
    @Override public void updateRef(int p1, Ref p2) throws SQLException { throw unsupported("updateRef"); }
    @Override public void updateRow() throws SQLException { throw unsupported("updateRow"); }
    @Override public void updateRowId(String p1, RowId p2) throws SQLException { throw unsupported("updateRowId"); }
    @Override public void updateRowId(int p1, RowId p2) throws SQLException { throw unsupported("updateRowId"); }
    @Override public void updateSQLXML(String p1, SQLXML p2) throws SQLException { throw unsupported("updateSQLXML"); }
    @Override public void updateSQLXML(int p1, SQLXML p2) throws SQLException { throw unsupported("updateSQLXML"); }
    @Override public void updateShort(String p1, short p2) throws SQLException { throw unsupported("updateShort"); }
    @Override public void updateShort(int p1, short p2) throws SQLException { throw unsupported("updateShort"); }
    @Override public void updateString(String p1, String p2) throws SQLException { throw unsupported("updateString"); }
    @Override public void updateString(int p1, String p2) throws SQLException { throw unsupported("updateString"); }
    @Override public void updateTime(String p1, Time p2) throws SQLException { throw unsupported("updateTime"); }
    @Override public void updateTime(int p1, Time p2) throws SQLException { throw unsupported("updateTime"); }
    @Override public void updateTimestamp(String p1, Timestamp p2) throws SQLException { throw unsupported("updateTimestamp"); }
    @Override public void updateTimestamp(int p1, Timestamp p2) throws SQLException { throw unsupported("updateTimestamp"); }

    /**
     * Returns the exception instead of throwing it, so each call site writes "throw
     * unsupported(...)" and the compiler sees every method end in a throw.
     */
    private static SQLFeatureNotSupportedException unsupported(String method) {
        return new SQLFeatureNotSupportedException(method + " is not supported by the FileMaker XML driver");
    }

    /**
     * Describes the columns; every column may be null.
     */
    private class MetaData implements ResultSetMetaData {
        /**
         * An inner class, so it reads the outer set's column lists and catalog directly.
         */
        @Override
        public int getColumnCount() {
            return columnNames.size();
        }

        @Override
        public String getColumnName(int column) {
            // Columns are 1-based. An index out of range throws IndexOutOfBoundsException from the
            // list, not SQLException.
            return columnNames.get(column - 1);
        }

        @Override
        public String getColumnLabel(int column) {
            // The label is always the name, since columns have no aliases.
            return columnNames.get(column - 1);
        }

        @Override
        public int getColumnType(int column) {
            return columnTypes.get(column - 1);
        }

        @Override
        public String getColumnTypeName(int column) {
            // Names the same types that getObject dispatches on.
            return switch (getColumnType(column)) {
                case Types.BIGINT -> "BIGINT";
                case Types.DECIMAL -> "DECIMAL";
                case Types.DATE -> "DATE";
                case Types.TIME -> "TIME";
                case Types.TIMESTAMP -> "TIMESTAMP";
                default -> "VARCHAR";
            };
        }

        @Override
        public String getColumnClassName(int column) {
            // Each class name matches what getObject returns for that type: Long for the id
            // columns, BigDecimal for numbers, the java.sql date classes, otherwise String.
            return switch (getColumnType(column)) {
                case Types.BIGINT -> Long.class.getName();
                case Types.DECIMAL -> BigDecimal.class.getName();
                case Types.DATE -> Date.class.getName();
                case Types.TIME -> Time.class.getName();
                case Types.TIMESTAMP -> Timestamp.class.getName();
                default -> String.class.getName();
            };
        }

        @Override
        public int isNullable(int column) {
            // Every column may read as NULL, because an empty field reads as NULL whatever its
            // type.
            return columnNullable;
        }

        @Override
        public boolean isSigned(int column) {
            // Only the numeric types (DECIMAL and the BIGINT id columns) count as signed.
            return getColumnType(column) == Types.DECIMAL || getColumnType(column) == Types.BIGINT;
        }

        @Override
        public boolean isAutoIncrement(int column) {
            return false;
        }

        @Override
        public boolean isCaseSensitive(int column) {
            // Matches findColumn and FmFieldList.indexOf, which both ignore case.
            return false;
        }

        @Override
        public boolean isSearchable(int column) {
            return true;
        }

        @Override
        public boolean isCurrency(int column) {
            return false;
        }

        @Override
        public int getColumnDisplaySize(int column) {
            // No width is known, so the largest int is reported.
            return Integer.MAX_VALUE;
        }

        @Override
        public int getPrecision(int column) {
            // 0 means the precision is unknown; getScale below does the same.
            return 0;
        }

        @Override
        public int getScale(int column) {
            return 0;
        }

        @Override
        public String getTableName(int column) {
            // An empty string, not null, means there is no table name; getSchemaName does the
            // same.
            return "";
        }

        @Override
        public String getSchemaName(int column) {
            return "";
        }

        @Override
        public String getCatalogName(int column) {
            // The catalog the connection reported when forRequest built this set.
            return catalog;
        }

        @Override
        public boolean isReadOnly(int column) {
            return false;
        }

        @Override
        public boolean isWritable(int column) {
            return true;
        }

        @Override
        public boolean isDefinitelyWritable(int column) {
            return false;
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            // Never unwraps, and isWrapperFor always answers false.
            throw new SQLException("Not a wrapper for " + iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) {
            return false;
        }
    }
}
