/*
 * Brings a DynamoDB table in line with a CreateTableRequest. ensureTable describes the table,
 * creates it from the request when DynamoDB reports it missing, and otherwise passes the live
 * description to updateIfNecessary. That method gathers throughput, stream and new-index changes
 * into one UpdateTableRequest and sends it only when something differs. Both the create and the
 * update path then block in waitUntilActive on the waiter built from the client in the
 * constructor. Only these aspects are compared, and indexes on the table that are absent from the
 * request are left in place.
 */
package com.nortetix.awssdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import software.amazon.awssdk.core.waiters.WaiterResponse;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.CreateGlobalSecondaryIndexAction;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputDescription;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

public class TableSynchronizer
{
    private static final Logger logger =
            Logger.getLogger(TableSynchronizer.class.getName());

    private final DynamoDbClient dynamo;
    private final DynamoDbWaiter waiter;          // for ACTIVE waits

    public TableSynchronizer(DynamoDbClient dynamo)
    {
        this.dynamo = dynamo;
        this.waiter = dynamo.waiter();
    }

    /**
     * Ensure the table described by {@code desired} matches what is actually
     * in DynamoDB.
     *
     * @return {@code true} if the table was created or updated; {@code false}
     * if nothing changed.
     */
    public boolean ensureTable(CreateTableRequest desired)
    {
        final String tableName = desired.tableName();

        try
        {
            DescribeTableResponse describe =
                    dynamo.describeTable(r -> r.tableName(tableName));
            return updateIfNecessary(desired, describe.table());

        } catch (ResourceNotFoundException rnfe)
        {
            // A missing table is created straight from desired, so every setting in the request
            // applies, not only the ones updateIfNecessary compares.
            createNewTable(desired);
            return true;
        }
    }

    /* ---------------------------------------------------------------------
     * Table does NOT exist — create it now.
     * ---------------------------------------------------------------------*/
    private void createNewTable(CreateTableRequest req)
    {
        logger.info("Creating table " + req.tableName() + " …");
        // DynamoDB returns from createTable before the table can be used, so the wait comes before
        // the success log.
        dynamo.createTable(req);
        waitUntilActive(req.tableName());
        logger.info("Table created.");
    }

    /* ---------------------------------------------------------------------
     * Table exists — compare essential attributes and apply deltas if needed.
     * ---------------------------------------------------------------------*/
    private boolean updateIfNecessary(CreateTableRequest desired, TableDescription existing)
    {
        // One builder collects every change, so each ensureTable makes at most one updateTable
        // call.
        UpdateTableRequest.Builder update =
                UpdateTableRequest.builder().tableName(desired.tableName());

        boolean needsUpdate = false;

        /* ---- provisioned throughput ---------------------------------- */
        ProvisionedThroughputDescription cur = existing.provisionedThroughput();
        // Throughput is compared only when the request sets it. E.g. current 5 read / 5 write
        // against wanted 10/5 differs on reads, and the whole wanted pair is sent.
        ProvisionedThroughput wanted = desired.provisionedThroughput();
        if (wanted != null &&
            (!Objects.equals(cur.readCapacityUnits(), wanted.readCapacityUnits()) ||
             !Objects.equals(cur.writeCapacityUnits(), wanted.writeCapacityUnits())))
        {
            update.provisionedThroughput(wanted);
            needsUpdate = true;
        }

        /* ---- streams spec -------------------------------------------- */
        if (desired.streamSpecification() != null &&
            !desired.streamSpecification().equals(existing.streamSpecification()))
        {
            // A requested stream setting that differs from the table's is sent whole, including
            // when the table reports no setting.
            update.streamSpecification(desired.streamSpecification());
            needsUpdate = true;
        }

        /* ---- GSIs to add --------------------------------------------- */
        List<GlobalSecondaryIndexUpdate> gsiUpdates = new ArrayList<>();
        // Indexes are matched by name only, so an index that exists with a different key schema or
        // projection is not changed.
        if (desired.globalSecondaryIndexes() != null)
        {
            Map<String, GlobalSecondaryIndexDescription> currentGsiByName =
                    existing.globalSecondaryIndexes() == null
                            ? Collections.emptyMap()
                            : existing.globalSecondaryIndexes().stream()
                            .collect(Collectors.toMap(
                                    GlobalSecondaryIndexDescription::indexName,
                                    Function.identity()));

            for (GlobalSecondaryIndex gsi : desired.globalSecondaryIndexes())
            {
                if (!currentGsiByName.containsKey(gsi.indexName()))
                {
                    // The create action copies the name, key schema, projection and throughput of
                    // the requested index.
                    gsiUpdates.add(GlobalSecondaryIndexUpdate.builder()
                                           .create(CreateGlobalSecondaryIndexAction.builder()
                                                           .indexName(gsi.indexName())
                                                           .keySchema(gsi.keySchema())
                                                           .projection(gsi.projection())
                                                           .provisionedThroughput(gsi.provisionedThroughput())
                                                           .build())
                                           .build());
                }
            }
        }
        // DynamoDB needs an attribute definition for each key attribute of a new index, so the
        // request's definitions for those attributes are merged into the table's current ones.
        // E.g. the table defines pk and a new index keys on email: needed = {email}, and the
        // merged list is [pk, email]. Desired definitions for attributes used by no new index are
        // not sent.
        if (!gsiUpdates.isEmpty())
        {
            // Collect every attribute that appears in any *new* GSI key schema
            Set<String> attributesNeeded = gsiUpdates.stream()
                    .flatMap(u -> u.create().keySchema().stream())
                    .map(KeySchemaElement::attributeName)
                    .collect(Collectors.toSet());

            // Start with definitions already on the table
            List<AttributeDefinition> existingAttributes =
                    Optional.ofNullable(existing.attributeDefinitions())
                            .orElse(Collections.emptyList());

            // Build a merged list: keep current defs, then append any missing ones
            Set<String> existingAttributeNames = existingAttributes.stream()
                    .map(AttributeDefinition::attributeName)
                    .collect(Collectors.toSet());

            List<AttributeDefinition> mergedAttr =
                    new ArrayList<>(existingAttributes);

            desired.attributeDefinitions().stream()
                    .filter(ad -> attributesNeeded.contains(ad.attributeName())
                                  && !existingAttributeNames.contains(ad.attributeName()))
                    .forEach(mergedAttr::add);

            update.attributeDefinitions(mergedAttr);
            update.globalSecondaryIndexUpdates(gsiUpdates);
            needsUpdate = true;
        }

        /* ---- push update if anything changed ------------------------- */
        if (needsUpdate)
        {
            logger.info("Updating table " + desired.tableName() + " …");
            dynamo.updateTable(update.build());
            waitUntilActive(desired.tableName());
            logger.info("Table updated.");
        } else
        {
            logger.info("Table " + desired.tableName() +
                                " already matches desired state.");
        }
        // true is returned only after both the update call and the wait have finished; false means
        // no request was sent.
        return needsUpdate;
    }

    private void waitUntilActive(String tableName)
    {
        // The SDK's table-exists waiter polls describeTable until the table reports ACTIVE.
        WaiterResponse<DescribeTableResponse> wr =
                waiter.waitUntilTableExists(r -> r.tableName(tableName));
        // matched() may hold an exception rather than a response, and in that case nothing is
        // logged.
        wr.matched().response()
                .ifPresent(r -> logger.info("Table status is " +
                                            r.table().tableStatus()));
    }
}
