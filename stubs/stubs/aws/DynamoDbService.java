/*
 * Each JSON request goes, by its X-Amz-Target prefix and operation, to one handler, all under one
 * lock, over a name-sorted map of tables whose items are keyed by keyId; every item write runs
 * checkCondition, stores the item and then calls changed to append a stream record that GetRecords
 * later reads by index.
 */
package stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.aws.AwsStandIn.AwsError;
import stubs.aws.AwsStandIn.Call;
import stubs.aws.AwsStandIn.Reply;

/**
 * Part of the stand-in for AWS (see {@link AwsStandIn}): Amazon DynamoDB and DynamoDB Streams over
 * their JSON protocol (X-Amz-Target DynamoDB_20120810.* and DynamoDBStreams_20120810.*), which
 * both versions of the AWS SDK speak, keeping tables, items and stream records in memory. Tables
 * are active at once. It checks requests as DynamoDB does: keys must match the key schema in names
 * and types, every attribute definition must be a key, provisioned tables need throughput, a
 * stream is enabled once. UpdateItem runs SET expressions; conditions may be attribute_exists and
 * attribute_not_exists. A table with a stream has one open shard, which gets a record for every
 * change of an item (none for a write that changes nothing) and keeps them all. Scans and table
 * lists are paged as DynamoDB pages them (1 MB of items, 100 table names).
 * <p>
 * Point the AWS SDK at it with aws.endpointUrlDynamoDb and aws.endpointUrlDynamoDbStreams set to
 * {@link AwsStandIn#getEndpoint()}.
 */
class DynamoDbService {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern REGION = Pattern.compile("Credential=[^/]+/\\d{8}/([^/]+)/");
    private static final Pattern SET_ASSIGNMENT = Pattern.compile("\\s*([#\\w.]+)\\s*=\\s*(:\\w+)\\s*");
    private static final Pattern CONDITION = Pattern.compile("\\s*(attribute_exists|attribute_not_exists)\\s*\\(\\s*([#\\w]+)\\s*\\)\\s*");
    private static final int PAGE_BYTES = 1024 * 1024;
    private static final int TABLE_NAMES_PAGE = 100;

    private static final class Table {
        final String name;
        final String arn;
        final Instant created = Instant.now();
        final ArrayNode keySchema;
        final ArrayNode attributeDefinitions;
        final Map<String, String> keyTypes = new LinkedHashMap<>();
        final String billingMode;
        JsonNode throughput;
        ObjectNode streamSpecification;
        String streamArn;
        String shardId;
        final List<ObjectNode> streamRecords = new ArrayList<>();
        final Map<String, ObjectNode> items = new LinkedHashMap<>();

        Table(String name, String arn, ArrayNode keySchema, ArrayNode attributeDefinitions, String billingMode, JsonNode throughput) {
            this.name = name;
            this.arn = arn;
            this.keySchema = keySchema;
            this.attributeDefinitions = attributeDefinitions;
            this.billingMode = billingMode;
            this.throughput = throughput;
            for (JsonNode element : keySchema) {
                for (JsonNode definition : attributeDefinitions) {
                    if (definition.path("AttributeName").asText().equals(element.path("AttributeName").asText())) {
                        keyTypes.put(element.path("AttributeName").asText(), definition.path("AttributeType").asText());
                    }
                }
            }
        }
    }

    private final String accountId;
    private final TreeMap<String, Table> tables = new TreeMap<>();
    private long sequence;

    DynamoDbService(String accountId) {
        this.accountId = accountId;
    }

    synchronized Reply handle(Call call) throws IOException {
        String target = call.header("X-Amz-Target");
        if (target == null || !target.contains(".")) throw new AwsError(400, "UnknownOperationException", "Missing X-Amz-Target");
        ObjectNode request = call.body.length == 0 ? mapper.createObjectNode() : (ObjectNode) mapper.readTree(call.body);
        Matcher region = REGION.matcher(String.valueOf(call.header("Authorization")));
        String regionCode = region.find() ? region.group(1) : "us-east-1";
        String operation = target.substring(target.indexOf('.') + 1);
        ObjectNode result = switch (target.substring(0, target.indexOf('.'))) {
            case "DynamoDB_20120810" -> switch (operation) {
                case "CreateTable" -> createTable(request, regionCode);
                case "DescribeTable" -> wrap("Table", describe(table(request)));
                case "ListTables" -> listTables(request);
                case "UpdateTable" -> updateTable(request, regionCode);
                case "DescribeLimits" -> describeLimits();
                case "PutItem" -> putItem(request);
                case "GetItem" -> getItem(request);
                case "UpdateItem" -> updateItem(request);
                case "DeleteItem" -> deleteItem(request);
                case "BatchGetItem" -> batchGetItem(request);
                case "Scan" -> scan(request);
                // Query, BatchWriteItem, DeleteTable and the other DynamoDB operations not listed
                // above fail here.
                default -> throw new AwsError(400, "UnknownOperationException", "This stand-in does not offer DynamoDB " + operation);
            };
            case "DynamoDBStreams_20120810" -> switch (operation) {
                case "DescribeStream" -> describeStream(request);
                case "GetShardIterator" -> getShardIterator(request);
                case "GetRecords" -> getRecords(request);
                default -> throw new AwsError(400, "UnknownOperationException", "This stand-in does not offer DynamoDB Streams " + operation);
            };
            default -> throw new AwsError(400, "UnknownOperationException", "Unknown target " + target);
        };
        return new Reply(200, "application/x-amz-json-1.0", mapper.writeValueAsBytes(result), Map.of());
    }

    // ------------------------------------------------------------------------------------------
    // Tables

    private ObjectNode createTable(ObjectNode request, String regionCode) {
        String name = requireText(request, "TableName");
        if (tables.containsKey(name)) throw new AwsError(400, "ResourceInUseException", "Table already exists: " + name);
        ArrayNode keySchema = (ArrayNode) request.path("KeySchema");
        ArrayNode definitions = (ArrayNode) request.path("AttributeDefinitions");
        if (keySchema.isEmpty() || keySchema.size() > 2 || !"HASH".equals(keySchema.get(0).path("KeyType").asText())
                || keySchema.size() == 2 && !"RANGE".equals(keySchema.get(1).path("KeyType").asText())) {
            throw validation("1 validation error detected: Value at 'keySchema' failed to satisfy constraint: a HASH key and at most one RANGE key");
        }
        List<String> keys = new ArrayList<>();
        keySchema.forEach(element -> keys.add(element.path("AttributeName").asText()));
        List<String> defined = new ArrayList<>();
        for (JsonNode definition : definitions) {
            String type = definition.path("AttributeType").asText();
            if (!type.equals("S") && !type.equals("N") && !type.equals("B")) throw validation("Invalid AttributeType " + type);
            defined.add(definition.path("AttributeName").asText());
        }
        if (!defined.containsAll(keys)) {
            throw validation("One or more parameter values were invalid: Some index key attributes are not defined in AttributeDefinitions. Keys: " + keys
                    + ", AttributeDefinitions: " + defined);
        }
        // Local and global secondary indexes are not read here, so an attribute definition for an
        // index key fails this check, whereas DynamoDB accepts it together with its index.
        if (!keys.containsAll(defined)) {
            throw validation("One or more parameter values were invalid: Number of attributes in KeySchema does not exactly match number of attributes defined in AttributeDefinitions");
        }
        String billingMode = request.path("BillingMode").asText("PROVISIONED");
        if (billingMode.equals("PROVISIONED")) requireThroughput(request.path("ProvisionedThroughput"));
        Table table = new Table(name, "arn:aws:dynamodb:" + regionCode + ":" + accountId + ":table/" + name, keySchema, definitions, billingMode,
                request.path("ProvisionedThroughput"));
        tables.put(name, table);
        if (request.has("StreamSpecification")) enableStream(table, request.path("StreamSpecification"));
        return wrap("TableDescription", describe(table));
    }

    private static void requireThroughput(JsonNode throughput) {
        if (throughput.path("ReadCapacityUnits").asLong(0) < 1 || throughput.path("WriteCapacityUnits").asLong(0) < 1) {
            throw validation("One or more parameter values were invalid: ReadCapacityUnits and WriteCapacityUnits must both be specified and greater than 0 when BillingMode is PROVISIONED");
        }
    }

    private void enableStream(Table table, JsonNode specification) {
        if (!specification.path("StreamEnabled").asBoolean()) {
            if (table.streamSpecification == null) throw validation("Table already has no stream");
            table.streamSpecification = null;
            return;
        }
        if (table.streamSpecification != null) throw validation("Table already has an enabled stream: " + table.streamArn);
        String viewType = specification.path("StreamViewType").asText("");
        if (!List.of("KEYS_ONLY", "NEW_IMAGE", "OLD_IMAGE", "NEW_AND_OLD_IMAGES").contains(viewType)) {
            throw validation("One or more parameter values were invalid: Stream view type " + viewType + " is not valid");
        }
        table.streamSpecification = mapper.createObjectNode().put("StreamEnabled", true).put("StreamViewType", viewType);
        String label = Instant.now().toString().replace("Z", "");
        table.streamArn = table.arn + "/stream/" + label;
        table.shardId = "shardId-" + String.format("%020d", System.currentTimeMillis()) + "-" + UUID.randomUUID().toString().substring(0, 8);
        table.streamRecords.clear();
    }

    private ObjectNode describe(Table table) {
        // TableStatus is always ACTIVE, even in the CreateTable reply, where DynamoDB answers
        // CREATING first.
        ObjectNode result = mapper.createObjectNode()
                .put("TableName", table.name)
                .put("TableArn", table.arn)
                .put("TableStatus", "ACTIVE")
                .put("CreationDateTime", table.created.toEpochMilli() / 1000.0)
                .put("ItemCount", table.items.size());
        long size = 0;
        // TableSizeBytes here is the length of the items' JSON text, not DynamoDB's own measure of
        // item size.
        for (ObjectNode item : table.items.values()) size += item.toString().length();
        result.put("TableSizeBytes", size);
        result.set("KeySchema", table.keySchema);
        result.set("AttributeDefinitions", table.attributeDefinitions);
        result.set("BillingModeSummary", mapper.createObjectNode().put("BillingMode", table.billingMode));
        result.set("ProvisionedThroughput", mapper.createObjectNode()
                .put("ReadCapacityUnits", table.throughput.path("ReadCapacityUnits").asLong(0))
                .put("WriteCapacityUnits", table.throughput.path("WriteCapacityUnits").asLong(0))
                .put("NumberOfDecreasesToday", 0));
        if (table.streamSpecification != null) {
            result.set("StreamSpecification", table.streamSpecification);
            result.put("LatestStreamArn", table.streamArn);
            result.put("LatestStreamLabel", table.streamArn.substring(table.streamArn.lastIndexOf('/') + 1));
        }
        return result;
    }

    private ObjectNode listTables(ObjectNode request) {
        int limit = request.path("Limit").asInt(TABLE_NAMES_PAGE);
        String start = request.path("ExclusiveStartTableName").asText(null);
        ArrayNode names = mapper.createArrayNode();
        String last = null;
        for (String name : (start == null ? tables : tables.tailMap(start, false)).keySet()) {
            if (names.size() == limit) {
                return mapper.createObjectNode().<ObjectNode>set("TableNames", names).put("LastEvaluatedTableName", last);
            }
            names.add(name);
            last = name;
        }
        return mapper.createObjectNode().set("TableNames", names);
    }

    private ObjectNode updateTable(ObjectNode request, String regionCode) {
        Table table = table(request);
        if (!request.has("StreamSpecification") && !request.has("ProvisionedThroughput") && !request.has("BillingMode")) {
            throw validation("At least one of ProvisionedThroughput, BillingMode, UpdateStreamEnabled, GlobalSecondaryIndexUpdates or SSESpecification or ReplicaUpdates is required");
        }
        // A BillingMode in the request passes the check above but never changes the table's mode
        // here, whereas DynamoDB switches it.
        if (request.has("ProvisionedThroughput")) {
            if (!table.billingMode.equals("PROVISIONED")) throw validation("Table is not in provisioned mode");
            requireThroughput(request.path("ProvisionedThroughput"));
            table.throughput = request.path("ProvisionedThroughput");
        }
        if (request.has("StreamSpecification")) enableStream(table, request.path("StreamSpecification"));
        return wrap("TableDescription", describe(table));
    }

    /**
     * The default limits of an AWS account.
     */
    private ObjectNode describeLimits() {
        return mapper.createObjectNode().put("AccountMaxReadCapacityUnits", 80000).put("AccountMaxWriteCapacityUnits", 80000)
                .put("TableMaxReadCapacityUnits", 40000).put("TableMaxWriteCapacityUnits", 40000);
    }

    // ------------------------------------------------------------------------------------------
    // Items

    private ObjectNode putItem(ObjectNode request) {
        Table table = table(request);
        ObjectNode item = (ObjectNode) request.path("Item");
        if (!item.isObject()) throw validation("1 validation error detected: Value null at 'item' failed to satisfy constraint: Member must not be null");
        ObjectNode key = mapper.createObjectNode();
        table.keyTypes.keySet().forEach(name -> key.set(name, item.get(name)));
        String id = keyId(table, key, "One or more parameter values were invalid: Missing the key " + table.keyTypes.keySet() + " in the item");
        // No 400 KB item size limit is enforced here, unlike DynamoDB, which rejects larger items.
        item.fields().forEachRemaining(field -> checkValue(field.getKey(), field.getValue()));
        ObjectNode old = table.items.get(id);
        checkCondition(request, old);
        table.items.put(id, item.deepCopy());
        changed(table, key, old, item);
        return returnValues(request, old, null);
    }

    private ObjectNode getItem(ObjectNode request) {
        Table table = table(request);
        ObjectNode item = table.items.get(keyId(table, request.path("Key"), "The provided key element does not match the schema"));
        // ProjectionExpression is ignored, so the whole item is always returned, unlike DynamoDB,
        // which returns only the projected attributes.
        return item == null ? mapper.createObjectNode() : wrap("Item", item.deepCopy());
    }

    private ObjectNode updateItem(ObjectNode request) {
        Table table = table(request);
        JsonNode key = request.path("Key");
        String id = keyId(table, key, "The provided key element does not match the schema");
        ObjectNode old = table.items.get(id);
        checkCondition(request, old);
        String expression = request.path("UpdateExpression").asText("").trim();
        // Only SET with value placeholders works here; DynamoDB also runs REMOVE, ADD and DELETE
        // clauses, and functions such as if_not_exists and arithmetic inside SET.
        if (!expression.regionMatches(true, 0, "SET ", 0, 4)) throw validation("This stand-in runs SET update expressions only: " + expression);
        ObjectNode item = old == null ? ((ObjectNode) key).deepCopy() : old.deepCopy();
        for (String assignment : expression.substring(4).split(",")) {
            Matcher matcher = SET_ASSIGNMENT.matcher(assignment);
            if (!matcher.matches()) throw validation("Invalid UpdateExpression: Syntax error; token: \"" + assignment.trim() + "\"");
            String name = attributeName(request, matcher.group(1));
            JsonNode value = request.path("ExpressionAttributeValues").get(matcher.group(2));
            if (value == null) throw validation("Invalid UpdateExpression: An expression attribute value used in expression is not defined; attribute value: " + matcher.group(2));
            if (table.keyTypes.containsKey(name)) throw validation("One or more parameter values were invalid: Cannot update attribute " + name + ". This attribute is part of the key");
            checkValue(name, value);
            item.set(name, value);
        }
        table.items.put(id, item);
        changed(table, (ObjectNode) key, old, item);
        return returnValues(request, old, item);
    }

    private ObjectNode deleteItem(ObjectNode request) {
        Table table = table(request);
        JsonNode key = request.path("Key");
        String id = keyId(table, key, "The provided key element does not match the schema");
        ObjectNode old = table.items.get(id);
        checkCondition(request, old);
        table.items.remove(id);
        changed(table, (ObjectNode) key, old, null);
        return returnValues(request, old, null);
    }

    private ObjectNode batchGetItem(ObjectNode request) {
        ObjectNode responses = mapper.createObjectNode();
        int count = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = request.path("RequestItems").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            Table table = table(entry.getKey());
            ArrayNode found = responses.putArray(entry.getKey());
            for (JsonNode key : entry.getValue().path("Keys")) {
                if (++count > 100) throw validation("Too many items requested for the BatchGetItem call");
                ObjectNode item = table.items.get(keyId(table, key, "The provided key element does not match the schema"));
                if (item != null) found.add(item.deepCopy());
            }
        }
        // UnprocessedKeys is always empty here; DynamoDB may leave keys unprocessed and return
        // them for a retry.
        return mapper.createObjectNode().<ObjectNode>set("Responses", responses).set("UnprocessedKeys", mapper.createObjectNode());
    }

    private ObjectNode scan(ObjectNode request) {
        Table table = table(request);
        int limit = request.path("Limit").asInt(Integer.MAX_VALUE);
        String startId = request.has("ExclusiveStartKey") ? keyId(table, request.path("ExclusiveStartKey"), "The provided starting key is invalid") : null;
        ArrayNode items = mapper.createArrayNode();
        boolean started = startId == null;
        int bytes = 0;
        String lastId = null;
        for (Map.Entry<String, ObjectNode> entry : table.items.entrySet()) {
            if (!started) {
                started = entry.getKey().equals(startId);
                continue;
            }
            if (items.size() == limit || bytes >= PAGE_BYTES) {
                ObjectNode lastKey = mapper.createObjectNode();
                ObjectNode lastItem = table.items.get(lastId);
                table.keyTypes.keySet().forEach(name -> lastKey.set(name, lastItem.get(name)));
                return mapper.createObjectNode().<ObjectNode>set("Items", items).put("Count", items.size()).put("ScannedCount", items.size())
                        .set("LastEvaluatedKey", lastKey);
            }
            items.add(entry.getValue().deepCopy());
            bytes += entry.getValue().toString().length();
            lastId = entry.getKey();
        }
        // FilterExpression and ProjectionExpression are ignored, so ScannedCount always equals
        // Count; in DynamoDB a filter can make Count smaller.
        return mapper.createObjectNode().<ObjectNode>set("Items", items).put("Count", items.size()).put("ScannedCount", items.size());
    }

    private static ObjectNode returnValues(ObjectNode request, ObjectNode old, ObjectNode updated) {
        String returnValues = request.path("ReturnValues").asText("NONE");
        ObjectNode result = mapper.createObjectNode();
        switch (returnValues) {
            case "NONE" -> { }
            case "ALL_OLD" -> { if (old != null) result.set("Attributes", old.deepCopy()); }
            case "ALL_NEW" -> {
                if (updated == null) throw validation("ReturnValues ALL_NEW is only valid for UpdateItem");
                result.set("Attributes", updated.deepCopy());
            }
            // UPDATED_OLD and UPDATED_NEW, which DynamoDB accepts for UpdateItem, fail here.
            default -> throw validation("This stand-in returns NONE, ALL_OLD or ALL_NEW values only, not " + returnValues);
        }
        return result;
    }

    private static void checkCondition(ObjectNode request, ObjectNode old) {
        if (!request.has("ConditionExpression")) return;
        String expression = request.path("ConditionExpression").asText();
        Matcher matcher = CONDITION.matcher(expression);
        // Comparisons, AND/OR and the other condition functions that DynamoDB evaluates are
        // refused here.
        if (!matcher.matches()) throw validation("This stand-in evaluates attribute_exists and attribute_not_exists conditions only: " + expression);
        boolean exists = old != null && old.has(attributeName(request, matcher.group(2)));
        if (exists != matcher.group(1).equals("attribute_exists")) {
            throw new AwsError(400, "ConditionalCheckFailedException", "The conditional request failed");
        }
    }

    private static String attributeName(ObjectNode request, String name) {
        if (!name.startsWith("#")) return name;
        JsonNode resolved = request.path("ExpressionAttributeNames").get(name);
        if (resolved == null) throw validation("Value provided in ExpressionAttributeNames unused or missing: " + name);
        return resolved.asText();
    }

    /**
     * An attribute value has exactly one type.
     */
    private static void checkValue(String name, JsonNode value) {
        if (!value.isObject() || value.size() != 1) {
            throw validation("Supplied AttributeValue has more than one datatypes set, must contain exactly one of the supported datatypes: " + name);
        }
        String type = value.fieldNames().next();
        if (!List.of("S", "N", "B", "BOOL", "NULL", "SS", "NS", "BS", "L", "M").contains(type)) {
            throw validation("Supplied AttributeValue is empty, must contain exactly one of the supported datatypes: " + name);
        }
        if (type.equals("N")) number(value.get("N").asText());
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw validation("The parameter cannot be converted to a numeric value: " + text);
        }
    }

    /**
     * The identity of a key: the key attributes in schema order, numbers by their value.
     */
    private static String keyId(Table table, JsonNode key, String mismatch) {
        if (!key.isObject() || key.size() != table.keyTypes.size()) throw validation(mismatch);
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> keyType : table.keyTypes.entrySet()) {
            JsonNode value = key.get(keyType.getKey());
            if (value == null || !value.isObject() || value.size() != 1 || !value.has(keyType.getValue())) throw validation(mismatch);
            String text = value.get(keyType.getValue()).asText();
            if (text.isEmpty()) {
                throw validation("One or more parameter values are not valid. The AttributeValue for a key attribute cannot contain an empty string value. Key: " + keyType.getKey());
            }
            if (keyType.getValue().equals("N")) text = number(text).stripTrailingZeros().toPlainString();
            result.append(text.length()).append(':').append(text);
        }
        return result.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Streams

    /**
     * Adds a stream record for a change of an item: INSERT, MODIFY or REMOVE, with the images the
     * view type asks for. A write that changes nothing adds none.
     */
    private void changed(Table table, ObjectNode key, ObjectNode old, ObjectNode updated) {
        if (table.streamSpecification == null || (old == null ? updated == null : old.equals(updated))) return;
        String viewType = table.streamSpecification.path("StreamViewType").asText();
        ObjectNode data = mapper.createObjectNode()
                .put("ApproximateCreationDateTime", Instant.now().getEpochSecond())
                .put("SequenceNumber", String.format("%021d", ++sequence))
                .put("StreamViewType", viewType);
        data.set("Keys", key.deepCopy());
        if (updated != null && viewType.contains("NEW")) data.set("NewImage", updated.deepCopy());
        if (old != null && viewType.contains("OLD")) data.set("OldImage", old.deepCopy());
        data.put("SizeBytes", data.toString().length());
        ObjectNode record = mapper.createObjectNode()
                .put("eventID", UUID.randomUUID().toString().replace("-", ""))
                .put("eventName", old == null ? "INSERT" : updated == null ? "REMOVE" : "MODIFY")
                .put("eventVersion", "1.1")
                .put("eventSource", "aws:dynamodb")
                .put("awsRegion", table.arn.split(":")[3]);
        record.set("dynamodb", data);
        table.streamRecords.add(record);
    }

    private Table tableOfStream(String streamArn) {
        for (Table table : tables.values()) {
            if (streamArn.equals(table.streamArn)) return table;
        }
        throw new AwsError(400, "ResourceNotFoundException", "Requested resource not found: Stream: " + streamArn + " not found");
    }

    private ObjectNode describeStream(ObjectNode request) {
        Table table = tableOfStream(requireText(request, "StreamArn"));
        ObjectNode description = mapper.createObjectNode()
                .put("StreamArn", table.streamArn)
                .put("StreamLabel", table.streamArn.substring(table.streamArn.lastIndexOf('/') + 1))
                .put("StreamStatus", "ENABLED")
                .put("StreamViewType", table.streamSpecification.path("StreamViewType").asText())
                .put("TableName", table.name);
        description.set("KeySchema", table.keySchema);
        ArrayNode shards = description.putArray("Shards");
        String start = request.path("ExclusiveStartShardId").asText(null);
        if (start == null) {
            ObjectNode range = mapper.createObjectNode().put("StartingSequenceNumber", table.streamRecords.isEmpty() ? String.format("%021d", sequence + 1)
                    : table.streamRecords.get(0).path("dynamodb").path("SequenceNumber").asText());
            shards.addObject().put("ShardId", table.shardId).set("SequenceNumberRange", range);
        }
        return wrap("StreamDescription", description);
    }

    /**
     * An iterator names the stream, the shard and the index of the next record to read.
     */
    private ObjectNode getShardIterator(ObjectNode request) {
        Table table = tableOfStream(requireText(request, "StreamArn"));
        if (!table.shardId.equals(requireText(request, "ShardId"))) {
            throw new AwsError(400, "ResourceNotFoundException", "Requested resource not found: Shard does not exist");
        }
        String type = requireText(request, "ShardIteratorType");
        int index = switch (type) {
            case "TRIM_HORIZON" -> 0;
            case "LATEST" -> table.streamRecords.size();
            case "AT_SEQUENCE_NUMBER" -> indexOf(table, requireText(request, "SequenceNumber"));
            case "AFTER_SEQUENCE_NUMBER" -> indexOf(table, requireText(request, "SequenceNumber")) + 1;
            default -> throw validation("Invalid ShardIteratorType " + type);
        };
        return mapper.createObjectNode().put("ShardIterator", iterator(table, index));
    }

    private static int indexOf(Table table, String sequenceNumber) {
        for (int n = 0; n < table.streamRecords.size(); n++) {
            if (table.streamRecords.get(n).path("dynamodb").path("SequenceNumber").asText().equals(sequenceNumber)) return n;
        }
        throw validation("Invalid SequenceNumber " + sequenceNumber + " for shard " + table.shardId);
    }

    /**
     * The iterator encodes only the stream, the shard and an index, so it never expires here,
     * while DynamoDB Streams iterators expire 15 minutes after they are issued.
     */
    private static String iterator(Table table, int index) {
        return Base64.getUrlEncoder().encodeToString((table.streamArn + "|" + table.shardId + "|" + index).getBytes(StandardCharsets.UTF_8));
    }

    private ObjectNode getRecords(ObjectNode request) {
        String[] parts;
        try {
            parts = new String(Base64.getUrlDecoder().decode(requireText(request, "ShardIterator")), StandardCharsets.UTF_8).split("\\|");
        } catch (IllegalArgumentException e) {
            throw validation("Invalid ShardIterator");
        }
        if (parts.length != 3) throw validation("Invalid ShardIterator");
        Table table = tableOfStream(parts[0]);
        if (!table.shardId.equals(parts[1])) throw new AwsError(400, "ExpiredIteratorException", "Iterator expired: the shard no longer exists");
        int index = Integer.parseInt(parts[2]);
        int limit = Math.min(1000, request.path("Limit").asInt(1000));
        ArrayNode records = mapper.createArrayNode();
        while (index < table.streamRecords.size() && records.size() < limit) {
            records.add(table.streamRecords.get(index++));
        }
        return mapper.createObjectNode().<ObjectNode>set("Records", records).put("NextShardIterator", iterator(table, index));
    }

    // ------------------------------------------------------------------------------------------

    private Table table(ObjectNode request) {
        return table(requireText(request, "TableName"));
    }

    private Table table(String name) {
        Table table = tables.get(name);
        if (table == null) throw new AwsError(400, "ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        return table;
    }

    private static String requireText(ObjectNode request, String field) {
        JsonNode value = request.get(field);
        if (value == null || value.asText().isEmpty()) {
            throw validation("1 validation error detected: Value null at '" + field + "' failed to satisfy constraint: Member must not be null");
        }
        return value.asText();
    }

    private static ObjectNode wrap(String field, JsonNode value) {
        return mapper.createObjectNode().set(field, value);
    }

    private static AwsError validation(String message) {
        return new AwsError(400, "ValidationException", message);
    }
}
