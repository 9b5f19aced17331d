package com.nortetix.awssdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import stubs.aws.DynamoDbStandIn;

class TableSynchronizerTest {

    /**
     * Attribute definition of type S, string.
     */
    private static AttributeDefinition string(String name) {
        return AttributeDefinition.builder().attributeName(name).attributeType(ScalarAttributeType.S).build();
    }

    /**
     * Uses the same units for read and write so that each throughput is one number.
     */
    private static ProvisionedThroughput throughput(long units) {
        return ProvisionedThroughput.builder().readCapacityUnits(units).writeCapacityUnits(units).build();
    }

    @Test
    void createsTheTableThenAddsAnIndexAndThroughput() {
        DynamoDbStandIn dynamo = new DynamoDbStandIn();
        TableSynchronizer synchronizer = new TableSynchronizer(dynamo);
        CreateTableRequest orders = CreateTableRequest.builder()
                .tableName("Orders")
                .keySchema(KeySchemaElement.builder().attributeName("id").keyType(KeyType.HASH).build())
                .attributeDefinitions(string("id"))
                .provisionedThroughput(throughput(1))
                .build();
        assertTrue(synchronizer.ensureTable(orders));

        // toBuilder keeps the name and key schema, but attributeDefinitions replaces the list, so
        // id has to be given again beside customer.
        CreateTableRequest withIndex = orders.toBuilder()
                .attributeDefinitions(string("id"), string("customer"))
                .globalSecondaryIndexes(GlobalSecondaryIndex.builder()
                        .indexName("byCustomer")
                        .keySchema(KeySchemaElement.builder().attributeName("customer").keyType(KeyType.HASH).build())
                        .projection(p -> p.projectionType(ProjectionType.ALL))
                        .provisionedThroughput(throughput(2))
                        .build())
                .provisionedThroughput(throughput(5))
                .build();
        // True here means the existing table was changed, by adding byCustomer and raising
        // throughput from 1 to 5.
        assertTrue(synchronizer.ensureTable(withIndex));

        TableDescription table = dynamo.describeTable(b -> b.tableName("Orders")).table();
        assertEquals("byCustomer", table.globalSecondaryIndexes().get(0).indexName());
        assertEquals(5L, table.provisionedThroughput().readCapacityUnits());
        // id and customer: the table key plus the key of the new index.
        assertEquals(2, table.attributeDefinitions().size());
        // The table now matches the request, so a third call reports no change.
        assertFalse(synchronizer.ensureTable(withIndex));
    }
}
