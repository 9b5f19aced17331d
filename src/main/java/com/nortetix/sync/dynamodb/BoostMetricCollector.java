/*
 * Watches DynamoDB requests made through the AWS SDK for signs of throttling and responds by
 * raising the provisioned throughput of the throttled table. collectMetrics decides whether a
 * request was throttled and maps the request type to a table and to a read or write direction. On
 * the first throttle it caches the table's description, which then serves as the baseline for
 * every later change. It raises capacity at most once per 30 seconds per table, all under the lock
 * on the shared map. restoreOriginalCapacity puts every raised table and its indexes back to that
 * baseline. The client must be set with setAmazonDynamoDB before any throttled request arrives,
 * because both describing and updating a table go through it.
 */
package com.nortetix.sync.dynamodb;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.metrics.RequestMetricCollector;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.UpdateGlobalSecondaryIndexAction;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.util.AWSRequestMetrics;
import com.nortetix.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BoostMetricCollector extends RequestMetricCollector {

    private static final Logger log = Logger.getLogger(BoostMetricCollector.class.getName());

    /**
     * Per-table state keyed by table name. collectMetrics reads and fills it only while holding
     * this map's monitor, so throttle handling for different requests runs one at a time.
     */
    private final Map<String,TableCapacityInfo> tableNameToCapacity = new HashMap<>();
    private AmazonDynamoDB ddbClient;

    @Override
    public void collectMetrics(Request<?> request, Response<?> response) {
        boolean throttled = false;
        boolean writeThrottled = false;
        boolean readThrottled = false;

        // Batch calls can succeed yet leave work undone, so unprocessed items or keys count as
        // throttling even when no exception was recorded.
        if (response != null && response.getAwsResponse() instanceof BatchWriteItemResult && ((BatchWriteItemResult) response.getAwsResponse()).getUnprocessedItems().size() > 0) {
            throttled = true;
        } else if (response != null && response.getAwsResponse() instanceof BatchGetItemResult && ((BatchGetItemResult) response.getAwsResponse()).getUnprocessedKeys().size() > 0){
            throttled = true;
        } else {
            List<Object> throttleExceptions = request.getAWSRequestMetrics().getProperty(AWSRequestMetrics.Field.ThrottleException);
            List<Object> exceptions = request.getAWSRequestMetrics().getProperty(AWSRequestMetrics.Field.Exception);
            // A single recorded throttle exception is not enough; there must be more than one.
            // Failing that, only the most recent recorded exception is checked.
            if (throttleExceptions != null && throttleExceptions.size() > 1) {
                throttled = true;
            } else if(exceptions != null && exceptions.get(exceptions.size() - 1) instanceof ProvisionedThroughputExceededException) {
                throttled = true;
            }
        }

        if (throttled) {
            AmazonWebServiceRequest operation = request.getOriginalRequest();
            String table = null;

            // Batch requests mark both directions and take only the first table from the request
            // map's key order. Request types not listed here leave the table null, so nothing is
            // adjusted.
            if (operation instanceof UpdateItemRequest) {
                writeThrottled = true;
                table = ((UpdateItemRequest) operation).getTableName();
            } else if (operation instanceof PutItemRequest) {
                writeThrottled = true;
                table = ((PutItemRequest) operation).getTableName();
            } else if (operation instanceof DeleteItemRequest) {
                writeThrottled = true;
                table = ((DeleteItemRequest) operation).getTableName();
            } else if (operation instanceof BatchWriteItemRequest) {
                writeThrottled = true;
                readThrottled = true;
                table = ((BatchWriteItemRequest) operation).getRequestItems().keySet().iterator().next();
            } else if (operation instanceof BatchGetItemRequest) {
                writeThrottled = true;
                readThrottled = true;
                table = ((BatchGetItemRequest) operation).getRequestItems().keySet().iterator().next();
            } else if (operation instanceof ScanRequest) {
                readThrottled = true;
                table = ((ScanRequest) operation).getTableName();
            } else if (operation instanceof QueryRequest) {
                readThrottled = true;
                table = ((QueryRequest) operation).getTableName();
            } else if (operation instanceof GetItemRequest) {
                readThrottled = true;
                table = ((GetItemRequest) operation).getTableName();
            }

            final String tableName = table;

            if (tableName != null) {
                synchronized (tableNameToCapacity) {
                    TableCapacityInfo info = tableNameToCapacity.get(tableName);

                    // The table is described only once, and the call happens while the map lock is
                    // held. That first description remains the baseline for all later increases
                    // and for the restore.
                    if (info == null) {
                        info = new TableCapacityInfo();
                        info.tableDescription = ddbClient.describeTable(tableName).getTable();
                        info.tableName = tableName;
                        tableNameToCapacity.put(tableName,info);
                    }

                    checkLastIncrease(info, readThrottled, writeThrottled);
                }
            }
        }
    }

    public void setAmazonDynamoDB(AmazonDynamoDB amazonDynamoDB) {
        this.ddbClient = amazonDynamoDB;
    }

    /**
     * The current capacity fields stay at -1 until an increase succeeds. A nextCapacityAdjustment
     * of -1 guarantees that the first throttle passes the time check.
     */
    private static class TableCapacityInfo {
        private String tableName;
        private TableDescription tableDescription;
        private volatile long nextCapacityAdjustment = -1;
        private long currentWriteCapacity = -1;
        private long currentReadCapacity = -1;
    }

    private void checkLastIncrease(TableCapacityInfo info, boolean readThrottled, boolean writeThrottled) {
        final long nextAdjustment = info.nextCapacityAdjustment;
        if (System.currentTimeMillis() > nextAdjustment) {
            // While the increase runs, the deadline is set to Long.MAX_VALUE so no other check
            // passes. Afterwards it moves 30 seconds ahead even if the increase failed, because
            // increaseCapacity catches all exceptions.
            info.nextCapacityAdjustment = Long.MAX_VALUE;
            increaseCapacity(info, readThrottled, writeThrottled);
            info.nextCapacityAdjustment = System.currentTimeMillis() + 30 * 1000;
        }
    }

    private void increaseCapacity(TableCapacityInfo info, boolean readThrottled, boolean writeThrottled) {
        try {
            final Long originalWriteValue = info.tableDescription.getProvisionedThroughput().getWriteCapacityUnits();
            final Long originalReadValue = info.tableDescription.getProvisionedThroughput().getReadCapacityUnits();

            // Each throttled direction rises by 200 over the higher of its current and original
            // values, to at least 300. For example, with an original of 100 and a current of -1:
            // max(300, max(199, 300)) = 300, and the next throttle gives max(300, max(500, 300)) =
            // 500. An untouched direction keeps the higher of current and original, so -1 and 100
            // give 100.
            final long newWriteValue = writeThrottled ? Math.max(300,Math.max(info.currentWriteCapacity + 200, originalWriteValue + 200)) : Math.max(info.currentWriteCapacity, originalWriteValue);
            final long newReadValue = readThrottled ? Math.max(300,Math.max(info.currentReadCapacity + 200, originalReadValue + 200)) : Math.max(info.currentReadCapacity, originalReadValue);

            log.warning("Hitting throttling for operations on " + info.tableName + "; increase write capacity to " + newWriteValue + " and read capacity to " + newReadValue + " (thread " + Thread.currentThread().getName() + ")");

            UpdateTableRequest updateTable = new UpdateTableRequest().withTableName(info.tableName);
            // The ProvisionedThroughput constructor takes read units first and write units second.
            updateTable.setProvisionedThroughput(new ProvisionedThroughput(newReadValue, newWriteValue));

            List<GlobalSecondaryIndexDescription> gsiList = info.tableDescription.getGlobalSecondaryIndexes();
            if (gsiList != null) {
                List<GlobalSecondaryIndexUpdate> gsiUpdates = new ArrayList<>(gsiList.size());
                for (final GlobalSecondaryIndexDescription index : gsiList) {
                    // This compares the unboxed value numerically. Each index gets the table's new
                    // write units but keeps its own described read units, so index reads are never
                    // raised.
                    if (newWriteValue != originalWriteValue) {
                        final ProvisionedThroughput throughput = new ProvisionedThroughput(index.getProvisionedThroughput().getReadCapacityUnits(), newWriteValue);
                        log.info("Increasing write capacity for index " + index.getIndexName() + " to " + throughput.getWriteCapacityUnits() + ". Read capacity remains at " + throughput.getReadCapacityUnits());
                        gsiUpdates.add(new GlobalSecondaryIndexUpdate()
                                .withUpdate(new UpdateGlobalSecondaryIndexAction()
                                        .withIndexName(index.getIndexName())
                                        .withProvisionedThroughput(throughput)));
                    }
                }

                // The index updates are attached only when at least one index was changed.
                if (gsiUpdates.size() > 0) {
                    updateTable.setGlobalSecondaryIndexUpdates(gsiUpdates);
                }
            }

            ddbClient.updateTable(updateTable);
            log.info("Throughput increase request successful");

            // The current values are recorded only after updateTable returns. If the update
            // throws, they keep their old values, and the next increase computes from the same
            // base again.
            info.currentWriteCapacity = newWriteValue;
            info.currentReadCapacity = newReadValue;
        } catch (Exception e) {
            log.log(Level.WARNING, "Failed to update capacity for table: " + info.tableName, e);
        }
    }

    public void restoreOriginalCapacity() {
        for (TableCapacityInfo info : tableNameToCapacity.values()) {
            // Tables that were described but never raised successfully still have both values at
            // -1 and are skipped.
            if (info.tableDescription != null && (info.currentWriteCapacity != -1 || info.currentReadCapacity != -1)) {
                try {
                    final ProvisionedThroughputDescription originalThroughput = info.tableDescription.getProvisionedThroughput();
                    log.info("Restoring capacity for " + info.tableName + " back to " + originalThroughput);

                    boolean restored = false;

                    // Retry until the table is no longer busy with a previous capacity change
                    while (!restored) {
                        try {
                            UpdateTableRequest updateTable = new UpdateTableRequest()
                                    .withTableName(info.tableName)
                                    .withProvisionedThroughput(new ProvisionedThroughput(originalThroughput.getReadCapacityUnits(), originalThroughput.getWriteCapacityUnits()));

                            // Every index is set back to its own described throughput, whether or
                            // not its write units were changed before.
                            List<GlobalSecondaryIndexDescription> gsiList = info.tableDescription.getGlobalSecondaryIndexes();
                            if (gsiList != null) {
                                List<GlobalSecondaryIndexUpdate> gsiUpdates = new ArrayList<>(gsiList.size());
                                for (final GlobalSecondaryIndexDescription index : gsiList) {
                                    ProvisionedThroughputDescription originalIndex = index.getProvisionedThroughput();
                                    ProvisionedThroughput throughput = new ProvisionedThroughput(originalIndex.getReadCapacityUnits(), originalIndex.getWriteCapacityUnits());
                                    gsiUpdates.add(new GlobalSecondaryIndexUpdate()
                                            .withUpdate(new UpdateGlobalSecondaryIndexAction()
                                                    .withIndexName(index.getIndexName())
                                                    .withProvisionedThroughput(throughput)));
                                }

                                updateTable.setGlobalSecondaryIndexUpdates(gsiUpdates);
                            }

                            ddbClient.updateTable(updateTable);
                            restored = true;
                        } catch (ResourceInUseException e) {
                            log.info("Table capacity is still adjusting; waiting five seconds and then trying again: " + e.toString());
                            ThreadUtil.sleepProduction(5000);
                        }
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not restore capacity to original values for table " + info.tableName, e);
                }
            }
        }
    }
}
