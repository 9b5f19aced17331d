package com.nortetix.awssdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import stubs.aws.DynamoDbStandIn;

class DynamoDBUtilsTest {

    @Test
    void updatesSetAttributesWithAnyNamesAndKeepTheOthers() {
        DynamoDbStandIn dynamo = new DynamoDbStandIn();
        dynamo.createTable(b -> b.tableName("MirrorSync")
                .keySchema(k -> k.attributeName("id").keyType("HASH"))
                .attributeDefinitions(a -> a.attributeName("id").attributeType("S"))
                .provisionedThroughput(p -> p.readCapacityUnits(1L).writeCapacityUnits(1L)));

        // "size" is a reserved word and "orders.v2" would be read as a path without the placeholders
        dynamo.updateItem(DynamoDBUtils.updateBuilder("MirrorSync", "id", AttributeValue.fromS("Client"),
                Map.of("size", AttributeValue.fromN("5"), "orders.v2", AttributeValue.fromSs(List.of("a", "b")))).build());
        // The second update names only size, so orders.v2 from the first update must survive; the
        // item is not replaced.
        dynamo.updateItem(DynamoDBUtils.updateBuilder("MirrorSync", "id", AttributeValue.fromS("Client"),
                Map.of("size", AttributeValue.fromN("6"))).build());

        Map<String, AttributeValue> item = dynamo.getItem(b -> b.tableName("MirrorSync").key(Map.of("id", AttributeValue.fromS("Client")))).item();
        // The key id is kept, and size holds 6 from the later call.
        assertEquals(Map.of("id", AttributeValue.fromS("Client"), "size", AttributeValue.fromN("6"), "orders.v2", AttributeValue.fromSs(List.of("a", "b"))), item);
    }
}
