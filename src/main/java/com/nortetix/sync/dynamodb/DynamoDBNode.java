package com.nortetix.sync.dynamodb;

import com.nortetix.awssdk.DynamoDBUtils;
import com.nortetix.mirror.config.server.AbstractMirrorNode;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DeleteTrackingNode;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.Engine;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.OperationType;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WritebackMode;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DescribeStreamResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import software.amazon.awssdk.services.dynamodb.model.GetRecordsResponse;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes;
import software.amazon.awssdk.services.dynamodb.model.Record;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ReturnValue;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.model.Shard;
import software.amazon.awssdk.services.dynamodb.model.ShardIteratorType;
import software.amazon.awssdk.services.dynamodb.model.StreamSpecification;
import software.amazon.awssdk.services.dynamodb.model.StreamViewType;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.TrimmedDataAccessException;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;

/**
 * Node for one DynamoDB table (its name with the table prefix of the database). Each item is a
 * record: its key attributes give the node ID (two keys joined by "~"), its attributes named as
 * the data columns give the data. Text is stored as S, numbers as N, booleans as BOOL, binary
 * values as B, timestamps as ISO-8601 instants in S, dates and times as ISO text in S, and null as
 * NULL.
 * <p>
 * Changes are found through the table's DynamoDB stream: the position read up to in each shard is
 * kept in the database's MirrorSync record, so a sync reads the keys changed since the last one,
 * and the keys whose last change removed them are the deletions. Without a stored position (the
 * first sync of the table, or a position older than the stream keeps), the whole table is scanned.
 * A table that does not exist is created, and a table without a stream gets one.
 */
public class DynamoDBNode extends AbstractMirrorNode implements DeleteTrackingNode
{
	private static final Logger log = Logger.getLogger(DynamoDBNode.class.getName());

	/** BatchGetItem takes at most 100 keys per call. */
	private static final int KEYS_PER_BATCH_GET = 100;
	private static final int RECORDS_PER_GET_RECORDS = 1000;
	/** Separates a shard ID from the sequence number read up to, in the MirrorSync record. */
	private static final char POSITION_SEPARATOR = '=';

	private final DynamoDatabase database;
	private final MirrorConfig mainConfig;
	/** The table name in DynamoDB, with the prefix. */
	private final String prefixedTableName;
	private final List<ColumnInfo> dataColumns;
	private final ForeignKeyInfo[] foreignKeys;
	private final List<ColumnInfo> keyColumns;
	/** Type of each key attribute, as the table defines it. */
	private final Map<String, ScalarAttributeType> keyTypes = new HashMap<>();
	private final String streamArn;

	/** Per node ID changed in the stream since the stored positions, whether its last change removed it; null until read. */
	@Nullable
	private LinkedHashMap<String, Boolean> streamChanges;
	/** Whether every shard was read from a stored position, so the stream holds every change since the last sync. */
	private boolean streamComplete;

	public DynamoDBNode(DynamoDatabase database, MirrorConfig mainConfig, TableConfig tableConfig, boolean hub)
	{
		super(mainConfig, tableConfig, database, hub);
		this.database = database;
		this.mainConfig = mainConfig;
		this.prefixedTableName = database.addPrefix(tableConfig.getTableName());
		this.dataColumns = mainConfig.getDataColumnsInSyncOrder(tableConfig);
		this.foreignKeys = tableConfig.getOrderedForeignKeyArray(dataColumns);
		this.keyColumns = tableConfig.getPrimaryKeys();
		if (keyColumns.isEmpty() || keyColumns.size() > 2)
		{
			throw new IllegalStateException("A DynamoDB table needs one or two primary key columns; " + tableConfig.getTableName() + " has " + keyColumns.size());
		}

		TableDescription description = describeOrCreateTable();
		for (AttributeDefinition attribute : description.attributeDefinitions())
		{
			keyTypes.put(attribute.attributeName(), attribute.attributeType());
		}
		for (ColumnInfo key : keyColumns)
		{
			if (!keyTypes.containsKey(key.getName()))
			{
				throw new IllegalStateException("The primary key '" + key.getName() + "' is not a key attribute of DynamoDB table " + prefixedTableName);
			}
		}
		if (description.streamSpecification() == null || !Boolean.TRUE.equals(description.streamSpecification().streamEnabled()))
		{
			// Changes are read from the stream, so a table without one gets one
			log.info("Enabling the stream of DynamoDB table " + prefixedTableName);
			description = database.ddbClient.updateTable(b -> b.tableName(prefixedTableName)
					.streamSpecification(StreamSpecification.builder().streamEnabled(true).streamViewType(StreamViewType.KEYS_ONLY).build())).tableDescription();
		}
		this.streamArn = description.latestStreamArn();
	}

	private TableDescription describeOrCreateTable()
	{
		try
		{
			return database.ddbClient.describeTable(b -> b.tableName(prefixedTableName)).table();
		}
		catch (ResourceNotFoundException e)
		{
			// Tables are created as they are needed: keys as the configuration names them, a number
			// column as N and any other as S
			List<AttributeDefinition> attributes = new ArrayList<>();
			List<KeySchemaElement> keySchema = new ArrayList<>();
			for (ColumnInfo key : keyColumns)
			{
				attributes.add(AttributeDefinition.builder().attributeName(key.getName()).attributeType(key.isNumber() ? ScalarAttributeType.N : ScalarAttributeType.S).build());
				keySchema.add(KeySchemaElement.builder().attributeName(key.getName()).keyType(keySchema.isEmpty() ? KeyType.HASH : KeyType.RANGE).build());
			}
			database.createDynamoDbTable(CreateTableRequest.builder()
					.tableName(prefixedTableName)
					.attributeDefinitions(attributes)
					.keySchema(keySchema)
					.billingMode(BillingMode.PAY_PER_REQUEST)
					.streamSpecification(StreamSpecification.builder().streamEnabled(true).streamViewType(StreamViewType.KEYS_ONLY).build())
					.build());
			return database.ddbClient.describeTable(b -> b.tableName(prefixedTableName)).table();
		}
	}

	/**
	 * Reads the stream from the stored position of each shard (or from its start for a shard
	 * without one) to its end, once per node, and stores the new positions in the MirrorSync
	 * record of the database, which writes it when it closes.
	 */
	private synchronized LinkedHashMap<String, Boolean> streamChanges() throws DatabaseException
	{
		if (streamChanges != null)
		{
			return streamChanges;
		}
		LinkedHashMap<String, Boolean> changes = new LinkedHashMap<>();
		Map<String, String> positions = new HashMap<>();
		synchronized (database.mirrorSyncRecord)
		{
			Collection<String> stored = database.mirrorSyncRecord.get(getName());
			if (stored != null)
			{
				for (String each : stored)
				{
					int separator = each.lastIndexOf(POSITION_SEPARATOR);
					positions.put(each.substring(0, separator), each.substring(separator + 1));
				}
			}
		}
		boolean complete = !positions.isEmpty();
		List<String> newPositions = new ArrayList<>();
		List<String> listedShards = new ArrayList<>();
		try
		{
			String lastShardId = null;
			do
			{
				final String exclusiveStartShardId = lastShardId;
				DescribeStreamResponse stream = database.streamClient.describeStream(b -> b.streamArn(streamArn).exclusiveStartShardId(exclusiveStartShardId));
				// Parent shards are listed before their children, so each key's changes are read in order
				for (Shard shard : stream.streamDescription().shards())
				{
					// a shard without a stored position (one split off since the last sync) is read from its start
					listedShards.add(shard.shardId());
					String sequenceNumber = positions.get(shard.shardId());
					String iterator;
					try
					{
						final String after = sequenceNumber;
						iterator = database.streamClient.getShardIterator(b -> b.streamArn(streamArn).shardId(shard.shardId())
								.shardIteratorType(after == null ? ShardIteratorType.TRIM_HORIZON : ShardIteratorType.AFTER_SEQUENCE_NUMBER)
								.sequenceNumber(after)).shardIterator();
					}
					catch (TrimmedDataAccessException e)
					{
						log.warning("The stream of " + prefixedTableName + " no longer holds position " + sequenceNumber + " of shard " + shard.shardId() + "; the table will be scanned");
						complete = false;
						sequenceNumber = null;
						iterator = database.streamClient.getShardIterator(b -> b.streamArn(streamArn).shardId(shard.shardId()).shardIteratorType(ShardIteratorType.TRIM_HORIZON)).shardIterator();
					}
					// An open shard answers with no records once it is read to its end
					while (iterator != null)
					{
						final String shardIterator = iterator;
						GetRecordsResponse records = database.streamClient.getRecords(b -> b.shardIterator(shardIterator).limit(RECORDS_PER_GET_RECORDS));
						for (Record record : records.records())
						{
							String nodeId = nodeIdForKey(record.dynamodb().keys());
							// the last change of a key decides whether it was removed
							changes.remove(nodeId);
							changes.put(nodeId, record.eventName() == software.amazon.awssdk.services.dynamodb.model.OperationType.REMOVE);
							sequenceNumber = record.dynamodb().sequenceNumber();
						}
						iterator = records.records().isEmpty() ? null : records.nextShardIterator();
					}
					if (sequenceNumber != null)
					{
						newPositions.add(shard.shardId() + POSITION_SEPARATOR + sequenceNumber);
					}
				}
				lastShardId = stream.streamDescription().lastEvaluatedShardId();
			}
			while (lastShardId != null);
		}
		catch (SdkException e)
		{
			throw new DatabaseException("Could not read the stream of DynamoDB table " + prefixedTableName + ": " + e.getMessage(), e);
		}
		// a stored shard the stream no longer lists held changes that can no longer be read
		if (!listedShards.containsAll(positions.keySet()))
		{
			complete = false;
		}
		synchronized (database.mirrorSyncRecord)
		{
			database.mirrorSyncRecord.put(getName(), newPositions);
		}
		log.info("Read " + changes.size() + " changed keys from the stream of " + prefixedTableName + (complete ? "" : "; the stream does not reach back to the last sync"));
		streamComplete = complete;
		streamChanges = changes;
		return changes;
	}

	/**
	 * @return the node IDs whose last change in the stream since the last sync removed them
	 */
	@Override
	public Collection<String> getDeletionsSince(long sinceTimestamp)
	{
		try
		{
			List<String> result = new ArrayList<>();
			streamChanges().forEach((nodeId, removed) -> {
				if (removed)
				{
					result.add(nodeId);
				}
			});
			return result;
		}
		catch (DatabaseException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * @param timeInMilliseconds -1 for every record; otherwise the records changed since the last
	 *                           sync are read from the stream, or every record if the stream does
	 *                           not reach back that far
	 */
	@Override
	public SyncObjectStream getModificationsSince(long timeInMilliseconds, String lastSyncToken, boolean includeEtag, boolean includeData, boolean applyFilter) throws DatabaseException, AbortException
	{
		Map<String, Boolean> changes = streamChanges();
		if (timeInMilliseconds == -1L || !streamComplete)
		{
			return new ScanStream(includeData);
		}
		LinkedHashMap<String, SyncObject> changed = new LinkedHashMap<>();
		changes.forEach((nodeId, removed) -> {
			if (!removed)
			{
				changed.put(nodeId, null);
			}
		});
		getSyncObjects(changed, includeData, applyFilter);
		List<SyncObject> found = new ArrayList<>(changed.size());
		for (SyncObject each : changed.values())
		{
			if (each != null)
			{
				found.add(each);
			}
		}
		return new SyncObjectCollection(found, null, null, false);
	}

	/**
	 * Reads the items of the node IDs with BatchGetItem; node IDs without an item keep their value.
	 */
	@Override
	public void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> syncObjectsByNodeId, boolean requireData, boolean checkIsActive) throws DatabaseException, AbortException
	{
		List<Map<String, AttributeValue>> keys = new ArrayList<>();
		for (String nodeId : syncObjectsByNodeId.keySet())
		{
			try
			{
				keys.add(keyForNodeId(nodeId));
			}
			catch (IllegalArgumentException e)
			{
				// no item can have that key
				log.fine(e.getMessage());
			}
		}
		try
		{
			for (int start = 0; start < keys.size(); start += KEYS_PER_BATCH_GET)
			{
				if (Thread.currentThread().isInterrupted())
				{
					throw new AbortException("The sync was canceled while reading from " + this, false);
				}
				Map<String, KeysAndAttributes> request = Map.of(prefixedTableName, KeysAndAttributes.builder().keys(keys.subList(start, Math.min(keys.size(), start + KEYS_PER_BATCH_GET))).consistentRead(true).build());
				// Keys DynamoDB did not get to are asked for again
				while (!request.isEmpty())
				{
					final Map<String, KeysAndAttributes> requestItems = request;
					BatchGetItemResponse response = database.ddbClient.batchGetItem(b -> b.requestItems(requestItems));
					for (Map<String, AttributeValue> item : response.responses().getOrDefault(prefixedTableName, List.of()))
					{
						SyncObject syncObject = syncObjectForItem(item, requireData);
						if (syncObjectsByNodeId.containsKey(syncObject.getNodeID()))
						{
							syncObjectsByNodeId.put(syncObject.getNodeID(), syncObject);
						}
					}
					request = response.unprocessedKeys();
				}
			}
		}
		catch (SdkException e)
		{
			throw new DatabaseException("Could not read items of DynamoDB table " + prefixedTableName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Every item of the table, read a page at a time as they are asked for.
	 */
	private final class ScanStream implements SyncObjectStream
	{
		private final boolean includeData;
		@Nullable
		private Map<String, AttributeValue> exclusiveStartKey;
		private List<Map<String, AttributeValue>> page = List.of();
		private int index;
		private boolean lastPage;

		ScanStream(boolean includeData)
		{
			this.includeData = includeData;
		}

		@Override
		public boolean hasNext() throws DatabaseException, AbortException
		{
			while (index >= page.size() && !lastPage)
			{
				if (Thread.currentThread().isInterrupted())
				{
					throw new AbortException("The sync was canceled while reading from " + DynamoDBNode.this, false);
				}
				try
				{
					final Map<String, AttributeValue> startKey = exclusiveStartKey;
					ScanResponse response = database.ddbClient.scan(b -> b.tableName(prefixedTableName).exclusiveStartKey(startKey).consistentRead(true));
					page = response.items();
					index = 0;
					exclusiveStartKey = response.hasLastEvaluatedKey() && !response.lastEvaluatedKey().isEmpty() ? response.lastEvaluatedKey() : null;
					lastPage = exclusiveStartKey == null;
				}
				catch (SdkException e)
				{
					throw new DatabaseException("Could not scan DynamoDB table " + prefixedTableName + ": " + e.getMessage(), e);
				}
			}
			return index < page.size();
		}

		@Override
		public SyncObject next() throws DatabaseException, AbortException
		{
			if (!hasNext())
			{
				throw new NoSuchElementException("No more items in " + prefixedTableName);
			}
			return syncObjectForItem(page.get(index++), includeData);
		}

		@Override
		public int getObjectCountEstimate()
		{
			return -1;
		}

		@Override
		public void close()
		{
			lastPage = true;
			page = List.of();
		}

		@Nullable
		@Override
		public Long getAllObjectCount()
		{
			return null;
		}

		@Override
		public boolean isFiltered()
		{
			return false;
		}

		@Override
		public Long getAllObjectUnfilteredCount()
		{
			return null;
		}

		@Override
		public boolean isCached()
		{
			return false;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Values

	String nodeIdForKey(Map<String, AttributeValue> key)
	{
		StringBuilder result = new StringBuilder();
		for (ColumnInfo keyColumn : keyColumns)
		{
			AttributeValue value = key.get(keyColumn.getName());
			if (result.length() > 0)
			{
				result.append('~');
			}
			result.append(value == null ? "" : value.n() != null ? value.n() : value.s());
		}
		return result.toString();
	}

	/**
	 * @throws IllegalArgumentException if the node ID has not a value for each key, or not a number for a number key
	 */
	Map<String, AttributeValue> keyForNodeId(String nodeId)
	{
		String[] parts = keyColumns.size() == 1 ? new String[] {nodeId} : nodeId.split("~", 2);
		if (parts.length != keyColumns.size())
		{
			throw new IllegalArgumentException("'" + nodeId + "' is not a key of " + prefixedTableName + ", which has " + keyColumns.size() + " key attributes");
		}
		Map<String, AttributeValue> key = new LinkedHashMap<>();
		for (int n = 0; n < parts.length; n++)
		{
			String name = keyColumns.get(n).getName();
			if (keyTypes.get(name) == ScalarAttributeType.N)
			{
				try
				{
					key.put(name, AttributeValue.fromN(new BigDecimal(parts[n]).toPlainString()));
				}
				catch (NumberFormatException e)
				{
					throw new IllegalArgumentException("'" + parts[n] + "' is not a number, so it is not a value of key " + name + " of " + prefixedTableName);
				}
			}
			else
			{
				key.put(name, AttributeValue.fromS(parts[n]));
			}
		}
		return key;
	}

	/**
	 * The attribute value that stores a value of the column.
	 */
	static AttributeValue toAttributeValue(@Nullable Object value) throws SQLException
	{
		if (value == null)
		{
			return AttributeValue.fromNul(true);
		}
		if (value instanceof String)
		{
			return AttributeValue.fromS((String) value);
		}
		if (value instanceof Boolean)
		{
			return AttributeValue.fromBool((Boolean) value);
		}
		if (value instanceof Double || value instanceof Float)
		{
			return AttributeValue.fromN(BigDecimal.valueOf(((Number) value).doubleValue()).toPlainString());
		}
		if (value instanceof BigDecimal)
		{
			return AttributeValue.fromN(((BigDecimal) value).toPlainString());
		}
		if (value instanceof Number)
		{
			return AttributeValue.fromN(value.toString());
		}
		if (value instanceof java.sql.Date || value instanceof Time)
		{
			return AttributeValue.fromS(value.toString());
		}
		if (value instanceof Timestamp)
		{
			return AttributeValue.fromS(((Timestamp) value).toInstant().toString());
		}
		if (value instanceof Date)
		{
			return AttributeValue.fromS(((Date) value).toInstant().toString());
		}
		if (value instanceof byte[])
		{
			return AttributeValue.fromB(SdkBytes.fromByteArray((byte[]) value));
		}
		if (value instanceof Blob)
		{
			Blob blob = (Blob) value;
			return AttributeValue.fromB(SdkBytes.fromByteArray(blob.getBytes(1, (int) blob.length())));
		}
		if (value instanceof List)
		{
			List<AttributeValue> list = new ArrayList<>();
			for (Object each : (List<?>) value)
			{
				list.add(toAttributeValue(each));
			}
			return AttributeValue.fromL(list);
		}
		return AttributeValue.fromS(String.valueOf(value));
	}

	@Nullable
	static Object fromAttributeValue(@Nullable AttributeValue value)
	{
		if (value == null || Boolean.TRUE.equals(value.nul()))
		{
			return null;
		}
		if (value.s() != null)
		{
			return value.s();
		}
		if (value.n() != null)
		{
			return new BigDecimal(value.n());
		}
		if (value.bool() != null)
		{
			return value.bool();
		}
		if (value.b() != null)
		{
			return value.b().asByteArray();
		}
		if (value.hasL())
		{
			List<Object> result = new ArrayList<>();
			value.l().forEach(each -> result.add(fromAttributeValue(each)));
			return result;
		}
		if (value.hasSs())
		{
			return new ArrayList<Object>(value.ss());
		}
		if (value.hasNs())
		{
			List<Object> result = new ArrayList<>();
			value.ns().forEach(each -> result.add(new BigDecimal(each)));
			return result;
		}
		return value.toString();
	}

	/**
	 * The data of an item in sync order: each attribute converted to the type of its column (kept
	 * as it is if it cannot be), a foreign key as a {@link ForeignKeyValue}. A foreign key the item has no attribute
	 * for was never written, and holds the skip-write marker.
	 */
	private Object[] dataForItem(Map<String, AttributeValue> item)
	{
		Object[] result = new Object[dataColumns.size()];
		for (int n = 0; n < result.length; n++)
		{
			ColumnInfo column = dataColumns.get(n);
			Object value = fromAttributeValue(item.get(column.getName()));
			try
			{
				value = column.convertExternalValueToStatedDataType(value, getName());
			}
			catch (IllegalArgumentException e)
			{
				log.log(Level.FINE, "Keeping the value of " + column.getName() + " in " + prefixedTableName + " as it is", e);
			}
			if (foreignKeys[n] != null)
			{
				value = new ForeignKeyValue(!item.containsKey(column.getName()) ? ForeignKeyValue.FIELD_WRITE_SKIP_MARKER : value == null ? null : String.valueOf(value), foreignKeys[n], this);
			}
			result[n] = value;
		}
		return result;
	}

	private long timestampOf(@Nullable ColumnInfo column, Map<String, AttributeValue> item)
	{
		if (column == null)
		{
			return -1;
		}
		Object value = fromAttributeValue(item.get(column.getName()));
		try
		{
			Object timestamp = value == null ? null : new ColumnInfo(column.getName(), java.sql.Types.TIMESTAMP, false).convertExternalValueToStatedDataType(value, getName());
			return timestamp instanceof Date ? ((Date) timestamp).getTime() : -1;
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	private SyncObject syncObjectForItem(Map<String, AttributeValue> item, boolean includeData)
	{
		Object[] data = dataForItem(item);
		return new SyncObject(includeData ? data : null, timestampOf(getTableConfig().getModTimeColumn(), item), timestampOf(getTableConfig().getCreationTimestampColumn(), item),
				nodeIdForKey(item), etagForItem(item), -1, -1);
	}

	/**
	 * The etag of an item: the hash of its data, so an item that is written and read back has the
	 * same etag.
	 */
	private String etagForItem(Map<String, AttributeValue> item)
	{
		return hashForDataObject(dataForItem(item), true, null, false);
	}

	/**
	 * A hash of the values, the same for the same values whichever node they come from: each value
	 * converted to the type of this node's column, foreign keys by their value, numbers without
	 * trailing zeros, times in milliseconds.
	 */
	@Override
	public String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues)
	{
		Object[] values = (Object[]) data;
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < values.length && n < dataColumns.size(); n++)
		{
			sb.append(hashString(dataColumns.get(n), values[n])).append('\u0001');
		}
		if (logStringValues)
		{
			log.info("Hash string for record '" + sourceNodeId + "' in " + this + " (from this node: " + fromThisNode + "): " + sb);
		}
		return StringUtils.generateMD5HashString(sb.toString());
	}

	private String hashString(ColumnInfo column, @Nullable Object value)
	{
		if (value instanceof ForeignKeyValue)
		{
			value = ((ForeignKeyValue) value).getValue();
		}
		if (value instanceof List)
		{
			StringBuilder sb = new StringBuilder();
			for (Object each : (List<?>) value)
			{
				sb.append(hashString(column, each)).append('\u0002');
			}
			return sb.toString();
		}
		if (value instanceof byte[])
		{
			return "bytes:" + Arrays.hashCode((byte[]) value);
		}
		try
		{
			value = column.convertExternalValueToStatedDataType(value, getName());
		}
		catch (IllegalArgumentException e)
		{
			log.log(Level.FINE, "Hashing value of " + column + " as it is", e);
		}
		if (value == null)
		{
			return "";
		}
		else if (value instanceof BigDecimal)
		{
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		else if (value instanceof Double || value instanceof Float)
		{
			return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
		}
		else if (value instanceof Date)
		{
			return String.valueOf(((Date) value).getTime());
		}
		return value.toString();
	}

	@Override
	public String getDataDescription(@NotNull Object data)
	{
		if (!(data instanceof Object[]))
		{
			return String.valueOf(data);
		}
		Object[] values = (Object[]) data;
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < values.length; n++)
		{
			sb.append(n == 0 ? "" : ", ").append(n < dataColumns.size() ? dataColumns.get(n).getName() : String.valueOf(n)).append('=').append(values[n]);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------
	// Writing

	/**
	 * The attributes a write sets: each writable data column that is not a key, with a foreign key
	 * translated to the key of the related record on this side; a value the engine says to skip, and
	 * a foreign key that was never written, is left out.
	 */
	private Map<String, AttributeValue> attributesToWrite(WriteOperation write) throws SQLException
	{
		Object[] data = write.getData();
		Map<String, AttributeValue> result = new LinkedHashMap<>();
		for (int n = 0; n < dataColumns.size(); n++)
		{
			ColumnInfo column = dataColumns.get(n);
			if (!column.isWriteable() || keyColumns.contains(column))
			{
				continue;
			}
			Object value = data[n];
			if (value instanceof ForeignKeyValue)
			{
				value = ForeignKeyValue.valueToWrite(((ForeignKeyValue) value).translateTo(mainConfig, write, true), database.isSkippingFieldsAllowed());
			}
			if (value == Engine.SKIP_FIELD_WRITE || ForeignKeyValue.isSkipWriteMarker(value))
			{
				continue;
			}
			result.put(column.getName(), toAttributeValue(column.convertExternalValueToStatedDataType(value, getName())));
		}
		ColumnInfo modstamp = getTableConfig().getModTimeColumn();
		// An update that sets no other attribute leaves the item as it was
		if (modstamp != null && !getTableConfig().dataColumnsContain(modstamp) && (!result.isEmpty() || write.getOperationType() == OperationType.insert))
		{
			result.put(modstamp.getName(), AttributeValue.fromS(Instant.now().toString()));
		}
		return result;
	}

	/**
	 * An item's attributes are set one by one, so a correction can write a foreign key and leave the others alone.
	 */
	@Override
	protected boolean canWriteCorrections()
	{
		return true;
	}

	private boolean isWritebackSeparate()
	{
		return getTableConfig().getWriteback() != null && !getTableConfig().dataColumnsContain(getTableConfig().getWriteback());
	}

	/**
	 * The node ID of a new item: the key columns' values if they are all data columns with a
	 * value, the node ID it has on the other side for a table whose keys the developer manages
	 * (UUID), or else a new UUID.
	 *
	 * @throws IllegalArgumentException if no key can be made
	 */
	private String nodeIdForInsert(WriteOperation write)
	{
		Object[] data = write.getData();
		StringBuilder fromData = new StringBuilder();
		for (ColumnInfo key : keyColumns)
		{
			int index = dataColumns.indexOf(key);
			Object value = index == -1 ? null : data[index];
			if (value instanceof ForeignKeyValue)
			{
				value = ((ForeignKeyValue) value).getValue();
			}
			if (value == null)
			{
				fromData = null;
				break;
			}
			fromData.append(fromData.length() == 0 ? "" : "~").append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
		}
		if (fromData != null)
		{
			return fromData.toString();
		}
		if (isUUID())
		{
			return write.getSourceNodeId();
		}
		if (keyColumns.size() == 1 && keyTypes.get(keyColumns.get(0).getName()) == ScalarAttributeType.S)
		{
			return UUID.randomUUID().toString();
		}
		throw new IllegalArgumentException("No key can be made for a new item in " + prefixedTableName + ": its key is not a text attribute that takes a UUID, and the record has no value for it");
	}

	private static boolean isRetryable(DynamoDbException e)
	{
		return e.isThrottlingException() || e.statusCode() >= 500;
	}

	private AbortException abort(SdkException e)
	{
		return new AbortException("Could not write to DynamoDB table " + prefixedTableName + ": " + e.getMessage(), false, e);
	}

	/**
	 * Puts each record as a new item, with its modification and creation timestamps if they are
	 * not data columns. A record that cannot be written is reported as not written; the others
	 * are written.
	 */
	@Override
	public void insert(@NotNull List<WriteOperation> records, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException
	{
		for (WriteOperation write : records)
		{
			callback.stillAlive();
			try
			{
				String nodeId = nodeIdForInsert(write);
				Map<String, AttributeValue> item = new LinkedHashMap<>(keyForNodeId(nodeId));
				item.putAll(attributesToWrite(write));
				if (isWritebackSeparate() && !skipWritebackValue && write.getWritebackValue() != null)
				{
					item.put(getTableConfig().getWriteback().getName(), toAttributeValue(write.getWritebackValue()));
				}
				ColumnInfo creationStamp = getTableConfig().getCreationTimestampColumn();
				if (creationStamp != null && !getTableConfig().dataColumnsContain(creationStamp))
				{
					item.put(creationStamp.getName(), AttributeValue.fromS(Instant.now().toString()));
				}
				database.ddbClient.putItem(b -> b.tableName(prefixedTableName).item(item));
				callback.operationDidExecute(new InsertResult(write, nodeId, etagForItem(item), -1, null, -1, timestampOf(creationStamp, item), true, null));
			}
			catch (IllegalArgumentException | SQLException e)
			{
				callback.operationDidExecute(new InsertResult(write, new DidNotWriteRecordException(e.getMessage(), false, null, e)));
			}
			catch (DynamoDbException e)
			{
				callback.operationDidExecute(new InsertResult(write, new DidNotWriteRecordException(e.getMessage(), isRetryable(e), e.statusCode(), e)));
			}
			catch (SdkException e)
			{
				throw abort(e);
			}
		}
	}

	/**
	 * Sets the written attributes of each item (or for {@link WritebackMode#setWritebackOnly} the
	 * write-back attribute alone), keeping its other attributes. An item that no longer exists is
	 * created if the engine forced the update, and else reported as not written.
	 */
	@Override
	public void update(@NotNull List<WriteOperation> records, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException
	{
		for (WriteOperation write : records)
		{
			callback.stillAlive();
			try
			{
				Map<String, AttributeValue> key = keyForNodeId(write.getTargetNodeId());
				Map<String, AttributeValue> values;
				if (writebackMode == WritebackMode.setWritebackOnly)
				{
					values = new LinkedHashMap<>();
					if (getTableConfig().getWriteback() != null)
					{
						values.put(getTableConfig().getWriteback().getName(), toAttributeValue(write.getWritebackValue()));
					}
				}
				else
				{
					values = attributesToWrite(write);
				}
				Map<String, AttributeValue> item;
				if (values.isEmpty())
				{
					item = database.ddbClient.getItem(b -> b.tableName(prefixedTableName).key(key).consistentRead(true)).item();
					if (item == null || item.isEmpty())
					{
						throw ConditionalCheckFailedException.builder().message("The item does not exist").build();
					}
				}
				else
				{
					String firstKey = keyColumns.get(0).getName();
					UpdateItemRequest request = DynamoDBUtils.updateBuilder(prefixedTableName, firstKey, key.get(firstKey), values).key(key).returnValues(ReturnValue.ALL_NEW).build();
					if (!write.isForceUpdate())
					{
						Map<String, String> names = new HashMap<>(request.expressionAttributeNames());
						names.put("#key", firstKey);
						request = request.toBuilder().expressionAttributeNames(names).conditionExpression("attribute_exists(#key)").build();
					}
					UpdateItemResponse response = database.ddbClient.updateItem(request);
					item = response.attributes();
				}
				// With no attribute to set, the item is left as it was
				callback.operationDidExecute(new UpdateResult(write, etagForItem(item), -1, null, !values.isEmpty(), null));
			}
			catch (ConditionalCheckFailedException e)
			{
				callback.operationDidExecute(new UpdateResult(write, new DidNotWriteRecordException("There is no item with key '" + write.getTargetNodeId() + "' in " + this + " to update", false, null)));
			}
			catch (IllegalArgumentException | SQLException e)
			{
				callback.operationDidExecute(new UpdateResult(write, new DidNotWriteRecordException(e.getMessage(), false, null, e)));
			}
			catch (DynamoDbException e)
			{
				callback.operationDidExecute(new UpdateResult(write, new DidNotWriteRecordException(e.getMessage(), isRetryable(e), e.statusCode(), e)));
			}
			catch (SdkException e)
			{
				throw abort(e);
			}
		}
	}

	/**
	 * Deletes the item of each record; one that was already gone is reported as deleted without a
	 * change to the node.
	 */
	@Override
	public void delete(@NotNull List<DeleteOperation> operations, @NotNull OperationCallback callback) throws AbortException
	{
		for (DeleteOperation deletion : operations)
		{
			callback.stillAlive();
			try
			{
				Map<String, AttributeValue> key = keyForNodeId(deletion.getTargetNodeId());
				DeleteItemResponse response = database.ddbClient.deleteItem(b -> b.tableName(prefixedTableName).key(key).returnValues(ReturnValue.ALL_OLD));
				callback.operationDidExecute(new DeleteResult(deletion, response.hasAttributes() && !response.attributes().isEmpty()));
			}
			catch (IllegalArgumentException e)
			{
				callback.operationDidExecute(new DeleteResult(deletion, new DidNotWriteRecordException(e.getMessage(), false, null, e)));
			}
			catch (DynamoDbException e)
			{
				callback.operationDidExecute(new DeleteResult(deletion, new DidNotWriteRecordException(e.getMessage(), isRetryable(e), e.statusCode(), e)));
			}
			catch (SdkException e)
			{
				throw abort(e);
			}
		}
	}

	@Override
	public void deleteAll() throws AbortException
	{
		int count = 0;
		try
		{
			Map<String, AttributeValue> startKey = null;
			do
			{
				final Map<String, AttributeValue> exclusiveStartKey = startKey;
				ScanResponse response = database.ddbClient.scan(b -> b.tableName(prefixedTableName).exclusiveStartKey(exclusiveStartKey));
				for (Map<String, AttributeValue> item : response.items())
				{
					Map<String, AttributeValue> key = new LinkedHashMap<>();
					keyColumns.forEach(column -> key.put(column.getName(), item.get(column.getName())));
					database.ddbClient.deleteItem(b -> b.tableName(prefixedTableName).key(key));
					count++;
				}
				startKey = response.hasLastEvaluatedKey() && !response.lastEvaluatedKey().isEmpty() ? response.lastEvaluatedKey() : null;
			}
			while (startKey != null);
		}
		catch (SdkException e)
		{
			throw new AbortException("Could not delete all items from " + this + ": " + e.getMessage(), false, e);
		}
		log.info("Deleted all " + count + " items from " + this);
	}

	@Override
	public boolean isEmpty()
	{
		try
		{
			return database.ddbClient.scan(b -> b.tableName(prefixedTableName).limit(1)).items().isEmpty();
		}
		catch (SdkException e)
		{
			return false;
		}
	}

	@Override
	public int getMaxBatchInsertSize()
	{
		return 1000;
	}

	@Override
	public int getMaxBatchUpdateSize()
	{
		return 1000;
	}

	@Override
	public int getMaxBatchDeleteSize()
	{
		return 1000;
	}

	@Override
	public int getMaxGetSyncObjectsSize()
	{
		return 1000;
	}

	@NotNull
	@Override
	public String getName()
	{
		return getTableConfig().getTableName();
	}

	@Override
	public String toString()
	{
		return (isHub() ? "Hub" : "Spoke") + " node DynamoDB/" + prefixedTableName;
	}

	/**
	 * The clients belong to the database, which closes them.
	 */
	@Override
	public void close() throws IOException
	{
	}
}
