package com.nortetix.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class FMDateUtilsTest {

    @Test
    void convertsFileMakerNumbersCountedFromYearOne() {
        assertEquals("2000-01-01", FMDateUtils.fmDateNumberToSqlDate(730120).toString());
        assertEquals("0001-01-01", FMDateUtils.fmDateNumberToSqlDate(1).toString());
        // 2000-01-01 00:00:00 is 946684800000 ms in UTC, and one hour earlier in Paris (UTC+1 in winter)
        assertEquals(946_684_800_000L, FMDateUtils.fmTimestampNumberToMilliseconds(63_082_281_600L, TimeZone.getTimeZone("UTC"), null));
        assertEquals(946_684_800_000L - 3_600_000L + 500L, FMDateUtils.fmTimestampNumberToMilliseconds(63_082_281_600L, TimeZone.getTimeZone("Europe/Paris"), 500L));
        long expectedTime = LocalDate.EPOCH.atTime(12, 34, 56, 500_000_000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(expectedTime, FMDateUtils.fmTimeNumberToSqlTime(45296.5).getTime());
    }
}
