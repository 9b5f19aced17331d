/*
 * Describes Oracle as an SQL type with the same flags as MySQL and MSSQL, and adds column
 * renaming. convertToDatabaseColumn overrides the pass-through default and rewrites each incoming
 * column's name with convertToDatabaseColumnName. When nothing usable is left, it uses the given
 * fallback name instead. The column object itself is changed and then returned.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.SqlProperties;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * An Oracle database. Its identifiers are not quoted, so names of columns from other databases are
 * made into valid Oracle names.
 */
public class Oracle extends AbstractDatabaseType {
    private static final long serialVersionUID = 1L;
    /**
     * The longest identifier that all Oracle versions accept.
     */
    private static final int MAX_NAME_LENGTH = 30;

    @Override
    public String getName() {
        return "Oracle";
    }

    @Nullable
    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.OracleServerInfo";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.sql;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        return new SqlProperties(this);
    }

    @Override
    public boolean isConfigureFields() {
        return true;
    }

    @Override
    public boolean isDynamicFields() {
        return false;
    }

    @Override
    public boolean isDynamicTables() {
        return false;
    }

    @Override
    public boolean isPrimaryKeySelectable() {
        return true;
    }

    @Override
    public boolean isSchemaCreationSupported() {
        return true;
    }

    @Override
    public boolean isUnderstandsFieldTypes() {
        return true;
    }

    /**
     * Gives the column a valid Oracle name. When the name has no letter or digit to keep (for
     * example a name in another script), the fallback name is used if there is one.
     */
    @Override
    public Optional<ColumnInfo> convertToDatabaseColumn(@Nullable ColumnInfo column, @Nullable String fallbackName) {
        if (column == null) {
            return Optional.empty();
        }
        // (?s) lets the dot match line breaks, so a letter after a newline still counts. A name of
        // only punctuation or spaces, such as "--", has nothing to keep.
        boolean nothingToKeep = column.getName() == null || !column.getName().matches("(?s).*[A-Za-z0-9].*");
        // The fallback is set as given, without conversion. With no fallback, "--" becomes "__"
        // and then "F__". A null name with no fallback stays null.
        column.setName(nothingToKeep && fallbackName != null ? fallbackName : convertToDatabaseColumnName(column.getName()));
        return Optional.of(column);
    }

    /**
     * Makes a name into an unquoted Oracle identifier: upper case; characters other than letters,
     * digits, _, $ and # become _; a name that does not start with a letter gets an "F" in front;
     * at most {@value #MAX_NAME_LENGTH} characters. For example "order date" becomes "ORDER_DATE"
     * and "2nd" becomes "F2ND".
     */
    @Contract("null -> null")
    public String convertToDatabaseColumnName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        // Locale.ROOT keeps upper-casing independent of the default locale. The character class is
        // ASCII only, so "ä" becomes "Ä" and then "_".
        String result = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_$#]", "_");
        // An empty name becomes "F". "$total" becomes "$TOTAL", and since $ is not a letter it
        // then becomes "F$TOTAL".
        if (result.isEmpty() || result.charAt(0) < 'A' || result.charAt(0) > 'Z') {
            result = "F" + result;
        }
        return result.length() > MAX_NAME_LENGTH ? result.substring(0, MAX_NAME_LENGTH) : result;
    }
}
