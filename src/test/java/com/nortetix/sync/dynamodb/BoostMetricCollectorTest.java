/*
 * Feeds BoostMetricCollector requests that failed from throttling, then checks the table updates
 * it sends to a DynamoDB client that records each UpdateTableRequest as text. A write throttle on
 * a table raises the write units of the table and of each index, and leaves the read units as they
 * were. Further throttles within 30 seconds send nothing. restoreOriginalCapacity then sends back
 * the capacity that describeTable reported before the increase.
 */
package com.nortetix.sync.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.DefaultRequest;
import com.amazonaws.services.dynamodbv2.AbstractAmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;
import com.amazonaws.util.AWSRequestMetrics.Field;
import com.amazonaws.util.AWSRequestMetricsFullSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoostMetricCollectorTest {

    /** "table read/write" and each index's "name read/write" of an update */
    private static String describe(UpdateTableRequest update) {
        ProvisionedThroughput table = update.getProvisionedThroughput();
        // For the first update this gives "orders 10/300, byName 5/300".
        StringBuilder sb = new StringBuilder(update.getTableName() + " " + table.getReadCapacityUnits() + "/" + table.getWriteCapacityUnits());
        for (GlobalSecondaryIndexUpdate index : update.getGlobalSecondaryIndexUpdates()) {
            ProvisionedThroughput t = index.getUpdate().getProvisionedThroughput();
            sb.append(", ").append(index.getUpdate().getIndexName()).append(' ').append(t.getReadCapacityUnits()).append('/').append(t.getWriteCapacityUnits());
        }
        return sb.toString();
    }

    /** A request that failed after the given exceptions, the throttling ones also recorded as throttles */
    private static DefaultRequest<?> failed(AmazonWebServiceRequest operation, Exception... exceptions) {
        DefaultRequest<?> request = new DefaultRequest<>(operation, "AmazonDynamoDBv2");
        AWSRequestMetricsFullSupport metrics = new AWSRequestMetricsFullSupport();
        for (Exception e : exceptions) {
            // Exceptions are recorded in the order given, so the last one passed is the request's
            // final exception.
            metrics.addProperty(Field.Exception, e);
            if (e instanceof ProvisionedThroughputExceededException) metrics.addProperty(Field.ThrottleException, e);
        }
        request.setAWSRequestMetrics(metrics);
        return request;
    }

    @Test
    void raisesTheThrottledCapacityOnceEvery30SecondsAndRestoresIt() {
        List<String> updates = new ArrayList<>();
        BoostMetricCollector collector = new BoostMetricCollector();
        // AbstractAmazonDynamoDB throws UnsupportedOperationException for every method left
        // unoverridden, so the collector may call only these two.
        collector.setAmazonDynamoDB(new AbstractAmazonDynamoDB() {
            @Override
            public DescribeTableResult describeTable(String tableName) {
                // Any table is described as 10 read and 50 write units with an index byName at 5
                // and 20, the figures the restore later sends back.
                return new DescribeTableResult().withTable(new TableDescription().withTableName(tableName)
                        .withProvisionedThroughput(new ProvisionedThroughputDescription().withReadCapacityUnits(10L).withWriteCapacityUnits(50L))
                        .withGlobalSecondaryIndexes(new GlobalSecondaryIndexDescription().withIndexName("byName")
                                .withProvisionedThroughput(new ProvisionedThroughputDescription().withReadCapacityUnits(5L).withWriteCapacityUnits(20L))));
            }

            @Override
            public UpdateTableResult updateTable(UpdateTableRequest request) {
                // Updates are kept in the order they are sent, and the assertions compare that
                // order.
                updates.add(describe(request));
                return new UpdateTableResult();
            }
        });

        // One throttle that was the request's final exception
        collector.collectMetrics(failed(new PutItemRequest().withTableName("orders"), new ProvisionedThroughputExceededException("slow down")), null);
        // Write throttles raise the table's and the indexes' write units; each index keeps its own read units
        assertEquals(List.of("orders 10/300, byName 5/300"), updates);

        // Within 30 seconds of the last increase, more throttles change nothing
        collector.collectMetrics(failed(new QueryRequest().withTableName("orders"),
                new ProvisionedThroughputExceededException("1"), new ProvisionedThroughputExceededException("2")), null);
        // A request whose one throttle was followed by another failure was not throttled
        collector.collectMetrics(failed(new PutItemRequest().withTableName("lines"),
                new ProvisionedThroughputExceededException("1"), new IllegalStateException("closed")), null);
        // Neither of the last two requests sent an update.
        assertEquals(1, updates.size());

        collector.restoreOriginalCapacity();
        // Only "orders" was raised, so only it is put back, to the units describeTable reported.
        assertEquals(List.of("orders 10/300, byName 5/300", "orders 10/50, byName 5/20"), updates);
    }
}
