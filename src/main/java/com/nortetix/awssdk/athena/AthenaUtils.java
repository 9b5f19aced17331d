package com.nortetix.awssdk.athena;

import com.nortetix.thread.ThreadUtil;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.QueryExecutionState;
import software.amazon.awssdk.services.athena.model.QueryExecutionStatus;
import software.amazon.awssdk.services.athena.model.ResultSet;
import software.amazon.awssdk.services.athena.model.Row;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionResponse;
import software.amazon.awssdk.services.athena.paginators.GetQueryResultsIterable;

public class AthenaUtils {

  private static final Logger log = Logger.getLogger(AthenaUtils.class.getName());

  /**
   * 2^40 bytes (1024^4). retrieveQueryResults divides the scanned bytes by this to get a
   * per-terabyte price.
   */
  static final long ONE_TERABYTE = 1099511627776L;

  public static record RowInfo(Row row, boolean lastRow) {
  }

  /**
   * The stream can be traversed only once, so each instance supports a single call to forEach or
   * stream(boolean); a second traversal throws IllegalStateException.
   */
  public static record QueryResults(Stream<GetQueryResultsResponse> stream, long scannedBytes, float priceInDollars) {

    public float queriesPerDollar() {
      // When nothing was scanned the price is 0, and float division then returns Infinity rather
      // than throwing.
      return 1.0f / priceInDollars;
    }

    /**
     * Performs the given {@code action} on each row in the query results.
     *
     * @param action Receives the table row and a flag that is true if that row is the last row of its result page.
     * @return The total number of result rows counted by the function.
     */
    public int forEach(Consumer<RowInfo> action, boolean skipFirstRow) {
      // This is atomic only so the lambda can update it. Each loop pass adds one, so the skipped
      // row and the row delivered after it share a single count.
      AtomicInteger rowCount = new AtomicInteger(0);
      Stream<ResultSet> resultSetStream = stream.map(GetQueryResultsResponse::resultSet);

      resultSetStream.forEach(resultSet -> {
        Iterator<Row> rowIterator = resultSet.rows().iterator();

        while (rowIterator.hasNext()) {
          // Results of serial streams are processed serially and in encounter order.
          if (rowCount.getAndIncrement() == 0 && skipFirstRow) {
            rowIterator.next();

            if (!rowIterator.hasNext()) {
              // Keeps the count at zero when the first page held only the skipped row. The return
              // leaves only this page's lambda.
              rowCount.set(0);
              return;
            }
          }

          final Row row = rowIterator.next();
          action.accept(new RowInfo(row, !rowIterator.hasNext()));
        }
      });

      return rowCount.get();
    }

    /**
     * Get a serial stream of rows in the query results.
     */
    public Stream<Row> stream(boolean skipFirstRow) {
      var result = stream.map(GetQueryResultsResponse::resultSet).flatMap(response -> response.rows().stream());
      if (skipFirstRow)
        result = result.skip(1);
      return result;
    }

    @Override
    public String toString() {
      return "QueryResults{" +
        "priceInDollars=" + priceInDollars +
        ", scannedBytes=" + scannedBytes +
        '}';
    }
  }

  /**
   * <p>
   * Wait for the given Athena query to finish. Retrieve the results.
   * </p>
   * <p>
   * The query state is polled until it is {@code SUCCEEDED}, {@code FAILED} or {@code CANCELLED}. A cancelled query
   * completes the future with a {@link CancelledException}, a failed query with a {@link QueryFailedException}, each
   * wrapped inside a {@code CompletionException}.
   * </p>
   *
   * @return A future containing the query results. This is a {@code CompletableFuture} so that you don't have to
   * wait for it.
   */
  public static CompletableFuture<QueryResults> retrieveQueryResults(final AthenaClient athena, StartQueryExecutionResponse queryResponse, ExecutorService worker) {
    return ThreadUtil.supplyAsync(() -> {
      // There is no timeout. Every state except the three terminal ones keeps polling until the
      // thread is interrupted.
      for (; ; ) {
        GetQueryExecutionResponse queryExecutionResponse = athena.getQueryExecution(b -> b.queryExecutionId(queryResponse.queryExecutionId()));
        QueryExecutionStatus queryStatus = queryExecutionResponse.queryExecution().status();
        QueryExecutionState queryState = queryStatus.state();

        if (queryState == QueryExecutionState.CANCELLED)
          throw new CompletionException(new CancelledException());

        if (queryState == QueryExecutionState.FAILED)
          throw new CompletionException(new QueryFailedException(queryStatus.stateChangeReason()));

        if (queryState == QueryExecutionState.SUCCEEDED) {
          long scannedBytes = queryExecutionResponse.queryExecution().statistics().dataScannedInBytes();
          // The price is five dollars per ONE_TERABYTE scanned. 5L keeps the multiply in long. For
          // example, 549755813888 bytes (half of ONE_TERABYTE) gives 2.5.
          float priceInDollars = 5L * scannedBytes / ((float) ONE_TERABYTE);

          GetQueryResultsIterable queryResultsPaginator = athena.getQueryResultsPaginator(b -> b.queryExecutionId(queryResponse.queryExecutionId()));
          // Result pages are fetched lazily as the stream is consumed, on the consuming thread
          // rather than on worker.
          return new QueryResults(queryResultsPaginator.stream(), scannedBytes, priceInDollars);
        }

        log.fine("Waiting for Athena query to complete…");

        try {
          // Pauses with 3_000 between polls of GetQueryExecution.
          ThreadUtil.sleepProduction(3_000, true);
        } catch (InterruptedException e) {
          throw new CompletionException(e);
        }
      }
    }, worker);
  }
}
