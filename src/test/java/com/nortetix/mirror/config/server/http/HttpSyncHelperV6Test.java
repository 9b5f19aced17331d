/*
 * Tests two static parts of HttpSyncHelperV6. readDbDownloadDate turns the clock fields of an
 * InitialRequest into a download date. FieldPlan and convertColumnIndex map a field named in an
 * error back to a column.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.mirror.model.ColumnInfo;

import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The client's clock readings, and how it names the fields of a record it could not write.
 */
class HttpSyncHelperV6Test {

    @Test
    void theDownloadDateIsReadInTheClientsTimeZone() {
        InitialRequest request = new InitialRequest();
        // The client's clock shows 2024-01-01 12:00:00 local time while it is 10:00:00 UTC
        request.clientTime = "63839707200";
        request.clientTimeUTC = "63839700000000";
        request.dbDownloadDate = "63839700000"; // 2024-01-01 10:00:00 local, 08:00:00 UTC
        // The local and UTC client readings together set the zone in which dbDownloadDate is read.
        // With the second argument true, or with an empty date, getDateToUse is -1.
        assertEquals(1704096000000L, HttpSyncHelperV6.readDbDownloadDate(request, false).getDateToUse());
        assertEquals(-1L, HttpSyncHelperV6.readDbDownloadDate(request, true).getDateToUse());
        request.dbDownloadDate = "";
        assertEquals(-1L, HttpSyncHelperV6.readDbDownloadDate(request, false).getDateToUse());
    }

    @Test
    void aFieldErrorNamesTheFieldAsItWasSent() {
        List<ColumnInfo> columns = List.of(new ColumnInfo("name", Types.VARCHAR, true), new ColumnInfo("total", Types.NUMERIC, false),
            new ColumnInfo("photo", Types.BLOB, true));
        // The calculation "total" was not sent, so the second field sent is "photo"
        HttpSyncHelperV6.FieldPlan plan = new HttpSyncHelperV6.FieldPlan(new int[]{0, 2}, 1);
        // A number counts the sent fields from 1, so 2 is the second field sent, column 2 photo. A
        // name finds its column only if that column was sent. An unsent name, or a number past the
        // sent fields, gives -1.
        assertEquals(2, plan.columnIndexFor("2", columns));
        assertEquals(2, plan.columnIndexFor("photo", columns));
        assertEquals(-1, plan.columnIndexFor("total", columns));
        assertEquals(-1, plan.columnIndexFor("3", columns));
        // For the same field number 2, with the extra arguments 1 and 0, convertColumnIndex gives
        // 1, not the plan's 2.
        assertEquals(1, HttpSyncHelperV6.convertColumnIndex("2", columns, 1, 0));
    }
}
