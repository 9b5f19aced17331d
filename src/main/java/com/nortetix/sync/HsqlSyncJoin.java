/*
 * Keeps the sync bookkeeping of one hub-spoke join in HSQLDB tables and serves it to the sync
 * engine. All SQL runs on one worker thread: runOnWorker waits for a result, submitWrite queues a
 * write that it commits or rolls back, and code already on that thread runs inline, so helpers can
 * nest without waiting on themselves. Hub syncIds are shared by every join of a node group, so
 * fetchOrInsertSyncId hands them out under the shared tableLock and remembers new ones in
 * syncIdMap. Per-side record counts are cached in a static map and adjusted by each write instead
 * of being recounted.
 */
package com.nortetix.sync;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.thread.ThreadUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The join between one hub node and one spoke node, kept in the tables of an {@link HsqlJoinStore}:
 * <ul>
 * <li>SyncJoin: one row per join (its flags, initial sync mode and sync count)</li>
 * <li>SyncState: one row per record of the join, keyed by joinId and syncId, with the spoke nodeId and the etags,
 * mod counts and existence of both sides</li>
 * <li>HubData: one row per hub record of the table (shared by every join of the node group), with the hub nodeId,
 * creation stamp and insert order</li>
 * <li>HubDeleteLog: the hub records whose deletion was recorded, with the join it was recorded in</li>
 * <li>SyncTimes: the last sync timestamp and tokens of the join per configuration</li>
 * </ul>
 * All JDBC work runs on the store's worker thread. Reads wait for their result; writes that are given a collection
 * of futures are queued and their futures added to it, so the caller can wait for them later.
 */
public class HsqlSyncJoin {

   private static final Logger log = Logger.getLogger(HsqlSyncJoin.class.getName());

   /**
    * Cached record counts of each side of each join, keyed by {@link #sizeKey(boolean)}. Static so the counts survive
    * the join instances, which are created anew for every sync; guarded by its own monitor.
    */
   static final Map<String, Long> recordCounts = new HashMap<String, Long>();

   /**
    * Number of queued or running tasks of each kind, read by the performance monitor.
    */
   public static final AtomicInteger getSyncStateForNodeIdQueueSize = new AtomicInteger();
   /**
    * Counts each write of setHubAndSpokeData, setHubDataOnly and setSpokeDataOnly from the moment
    * it is queued until the task ends, whether it succeeds or fails.
    */
   public static final AtomicInteger setAllSyncDataQueueSize = new AtomicInteger();
   /**
    * Raised before setInsertOrder queues its task and lowered in the task's finally block, even
    * when the update fails.
    */
   public static final AtomicInteger setInsertOrderQueueSize = new AtomicInteger();

   /**
    * Which SyncState rows a lookup returns, judged by the side that is looked up.
    */
   public enum SyncStateFilter {
      /** Only records that exist on that side. */
      OmitDeleted,
      /** Also records that were deleted from that side, but not rows that never had a record there. */
      IncludeDeleted,
      /** Every row of the join, even one that never had a record on that side (its nodeId is then null). */
      IncludeAll
   }

   /**
    * @param didExistInHubTable true if the hub nodeId was already in HubData
    */
   public record SyncIdLookupResult(long syncId, boolean didExistInHubTable) {
   }

   /**
    * @param insertOrder the insert order stored for the record, or -1 if none is stored
    */
   public record SyncIdAndInsertOrder(long syncId, long insertOrder) {
   }

   /**
    * The records of one side of the join, for deletion scanning.
    */
   public static final class DeletionScanData {
      /**
       * Keyed by nodeId, in descending insert order (records without an insert order last).
       */
      public final LinkedHashMap<String, SyncIdAndInsertOrder> nodeAndSyncIds;
      /**
       * True if every record has an insert order, so the records can be compared in insert order.
       */
      public final boolean pristine;
      /**
       * The highest insert order stored, or -1.
       */
      public final long highestInsertOrder;

      DeletionScanData(LinkedHashMap<String, SyncIdAndInsertOrder> nodeAndSyncIds, boolean pristine,
            long highestInsertOrder) {
         this.nodeAndSyncIds = nodeAndSyncIds;
         this.pristine = pristine;
         this.highestInsertOrder = highestInsertOrder;
      }
   }

   /**
    * The last sync of the join under one configuration. lastTimestamp is -1 when the join was never synced; callers
    * may move it back for a recovery sync.
    */
   public static final class LastSyncInfo {
      public long lastTimestamp;
      @Nullable
      public final String lastHubToken;
      @Nullable
      public final String lastSpokeToken;

      LastSyncInfo(long lastTimestamp, @Nullable String lastHubToken, @Nullable String lastSpokeToken) {
         this.lastTimestamp = lastTimestamp;
         this.lastHubToken = lastHubToken;
         this.lastSpokeToken = lastSpokeToken;
      }

      @Override
      public String toString() {
         return "LastSyncInfo{lastTimestamp=" + lastTimestamp + ", lastHubToken=" + lastHubToken + ", lastSpokeToken="
               + lastSpokeToken + '}';
      }
   }

   /**
    * Work done on the worker thread.
    */
   private interface SqlWork<T> {
      /**
       * Lets the work throw SQLException, which runOnWorker turns into a SyncStoreException.
       */
      T run() throws SQLException;
   }

   /**
    * The existing SyncState row of a syncId, read before it is changed.
    */
   private record StateRow(@Nullable String nodeId, boolean existsOnHub, boolean existsOnSpoke,
         @Nullable Long spokeInsertOrder) {
   }

   private final NodeGroup nodeGroup;
   private final NodeReference hubNodeRef;
   private final NodeReference spokeNodeRef;
   private final List<NodeReference> nodes;
   private final File dataDir;
   private final String dbName;
   /**
    * Generated by the database when a new join is inserted; every SyncState, SyncTimes and
    * SyncJoin statement of this join selects its rows by it.
    */
   private final int joinId;
   /**
    * A null configId selects the SyncTimes rows whose configId IS NULL; see configIdCondition.
    */
   @Nullable
   private final UUID configId;
   private final long firstSyncTimestamp;
   /**
    * Appears in log lines, error messages and toString.
    */
   private final String lookupKey;
   /**
    * Runs the tasks on workerThread; runOnWorker and submitWrite compare the current thread with
    * workerThread to choose between queueing a task and running it inline.
    */
   private final ExecutorService executorService;
   /**
    * Used only from work that runs on the worker thread, which keeps its statements and commits in
    * sequence.
    */
   private final Connection conn;
   /**
    * Shared by the joins of the same node group in this store; guards the allocation of hub syncIds.
    */
   private final ReentrantLock tableLock;
   /**
    * Hub nodeIds of this node group that got a new syncId in fetchOrInsertSyncId, so that every join of the group
    * gives the record the same syncId before it is written to HubData; guarded by tableLock.
    */
   private final Map<String, Long> syncIdMap;
   private final Thread workerThread;
   /**
    * Copied from the node group; HubData and HubDeleteLog rows are keyed by it rather than by
    * joinId, which is how the joins of one group share hub records.
    */
   private final int tableId;
   /**
    * Stored in SyncJoin as its ordinal and read back with values(), so reordering the enum
    * constants would change the meaning of stored rows.
    */
   private final InitialSyncMode initialSyncMode;

   /**
    * Raised by setLastSyncTimestamp for each finished sync, and written to SyncJoin there and by
    * save.
    */
   private volatile int syncCount;
   @Nullable
   private volatile String deviceId;
   /**
    * The mutable settings are volatile because the setters run on the caller's thread, while save
    * reads them on the worker thread.
    */
   private volatile boolean hubInsertOrderTracked;
   private volatile boolean spokeInsertOrderTracked;
   private volatile boolean initialSync;
   /**
    * -1 means no date; the reading constructor turns a NULL column into -1.
    */
   private volatile long dbDownloadDate = -1L;

   /**
    * Creates a join that is not yet in the store and inserts its SyncJoin row. Runs on the worker thread.
    *
    * @param joinId null for a join that is not yet stored
    */
   HsqlSyncJoin(HsqlJoinStore store, NodeGroup nodeGroup, Node hubNode, Node spokeNode, File dataDir, String dbName,
         @Nullable Integer joinId, @Nullable UUID configId, long firstSyncTimestamp, int syncCount,
         @Nullable String deviceId, boolean hubInsertOrderTracked, boolean spokeInsertOrderTracked, boolean initialSync,
         InitialSyncMode initialSyncMode, String lookupKey, ExecutorService executorService, Connection conn,
         ReentrantLock tableLock, Map<String, Long> syncIdMap, Thread workerThread) {
      this.nodeGroup = nodeGroup;
      this.dataDir = dataDir;
      this.dbName = dbName;
      this.configId = configId;
      this.firstSyncTimestamp = firstSyncTimestamp;
      this.syncCount = syncCount;
      this.deviceId = deviceId;
      this.hubInsertOrderTracked = hubInsertOrderTracked;
      this.spokeInsertOrderTracked = spokeInsertOrderTracked;
      this.initialSync = initialSync;
      this.initialSyncMode = initialSyncMode;
      this.lookupKey = lookupKey;
      this.executorService = executorService;
      this.conn = conn;
      this.tableLock = tableLock;
      this.syncIdMap = syncIdMap;
      this.workerThread = workerThread;
      this.tableId = nodeGroup.getTableId();
      // The last argument is true only for the hub reference; both references get this join.
      this.hubNodeRef = new NodeReference(nodeGroup, hubNode, this, true);
      this.spokeNodeRef = new NodeReference(nodeGroup, spokeNode, this, false);
      // Fixed order, hub first, which getNodes promises its callers.
      this.nodes = Collections.unmodifiableList(Arrays.asList(hubNodeRef, spokeNodeRef));
      if (joinId == null) {
         // The generated key must be known before the constructor ends, because joinId is final;
         // on the worker thread runOnWorker runs the insert inline, so the constructor does not
         // wait on itself.
         this.joinId = runOnWorker(() -> insertSyncJoinRow(hubNode, spokeNode));
         // A new row has no records; a count cached for a store of the same path that was deleted does not apply
         clearInMemoryMaps();
         log.info("Created SyncJoin row " + this.joinId + " for " + lookupKey + " with initial sync mode " + initialSyncMode);
      } else {
         this.joinId = joinId;
      }
   }

   /**
    * Creates a join from its SyncJoin row; rs holds joinId, firstSyncTimestamp, syncCount, deviceId,
    * isHubInsertOrderTracked, isSpokeInsertOrderTracked, initialSync and initialSyncMode. Runs on the worker thread.
    */
   HsqlSyncJoin(HsqlJoinStore store, @Nullable UUID configId, ResultSet rs, NodeGroup nodeGroup, Node hubNode,
         Node spokeNode, File dataDir, String dbName, String lookupKey, ExecutorService executorService, Connection conn,
         ReentrantLock tableLock, Map<String, Long> syncIdMap, Thread workerThread) throws SQLException {
      // Reads columns 1 to 8 in the order the Javadoc lists; the mode column holds an ordinal, so
      // a value outside the enum throws ArrayIndexOutOfBoundsException.
      this(store, nodeGroup, hubNode, spokeNode, dataDir, dbName, rs.getInt(1), configId, rs.getLong(2), rs.getInt(3),
            rs.getString(4), rs.getBoolean(5), rs.getBoolean(6), rs.getBoolean(7),
            InitialSyncMode.values()[rs.getInt(8)], lookupKey, executorService, conn, tableLock, syncIdMap,
            workerThread);
      // The download date is not part of rs and is read with its own query; a missing row or a
      // NULL column leaves -1.
      try (PreparedStatement ps = conn.prepareStatement("SELECT dbDownloadDate FROM SyncJoin WHERE joinId=?")) {
         ps.setInt(1, joinId);
         try (ResultSet downloadRs = ps.executeQuery()) {
            if (downloadRs.next()) {
               long stored = downloadRs.getLong(1);
               dbDownloadDate = downloadRs.wasNull() ? -1L : stored;
            }
         }
      }
   }

   private int insertSyncJoinRow(Node hubNode, Node spokeNode) throws SQLException {
      // A new row is always written as active; RETURN_GENERATED_KEYS hands back the joinId the
      // database generated.
      try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SyncJoin(firstSyncTimestamp, syncCount, hubName, "
            + "spokeName, active, deviceId, isHubInsertOrderTracked, isSpokeInsertOrderTracked, dbDownloadDate, "
            + "initialSync, initialSyncMode) VALUES(?, ?, ?, ?, TRUE, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
         ps.setLong(1, firstSyncTimestamp);
         ps.setInt(2, syncCount);
         ps.setString(3, HsqlJoinStore.identifierFor(hubNode));
         ps.setString(4, HsqlJoinStore.identifierFor(spokeNode));
         ps.setString(5, deviceId);
         ps.setBoolean(6, hubInsertOrderTracked);
         ps.setBoolean(7, spokeInsertOrderTracked);
         // Writes -1 rather than NULL when there is no date; the reading constructor accepts both.
         ps.setLong(8, dbDownloadDate);
         ps.setBoolean(9, initialSync);
         ps.setInt(10, initialSyncMode.ordinal());
         ps.executeUpdate();
         try (ResultSet keys = ps.getGeneratedKeys()) {
            if (!keys.next()) {
               throw new SQLException("No joinId was generated for the new SyncJoin row of " + lookupKey);
            }
            int result = keys.getInt(1);
            // The row is committed before its joinId is returned, so the key always names a stored
            // row.
            conn.commit();
            return result;
         }
      }
   }

   // ************************************************************************
   // ** Properties
   // ************************************************************************

   @NotNull
   public NodeReference getHubNodeRef() {
      return hubNodeRef;
   }

   @NotNull
   public NodeReference getSpokeNodeRef() {
      return spokeNodeRef;
   }

   /**
    * @return the hub reference, then the spoke reference
    */
   public List<NodeReference> getNodes() {
      return nodes;
   }

   public int getJoinId() {
      return joinId;
   }

   public int getTableId() {
      return tableId;
   }

   public long getFirstSyncTimestamp() {
      return firstSyncTimestamp;
   }

   public InitialSyncMode getInitialSyncMode() {
      return initialSyncMode;
   }

   public boolean isInitialSync() {
      return initialSync;
   }

   /**
    * Stored with {@link #save()}.
    */
   public void setInitialSync(boolean initialSync) {
      this.initialSync = initialSync;
   }

   public boolean isHubInsertOrderTracked() {
      return hubInsertOrderTracked;
   }

   public void setHubInsertOrderTracked(boolean hubInsertOrderTracked) {
      this.hubInsertOrderTracked = hubInsertOrderTracked;
   }

   public boolean isSpokeInsertOrderTracked() {
      return spokeInsertOrderTracked;
   }

   public void setSpokeInsertOrderTracked(boolean spokeInsertOrderTracked) {
      this.spokeInsertOrderTracked = spokeInsertOrderTracked;
   }

   /**
    * @return the download date of the spoke database, or -1
    */
   public long getDbDownloadDate() {
      return dbDownloadDate;
   }

   public void setDbDownloadDate(long dbDownloadDate) {
      this.dbDownloadDate = dbDownloadDate;
   }

   // ************************************************************************
   // ** Looking up records
   // ************************************************************************

   /**
    * Same as {@link #getSyncStateForNodeId(String, boolean, SyncStateFilter)} with OmitDeleted.
    */
   @Nullable
   public SyncState getSyncStateForNodeId(String nodeId, boolean hub) {
      return getSyncStateForNodeId(nodeId, hub, SyncStateFilter.OmitDeleted);
   }

   /**
    * @param nodeId a nodeId of the hub node if hub is true, else of the spoke node
    * @return the state of that side of the record, or null if the join has no row for it that passes the filter
    */
   @Nullable
   public SyncState getSyncStateForNodeId(String nodeId, boolean hub, SyncStateFilter filter) {
      // The caller counts as queued for the whole wait, including the time spent behind other
      // tasks on the worker.
      getSyncStateForNodeIdQueueSize.incrementAndGet();
      try {
         return runOnWorker(() -> {
            // The nodeId is resolved to a syncId first. For the hub this goes through HubData,
            // which the whole node group shares, so a hub record seen only by another join yields
            // a syncId with no SyncState row here, and the result is null.
            Long syncId = syncIdForNodeId(nodeId, hub);
            return syncId == null ? null : readState(syncId, hub, filter);
         });
      } finally {
         getSyncStateForNodeIdQueueSize.decrementAndGet();
      }
   }

   /**
    * Same as {@link #getSyncStateForSyncId(long, boolean, SyncStateFilter)} with OmitDeleted.
    */
   @Nullable
   public SyncState getSyncStateForSyncId(long syncId, boolean hub) {
      return getSyncStateForSyncId(syncId, hub, SyncStateFilter.OmitDeleted);
   }

   /**
    * @return the state of the hub side (hub true) or the spoke side of the record, or null if the join has no row for
    * it that passes the filter
    * @throws IllegalStateException if the row says the record exists on that side, but holds no nodeId for it
    */
   @Nullable
   public SyncState getSyncStateForSyncId(long syncId, boolean hub, SyncStateFilter filter) {
      return runOnWorker(() -> readState(syncId, hub, filter));
   }

   /**
    * Finds the record by its nodeId on one side and returns the state of the other side.
    *
    * @param nodeId a nodeId of the hub node if sourceIsHub is true, else of the spoke node
    */
   @Nullable
   public SyncState getOtherSyncState(String nodeId, boolean sourceIsHub, SyncStateFilter filter) {
      return runOnWorker(() -> {
         Long syncId = syncIdForNodeId(nodeId, sourceIsHub);
         // Example: a spoke nodeId with sourceIsHub false finds its syncId in this join's
         // SyncState, and the hub side comes back with its nodeId taken from HubData.
         return syncId == null ? null : readState(syncId, !sourceIsHub, filter);
      });
   }

   /**
    * @return the creation stamp stored in HubData for the hub nodeId, or null if there is none
    */
   @Nullable
   public Long getHubCreationstamp(String hubNodeId) {
      return runOnWorker(() -> {
         try (PreparedStatement ps = conn.prepareStatement(
               "SELECT creationstamp FROM HubData WHERE nodeId=? AND tableId=?")) {
            ps.setString(1, hubNodeId);
            ps.setInt(2, tableId);
            try (ResultSet rs = ps.executeQuery()) {
               return rs.next() ? rs.getLong(1) : null;
            } finally {
               // Every read here commits in finally, so each call ends its own transaction.
               conn.commit();
            }
         }
      });
   }

   /**
    * Looks for a join of this store in which the hub version with this etag was already recorded, and returns the
    * modification timestamp recorded with it there. That is when the change reached the hub from its spoke, which is
    * earlier than the hub record's own timestamp once a sync has written to it.
    *
    * @return the latest such timestamp, or null if no join recorded this hub etag for the syncId
    */
   @Nullable
   public Long getModificationTimestampForHubEtag(long syncId, String hubEtag) {
      return runOnWorker(() -> {
         // The query has no joinId condition, so MAX looks across all joins; MAX over no rows
         // gives NULL, which wasNull turns into null.
         try (PreparedStatement ps = conn.prepareStatement(
               "SELECT MAX(modstamp) FROM SyncState WHERE syncId=? AND hubEtag=?")) {
            ps.setLong(1, syncId);
            ps.setString(2, hubEtag);
            try (ResultSet rs = ps.executeQuery()) {
               if (rs.next()) {
                  long result = rs.getLong(1);
                  return rs.wasNull() ? null : result;
               }
               return null;
            } finally {
               conn.commit();
            }
         }
      });
   }

   /**
    * Returns the syncId of a record found on one side. A hub record known to the node group keeps its syncId, even
    * if it was first seen through another join; any other record gets the next value of the syncId sequence.
    *
    * @param creationTimestamp creation time of the record; kept in HubData when the hub record is written
    */
   public SyncIdLookupResult fetchOrInsertSyncId(boolean hub, long creationTimestamp, String nodeId) {
      if (hub) {
         // Hub syncIds are handed out under tableLock, so two joins of the group that meet the
         // same new hub record at once get one syncId: the first stores its new id in syncIdMap
         // and the second finds it there.
         tableLock.lock();
         try {
            Long allocated = syncIdMap.get(nodeId);
            if (allocated != null) {
               return new SyncIdLookupResult(allocated, false);
            }
            SyncIdLookupResult result = runOnWorker(() -> {
               try (PreparedStatement ps = conn.prepareStatement(
                     "SELECT syncId, creationstamp FROM HubData WHERE nodeId=? AND tableId=?")) {
                  ps.setString(1, nodeId);
                  ps.setInt(2, tableId);
                  try (ResultSet rs = ps.executeQuery()) {
                     if (rs.next()) {
                        long stored = rs.getLong(2);
                        // -1 on either side means unknown, so only two known and different stamps
                        // give a warning; the stored syncId is kept either way.
                        if (stored != -1L && creationTimestamp != -1L && stored != creationTimestamp) {
                           log.warning("Hub nodeId " + nodeId + " in " + hubNodeRef.getNode() + " is stored with creation "
                                 + "stamp " + stored + ", but the record now has " + creationTimestamp
                                 + "; it keeps syncId " + rs.getLong(1));
                        }
                        return new SyncIdLookupResult(rs.getLong(1), true);
                     }
                  }
               }
               // No HubData row yet: the record takes the next value of the syncId sequence.
               return new SyncIdLookupResult(nextSyncId(), false);
            });
            // Only new ids go into syncIdMap; an id already in HubData is found there by the next
            // lookup.
            if (!result.didExistInHubTable()) {
               syncIdMap.put(nodeId, result.syncId());
            }
            return result;
         } finally {
            tableLock.unlock();
         }
      }
      // Spoke records are not shared with other joins and need no lock; syncIdForNodeId prefers a
      // row that still exists on the spoke, then the highest syncId. didExistInHubTable is always
      // false here.
      return runOnWorker(() -> {
         Long existing = syncIdForNodeId(nodeId, false);
         return new SyncIdLookupResult(existing == null ? nextSyncId() : existing, false);
      });
   }

   /**
    * @return the number of records of the join that exist on that side; cached until a write changes it
    */
   public long getSize(boolean hub) {
      String key = sizeKey(hub);
      // The monitor is released before waiting on the worker, because queued writes take the same
      // monitor in adjustCachedSize and would otherwise wait for this caller.
      synchronized (recordCounts) {
         Long cached = recordCounts.get(key);
         if (cached != null) {
            return cached;
         }
      }
      long result = runOnWorker(() -> {
         try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM SyncState WHERE joinId=? AND "
               + (hub ? "existsOnHub" : "existsOnSpoke") + " IS TRUE")) {
            ps.setInt(1, joinId);
            try (ResultSet rs = ps.executeQuery()) {
               // COUNT(*) always returns one row, so the result of next() is not checked.
               rs.next();
               return rs.getLong(1);
            } finally {
               conn.commit();
            }
         }
      });
      synchronized (recordCounts) {
         recordCounts.put(key, result);
      }
      return result;
   }

   /**
    * Replaces the cached record count of one side.
    */
   public void setCachedSize(boolean hub, int size) {
      synchronized (recordCounts) {
         // The int is widened to long; the value stands until a write adjusts it or
         // clearInMemoryMaps drops it.
         recordCounts.put(sizeKey(hub), (long) size);
      }
   }

   /**
    * Forgets the cached record counts of this join, for when its rows were changed other than through this join.
    */
   public void clearInMemoryMaps() {
      synchronized (recordCounts) {
         recordCounts.remove(sizeKey(true));
         recordCounts.remove(sizeKey(false));
      }
   }

   /**
    * @param mode 1 for the hub side, 2 for the spoke side
    * @return the records that exist on that side, as a new map
    */
   public DeletionScanData getSourceNodeAndSyncIdsCopy(int mode) {
      // Any mode other than 1 or 2 is refused before work is queued; 1 means the hub side, 2 the
      // spoke side.
      if (mode != 1 && mode != 2) {
         throw new IllegalArgumentException("mode must be 1 (hub) or 2 (spoke), not " + mode);
      }
      boolean hub = mode == 1;
      return runOnWorker(() -> {
         // Hub insert orders live in HubData, shared by the group, so the hub query joins it;
         // spoke insert orders live per join in SyncState. DESC NULLS LAST puts the newest insert
         // first and records without an order at the end.
         String sql = hub ?
               "SELECT h.nodeId, s.syncId, h.insertOrder FROM SyncState s JOIN HubData h ON h.syncId=s.syncId "
                     + "WHERE s.joinId=? AND s.existsOnHub IS TRUE ORDER BY h.insertOrder DESC NULLS LAST" :
               "SELECT nodeId, syncId, spokeInsertOrder FROM SyncState WHERE joinId=? AND existsOnSpoke IS TRUE "
                     + "ORDER BY spokeInsertOrder DESC NULLS LAST";
         LinkedHashMap<String, SyncIdAndInsertOrder> result = new LinkedHashMap<>();
         boolean pristine = true;
         long highest = -1L;
         try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, joinId);
            try (ResultSet rs = ps.executeQuery()) {
               while (rs.next()) {
                  long insertOrder = rs.getLong(3);
                  // A NULL or negative order marks the side as not pristine and is kept as -1.
                  // Example: orders 7, NULL and 3 arrive as 7, 3, NULL and give entries 7, 3 and
                  // -1, pristine false, highest 7.
                  if (rs.wasNull() || insertOrder < 0) {
                     pristine = false;
                     insertOrder = -1L;
                  }
                  // highest starts at -1, so a side that is empty or has only unknown orders
                  // reports -1.
                  highest = Math.max(highest, insertOrder);
                  // A nodeId seen twice keeps its first position in the LinkedHashMap but takes
                  // the later syncId and order.
                  result.put(rs.getString(1), new SyncIdAndInsertOrder(rs.getLong(2), insertOrder));
               }
            }
         } finally {
            conn.commit();
         }
         return new DeletionScanData(result, pristine, highest);
      });
   }

   // ************************************************************************
   // ** Last sync
   // ************************************************************************

   /**
    * @return the last sync of this join under this configuration; lastTimestamp is -1 if there was none
    */
   public LastSyncInfo getLastSyncTimestamp() {
      return runOnWorker(() -> {
         try (PreparedStatement ps = conn.prepareStatement("SELECT lastSyncTimestamp, lastHubSyncToken, "
               + "lastSpokeSyncToken FROM SyncTimes WHERE joinId=? AND " + configIdCondition() + " ORDER BY id DESC")) {
            ps.setInt(1, joinId);
            // The configId placeholder exists only when configId is non-null, as configIdCondition
            // shows, so parameter 2 is bound only then.
            if (configId != null) {
               ps.setString(2, configId.toString());
            }
            try (ResultSet rs = ps.executeQuery()) {
               if (rs.next()) {
                  return new LastSyncInfo(rs.getLong(1), rs.getString(2), rs.getString(3));
               }
               // No row means the join was never synced under this configuration: -1 and no
               // tokens.
               return new LastSyncInfo(-1L, null, null);
            }
         } finally {
            conn.commit();
         }
      });
   }

   /**
    * Records the time from which the next sync of this join reads changes, and the nodes' sync tokens.
    *
    * @param initialSyncSetup true when this only sets the starting point of an initial sync; otherwise it records a
    * finished sync, which counts in the join's sync count
    */
   public void setLastSyncTimestamp(long timestamp, @Nullable String hubToken, @Nullable String spokeToken,
         boolean initialSyncSetup) {
      // syncCount is raised on the caller's thread before the task runs, so the SyncJoin update
      // below stores the new value; a setup call leaves the count unchanged.
      if (!initialSyncSetup) {
         syncCount++;
      }
      runOnWorker(() -> {
         int updated;
         // Updates first and inserts only when no row matched, so this method adds a row only for
         // a join and configuration that have none.
         try (PreparedStatement ps = conn.prepareStatement("UPDATE SyncTimes SET lastSyncTimestamp=?, "
               + "lastHubSyncToken=?, lastSpokeSyncToken=? WHERE joinId=? AND " + configIdCondition())) {
            ps.setLong(1, timestamp);
            ps.setString(2, hubToken);
            ps.setString(3, spokeToken);
            ps.setInt(4, joinId);
            // Parameter 5 exists only for a non-null configId, as in getLastSyncTimestamp.
            if (configId != null) {
               ps.setString(5, configId.toString());
            }
            updated = ps.executeUpdate();
         }
         if (updated == 0) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SyncTimes(lastSyncTimestamp, "
                  + "lastHubSyncToken, lastSpokeSyncToken, joinId, configId) VALUES(?, ?, ?, ?, ?)")) {
               ps.setLong(1, timestamp);
               ps.setString(2, hubToken);
               ps.setString(3, spokeToken);
               ps.setInt(4, joinId);
               // Here configId goes in as a plain value, null included, so no condition is needed.
               ps.setString(5, configId == null ? null : configId.toString());
               ps.executeUpdate();
            }
         }
         if (!initialSyncSetup) {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE SyncJoin SET syncCount=? WHERE joinId=?")) {
               ps.setInt(1, syncCount);
               ps.setInt(2, joinId);
               ps.executeUpdate();
            }
         }
         // One commit covers both SyncTimes and SyncJoin.
         conn.commit();
         return null;
      });
      log.fine("Last sync timestamp of " + this + " is now " + timestamp);
   }

   private String configIdCondition() {
      // In SQL, column = ? never matches NULL, so a null configId needs IS NULL and has no
      // placeholder; callers bind configId only when it is non-null.
      return configId == null ? "configId IS NULL" : "configId=?";
   }

   // ************************************************************************
   // ** Writing records
   // ************************************************************************

   /**
    * Records both sides of a record.
    *
    * @param insertedHub true if the hub record was just inserted
    * @param hubInsertOrder -1 keeps the stored insert order
    * @param spokeInsertOrder -1 keeps the stored insert order
    * @param modstamp modification time of the record
    * @param hubCreationStamp -1 keeps the stored creation stamp
    * @param resultFutures receives the future of the queued write; if null, this waits for the write
    */
   public void setHubAndSpokeData(boolean insertedHub, long syncId, @Nullable String hubNodeId,
         @Nullable String spokeNodeId, long hubInsertOrder, long spokeInsertOrder, boolean existsOnSpoke,
         boolean existsOnHub, long modstamp, long hubCreationStamp, String hubEtag, String spokeEtag,
         long spokeModcount, long hubModcount, @Nullable Collection<Future<?>> resultFutures) {
      // The whole lambda is one task, which submitWrite commits, or rolls back on SQLException.
      submitWrite(() -> {
         if (insertedHub && hubNodeId != null) {
            log.finer("Recording inserted hub record " + hubNodeId + " with syncId " + syncId + " in " + this);
         }
         // HubData is written first and is skipped when hubNodeId is null.
         writeHubData(syncId, hubNodeId, hubInsertOrder, hubCreationStamp);
         // The old row is read before the write, because the deletion log and the cached counts
         // depend on how the existence flags change.
         StateRow before = readStateRow(syncId);
         if (before == null) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SyncState(joinId, nodeId, syncId, spokeEtag, "
                  + "hubEtag, hubModCount, modcount, modstamp, spokeInsertOrder, existsOnHub, existsOnSpoke) "
                  + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
               ps.setInt(1, joinId);
               ps.setString(2, spokeNodeId);
               ps.setLong(3, syncId);
               ps.setString(4, spokeEtag);
               ps.setString(5, hubEtag);
               ps.setLong(6, hubModcount);
               ps.setLong(7, spokeModcount);
               ps.setLong(8, modstamp);
               // -1 gives NULL for a new row, as there is no stored order to keep.
               setNullableLong(ps, 9, knownInsertOrder(spokeInsertOrder, null));
               ps.setBoolean(10, existsOnHub);
               ps.setBoolean(11, existsOnSpoke);
               ps.executeUpdate();
            }
         } else {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE SyncState SET nodeId=?, spokeEtag=?, hubEtag=?, "
                  + "hubModCount=?, modcount=?, modstamp=?, spokeInsertOrder=?, existsOnHub=?, existsOnSpoke=? "
                  + "WHERE joinId=? AND syncId=?")) {
               // A null spoke nodeId keeps the stored one, while every other column is
               // overwritten.
               ps.setString(1, spokeNodeId == null ? before.nodeId() : spokeNodeId);
               ps.setString(2, spokeEtag);
               ps.setString(3, hubEtag);
               ps.setLong(4, hubModcount);
               ps.setLong(5, spokeModcount);
               ps.setLong(6, modstamp);
               // Example: spokeInsertOrder -1 with a stored 12 keeps 12; 15 replaces it.
               setNullableLong(ps, 7, knownInsertOrder(spokeInsertOrder, before.spokeInsertOrder()));
               ps.setBoolean(8, existsOnHub);
               ps.setBoolean(9, existsOnSpoke);
               ps.setInt(10, joinId);
               ps.setLong(11, syncId);
               ps.executeUpdate();
            }
         }
         // Runs in the same task as the write, so the log entry commits or rolls back together
         // with the state change.
         logHubDeletion(syncId, hubNodeId, existsOnHub, before, modstamp);
         // Example: a row that existed on both sides and now exists only on the spoke lowers the
         // cached hub count by one and leaves the spoke count; a side with no cached count is left
         // alone.
         adjustCachedSizes(before, existsOnHub, existsOnSpoke);
      }, setAllSyncDataQueueSize, resultFutures);
   }

   /**
    * Records the hub side of a record; a new row starts as not existing on the spoke.
    *
    * @param hubInsertOrder null or -1 keeps the stored insert order
    * @param hubCreationStamp -1 keeps the stored creation stamp
    */
   public void setHubDataOnly(long syncId, String hubNodeId, @Nullable Long hubInsertOrder, boolean existsOnHub,
         long modstamp, long hubCreationStamp, String hubEtag, long hubModcount,
         @Nullable Collection<Future<?>> resultFutures) {
      submitWrite(() -> {
         // A null insert order becomes -1, which knownInsertOrder treats as keeping the stored
         // value.
         writeHubData(syncId, hubNodeId, hubInsertOrder == null ? -1L : hubInsertOrder, hubCreationStamp);
         StateRow before = readStateRow(syncId);
         if (before == null) {
            // A new row has no spoke nodeId, etag or modcount, and existsOnSpoke is FALSE.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SyncState(joinId, syncId, hubEtag, "
                  + "hubModCount, modstamp, existsOnHub, existsOnSpoke) VALUES(?, ?, ?, ?, ?, ?, FALSE)")) {
               ps.setInt(1, joinId);
               ps.setLong(2, syncId);
               ps.setString(3, hubEtag);
               ps.setLong(4, hubModcount);
               ps.setLong(5, modstamp);
               ps.setBoolean(6, existsOnHub);
               ps.executeUpdate();
            }
         } else {
            // The spoke columns are left as they are.
            try (PreparedStatement ps = conn.prepareStatement("UPDATE SyncState SET hubEtag=?, hubModCount=?, "
                  + "modstamp=?, existsOnHub=? WHERE joinId=? AND syncId=?")) {
               ps.setString(1, hubEtag);
               ps.setLong(2, hubModcount);
               ps.setLong(3, modstamp);
               ps.setBoolean(4, existsOnHub);
               ps.setInt(5, joinId);
               ps.setLong(6, syncId);
               ps.executeUpdate();
            }
         }
         logHubDeletion(syncId, hubNodeId, existsOnHub, before, modstamp);
         // The spoke flag is passed as it was, so only the hub count can change.
         adjustCachedSizes(before, existsOnHub, before == null ? false : before.existsOnSpoke());
      }, setAllSyncDataQueueSize, resultFutures);
   }

   /**
    * Records the spoke side of a record; a new row starts as not existing on the hub.
    *
    * @param spokeNodeId null keeps the stored nodeId
    * @param spokeInsertOrder null or -1 keeps the stored insert order
    */
   public void setSpokeDataOnly(long syncId, @Nullable String spokeNodeId, @Nullable Long spokeInsertOrder,
         boolean existsOnSpoke, long modstamp, long spokeModcount, String spokeEtag,
         @Nullable Collection<Future<?>> resultFutures) {
      submitWrite(() -> {
         StateRow before = readStateRow(syncId);
         // The insert order is resolved once for both branches: null or -1 keeps the stored value,
         // and gives NULL for a new row.
         Long insertOrder = knownInsertOrder(spokeInsertOrder == null ? -1L : spokeInsertOrder,
               before == null ? null : before.spokeInsertOrder());
         if (before == null) {
            // A new row starts with existsOnHub FALSE and no hub etag; HubData is not touched.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SyncState(joinId, nodeId, syncId, spokeEtag, "
                  + "modcount, modstamp, spokeInsertOrder, existsOnHub, existsOnSpoke) VALUES(?, ?, ?, ?, ?, ?, ?, FALSE, ?)")) {
               ps.setInt(1, joinId);
               ps.setString(2, spokeNodeId);
               ps.setLong(3, syncId);
               ps.setString(4, spokeEtag);
               ps.setLong(5, spokeModcount);
               ps.setLong(6, modstamp);
               setNullableLong(ps, 7, insertOrder);
               ps.setBoolean(8, existsOnSpoke);
               ps.executeUpdate();
            }
         } else {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE SyncState SET nodeId=?, spokeEtag=?, modcount=?, "
                  + "modstamp=?, spokeInsertOrder=?, existsOnSpoke=? WHERE joinId=? AND syncId=?")) {
               ps.setString(1, spokeNodeId == null ? before.nodeId() : spokeNodeId);
               ps.setString(2, spokeEtag);
               ps.setLong(3, spokeModcount);
               ps.setLong(4, modstamp);
               setNullableLong(ps, 5, insertOrder);
               ps.setBoolean(6, existsOnSpoke);
               ps.setInt(7, joinId);
               ps.setLong(8, syncId);
               ps.executeUpdate();
            }
         }
         // The hub flag is passed as it was, so only the spoke count can change.
         adjustCachedSizes(before, before == null ? false : before.existsOnHub(), existsOnSpoke);
      }, setAllSyncDataQueueSize, resultFutures);
   }

   /**
    * Stores the insert order of a record found while scanning a node. The write is queued and not waited for.
    */
   public void setInsertOrder(String nodeId, @Nullable Long insertOrder, boolean hub) {
      setInsertOrderQueueSize.incrementAndGet();
      // Submitted straight to the executor, even from the worker thread, and its future is
      // dropped; failures reach only the log.
      executorService.submit(() -> {
         try {
            // Hub orders go to the group-wide HubData row and spoke orders to this join's
            // SyncState; every spoke row with that nodeId is updated.
            try (PreparedStatement ps = conn.prepareStatement(hub ?
                  "UPDATE HubData SET insertOrder=? WHERE nodeId=? AND tableId=?" :
                  "UPDATE SyncState SET spokeInsertOrder=? WHERE nodeId=? AND joinId=?")) {
               // A null order stores NULL, which getSourceNodeAndSyncIdsCopy later takes as not
               // pristine.
               setNullableLong(ps, 1, insertOrder);
               ps.setString(2, nodeId);
               ps.setInt(3, hub ? tableId : joinId);
               ps.executeUpdate();
            }
            conn.commit();
         } catch (SQLException | RuntimeException e) {
            log.log(Level.SEVERE, "Could not store insert order " + insertOrder + " for nodeId " + nodeId + " in " + this, e);
         } finally {
            setInsertOrderQueueSize.decrementAndGet();
         }
      });
   }

   /**
    * Copies the hub records of a pre-sync join that were created before the threshold into this join, as records
    * that exist on both sides with the same nodeIds; used when the spoke started as a copy of the hub made at that
    * time. A hub record modified since the threshold may differ from the spoke's copy, so its hub side is recorded
    * with a placeholder etag and mod count that make its next read a change. Rows this join already has are kept.
    */
   public void copyStateFromHub(HsqlSyncJoin presyncJoin, long creationThreshold) {
      if (presyncJoin == null) {
         throw new IllegalArgumentException("No pre-sync join of the hub was given to copy into " + this);
      }
      int copied = runOnWorker(() -> {
         // Copies the pre-sync join's rows that exist on the hub and whose HubData creation stamp
         // is before the threshold. Both sides take the hub nodeId from HubData, the hub etag
         // becomes the spoke etag, the spoke modcount is -1 and the spoke insert order is the
         // hub's. NOT EXISTS skips syncIds this join already has, so a second run adds nothing.
         try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SyncState(joinId, nodeId, syncId, spokeEtag, "
               + "hubEtag, hubModCount, modcount, modstamp, spokeInsertOrder, existsOnHub, existsOnSpoke) "
               + "SELECT ?, h.nodeId, s.syncId, s.hubEtag, CASE WHEN s.modstamp >= ? THEN ? ELSE s.hubEtag END, "
               + "CASE WHEN s.modstamp >= ? THEN -1 ELSE s.hubModCount END, -1, s.modstamp, h.insertOrder, TRUE, TRUE "
               + "FROM SyncState s JOIN HubData h ON h.syncId=s.syncId WHERE s.joinId=? "
               + "AND s.existsOnHub IS TRUE AND h.creationstamp < ? "
               + "AND NOT EXISTS (SELECT 1 FROM SyncState t WHERE t.joinId=? AND t.syncId=s.syncId)")) {
            ps.setInt(1, joinId);
            // Parameters 2, 4 and 6 all carry the threshold: two for the modstamp tests and one
            // for the creation stamp. Example with threshold 1000: a row with modstamp 1200 gets
            // the placeholder etag and hub mod count -1, one with modstamp 800 keeps its etag and
            // count.
            ps.setLong(2, creationThreshold);
            ps.setString(3, "hubInitialSync");
            ps.setLong(4, creationThreshold);
            ps.setInt(5, presyncJoin.getJoinId());
            ps.setLong(6, creationThreshold);
            ps.setInt(7, joinId);
            int result = ps.executeUpdate();
            conn.commit();
            return result;
         }
      });
      // The spoke copies take the hub insert orders, so the spoke tracking flag follows the
      // pre-sync join's; it stays in memory until save.
      spokeInsertOrderTracked = presyncJoin.isSpokeInsertOrderTracked();
      // Rows were added without adjusting the cached counts, so they are dropped.
      clearInMemoryMaps();
      log.info("Copied " + copied + " hub records created before " + creationThreshold + " from " + presyncJoin
            + " into " + this);
   }

   // ************************************************************************
   // ** Saving
   // ************************************************************************

   /**
    * Writes the join's own settings to its SyncJoin row; the store commits.
    */
   void save() {
      // Writes the in-memory settings to SyncJoin; no commit is issued here.
      runOnWorker(() -> {
         try (PreparedStatement ps = conn.prepareStatement("UPDATE SyncJoin SET syncCount=?, deviceId=?, "
               + "isHubInsertOrderTracked=?, isSpokeInsertOrderTracked=?, dbDownloadDate=?, initialSync=?, "
               + "initialSyncMode=? WHERE joinId=?")) {
            ps.setInt(1, syncCount);
            ps.setString(2, deviceId);
            ps.setBoolean(3, hubInsertOrderTracked);
            ps.setBoolean(4, spokeInsertOrderTracked);
            ps.setLong(5, dbDownloadDate);
            ps.setBoolean(6, initialSync);
            ps.setInt(7, initialSyncMode.ordinal());
            ps.setInt(8, joinId);
            ps.executeUpdate();
         }
         return null;
      });
   }

   /**
    * Called when the store drops the join from its cache; the join holds no resources of its own.
    */
   void close() {
      log.fine("Closing " + this);
   }

   @Override
   public String toString() {
      return "HsqlSyncJoin{joinId=" + joinId + ", " + lookupKey + ", initialSync=" + initialSync + ", initialSyncMode="
            + initialSyncMode + '}';
   }

   // ************************************************************************
   // ** Worker thread
   // ************************************************************************

   /**
    * Runs the work on the worker thread and waits for it; inline when already on it.
    */
   private <T> T runOnWorker(SqlWork<T> work) {
      try {
         // Runs inline on the worker thread, because submitting there and waiting would block the
         // only thread that can run the task.
         if (Thread.currentThread() == workerThread) {
            return work.run();
         }
         // An SQLException thrown by the work reaches the catch below as the cause of an
         // ExecutionException and is wrapped the same way as one thrown inline.
         return ThreadUtil.getUninterruptible(executorService.submit((Callable<T>) work::run));
      } catch (SQLException e) {
         throw new SyncStoreException("Sync data of " + this + " could not be read or written: " + e, e);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof SQLException) {
            throw new SyncStoreException("Sync data of " + this + " could not be read or written: " + cause, cause);
         }
         // Any other failure goes to rethrowUnchecked.
         throw ExceptionCoreUtils.rethrowUnchecked(e);
      }
   }

   private interface SqlWrite {
      void run() throws SQLException;
   }

   /**
    * Queues a write on the worker thread; its future goes into resultFutures, or, without one, the write is waited
    * for. On the worker thread itself the write runs inline.
    */
   private void submitWrite(SqlWrite write, AtomicInteger queueSize, @Nullable Collection<Future<?>> resultFutures) {
      // The task commits on success and rolls back on SQLException, which also undoes HubData and
      // HubDeleteLog changes of the same task; the queue counter is lowered in every case.
      Callable<Void> task = () -> {
         try {
            write.run();
            conn.commit();
            return null;
         } catch (SQLException e) {
            conn.rollback();
            throw new SyncStoreException("Could not write sync data of " + this + ": " + e, e);
         } finally {
            queueSize.decrementAndGet();
         }
      };
      // Raised before the task can run, so the decrement in its finally always has a matching
      // increment.
      queueSize.incrementAndGet();
      if (Thread.currentThread() == workerThread) {
         try {
            task.call();
         } catch (Exception e) {
            throw ExceptionCoreUtils.rethrowUnchecked(e);
         }
      } else if (resultFutures != null) {
         Future<Void> future = executorService.submit(task);
         // Several callers may add futures to one collection, so the add is synchronized on it.
         synchronized (resultFutures) {
            resultFutures.add(future);
         }
      } else {
         try {
            // Without a collection the caller waits here, and a failed write is rethrown
            // unchecked.
            ThreadUtil.getUninterruptible(executorService.submit(task));
         } catch (ExecutionException e) {
            throw ExceptionCoreUtils.rethrowUnchecked(e);
         }
      }
   }

   // ************************************************************************
   // ** SQL helpers; all run on the worker thread
   // ************************************************************************

   private long nextSyncId() throws SQLException {
      // Hub and spoke syncIds both come from this one sequence, so ids handed out here do not
      // repeat.
      try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("CALL NEXT VALUE FOR syncId")) {
         rs.next();
         return rs.getLong(1);
      }
   }

   /**
    * @return the syncId of the record with this nodeId on that side, deleted or not, or null
    */
   @Nullable
   private Long syncIdForNodeId(String nodeId, boolean hub) throws SQLException {
      String sql = hub ?
            "SELECT syncId FROM HubData WHERE nodeId=? AND tableId=?" :
            "SELECT syncId FROM SyncState WHERE nodeId=? AND joinId=? ORDER BY existsOnSpoke DESC, syncId DESC";
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
         ps.setString(1, nodeId);
         // The second parameter is the group's tableId for a hub lookup and this join's joinId for
         // a spoke lookup.
         ps.setInt(2, hub ? tableId : joinId);
         try (ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : null;
         }
      } finally {
         conn.commit();
      }
   }

   @Nullable
   private SyncState readState(long syncId, boolean hub, SyncStateFilter filter) throws SQLException {
      // The hub side takes its nodeId from HubData through a LEFT JOIN, so a row without a HubData
      // entry still comes back, with a null nodeId.
      String sql = hub ?
            "SELECT h.nodeId, s.hubEtag, s.hubModCount, s.modstamp, s.existsOnHub, s.existsOnSpoke FROM SyncState s "
                  + "LEFT JOIN HubData h ON h.syncId=s.syncId WHERE s.joinId=? AND s.syncId=?" :
            "SELECT nodeId, spokeEtag, modcount, modstamp, existsOnHub, existsOnSpoke FROM SyncState "
                  + "WHERE joinId=? AND syncId=?";
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
         ps.setInt(1, joinId);
         ps.setLong(2, syncId);
         try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
               return null;
            }
            String nodeId = rs.getString(1);
            long modstamp = rs.getLong(4);
            // A NULL modstamp is passed on as null, not as 0.
            Long modstampOrNull = rs.wasNull() ? null : modstamp;
            boolean existsOnHub = rs.getBoolean(5);
            boolean existsOnSpoke = rs.getBoolean(6);
            boolean exists = hub ? existsOnHub : existsOnSpoke;
            // A side that exists without a nodeId is accepted only by IncludeAll.
            if (exists && nodeId == null && filter != SyncStateFilter.IncludeAll) {
               throw new IllegalStateException("syncId " + syncId + " exists on the " + (hub ? "hub" : "spoke")
                     + " side of " + this + ", but no nodeId is stored for it");
            }
            // Example: a record deleted from the spoke that keeps its nodeId is dropped by
            // OmitDeleted and returned by IncludeDeleted; a row that never had a spoke record has
            // no nodeId and is returned only by IncludeAll.
            if ((filter == SyncStateFilter.OmitDeleted && !exists)
                  || (filter == SyncStateFilter.IncludeDeleted && nodeId == null)) {
               return null;
            }
            return new SyncState(nodeId, syncId, rs.getString(2), rs.getLong(3), modstampOrNull, existsOnHub,
                  existsOnSpoke);
         }
      } finally {
         conn.commit();
      }
   }

   @Nullable
   private StateRow readStateRow(long syncId) throws SQLException {
      // Does not commit; it runs inside a write task, whose commit ends the transaction.
      try (PreparedStatement ps = conn.prepareStatement(
            "SELECT nodeId, existsOnHub, existsOnSpoke, spokeInsertOrder FROM SyncState WHERE joinId=? AND syncId=?")) {
         ps.setInt(1, joinId);
         ps.setLong(2, syncId);
         try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
               return null;
            }
            long insertOrder = rs.getLong(4);
            Long insertOrderOrNull = rs.wasNull() ? null : insertOrder;
            return new StateRow(rs.getString(1), rs.getBoolean(2), rs.getBoolean(3), insertOrderOrNull);
         }
      }
   }

   /**
    * Inserts or updates the HubData row of the syncId; nothing is written without a hub nodeId.
    */
   private void writeHubData(long syncId, @Nullable String hubNodeId, long insertOrder, long creationStamp)
         throws SQLException {
      if (hubNodeId == null) {
         return;
      }
      Long storedInsertOrder = null;
      Long storedCreationStamp = null;
      boolean exists = false;
      // The row is found by syncId alone; its tableId is not checked.
      try (PreparedStatement ps = conn.prepareStatement("SELECT insertOrder, creationstamp FROM HubData WHERE syncId=?")) {
         ps.setLong(1, syncId);
         try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
               exists = true;
               long value = rs.getLong(1);
               storedInsertOrder = rs.wasNull() ? null : value;
               // creationstamp is read without a NULL check, so a NULL comes back as 0.
               storedCreationStamp = rs.getLong(2);
            }
         }
      }
      Long newInsertOrder = knownInsertOrder(insertOrder, storedInsertOrder);
      // Example: -1 with a stored 500 keeps 500; -1 with no row writes -1; any other value
      // replaces the stored one.
      long newCreationStamp = creationStamp != -1L || storedCreationStamp == null ? creationStamp : storedCreationStamp;
      if (exists) {
         try (PreparedStatement ps = conn.prepareStatement(
               "UPDATE HubData SET nodeId=?, creationstamp=?, insertOrder=? WHERE syncId=?")) {
            // The nodeId is rewritten too, so a syncId can move to a new hub nodeId.
            ps.setString(1, hubNodeId);
            ps.setLong(2, newCreationStamp);
            setNullableLong(ps, 3, newInsertOrder);
            ps.setLong(4, syncId);
            ps.executeUpdate();
         }
      } else {
         try (PreparedStatement ps = conn.prepareStatement(
               "INSERT INTO HubData(nodeId, syncId, creationstamp, insertOrder, tableId) VALUES(?, ?, ?, ?, ?)")) {
            ps.setString(1, hubNodeId);
            ps.setLong(2, syncId);
            ps.setLong(3, newCreationStamp);
            setNullableLong(ps, 4, newInsertOrder);
            ps.setInt(5, tableId);
            ps.executeUpdate();
         }
      }
   }

   /**
    * Logs a hub deletion in HubDeleteLog when the hub side stops existing; a hub record that exists again is taken
    * out of the log.
    */
   private void logHubDeletion(long syncId, @Nullable String hubNodeId, boolean existsOnHub, @Nullable StateRow before,
         long deletionStamp) throws SQLException {
      // Example: a row that existed on the hub and is now written with existsOnHub false gets a
      // log entry stamped with the modstamp; written again as existing, its entry is deleted.
      if (existsOnHub) {
         if (before != null && !before.existsOnHub()) {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM HubDeleteLog WHERE syncId=? AND tableId=?")) {
               ps.setLong(1, syncId);
               ps.setInt(2, tableId);
               ps.executeUpdate();
            }
         }
      } else if (hubNodeId != null && (before == null || before.existsOnHub())) {
         // A new row that is already deleted is logged too, a row that was already deleted is not
         // logged twice, and without a hub nodeId nothing is logged.
         try (PreparedStatement ps = conn.prepareStatement("INSERT INTO HubDeleteLog(nodeId, syncId, deletionStamp, "
               + "joinIdDeletedIn, tableId) VALUES(?, ?, ?, ?, ?)")) {
            ps.setString(1, hubNodeId);
            ps.setLong(2, syncId);
            ps.setLong(3, deletionStamp);
            ps.setInt(4, joinId);
            ps.setInt(5, tableId);
            ps.executeUpdate();
         }
      }
   }

   private void adjustCachedSizes(@Nullable StateRow before, boolean existsOnHub, boolean existsOnSpoke) {
      adjustCachedSize(true, before != null && before.existsOnHub(), existsOnHub);
      adjustCachedSize(false, before != null && before.existsOnSpoke(), existsOnSpoke);
   }

   private void adjustCachedSize(boolean hub, boolean existedBefore, boolean existsNow) {
      // Only a change of the flag moves the count, so writing the same existence twice leaves it
      // alone.
      if (existedBefore == existsNow) {
         return;
      }
      String key = sizeKey(hub);
      synchronized (recordCounts) {
         Long cached = recordCounts.get(key);
         // A count that is not cached stays uncached, and the next getSize counts it from the
         // table.
         if (cached != null) {
            recordCounts.put(key, cached + (existsNow ? 1 : -1));
         }
      }
   }

   private String sizeKey(boolean hub) {
      // Example: joinId 5 of the store sync in /data gives /data/sync~5~hub, so joins of stores at
      // different paths never share a count.
      return new File(dataDir, dbName).getAbsolutePath() + '~' + joinId + (hub ? "~hub" : "~spoke");
   }

   /**
    * @return insertOrder if it is known (not negative), else the stored one
    */
   @Nullable
   private static Long knownInsertOrder(long insertOrder, @Nullable Long stored) {
      // Example: (-1, 12) gives 12, (-1, null) gives null and (0, 12) gives 0.
      return insertOrder < 0 ? stored : Long.valueOf(insertOrder);
   }

   private static void setNullableLong(PreparedStatement ps, int index, @Nullable Long value) throws SQLException {
      if (value == null) {
         // setLong cannot take null, so a null value is bound as an SQL NULL of type BIGINT.
         ps.setNull(index, Types.BIGINT);
      } else {
         ps.setLong(index, value);
      }
   }
}
