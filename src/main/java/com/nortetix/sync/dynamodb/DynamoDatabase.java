/*
 * Connects the mirror-sync engine to DynamoDB. The constructor builds one set of AWS clients for
 * both the v1 and v2 SDKs from a single credential choice, and the rest of the class fits table
 * names, schemas and configuration to DynamoDB's rules. Names shown to callers have the configured
 * table prefix stripped, and addPrefix puts it back before each DynamoDB call. Sync state
 * (timestamps and per-table stream sequence numbers) is kept in the item with id "Client" in the
 * prefixed MirrorSync table. The protected establishConnection reads that item into fields, and
 * close writes the fields back on a background thread, then closes every client.
 */
package com.nortetix.sync.dynamodb;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreams;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreamsClientBuilder;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.nortetix.aws.Signer;
import com.nortetix.awssdk.DynamoDBUtils;
import com.nortetix.data.MultiMap;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.ServerInfo;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationsSummary;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeLimitsResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;
import software.amazon.awssdk.services.dynamodb.streams.DynamoDbStreamsClient;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sts.StsClient;

public class DynamoDatabase extends MirrorSyncDatabase
{
	private static final Logger log = Logger.getLogger(DynamoDatabase.class.getName());

	/**
	 * Built from the configured key pair and region even when the key is empty and the clients
	 * fall back to the default credential chain.
	 */
	final Signer signer;
	/**
	 * The prefix plus "MirrorSync", for example "qa_MirrorSync" for prefix "qa_"; it holds the
	 * Client item that is read in establishConnection and written in close.
	 */
	private final String prefixedMirrorSyncTableName;

	/** Raw timestamp value from the DynamoDB MirrorSync table */
	private Long lastSyncCompletion = null;
	/** Raw timestamp value from the DynamoDB MirrorSync table */
	private Long lastSyncSuccess;
	/**
	 * Raw timestamp from the same Client item, set through setLastSyncWrite; close stores it as -1
	 * while it is still null.
	 */
	private Long lastSyncWriteTime;

	/**
	 * Each client below is built once in the constructor. The fields are package-private so other
	 * classes in this package can reach them. They are closed only at the end of the thread that
	 * close starts.
	 */
	final StsClient stsClient;
	final DynamoDbClient ddbClient;
	final LambdaClient lambda;
	final com.amazonaws.services.dynamodbv2.document.DynamoDB ddbV1;
	final S3Client s3;
	final AmazonS3 s3V1;
	final AwsCredentialsProvider credentialsProvider;
	final AWSCredentialsProvider credentialsProviderV1;

	/** Stream sequence numbers for each table's shards, stored in the MirrorSync table. */
	final MultiMap<String, String> mirrorSyncRecord = new MultiMap<>();

	/**
	 * Stream clients for both SDK generations, using the same region and matching credentials as
	 * the other clients.
	 */
	final DynamoDbStreamsClient streamClient;
	final AmazonDynamoDBStreams streamClientV1;

	/**
	 * Builds all clients eagerly. No network call is made here except through whatever the
	 * builders and Signer do on construction.
	 */
	public DynamoDatabase(DynamoProperties properties)
	{
		super(properties);

		String prefix = properties.getTablePrefix();
		// A null prefix is treated as empty, so the sync table is then named plainly "MirrorSync".
		if (prefix == null) prefix = "";
		this.prefixedMirrorSyncTableName = prefix + "MirrorSync";

		// A non-empty access key gives static providers for both SDKs using the key pair.
		// Otherwise each SDK uses its own default provider chain. Either way, the v1 and v2
		// clients authenticate the same way.
		if (!StringUtils.isEmpty(properties.getAwsAccessKey()))
		{
			this.credentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(properties.getAwsAccessKey(), properties.getAwsSecretKey()));
			this.credentialsProviderV1 = new AWSStaticCredentialsProvider(new BasicAWSCredentials(properties.getAwsAccessKey(), properties.getAwsSecretKey()));
		}
		else
		{
			this.credentialsProvider = DefaultCredentialsProvider.create();
			this.credentialsProviderV1 = new DefaultAWSCredentialsProviderChain();
		}

		// The v2 builders take a Region object, and the v1 builders take the same region code as a
		// string.
		Region awsRegion = Region.of(properties.getAwsRegionCode());
		this.ddbClient = DynamoDbClient.builder().region(awsRegion).credentialsProvider(credentialsProvider).build();
		AmazonDynamoDB ddbClientV1 = AmazonDynamoDBClientBuilder.standard().withRegion(properties.getAwsRegionCode()).withCredentials(credentialsProviderV1).build();
		this.lambda = LambdaClient.builder().region(awsRegion).credentialsProvider(credentialsProvider).build();
		// Only the document-API wrapper is kept; close shuts it down, which also releases the
		// low-level v1 client it wraps.
		this.ddbV1 = new com.amazonaws.services.dynamodbv2.document.DynamoDB(ddbClientV1);

		this.stsClient = StsClient.builder().region(awsRegion).credentialsProvider(credentialsProvider).build();
		this.s3 = S3Client.builder().region(awsRegion).credentialsProvider(credentialsProvider).build();
		this.s3V1 = AmazonS3ClientBuilder.standard().withRegion(properties.getAwsRegionCode()).withCredentials(credentialsProviderV1).build();

		this.streamClient = DynamoDbStreamsClient.builder().region(awsRegion).credentialsProvider(credentialsProvider).build();
		this.streamClientV1 = AmazonDynamoDBStreamsClientBuilder.standard().withRegion(properties.getAwsRegionCode()).withCredentials(credentialsProviderV1).build();

		this.signer = new Signer(properties.getAwsAccessKey(), properties.getAwsSecretKey(), com.nortetix.aws.Region.getRegionByCode(properties.getAwsRegionCode()));

		log.info("DynamoProperties foreign key exclusions: " + properties.getForeignKeyExclusions());
	}

	/**
	 * Does nothing. Per-sync setup happens in the protected establishConnection overload below.
	 */
	@Override
	public void establishConnection(ServerInfo serverInfo)
	{

	}

	@Override
	public DynamoProperties getProperties()
	{
		// The cast relies on the DynamoProperties passed to super in the constructor being the
		// object returned here.
		return (DynamoProperties) super.getProperties();
	}

	/**
	 * @return All table names this Dynamo instance has access to. If a table prefix is configured, this does NOT return the tables including prefix, they are stripped before this method returns.
	 */
	@NotNull
	@Override
	public Collection<String> getTableNames()
	{
		// The paginator fetches every page of table names. Names lacking the prefix are dropped,
		// and the prefix is stripped from the rest. With prefix "qa_", "qa_Students" becomes
		// "Students" and "Students" is dropped. The sync table itself shows up as "MirrorSync".
		// With an empty prefix, every table passes unchanged.
		List<String> list = ddbClient.listTablesPaginator().stream()
				.flatMap(response -> response.tableNames().stream())
				.filter(this::startsWithPrefix)
				.map(this::removePrefix)
				.toList();
		return list;
	}

	/**
	 * Prepend the table name prefix to a given table name. There is no check for a prefix that is already present.
	 * If no table prefix is configured, does nothing.
	 */
	String addPrefix(String tableName)
	{
		// Example: prefix "qa_" turns "Students" into "qa_Students"; a null prefix returns the
		// name as given.
		String prefix = Optional.ofNullable(getProperties().getTablePrefix()).orElse("");
		return prefix + tableName;
	}

	/**
	 * Checks if a given raw table name starts with the configured table prefix
	 */
	boolean startsWithPrefix(String tableName)
	{
		String prefix = getProperties().getTablePrefix();
		if (prefix == null) prefix = "";
		return tableName.startsWith(prefix);
	}

	/**
	 * Removes the table prefix from the beginning of a given table name. I.e., converts a raw DDB table name (including prefix) to one without it.
	 * If the table name does not start with the prefix, it is returned unchanged.
	 */
	String removePrefix(String tableName)
	{
		// Example: with prefix "qa_", "qa_Students" gives "Students", and "Students" comes back
		// unchanged.
		String prefix = getProperties().getTablePrefix();
		if (prefix == null) prefix = "";
		if (tableName.startsWith(prefix))
		{
			int prefixLength = prefix.length();
			return tableName.substring(prefixLength);
		}
		return tableName;
	}

	/**
	 * Builds one TableInfo per requested name, in order. The first missing table stops the loop
	 * with NoSuchTableException, so no partial list is returned.
	 */
	@Override
	public List<TableInfo> getTableDetails(Collection<String> whichTables) throws NoSuchTableException
	{
		final List<TableInfo> result = new ArrayList<>(whichTables.size());

		for (String tableName : whichTables)
		{
			String pk1Name = null, pk2Name = null;
			List<ColumnInfo> columns = new ArrayList<>(1);
			String prefixedTableName = addPrefix(tableName);
			try
			{
				// Attribute definitions list only key and index attributes, so the columns here
				// are those attributes, not every field stored in the items.
				TableDescription description = ddbClient.describeTable(b -> b.tableName(prefixedTableName)).table();
				for (AttributeDefinition attribute : description.attributeDefinitions())
				{
					// String attributes ("S") become VARCHAR. Every other attribute type, number
					// or binary, becomes NUMERIC.
					columns.add(new ColumnInfo(attribute.attributeName(), "S".equals(attribute.attributeType().toString()) ? Types.VARCHAR : Types.NUMERIC, true));
				}
				// To read primary keys, check the key schema for the table
				Iterator<KeySchemaElement> keySchema = description.keySchema().iterator();
				// The key schema of an existing table has the hash key first; a second element,
				// the range key, becomes the second primary key.
				pk1Name = keySchema.next().attributeName();
				if (keySchema.hasNext())
				{
					pk2Name = keySchema.next().attributeName();
				}
			}
			catch (ResourceNotFoundException e)
			{
				// The exception carries the prefixed name, which is the name DynamoDB knows.
				throw new NoSuchTableException("No DynamoDB table exists named '" + prefixedTableName + "'", prefixedTableName);
			}
			// The name serves as both table and occurrence name. There are no modification or
			// creation stamps, no foreign keys, no schema hash and no writeback column.
			TableInfo tableInfo = new TableInfo(tableName, tableName, pk1Name, pk2Name, null, null, columns, Collections.emptyList(), null, null, true);
			result.add(tableInfo);
		}
		return result;
	}

	@Override
	public TableConfig duplicateTableConfig(MirrorConfig mirrorConfig, TableConfig hubConfig)
	{
		// Example: "Student Records #2" becomes "Student_Records_2". The space is replaced with an
		// underscore and "#" is removed.
		TableConfig config = super.duplicateTableConfig(mirrorConfig, hubConfig);

		// DynamoDB table names only allow letters, digits, underscore, dot and hyphen
		config.setTableName(config.getTableName()
				.replace(' ', '_')
				.replaceAll("[^a-zA-Z0-9_.-]", ""));
		return config;
	}

	@Override
	public TableInfo duplicateTableInfo(TableInfo sourceInfo)
	{
		// Each copied column becomes a plain writeable, nullable field: not calculated, global or
		// indexed, and with no auto-enter.
		List<ColumnInfo> sourceColumnsCopy = sourceInfo.getColumns(false).stream().map(column -> {
			ColumnInfo copy = column.clone();
			copy.setCalculation(false);
			copy.setGlobal(false);
			copy.setIndexed(false);
			copy.setNullable(true);
			copy.setAutoEnter(AutoEnter.None);
			copy.setWriteable(true);
			return copy;
		}).toList();

		// Table and occurrence names are cleaned the same way as in duplicateTableConfig, while
		// key, stamp and writeback columns keep their source names.
		return new TableInfo(sourceInfo.getTableName().replace(' ', '_').replaceAll("[^a-zA-Z0-9_.-]", ""),
				             sourceInfo.getTableOccurrenceName().replace(' ', '_').replaceAll("[^a-zA-Z0-9_.-]", ""),
				             sourceInfo.getPkColumn1().map(ColumnInfo::getName).orElse(null),
				             sourceInfo.getPkColumn2().map(ColumnInfo::getName).orElse(null),
				             sourceInfo.getModStampColumn().map(ColumnInfo::getName).orElse(null),
							 sourceInfo.getCreationStampColumn().map(ColumnInfo::getName).orElse(null),
				             sourceColumnsCopy,
							 sourceInfo.getForeignKeys(),
				             sourceInfo.getTableSchemaHash(),
				             sourceInfo.getWriteback().map(ColumnInfo::getName).orElse(null),
				             true);
	}

	@Override
	public TableConfig postProcessTableConfiguration(MirrorConfig mirrorConfig, TableConfig tableConfig)
	{
		// Runs the base processing first, then fits key and foreign-key column types to how keys
		// are stored here.
		TableConfig result = super.postProcessTableConfiguration(mirrorConfig, tableConfig);
		// Non-UUID primary keys are stored as text UUIDs in DynamoDB
		if (!result.isUUID())
		{
			// Each primary key of a non-UUID table becomes a text column that gets a UUID on
			// entry.
			for (ColumnInfo pkColumn : result.getPrimaryKeys())
			{
				pkColumn.setDataType(Types.VARCHAR);
				pkColumn.setAutoEnter(AutoEnter.UUID);
			}
		}
		for (ForeignKeyInfo fkInfo : result.getForeignKeys())
		{
			// A foreign key pointing at a non-UUID spoke table must hold that table's text UUID
			// keys. The matching column is therefore switched to VARCHAR, and only the first
			// column whose name matches is changed.
			if (mirrorConfig.getSpokeTableWithName(fkInfo.getToTable()).isUUID() == false)
			{
				for (ColumnInfo columnInfo : result.getDataColumns())
				{
					if (fkInfo.getFromColumn() != null && fkInfo.getFromColumn().equals(columnInfo.getName()))
					{
						columnInfo.setDataType(Types.VARCHAR);
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public void validateConfiguration(MirrorConfig config, @Nullable EnumSet<ValidationParam> validationParam, boolean hub) throws MirrorSyncException
	{
		// After the base checks, asks DynamoDB for its capacity limits. It records them on the
		// hub's properties when hub is true, otherwise on the first spoke's properties. A DynamoDB
		// error becomes a MirrorSyncException.
		super.validateConfiguration(config, validationParam, hub);
		try
		{
			DynamoProperties properties = (DynamoProperties) (hub ? config.getHubDatabaseProperties() : config.getFirstSpokeProperties());
			DescribeLimitsResponse result = ddbClient.describeLimits();
			properties.setMaxTableWrite(result.tableMaxWriteCapacityUnits().intValue());
			properties.setMaxTableRead(result.tableMaxReadCapacityUnits().intValue());
			properties.setMaxAccountWrite(result.accountMaxWriteCapacityUnits().intValue());
			properties.setMaxAccountRead(result.accountMaxReadCapacityUnits().intValue());
		}
		catch (DynamoDbException e)
		{
			throw new MirrorSyncException(e);
		}
	}

	@Override
	public boolean isTimeZoneAware()
	{
		return true;
	}

	@Override
	public String getDatabaseIdentifier()
	{
		// Example: prefix "qa_" with access key K gives "qa_DynamoDB_K". Any prefix starting with
		// one of the listed strings gives just "DynamoDB".
		String prefix = Optional.ofNullable(getProperties().getTablePrefix()).orElse("");
		if (   prefix.startsWith("24_prod_")
			|| prefix.startsWith("24_qa_")
			|| prefix.startsWith("23_prod_")
			|| prefix.startsWith("23_banyan_")
			|| prefix.startsWith("23_qa_")
			|| prefix.startsWith("demo_k12_")
			|| prefix.startsWith("demo_prek_") )
		{
			// A single fixed id is shared by all instances with these prefixes
			return "DynamoDB";
		}
		else
		{
			// Tables with different prefixes may share the same AWS key pair, so the access key is part of the identifier
			return prefix + "DynamoDB_" + getProperties().getAwsAccessKey();
		}
	}

	@Override
	@Nullable
	public String getDatabaseInitialSyncToken()
	{
		// DynamoDB has no initial sync token to offer, so null is returned.
		return null;
	}

	@Override
	@Nullable
	public Long getLastSyncCompletion()
	{
		// Stays null until establishConnection reads a Client item containing this attribute.
		return lastSyncCompletion;
	}

	@Override
	@Nullable
	public Long getLastSyncSuccess()
	{
		return lastSyncSuccess;
	}

	@Override
	protected void establishConnection(MirrorConfig mainConfig, boolean hub, MirrorSyncDatabase hubDatabase, @NotNull UserInfo userInfo, OperationsSummary operationsSummary, boolean forSync) throws DatabaseException
	{
		// Base setup runs first; then the Client item is loaded so the timestamp getters and
		// stream sequences are ready for the sync.
		super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, forSync);

		try (DebugTimer dt = new DebugTimer("Read MirrorSync record from DynamoDB"))
		{
			log.info("Querying DDB MirrorSync table " + prefixedMirrorSyncTableName);
			try
			{
				// describeTable throws ResourceNotFoundException when the table is missing, which
				// routes to the creation branch below; its result is otherwise unused.
				ddbClient.describeTable(b -> b.tableName(prefixedMirrorSyncTableName));
				GetItemResponse itemResult = ddbClient.getItem(b -> b.tableName(prefixedMirrorSyncTableName).key(Map.of("id", AttributeValue.fromS("Client"))));
				if (itemResult.hasItem())
				{
					Map<String, AttributeValue> item = itemResult.item();
					log.config("Client record in MirrorSync table contains keys for " + item.keySet());
					for (Map.Entry<String, AttributeValue> entry : item.entrySet())
					{
						// The three timestamp attributes are parsed from DynamoDB number strings
						// into Longs, and the id key is skipped.
						switch (entry.getKey())
						{
							case "id" -> {}
							case "lastSyncCompletion" -> lastSyncCompletion = Long.valueOf(entry.getValue().n());
							case "lastSyncSuccess" -> lastSyncSuccess = Long.valueOf(entry.getValue().n());
							case "lastSyncWriteTime" -> lastSyncWriteTime = Long.valueOf(entry.getValue().n());
							default -> {
								// Most importantly, the last sequence stored for each DDB table's stream
								synchronized (mirrorSyncRecord)
								{
									// Any other attribute is taken as a string set named after a
									// table. ss() on an attribute of another type returns an empty
									// list, which close then skips.
									mirrorSyncRecord.put(entry.getKey(), entry.getValue().ss());
								}
							}
						}
					}
					log.info("After reading from DDB, MirrorSync record contains " + mirrorSyncRecord.size() + " entries");
				}
				else
				{
					log.warning("No Client record exists in DDB table " + prefixedMirrorSyncTableName);
				}
			}
			catch (ResourceNotFoundException e)
			{
				// A missing sync table is created with a string hash key "id" and 2 read and 1
				// write capacity units, and this call waits until it is active. The fields stay
				// null and the sequence map stays empty, so this sync starts with no stored
				// sequences.
				createDynamoDbTable(CreateTableRequest.builder()
						.attributeDefinitions(AttributeDefinition.builder().attributeName("id").attributeType(ScalarAttributeType.S).build())
						.keySchema(KeySchemaElement.builder().attributeName("id").keyType(KeyType.HASH).build())
						.tableName(prefixedMirrorSyncTableName)
						.provisionedThroughput(ProvisionedThroughput.builder().readCapacityUnits(2L).writeCapacityUnits(1L).build())
						.build());
			}
		}
	}

	@Override
	public void close()
	{
		// Base cleanup runs first. The write-back runs on a new thread, so close returns before
		// the Client item is updated.
		super.close();
		new Thread("Update Sync Timestamp for DynamoDB")
		{
			@Override
			public void run()
			{
				try
				{
					// Copied into a HashMap because Map.of is immutable and shard entries are
					// added below. Completion is set to the current time, and null success or
					// write times are stored as -1.
					Map<String, AttributeValue> updateValues = new HashMap<>(Map.of("lastSyncCompletion", AttributeValue.fromN(String.valueOf(System.currentTimeMillis())),
									 "lastSyncSuccess", AttributeValue.fromN(String.valueOf(lastSyncSuccess == null ? -1 : lastSyncSuccess)),
									 "lastSyncWriteTime", AttributeValue.fromN(String.valueOf(lastSyncWriteTime == null ? -1 : lastSyncWriteTime))));

					int shardCount = 0;
					// Only non-empty sets are written, since DynamoDB rejects empty string sets.
					// Example: tables with 3 and 1 stored shard sequences give a shardCount of 4.
					for (Map.Entry<String, Collection<String>> entry : mirrorSyncRecord.entrySet())
					{
						if (!entry.getValue().isEmpty())
						{
							log.config("Storing sequence number for " + entry.getValue().size() + " shards for " + entry.getKey());
							shardCount += entry.getValue().size();
							updateValues.put(entry.getKey(), AttributeValue.fromSs(new ArrayList<>(entry.getValue())));
						}
					}
					log.info("Storing sequence for " + shardCount + " total shards across all tables");

					// Updates the item keyed id = "Client" with every value gathered above;
					// DynamoDBUtils builds the request.
					ddbClient.updateItem(DynamoDBUtils.updateBuilder(prefixedMirrorSyncTableName, "id", AttributeValue.fromS("Client"), updateValues).build());
				}
				catch (ResourceNotFoundException e)
				{
					// The sync table was deleted after the connection was set up, so there is
					// nothing to update.
					log.fine("Did not update sync timestamps for DynamoDB because the table no longer exists");
				}
				catch (Exception e)
				{
					// Not rethrown; the same records will be read again on the next incremental sync
					log.log(Level.WARNING, "Could not store sequence numbers, will re-read the same records on the next incremental sync", e);
				}
				finally
				{
					// Runs whether or not the write succeeded. After this, no method that uses
					// these clients can work.
					ddbClient.close();
					stsClient.close();
					lambda.close();
					s3.close();
					streamClient.close();
					ddbV1.shutdown();
					s3V1.shutdown();
					streamClientV1.shutdown();
				}
			}
		}.start();
	}

	/**
	 * The v1 path: a table that already exists is fetched instead of created. Then waitForActive
	 * runs under Retry, which repeats it when a RuntimeException is thrown.
	 */
	com.amazonaws.services.dynamodbv2.model.TableDescription createDynamoDbTableV1(com.amazonaws.services.dynamodbv2.model.CreateTableRequest createTableRequest)
	{
		String message = "Creating new DynamoDB table: " + createTableRequest.getTableName();
		log.info(message);

		Table created;
		try
		{
			created = ddbV1.createTable(createTableRequest);
		}
		catch (com.amazonaws.services.dynamodbv2.model.ResourceInUseException e)
		{
			// If the table already exists, this block runs instead of failing at this point. Other exceptions thrown as expected.
			created = ddbV1.getTable(createTableRequest.getTableName());
		}

		// The lambda below may capture only an effectively final variable, and created is assigned
		// in two branches.
		final Table table = created;
		com.amazonaws.services.dynamodbv2.model.TableDescription description = new Retry().doTask(4, 2000, RuntimeException.class, (whichAttempt, maxAttempts) -> {
			com.amazonaws.services.dynamodbv2.model.TableDescription result;
			try
			{
				log.info("Waiting for table to be active: " + table);
				result = table.waitForActive();
				log.info("Table is active: " + table);
			} catch (InterruptedException e)
			{
				log.log(Level.WARNING, "Interrupted while waiting for newly created table to be ready; may encounter errors later when accessing this table", e);
				// An interrupted wait hands null back as the description instead of failing.
				result = null;
			}
			return result;
		});

		return description;
	}

	/**
	 * The v2 path: an existing table is not an error. Activity is then checked by polling
	 * describeTable under Retry.
	 */
	void createDynamoDbTable(CreateTableRequest createTableRequest)
	{
		final String tableName = createTableRequest.tableName();
		String message = "Creating new DynamoDB table: " + tableName;
		log.info(message);

		try
		{
			ddbClient.createTable(createTableRequest);
		}
		catch (ResourceInUseException e)
		{
			// If the table already exists, this block runs instead of failing at this point. Other exceptions thrown as expected.
		}

		// A status other than ACTIVE throws, which is the signal for Retry to check again.
		new Retry().doTask(6, 2000, RuntimeException.class, (whichAttempt, maxAttempts) -> {
			TableDescription description = ddbClient.describeTable(b -> b.tableName(tableName)).table();
			if (description.tableStatus() == TableStatus.ACTIVE)
			{
				log.info("Table is active: " + tableName);
				return null;
			}
			else
			{
				throw new RuntimeException("Table '" + tableName + "' is not active yet; try again");
			}
		});
	}

	@Override
	public void setLastSyncSuccess(Long lastSyncSuccess)
	{
		this.lastSyncSuccess = lastSyncSuccess;
	}

	@Override
	@Nullable
	public Long getLastSyncWriteTime()
	{
		return lastSyncWriteTime;
	}

	@Override
	public void setLastSyncWrite(long timestamp)
	{
		// Kept in memory only until close writes it to the Client item.
		lastSyncWriteTime = timestamp;
	}

	@Override
	@Nullable
	public String getSyncStoreIdentifier()
	{
		// Calls STS on every use to get the account of the current credentials. Example: account A
		// with prefix "qa_" gives "DynamoDB_A_qa_", and a null prefix is appended as "null".
		return "DynamoDB_" + stsClient.getCallerIdentity().account() + "_" + getProperties().getTablePrefix();
	}

	@Override
	public boolean isSkippingFieldsAllowed()
	{
		return true;
	}

	@Override
	protected Node _createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig)
	{
		try
		{
			// Any RuntimeException from node construction is rethrown with the table name added,
			// keeping the original as its cause.
			return new DynamoDBNode(this, mainConfig, tableConfig, isHub());
		}
		catch (RuntimeException e)
		{
			throw new RuntimeException("Unable to create DynamoDB node " + tableConfig.getTableName() + ": " + e.getMessage(), e);
		}
	}
}
