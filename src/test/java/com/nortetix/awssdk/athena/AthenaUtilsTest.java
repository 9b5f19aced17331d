package com.nortetix.awssdk.athena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionResponse;
import stubs.aws.AthenaStandIn;

class AthenaUtilsTest {
    private final AthenaStandIn athena = new AthenaStandIn();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @AfterEach
    void stop() {
        worker.shutdown();
        athena.close();
    }

    private StartQueryExecutionResponse start(String sql) {
        // Setup statements go through here too, but only SELECT responses are passed to
        // retrieveQueryResults.
        return athena.startQueryExecution(b -> b.queryString(sql));
    }

    @Test
    void returnsTheRowsAndTheCostOfAQuery() throws Exception {
        start("CREATE TABLE sales (region VARCHAR(10), amount INT)");
        start("INSERT INTO sales VALUES ('north', 5), ('south', 17)");

        AthenaUtils.QueryResults results = AthenaUtils.retrieveQueryResults(athena, start("SELECT region, amount FROM sales ORDER BY region"), worker).get();
        // stream(true) leaves out the header, so only the two data rows remain, each rendered as
        // its list of text values.
        List<String> rows = results.stream(true).map(row -> row.data().stream().map(Datum::varCharValue).toList().toString()).toList();
        assertEquals(List.of("[north, 5]", "[south, 17]"), rows);
        // The price is 5 per ONE_TERABYTE applied to the 13 bytes scanned, computed in float to
        // compare exactly with priceInDollars.
        assertEquals(13, results.scannedBytes());
        assertEquals(5f * 13 / AthenaUtils.ONE_TERABYTE, results.priceInDollars());

        // The failure comes through the future, so get wraps QueryFailedException in
        // ExecutionException; the message names the table in upper case.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> AthenaUtils.retrieveQueryResults(athena, start("SELECT nothing FROM nowhere"), worker).get());
        assertInstanceOf(QueryFailedException.class, failed.getCause());
        assertTrue(failed.getCause().getMessage().contains("NOWHERE"));
    }

    @Test
    void forEachSkipsTheHeaderAndFlagsTheLastRowOfEachPage() throws Exception {
        start("CREATE TABLE numbers (n INT)");
        // Fills numbers with 1 to 1500.
        start("INSERT INTO numbers SELECT * FROM UNNEST(SEQUENCE_ARRAY(1, 1500, 1))");

        AthenaUtils.QueryResults results = AthenaUtils.retrieveQueryResults(athena, start("SELECT n FROM numbers ORDER BY n"), worker).get();
        AtomicInteger pageEnds = new AtomicInteger();
        AtomicInteger sum = new AtomicInteger();
        // forEach returns how many rows reached the callback; with the header skipped that is
        // 1500.
        int count = results.forEach(info -> {
            sum.addAndGet(Integer.parseInt(info.row().data().get(0).varCharValue()));
            if (info.lastRow()) pageEnds.incrementAndGet();
        }, true);
        assertEquals(1500, count);
        // 1 + ... + 1500 = 1500 * 1501 / 2 = 1125750, so each row arrived exactly once.
        assertEquals(1500 * 1501 / 2, sum.get());
        // Two lastRow flags mean the 1500 rows came in two pages, each ending with one flagged
        // row.
        assertEquals(2, pageEnds.get());
    }
}
