/*
 * Keeps DynamoDB tables and their items in memory behind the SDK's client interface. Every public
 * call is synchronized over one shared map of tables, and every error carries DynamoDB's error
 * code with HTTP status 400.
 */
package stubs.aws;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.BillingModeSummary;
import software.amazon.awssdk.services.dynamodb.model.CreateGlobalSecondaryIndexAction;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.CreateTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate;
import software.amazon.awssdk.services.dynamodb.model.IndexStatus;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.LimitExceededException;
import software.amazon.awssdk.services.dynamodb.model.Projection;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputDescription;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.StreamSpecification;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

/**
 * Stand-in for Amazon DynamoDB, which cannot be had here (DynamoDB Local may not be used): an
 * in-memory implementation of the AWS SDK's DynamoDbClient for the calls TableSynchronizer and
 * DynamoDBUtils make. Tables are active at once. It checks requests as DynamoDB does: every key
 * attribute of the table and its global secondary indexes must be defined and every definition
 * used, provisioned tables and indexes need throughput, UpdateTable creates at most one index per
 * call, and refuses a throughput equal to the current one. UpdateItem runs SET expressions.
 * <p>
 * Run: {@code java stubs.aws.DynamoDbStandIn} creates a table, adds an index and prints it.
 */
public class DynamoDbStandIn implements DynamoDbClient {

    private static final class Table {
        final String name;
        final Instant created = Instant.now();
        final List<KeySchemaElement> keySchema;
        final Map<String, AttributeDefinition> attributes = new LinkedHashMap<>();
        final BillingMode billingMode;
        ProvisionedThroughput throughput;
        StreamSpecification streamSpecification;
        final List<GlobalSecondaryIndexDescription> indexes = new ArrayList<>();
        final Map<Map<String, AttributeValue>, Map<String, AttributeValue>> items = new LinkedHashMap<>();

        Table(CreateTableRequest request) {
            this.name = request.tableName();
            this.keySchema = request.keySchema();
            this.billingMode = request.billingMode() == BillingMode.PAY_PER_REQUEST ? BillingMode.PAY_PER_REQUEST : BillingMode.PROVISIONED;
            this.throughput = request.provisionedThroughput();
            this.streamSpecification = request.streamSpecification();
            request.attributeDefinitions().forEach(definition -> attributes.put(definition.attributeName(), definition));
        }

        TableDescription describe() {
            ProvisionedThroughput current = throughput == null ? ProvisionedThroughput.builder().readCapacityUnits(0L).writeCapacityUnits(0L).build() : throughput;
            // The status is always ACTIVE here, unlike DynamoDB, which answers CreateTable with
            // CREATING and turns ACTIVE later. The item count is exact at once, while DynamoDB
            // refreshes it only periodically.
            return TableDescription.builder()
                    .tableName(name)
                    .tableStatus(TableStatus.ACTIVE)
                    .creationDateTime(created)
                    .keySchema(keySchema)
                    .attributeDefinitions(new ArrayList<>(attributes.values()))
                    .billingModeSummary(BillingModeSummary.builder().billingMode(billingMode).build())
                    .provisionedThroughput(DynamoDbStandIn.describe(current))
                    .streamSpecification(streamSpecification != null && Boolean.TRUE.equals(streamSpecification.streamEnabled()) ? streamSpecification : null)
                    .globalSecondaryIndexes(indexes.isEmpty() ? null : indexes)
                    .itemCount((long) items.size())
                    .build();
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @Override
    public void close() {
    }

    /**
     * A waiter that polls this client.
     */
    @Override
    public DynamoDbWaiter waiter() {
        // Every table and index is ACTIVE from the start here, so waits for a table to exist
        // succeed on the first poll.
        return DynamoDbWaiter.builder().client(this).build();
    }

    @Override
    public synchronized CreateTableResponse createTable(CreateTableRequest request) {
        if (tables.containsKey(request.tableName())) {
            throw error(ResourceInUseException.builder(), "ResourceInUseException", "Table already exists: " + request.tableName());
        }
        Set<String> used = keyNames(request.keySchema());
        for (GlobalSecondaryIndex index : request.globalSecondaryIndexes()) {
            used.addAll(keyNames(index.keySchema()));
            if (request.billingMode() != BillingMode.PAY_PER_REQUEST) requireThroughput(index.provisionedThroughput());
        }
        Set<String> defined = new LinkedHashSet<>();
        request.attributeDefinitions().forEach(definition -> defined.add(definition.attributeName()));
        if (!defined.containsAll(used)) {
            throw validation("One or more parameter values were invalid: Some index key attributes are not defined in AttributeDefinitions. Keys: "
                    + used + ", AttributeDefinitions: " + defined);
        }
        if (!used.containsAll(defined)) {
            throw validation("One or more parameter values were invalid: Number of attributes in KeySchema does not exactly match number of attributes defined in AttributeDefinitions");
        }
        // A PAY_PER_REQUEST request that also carries throughput is accepted here, while DynamoDB
        // rejects it with a ValidationException.
        if (request.billingMode() != BillingMode.PAY_PER_REQUEST) requireThroughput(request.provisionedThroughput());

        Table table = new Table(request);
        for (GlobalSecondaryIndex index : request.globalSecondaryIndexes()) {
            table.indexes.add(indexDescription(index.indexName(), index.keySchema(), index.projection(), index.provisionedThroughput()));
        }
        tables.put(table.name, table);
        return CreateTableResponse.builder().tableDescription(table.describe()).build();
    }

    @Override
    public synchronized DescribeTableResponse describeTable(DescribeTableRequest request) {
        return DescribeTableResponse.builder().table(table(request.tableName()).describe()).build();
    }

    /**
     * Applies new attribute definitions, throughput, stream settings and at most one index
     * creation.
     */
    @Override
    public synchronized UpdateTableResponse updateTable(UpdateTableRequest request) {
        Table table = table(request.tableName());
        List<GlobalSecondaryIndexUpdate> indexUpdates = request.globalSecondaryIndexUpdates();
        if (request.provisionedThroughput() == null && request.streamSpecification() == null && indexUpdates.isEmpty() && request.billingMode() == null) {
            throw validation("At least one of ProvisionedThroughput, BillingMode, UpdateStreamEnabled, GlobalSecondaryIndexUpdates or SSESpecification or ReplicaUpdates is required");
        }
        if (indexUpdates.size() > 1) {
            throw error(LimitExceededException.builder(), "LimitExceededException",
                    "Subscriber limit exceeded: Only 1 online index can be created or deleted simultaneously per table");
        }
        Map<String, AttributeDefinition> attributes = new LinkedHashMap<>(table.attributes);
        request.attributeDefinitions().forEach(definition -> attributes.put(definition.attributeName(), definition));
        CreateGlobalSecondaryIndexAction create = indexUpdates.isEmpty() ? null : indexUpdates.get(0).create();
        // Delete and Update index actions are refused here, though DynamoDB accepts them.
        if (!indexUpdates.isEmpty() && create == null) {
            throw validation("This stand-in creates global secondary indexes only");
        }
        if (create != null) {
            for (GlobalSecondaryIndexDescription index : table.indexes) {
                if (index.indexName().equals(create.indexName())) {
                    throw validation("One or more parameter values were invalid: Table already has an index with name " + create.indexName());
                }
            }
            for (String key : keyNames(create.keySchema())) {
                if (!request.attributeDefinitions().stream().anyMatch(definition -> definition.attributeName().equals(key))) {
                    throw validation("One or more parameter values were invalid: Global Secondary Index key " + key
                            + " not specified in Attribute Definitions of the request. Type unknown.");
                }
            }
            if (table.billingMode == BillingMode.PROVISIONED) requireThroughput(create.provisionedThroughput());
        }
        if (request.provisionedThroughput() != null) {
            if (table.billingMode != BillingMode.PROVISIONED) throw validation("Table is not in provisioned mode");
            requireThroughput(request.provisionedThroughput());
            if (request.provisionedThroughput().equals(table.throughput)) {
                throw validation("The provisioned throughput for the table will not change. The requested value equals the current value. Current ReadCapacityUnitsForTable: "
                        + table.throughput.readCapacityUnits() + ", WriteCapacityUnitsForTable: " + table.throughput.writeCapacityUnits());
            }
        }

        table.attributes.clear();
        table.attributes.putAll(attributes);
        if (create != null) {
            table.indexes.add(indexDescription(create.indexName(), create.keySchema(), create.projection(), create.provisionedThroughput()));
        }
        // A BillingMode in the request passes the check above but is never applied, since the
        // table keeps the mode it was created with. DynamoDB switches the mode.
        if (request.provisionedThroughput() != null) table.throughput = request.provisionedThroughput();
        if (request.streamSpecification() != null) table.streamSpecification = request.streamSpecification();
        return UpdateTableResponse.builder().tableDescription(table.describe()).build();
    }

    /**
     * Runs an update expression of SET assignments (name or #placeholder = :placeholder, comma
     * separated), creating the item when it is missing.
     */
    @Override
    public synchronized UpdateItemResponse updateItem(UpdateItemRequest request) {
        Table table = table(request.tableName());
        Map<String, AttributeValue> key = key(table, request.key());
        String expression = request.updateExpression() == null ? "" : request.updateExpression().trim();
        if (!expression.regionMatches(true, 0, "SET ", 0, 4)) {
            throw validation("This stand-in runs SET update expressions only: " + expression);
        }
        Map<String, AttributeValue> changes = new LinkedHashMap<>();
        // Only plain SET assignments are parsed, so REMOVE, ADD, DELETE, if_not_exists and
        // arithmetic fail here although DynamoDB accepts them. Condition expressions and
        // ReturnValues are ignored, so the response never carries attributes.
        for (String assignment : expression.substring(4).split(",")) {
            String[] sides = assignment.split("=");
            if (sides.length != 2) throw validation("Invalid UpdateExpression: Syntax error; token: \"" + assignment.trim() + "\"");
            String name = sides[0].trim();
            if (name.startsWith("#")) {
                name = request.expressionAttributeNames().get(name);
                if (name == null) throw validation("Value provided in ExpressionAttributeNames unused or missing: " + sides[0].trim());
            }
            AttributeValue value = request.expressionAttributeValues().get(sides[1].trim());
            if (value == null) throw validation("An expression attribute value used in expression is not defined; attribute value: " + sides[1].trim());
            if (key.containsKey(name)) throw validation("One or more parameter values were invalid: Cannot update attribute " + name + ". This attribute is part of the key");
            changes.put(name, value);
        }
        table.items.computeIfAbsent(key, k -> new LinkedHashMap<>(k)).putAll(changes);
        return UpdateItemResponse.builder().build();
    }

    @Override
    public synchronized GetItemResponse getItem(GetItemRequest request) {
        Table table = table(request.tableName());
        Map<String, AttributeValue> item = table.items.get(key(table, request.key()));
        return GetItemResponse.builder().item(item == null ? null : new LinkedHashMap<>(item)).build();
    }

    private Table table(String name) {
        Table table = tables.get(name);
        if (table == null) throw error(ResourceNotFoundException.builder(), "ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        return table;
    }

    private static Map<String, AttributeValue> key(Table table, Map<String, AttributeValue> key) {
        // Only attribute names are compared here. DynamoDB also rejects a key whose value type
        // differs from the defined attribute type.
        if (!key.keySet().equals(keyNames(table.keySchema))) throw validation("The provided key element does not match the schema");
        return key;
    }

    private static Set<String> keyNames(List<KeySchemaElement> keySchema) {
        Set<String> names = new LinkedHashSet<>();
        keySchema.forEach(element -> names.add(element.attributeName()));
        return names;
    }

    private static void requireThroughput(ProvisionedThroughput throughput) {
        if (throughput == null || throughput.readCapacityUnits() == null || throughput.writeCapacityUnits() == null
                || throughput.readCapacityUnits() < 1 || throughput.writeCapacityUnits() < 1) {
            throw validation("One or more parameter values were invalid: ReadCapacityUnits and WriteCapacityUnits must both be specified and greater than 0 when BillingMode is PROVISIONED");
        }
    }

    private static ProvisionedThroughputDescription describe(ProvisionedThroughput throughput) {
        // The decrease count is always 0 here, whereas DynamoDB counts the day's decreases.
        return ProvisionedThroughputDescription.builder()
                .readCapacityUnits(throughput.readCapacityUnits())
                .writeCapacityUnits(throughput.writeCapacityUnits())
                .numberOfDecreasesToday(0L)
                .build();
    }

    private static GlobalSecondaryIndexDescription indexDescription(String name, List<KeySchemaElement> keySchema, Projection projection,
                                                                    ProvisionedThroughput throughput) {
        // New indexes are ACTIVE with zero items at once and are never filled from table items,
        // unlike DynamoDB, which builds them in CREATING state.
        return GlobalSecondaryIndexDescription.builder()
                .indexName(name)
                .keySchema(keySchema)
                .projection(projection)
                .indexStatus(IndexStatus.ACTIVE)
                .provisionedThroughput(throughput == null ? null : describe(throughput))
                .itemCount(0L)
                .build();
    }

    private static AwsServiceException validation(String message) {
        return error(DynamoDbException.builder(), "ValidationException", message);
    }

    private static AwsServiceException error(AwsServiceException.Builder builder, String code, String message) {
        return builder.message(message).statusCode(400)
                      .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).serviceName("DynamoDb").build())
                      .build();
    }

    public static void main(String[] args) {
        try (DynamoDbStandIn dynamo = new DynamoDbStandIn()) {
            dynamo.createTable(b -> b.tableName("Orders")
                    .keySchema(KeySchemaElement.builder().attributeName("id").keyType("HASH").build())
                    .attributeDefinitions(AttributeDefinition.builder().attributeName("id").attributeType("S").build())
                    .provisionedThroughput(ProvisionedThroughput.builder().readCapacityUnits(1L).writeCapacityUnits(1L).build()));
            dynamo.updateTable(b -> b.tableName("Orders")
                    .attributeDefinitions(AttributeDefinition.builder().attributeName("customer").attributeType("S").build())
                    .globalSecondaryIndexUpdates(GlobalSecondaryIndexUpdate.builder().create(c -> c.indexName("byCustomer")
                            .keySchema(KeySchemaElement.builder().attributeName("customer").keyType("HASH").build())
                            .projection(p -> p.projectionType("ALL"))
                            .provisionedThroughput(ProvisionedThroughput.builder().readCapacityUnits(1L).writeCapacityUnits(1L).build())).build()));
            System.out.println(dynamo.describeTable(b -> b.tableName("Orders")).table());
        }
    }
}
