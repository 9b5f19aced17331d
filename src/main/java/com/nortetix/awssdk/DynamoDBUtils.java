/*
 * Builds DynamoDB UpdateItem requests from a plain map of attribute values. Each entry becomes a
 * numbered name placeholder and value placeholder, and all entries are joined into one SET
 * expression. The returned builder can still take more settings before build is called.
 */
package com.nortetix.awssdk;

import java.util.LinkedHashMap;
import java.util.Map;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;

public class DynamoDBUtils {

    /**
     * Starts an UpdateItem request that SETs every given attribute on the item with the given key,
     * creating the item when it does not exist; other attributes of the item are kept. Names and
     * values go through placeholders (#a0 = :v0, #a1 = :v1, ...), so reserved words and any
     * characters may be used as attribute names. updateValues must not be empty.
     */
    public static UpdateItemRequest.Builder updateBuilder(String tableName, String keyName, AttributeValue keyValue,
                                                          Map<String, AttributeValue> updateValues) {
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, AttributeValue> values = new LinkedHashMap<>();
        StringBuilder expression = new StringBuilder("SET ");
        // n numbers the entries, so the name #aN and the value :vN always belong together. A map
        // with the keys name and size gives "SET #a0 = :v0, #a1 = :v1" in the map's iteration
        // order.
        int n = 0;
        for (Map.Entry<String, AttributeValue> update : updateValues.entrySet()) {
            if (n > 0) expression.append(", ");
            names.put("#a" + n, update.getKey());
            values.put(":v" + n, update.getValue());
            expression.append("#a").append(n).append(" = :v").append(n);
            n++;
        }
        return UpdateItemRequest.builder()
                .tableName(tableName)
                .key(Map.of(keyName, keyValue))
                .updateExpression(expression.toString())
                .expressionAttributeNames(names)
                .expressionAttributeValues(values);
    }
}
