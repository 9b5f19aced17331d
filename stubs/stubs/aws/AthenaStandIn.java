/*
 * Only the query calls are implemented. Every other AthenaClient method keeps the interface
 * default, which throws UnsupportedOperationException where the AWS SDK's client would call
 * Athena.
 */
package stubs.aws;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.InvalidRequestException;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.QueryExecutionState;
import software.amazon.awssdk.services.athena.model.QueryExecutionStatistics;
import software.amazon.awssdk.services.athena.model.QueryExecutionStatus;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.Row;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionResponse;

/**
 * Stand-in for Amazon Athena, which cannot be had here: an in-memory implementation of the AWS
 * SDK's AthenaClient for the calls AthenaUtils makes. Queries run on an in-memory HSQLDB database
 * of its own, so tables are made and filled with CREATE TABLE and INSERT. A query runs when it is
 * started and is then SUCCEEDED, or FAILED with the database's message as the reason. As Athena
 * does, a SELECT's results start with a row of column names and come in pages of up to 1000 rows;
 * the bytes scanned are the UTF-8 length of the values it returned.
 * <p>
 * Run: {@code java stubs.aws.AthenaStandIn "SQL"...} runs each statement and prints the rows.
 */
public class AthenaStandIn implements AthenaClient {
    private static final int MAX_PAGE = 1000;

    private record Execution(QueryExecution execution, List<Row> rows, List<ColumnInfo> columns) {
    }

    private final Connection connection;
    private final Map<String, Execution> executions = new ConcurrentHashMap<>();

    public AthenaStandIn() {
        try {
            connection = DriverManager.getConnection("jdbc:hsqldb:mem:athena-" + UUID.randomUUID(), "SA", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @Override
    public void close() {
        try (Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized StartQueryExecutionResponse startQueryExecution(StartQueryExecutionRequest request) {
        String id = UUID.randomUUID().toString();
        Instant submitted = Instant.now();
        List<Row> rows = new ArrayList<>();
        List<ColumnInfo> columns = new ArrayList<>();
        long scannedBytes = 0;
        QueryExecutionStatus.Builder status = QueryExecutionStatus.builder().submissionDateTime(submitted);
        try (Statement statement = connection.createStatement()) {
            if (statement.execute(request.queryString())) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    List<Datum> header = new ArrayList<>();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        String label = meta.getColumnLabel(column).toLowerCase();
                        header.add(Datum.builder().varCharValue(label).build());
                        columns.add(ColumnInfo.builder().name(label).label(label).type(meta.getColumnTypeName(column).toLowerCase())
                                              .nullable(meta.isNullable(column) == ResultSetMetaData.columnNoNulls ? "NOT_NULL" : "NULLABLE").build());
                    }
                    rows.add(Row.builder().data(header).build());
                    while (resultSet.next()) {
                        List<Datum> data = new ArrayList<>();
                        for (int column = 1; column <= meta.getColumnCount(); column++) {
                            String value = resultSet.getString(column);
                            data.add(value == null ? Datum.builder().build() : Datum.builder().varCharValue(value).build());
                            if (value != null) scannedBytes += value.getBytes(StandardCharsets.UTF_8).length;
                        }
                        rows.add(Row.builder().data(data).build());
                    }
                }
            }
            // QUEUED and RUNNING are never reported, unlike Athena, so the first getQueryExecution
            // already sees the final state.
            status.state(QueryExecutionState.SUCCEEDED);
        } catch (SQLException e) {
            status.state(QueryExecutionState.FAILED).stateChangeReason(e.getMessage());
            rows.clear();
        }
        Instant completed = Instant.now();
        QueryExecution execution = QueryExecution.builder()
                .queryExecutionId(id)
                .query(request.queryString())
                .status(status.completionDateTime(completed).build())
                .statistics(QueryExecutionStatistics.builder()
                        .dataScannedInBytes(scannedBytes)
                        .engineExecutionTimeInMillis(completed.toEpochMilli() - submitted.toEpochMilli())
                        .totalExecutionTimeInMillis(completed.toEpochMilli() - submitted.toEpochMilli())
                        .build())
                .build();
        executions.put(id, new Execution(execution, rows, columns));
        return StartQueryExecutionResponse.builder().queryExecutionId(id).build();
    }

    @Override
    public GetQueryExecutionResponse getQueryExecution(GetQueryExecutionRequest request) {
        return GetQueryExecutionResponse.builder().queryExecution(execution(request.queryExecutionId()).execution()).build();
    }

    /**
     * Pages of maxResults rows (1000 when not given), continued by NextToken.
     */
    @Override
    public GetQueryResultsResponse getQueryResults(GetQueryResultsRequest request) {
        Execution execution = execution(request.queryExecutionId());
        QueryExecutionState state = execution.execution().status().state();
        if (state != QueryExecutionState.SUCCEEDED) {
            throw invalidRequest("Query did not finish successfully. Final query state: " + state);
        }
        int pageSize = request.maxResults() == null ? MAX_PAGE : request.maxResults();
        if (pageSize < 1 || pageSize > MAX_PAGE) throw invalidRequest("MaxResults must be between 1 and " + MAX_PAGE);
        int start;
        try {
            // NextToken is the next row's index as a decimal string, for example "1000" after a
            // full first page, where Athena's tokens are opaque.
            start = request.nextToken() == null ? 0 : Integer.parseInt(request.nextToken());
        } catch (NumberFormatException e) {
            throw invalidRequest("Invalid NextToken " + request.nextToken());
        }
        int end = Math.min(execution.rows().size(), start + pageSize);
        // UpdateCount is always 0 here, while Athena reports the rows written by statements such
        // as INSERT INTO.
        return GetQueryResultsResponse.builder()
                .resultSet(r -> r.rows(execution.rows().subList(start, end)).resultSetMetadata(ResultSetMetadata.builder().columnInfo(execution.columns()).build()))
                .nextToken(end < execution.rows().size() ? String.valueOf(end) : null)
                .updateCount(0L)
                .build();
    }

    private Execution execution(String id) {
        Execution execution = id == null ? null : executions.get(id);
        if (execution == null) throw invalidRequest("QueryExecution " + id + " was not found");
        return execution;
    }

    private static InvalidRequestException invalidRequest(String message) {
        return InvalidRequestException.builder().message(message).statusCode(400)
                .awsErrorDetails(AwsErrorDetails.builder().errorCode("InvalidRequestException").errorMessage(message).serviceName("Athena").build())
                .build();
    }

    public static void main(String[] args) {
        try (AthenaStandIn athena = new AthenaStandIn()) {
            for (String sql : args) {
                String id = athena.startQueryExecution(b -> b.queryString(sql)).queryExecutionId();
                QueryExecution execution = athena.getQueryExecution(b -> b.queryExecutionId(id)).queryExecution();
                System.out.println(sql + " -> " + execution.status().state() + " " + (execution.status().stateChangeReason() == null ? "" : execution.status().stateChangeReason()));
                if (execution.status().state() == QueryExecutionState.SUCCEEDED) {
                    athena.getQueryResultsPaginator(b -> b.queryExecutionId(id)).stream()
                          .flatMap(page -> page.resultSet().rows().stream())
                          .forEach(row -> System.out.println("  " + row.data().stream().map(Datum::varCharValue).toList()));
                }
            }
        }
    }
}
