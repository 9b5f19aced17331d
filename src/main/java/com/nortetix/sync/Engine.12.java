package com.nortetix.sync;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Engine
{
	private static final Logger log = Logger.getLogger(Engine.class.getName());
	private final HsqlJoinStore syncJoinStore;
	private final List<Exception> fatalWriteExceptions = new LinkedList<>();
	private Long syncStartTimestamp = null;
	private DebugTimer syncTimer;

	static class RecordProcessMeta
	{
		boolean didFlush = false;
		long getSyncStateTimeNanos;
		RecordProcessType type;
	}

	enum RecordProcessType
	{
		duplicate,
		insert,
		update,
		ignored
	}

	/**
	 * Copies every hub record into a new temporary table alongside a hash of its data. Returns
	 * null when the hub yields no modifications; no table is created in that case. A sync ID is
	 * fetched or inserted for each record along the way.
	 */
	private String buildTempHubHashTable(HsqlSyncJoin join) throws DatabaseException, AbortException
	{
		NodeReference hubRef = join.getHubNodeRef();
		Connection joinConn = syncJoinStore.getConnection();
		// The suffix is the first 5 characters of a random UUID, so repeated calls get separate
		// tables.
		String tempTableName = "TMPHUBHASH" + UUID.randomUUID().toString().substring(0, 5);
		String createTableSql = "CREATE CACHED TABLE " + tempTableName + "( LIKE SYNCSTATE INCLUDING IDENTITY INCLUDING DEFAULTS INCLUDING GENERATED, DATAHASH VARCHAR(150) )";

		try
		{
			SyncObjectStream hubMods = hubRef.getModificationsSince(-1L, null, true, true, true);
			if (!hubMods.hasNext())
			{
				return null;
			}
			Statement s = joinConn.createStatement();
			s.execute(createTableSql);
			PreparedStatement ps = joinConn.prepareStatement("INSERT INTO " + tempTableName + " (JOINID, NODEID, SYNCID, HUBETAG, MODSTAMP, EXISTSONHUB, EXISTSONSPOKE, DATAHASH) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

			// hasNext() was already true above, so do-while does not test it a second time before
			// the first record.
			do
			{
				SyncObject obj = hubMods.next();
				HsqlSyncJoin.SyncIdLookupResult syncIdResult = join.fetchOrInsertSyncId(true, obj.getCreationTimestamp(), obj.getNodeID());
				ps.setInt(1, join.getJoinId());
				ps.setString(2, obj.getNodeID());
				ps.setLong(3, syncIdResult.syncId());
				ps.setString(4, obj.getEtag());
				ps.setLong(5, obj.getModificationTimestamp());
				// Rows are marked as present on the hub and absent on the spoke.
				ps.setBoolean(6, true);
				ps.setBoolean(7, false);
				Object[] data = (Object[]) obj.getData();
				// A null data record aborts the whole build before executeBatch, so no rows are
				// inserted, but the created table is left in place.
				if (data == null)
				{
					throw new IllegalStateException("Empty data object was retrieved; cannot use this for merging");
				}

				String dataHash = hubRef.getNode().hashForDataObject(data, true, obj.getNodeID(), false);
				ps.setString(8, dataHash);
				ps.addBatch();
			} while (hubMods.hasNext());

			ps.executeBatch();
			// Cleared only after the batch succeeds.
			join.clearInMemoryMaps();
			return tempTableName;
		} catch (SQLException e)
		{
			throw new AbortException(e.getLocalizedMessage(), false, e);
		}
	}

	/**
	 * Checks every spoke of every group before throwing, so one exception lists all nodes that
	 * lack an initial sync mode, not just the first.
	 */
	private void throwInitialSyncExceptionIfNeeded(NodeConfiguration whichNodes) throws InitialSyncModeUnspecifiedException, AbortException
	{
		HashSet<InitialSyncMode> validInitialSyncModes = new HashSet<>(Arrays.asList(InitialSyncMode.values()));
		Collection<String> nodeNames = new ArrayList<>(whichNodes.getNodeGroups().size());
		Long lastSyncSuccessful = null;
		boolean areAllNodesDeveloperManaged = true;
		for (NodeGroup eachGroup : whichNodes.getNodeGroups())
		{
			syncTimer.markTime("Checking initial sync mode for " + eachGroup.getIdentifier());
			for (Node spokeNode : eachGroup.getSpokeNodes())
			{
				// Any spoke without stored metadata, once a non-negative value is held, forces the
				// reported last-success time to -1. This uses the value gathered from earlier
				// spokes only.
				if (lastSyncSuccessful != null && lastSyncSuccessful > -1L)
				{
					if (!spokeNode.getDatabase().isMetadataStored())
					{
						lastSyncSuccessful = -1L;
					}
				}

				try
				{
					HsqlSyncJoin syncJoin;
					try
					{
						syncJoin = syncJoinStore.getSyncJoinFor(eachGroup.getHubNode(), spokeNode, whichNodes);
					} catch (InitialSyncModeUnspecifiedException e)
					{
						log.info("Initial sync mode is not set for " + eachGroup + "; will guess.");
						InitialSyncMode guessedInitialSyncMode = guessInitialSyncMode(whichNodes, eachGroup.getHubNode(), spokeNode);
						if (guessedInitialSyncMode == null)
						{
							throw e;
						}
						// The guess is set on the shared configuration, so it also applies to
						// spokes checked later in this loop. If the retried lookup throws again,
						// the outer catch records it.
						whichNodes.setInitialSyncMode(guessedInitialSyncMode);
						syncJoin = syncJoinStore.getSyncJoinFor(eachGroup.getHubNode(), spokeNode, whichNodes);
					}
					log.log(syncJoin.isInitialSync() ? Level.INFO : Level.FINE, "Initial sync mode for " + syncJoin + ": " + syncJoin.getInitialSyncMode());
				} catch (InitialSyncModeUnspecifiedException e)
				{
					// Keeps the smallest last-success time across the failing spokes.
					if (lastSyncSuccessful == null || lastSyncSuccessful > e.getLastSyncSuccessful())
					{
						lastSyncSuccessful = e.getLastSyncSuccessful();
					}
					if (!e.isDeveloperManaged())
					{
						areAllNodesDeveloperManaged = false;
					}

					nodeNames.addAll(e.getInitialSyncNodeNames());
					// Narrows to the modes valid for every failing spoke; this may end up empty.
					validInitialSyncModes.retainAll(Arrays.asList(e.getValidSyncModes()));
				}
			}
		}
		if (!nodeNames.isEmpty())
		{
			String message = "These nodes contain records, but it's an initial sync and there is no initial sync mode specified: " + nodeNames;
			log.warning(message);
			// The cache is reset before throwing.
			syncJoinStore.resetCache();
			throw new InitialSyncModeUnspecifiedException("gui.error.syncStatus.oneOrMoreHaveRecords", nodeNames, lastSyncSuccessful, areAllNodesDeveloperManaged,
					validInitialSyncModes.toArray(new InitialSyncMode[0]));
		}
	}

	/**
	 * Guesses the initial sync mode when none is set.
	 *
	 * @return {@code combineAllRecords} if the spoke node is empty, otherwise null (no guess)
	 */
	@Nullable
	protected InitialSyncMode guessInitialSyncMode(NodeConfiguration nodes, Node hubNode, Node spokeNode) throws InitialSyncModeUnspecifiedException, AbortException
	{
		if (spokeNode.isEmpty())
		{
			return InitialSyncMode.combineAllRecords;
		}
		return null;
	}

	private void logAndMarkTime(final Level level, final String message)
	{
		log.log(level, message);
		syncTimer.markTime(message);
	}

	/**
	 * Over 5,000,000 characters, the buffer is written to the audit log and emptied. The next part
	 * then starts with a continuation marker. Shorter buffers are left untouched.
	 */
	private void flushIfTooLarge(final StringBuilder sb, Logger auditLog)
	{
		if (sb.length() > 5000000)
		{
			sb.append("...").append(StringUtils.CR).append(StringUtils.CR);
			String msg = sb.toString();
			sb.delete(0, sb.length());
			auditLog.info(msg);
			sb.append("<Continued...>").append(StringUtils.CR);
		}
	}

	protected void didReadChanges()
	{
	}


	protected void didScanForDeletions(NodeReference deleteScanningNode, long retrieveNodeIdsFromSyncJoinsTime, long retrieveNodeIteratorTime, long findMissingNodeIdsTime, Engine.DeletionInfo result)
	{
		log.info("Found " + result.deletedSyncIds.size() + " missing records (expected missing count was " + result.expectedMissingCount + ") and "
				+ result.extraNodeIds.size() + " extra records in " + deleteScanningNode + StringUtils.CR + "Elapsed times in milliseconds for fetching from HsqlSyncJoin: "
				+ retrieveNodeIdsFromSyncJoinsTime + " / getting Node ID iterator: " + retrieveNodeIteratorTime
				+ " / comparing iterator to HsqlSyncJoin: " + findMissingNodeIdsTime);
	}

	public static class DeletionInfo
	{
		private int expectedMissingCount = 0;
		/**
		 * Collections.emptyList() is immutable, so this default cannot be added to until the field
		 * is replaced.
		 */
		private List<Long> deletedSyncIds = Collections.emptyList();
		private final List<String> extraNodeIds = new ArrayList<>();
		public long sizeFromSyncJoin;
		public long expectedSize;
		public int adjustmentCount;
		public long actualCount;
		public long startingCount;
		public int deletedCount;
		public boolean inReverseInsertOrder = false;
		private boolean didScanSubset = false;

		public int getExpectedMissingCount()
		{
			return expectedMissingCount;
		}

		public List<Long> getDeletedSyncIds()
		{
			return deletedSyncIds;
		}

		public List<String> getExtraNodeIds()
		{
			return extraNodeIds;
		}

		/**
		 * True when the number of deleted sync IDs equals the expected missing count.
		 */
		public boolean countsDoMatch()
		{
			return expectedMissingCount == deletedSyncIds.size();
		}

		@Override
		public String toString()
		{
			// Lays out the counts, e.g. startingCount 100 + adjustmentCount 2 = actualCount 102;
			// sizeFromSyncJoin 110 - deletedCount 3 = expectedSize 107; 107 - 102 = 5 missing.
			return "DeletionInfo{" +
					"startingCount:" + startingCount +
					" + adjustmentCount:" + adjustmentCount +
					" = actualCount:" + actualCount + "; sizeFromSyncJoin:" + sizeFromSyncJoin + " - deletedCount:" + deletedCount + " = expectedSize:" + expectedSize +
					",  expectedSize - actualCount = missingRecordCount:" + expectedMissingCount +
					", deletedSyncIds=" + deletedSyncIds +
					", extraNodeIds=" + extraNodeIds +
					'}';
		}
	}


	/**
	 * initCause throws IllegalStateException if the exception already has a cause. Returns the
	 * same instance so callers can throw it directly.
	 */
	private SQLException sqlExceptionWithCause(final SQLException exception, final Throwable cause)
	{
		exception.initCause(cause);
		return exception;
	}

	protected void didNotifyChanges(List<WriteResult> writeResults)
	{
	}

	protected void willWriteToNodes(Collection<NodeReference> nodeReferences)
	{
	}

	protected void willExecuteChanges(Collection<Operation> operations)
	{
	}

	protected void didExecuteChanges(List<WriteResult> writeResults)
	{
	}

	protected void didWarningOccur(Exception e, @Nullable WriteResult writeResult)
	{
		log.log(Level.WARNING, "Warning occured during sync. writeResult: " + writeResult, e);
	}

	/**
	 * Reports the operation as not written, carrying the fatal exception. Operation types other
	 * than delete, insert and update get no callback.
	 */
	private void cleanupException(final Operation operation, Throwable fatalWriteException, OperationCallback callback)
	{
		if (operation.getOperationType() == OperationType.delete)
		{
			callback.operationDidExecute(new DeleteResult(operation, new DidNotWriteRecordException(fatalWriteException.getMessage(), true, null, fatalWriteException)));
		} else if (operation.getOperationType() == OperationType.insert)
		{
			callback.operationDidExecute(new InsertResult(operation, new DidNotWriteRecordException(fatalWriteException.getMessage(), true, null, fatalWriteException)));
		} else if (operation.getOperationType() == OperationType.update)
		{
			callback.operationDidExecute(new UpdateResult(operation, new DidNotWriteRecordException(fatalWriteException.getMessage(), true, null, fatalWriteException)));
		}
	}

	/**
	 * setDidCleanup returns whether cleanup had already happened, so the finished result is added
	 * only on the first call. Returns true on repeat calls.
	 */
	protected boolean cleanup(final WriteResult result, @Nullable Collection<Future<?>> resultFutures)
	{
		boolean wasAlreadyCleanedUp = result.getOperation().setDidCleanup();
		if (!wasAlreadyCleanedUp)
		{
			result.getOperation().getSyncEvent().addFinishedResult(result, resultFutures);
		}
		return wasAlreadyCleanedUp;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final List<Exception> getFatalWriteExceptions()
	{
		return fatalWriteExceptions;
	}

	public Long getSyncStartTimestamp()
	{
		return syncStartTimestamp;
	}

	/**
	 * Node that reports every insert, update and delete as successful without writing anything.
	 * Read and hashing methods throw UnsupportedOperationException.
	 */
	static class FakeNode implements Node
	{
		private final Node originalNode;
		private static final int ALL_BATCH_SIZE = 10000;

		FakeNode(Node originalNode)
		{
			this.originalNode = originalNode;
		}

		@Override
		public SyncObjectStream getModificationsSince(long timeInMilliseconds, String lastSyncToken, boolean includeEtag, boolean includeData, boolean applyFilter) throws DatabaseException, AbortException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int getFetchOverlapTime()
		{
			return 0;
		}

		@Override
		public String updateSyncTimestamp()
		{
			return null;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean applyFilter) throws DatabaseException, AbortException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void loadEventData(Collection<SyncChangeEvent> objects, NodeGroup nodeGroup, @NotNull HsqlSyncJoin syncJoin, boolean isSkippingFieldsAllowed)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isUUID()
		{
			return false;
		}

		public Long getAccessibleRecordCount()
		{
			return null;
		}

		@Override
		public int getMaxBatchInsertSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public int getMaxBatchUpdateSize()
		{
			return ALL_BATCH_SIZE;
		}

		public int getMaxBatchNotifyChangeSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public int getMaxBatchDeleteSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public int getMaxGetSyncObjectsSize()
		{
			return ALL_BATCH_SIZE;
		}

		@Override
		public boolean isHub()
		{
			return false;
		}

		@Override
		public void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException
		{
			for (WriteOperation insert : inserts)
			{
				// Echoes the record's own node ID and etag, with -1 for the timestamps.
				callback.operationDidExecute(new InsertResult(insert, insert.getRecord().getNodeID(), insert.getRecord().getEtag(), -1L, null, -1L, -1L, true, null));
			}
		}

		@Override
		public void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException
		{
			for (WriteOperation update : updates)
			{
				callback.operationDidExecute(new UpdateResult(update, update.getRecord().getEtag(), -1L, null, true, null));
			}
		}

		@Override
		public void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws AbortException
		{
			for (DeleteOperation deletion : deletions)
			{
				callback.operationDidExecute(new DeleteResult(deletion));
			}
		}

		@NotNull
		@Override
		public String getName()
		{
			String s = "virtual_" + originalNode.getName();
			return s;
		}

		@Override
		public String getDataDescription(@NotNull Object data)
		{
			return originalNode.getDataDescription(data);
		}

		@Override
		public void deleteAll() throws UnsupportedOperationException
		{
			throw new UnsupportedOperationException();
		}

		@NotNull
		@Override
		public Database getDatabase()
		{
			// Delegates to the wrapped node, so database checks such as isMetadataStored reflect
			// the original node.
			Database database = originalNode.getDatabase();
			return database;
		}

		@Override
		public void close()
		{
		}

		@Override
		public void free(Object data)
		{
		}

		@Override
		public String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues)
		{

			throw new UnsupportedOperationException();
		}
	}
}
