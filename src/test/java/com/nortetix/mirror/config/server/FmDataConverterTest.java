package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.mirror.model.ColumnInfo;

import java.sql.Types;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class FmDataConverterTest {

    /** A system locale that groups with '.' reads its own numbers, and a period-decimal value is not taken as grouped. */
    @Test
    void aPeriodDecimalIsNotReadAsGroupingInACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            FmDataConverter converter = new FmDataConverter();
            ColumnInfo amount = new ColumnInfo("amount", Types.DOUBLE, true);
            assertEquals(1234.5, converter.convertFmStringToJavaType("1.234,5", amount, "record 1", false));
            assertEquals("1234.5", converter.convertFmStringToJavaType("1234.5", amount, "record 1", false));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
