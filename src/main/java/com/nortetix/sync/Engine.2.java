package com.nortetix.sync;

import com.nortetix.core.AppSettings;
import com.nortetix.data.MultiMap;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.MyThreadFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class Engine {

	private static final Lock presyncLock = new ReentrantLock();

	private static final Logger log = Logger.getLogger(Engine.class.getName());

	private final HsqlJoinStore syncJoinStore;

	/**
	 * Contains configuration data for the sync.
	 */
	private final NodeConfiguration mainConfiguration;

	private final List<Exception> fatalWriteExceptions = new LinkedList<>();

	private final Map<Node, AccessibleCount> allAccessibleCounts;

	@Nullable
	private final String syncStartId;

	private final Logger auditLogger;

	private volatile boolean lowMem = false;

	private DebugTimer syncTimer;
	private long startTime;

	private SyncRun currentSync;

	Map<Integer, HsqlSyncJoin> hubPresyncJoins = null;

	private ExecutorService readWorker;
	private ExecutorService writeWorker;
	private ExecutorService deletionScanTasks;

	private String syncDescription = "";

	private OperationsSummary operationSummary = null;

	private final Object prog_Lock = new Object();
	private Long prog_WriteStartTimestamp = null;

	private volatile boolean syncFinished = false;

	/**
	 * Prepares joins that are in initial sync, then repeats SyncRuns until no further run is
	 * requested. Saves the join store and stops the worker pools on exit.
	 */
	public void doSync(DebugTimer dt) throws AbortException, InitialSyncModeUnspecifiedException, DatabaseException {

		syncTimer = dt;
		startTime = System.currentTimeMillis();
		log.info("Engine.doSync() on thread " + Thread.currentThread().getName());

		try {
			memoryCheck("Sync entry point", Level.INFO);
			syncJoinStore.preSyncValidate();
			// The Engine can run doSync more than once, so errors and counts from a previous sync
			// are cleared first.
			fatalWriteExceptions.clear();
			allAccessibleCounts.clear();
			this.readWorker = Executors.newCachedThreadPool(new MyThreadFactory("Read tasks (" + syncDescription + ")", true));
			this.writeWorker = Executors.newCachedThreadPool(new MyThreadFactory("Write tasks (" + syncDescription + ")", true));
			this.deletionScanTasks = Executors.newCachedThreadPool(new MyThreadFactory("Scan database for deletions (" + syncDescription + ")"));

			syncTimer.markTime("Save syncJoinStore prior to sync");
			// The store is saved before any join is changed.
			syncJoinStore.save(true);

			syncTimer.markTime("Creating writeExecutor");

			syncTimer.markTime("Establish node group dependencies");

			List<NodeGroup> nodeGroupsInSyncOrder = mainConfiguration.getNodeGroupsInSyncOrder();

			// verify that an initial sync mode is set on appropriate joins
			syncTimer.markTime("Checking to see if initial sync mode " + mainConfiguration.getInitialSyncMode() + " is valid");
			throwInitialSyncExceptionIfNeeded(mainConfiguration);

			try {
				syncTimer.markTime("Check initial sync status");

				final MultiMap<NodeReference, Operation> initialSyncOperations = new MultiMap<>();

				boolean didObtainPresyncLock = false;

				try {
					// prepare each syncstate
					for (NodeGroup eachGroup : nodeGroupsInSyncOrder) {
						for (HsqlSyncJoin syncJoin : mainConfiguration.getJoinsForGroup(eachGroup)) {
							final Database spokeDatabase = syncJoin.getSpokeNodeRef().getNode().getDatabase();
							syncJoin.setDbDownloadDate(spokeDatabase.getDbDownloadDate());

							if (syncJoin.isInitialSync()) {
								log.info("== Initial sync for " + syncJoin + " ==");

								if (! didObtainPresyncLock) {
									// The lock is static, so only one Engine in the JVM sets up
									// initial sync at a time. tryLock is tried first so the
									// warning is logged only when another engine holds it;
									// lockInterruptibly lets a cancel abort the wait.
									if (! presyncLock.tryLock()) {
										log.warning("presyncLock is in use; waiting until it becomes available...");
										try {
											presyncLock.lockInterruptibly();
											log.info("presyncLock obtained; proceeding");
										} catch (InterruptedException e) {
											throw new AbortException("Sync was canceled while waiting to obtain presyncLock", true, e);
										}
									}
								}
								// Set only after the lock is held, so if the wait is interrupted
								// the finally block does not unlock a lock it never took. The lock
								// is taken at most once per doSync, however many joins are in
								// initial sync.
								didObtainPresyncLock = true;

								tickleDatabaseConnections();

								boolean isSpokeEmpty = syncJoin.getSpokeNodeRef().isEmpty();

								if (isSpokeEmpty) {
									log.info("Spoke is empty; don't set up initial sync data for " + syncJoin);
									// An empty spoke needs no initial sync data; -1 marks the join
									// as having no download date.
									syncJoin.setDbDownloadDate(- 1L);
								} else {
									if (operationSummary != null) {
										operationSummary.setInitialSync(true);
									}

									final Node hubNode = syncJoin.getHubNodeRef().getNode();
									Node targetNode = syncJoin.getSpokeNodeRef().getNode();
									InitialSyncMode initialSyncMode = (syncJoin.getInitialSyncMode() == InitialSyncMode.mergeRecords) ?
										InitialSyncMode.rebuildSyncData :
											syncJoin.getInitialSyncMode();

									if (initialSyncMode == InitialSyncMode.spokeIsDuplicate) {
										this.doHubPresyncIfNeeded();
										logAndMarkTime(Level.INFO, "== Copying spoke SyncJoins from hub for group " + eachGroup.getHubTableName() + " ==");
										setCurrentStatus("status.settingUpSyncDatabaseFor", new Object[] {targetNode}, true);

										long creationThreshold;
										// Both thresholds equal the download date moved back by
										// the hub offset; e.g. a download at T on a hub that is
										// not time-zone aware gives T - 86,400,000 ms.
										long modstampThreshold = creationThreshold = syncJoin.getDbDownloadDate() + getDbDownloadThresholdOffset(hubNode.getDatabase());
										memoryCheck("Copying state from hub for duplicate spoke", Level.INFO);
										// doHubPresyncIfNeeded runs before this read;
										// hubPresyncJoins starts out null.
										syncJoin.copyStateFromHub(hubPresyncJoins.get(eachGroup.getTableId()), creationThreshold);

										// Operations queued here in initialSyncOperations are
										// written at the start of the first SyncRun.
										Engine.this.adjustSyncJoinForRecentChanges(syncJoin, modstampThreshold, creationThreshold, initialSyncOperations, initialSyncMode);

										long startingTimestamp = creationThreshold;
										// Later syncs look for changes from this threshold onward.
										syncJoin.setLastSyncTimestamp(startingTimestamp, null, null, true);

									} else if (initialSyncMode == InitialSyncMode.rebuildSyncData) {
										// developer-managed sync
										final boolean isDeveloperManaged = hubNode.isUUID();
										final boolean supportsAlternateId = hubNode instanceof NodeAlternateId && ((NodeAlternateId) hubNode).supportsAlternateId();

										if (!isDeveloperManaged && !supportsAlternateId) {
											// this method is not supported for other types of identifiers
											throw new AbortException("Rebuilding sync data is currently only supported with developer-managed keys.", false);
										}
										log.warning("Rebuilding sync data for developer-managed / alternateId nodes in group " + eachGroup);
										// if we're erasing the spoke, we don't bother
										// copying data
										long creationThreshold, modstampThreshold;
										if (syncJoin.getInitialSyncMode() == InitialSyncMode.eraseSpoke || syncJoin.getInitialSyncMode() == InitialSyncMode.matchById
										    || (syncJoin.getInitialSyncMode() == InitialSyncMode.rebuildSyncData
										        && ! "sinceLastSuccess".equalsIgnoreCase(AppSettings.getSharedInstance().getProperty("rebuildScanningCutoff")))) {
											// A value of -1 means no cutoff: nothing is copied
											// from the hub (see the check below) and every record
											// is scanned.
											creationThreshold = modstampThreshold = - 1L;

										} else {
											if (spokeDatabase.getLastSyncSuccess() == null && syncJoin.getInitialSyncMode() == InitialSyncMode.spokeIsDuplicate) {
												creationThreshold = modstampThreshold = syncJoin.getDbDownloadDate();
												log.info("lastSyncSuccess was empty; will use dbDownloadDate of " + new Date(creationThreshold));
											} else if (spokeDatabase.getLastSyncSuccess() == null) {
												modstampThreshold = creationThreshold = - 1L;
												log.info("Spoke database does not report last sync success; will scan all records");
											} else {
												long creationOffset = getDbDownloadThresholdOffset(hubNode.getDatabase());
												// use the larger of the hub and spoke offsets
												final long modificationOffset = Math.min(creationOffset, getDbDownloadThresholdOffset(spokeDatabase));

												modstampThreshold = spokeDatabase.getLastSyncSuccess() + modificationOffset;
												creationThreshold = spokeDatabase.getLastSyncSuccess() + creationOffset;
												log.info("lastSyncSuccess was " + new Date(spokeDatabase.getLastSyncSuccess()) +
													"; will use that instead of dbDownloadDate (" + new Date(syncJoin.getDbDownloadDate()) + "). modstampThreshold: " + new Date(modstampThreshold)
													+ "; creationThreshold: " + new Date(creationThreshold));
											}
										}
										this.doHubPresyncIfNeeded();
										// Hub state is copied only when a cutoff exists; with both
										// thresholds at -1 the join is rebuilt from a full scan.
										if (creationThreshold != - 1L || modstampThreshold != - 1L) {
											logAndMarkTime(Level.INFO, "== Copying spoke SyncJoins from hub for group " + eachGroup.getHubTableName() + " ==");
											setCurrentStatus("status.settingUpSyncDatabaseFor", new Object[] {targetNode}, true);
											memoryCheck("Copying state from hub to rebuild sync data", Level.INFO);
											syncJoin.copyStateFromHub(hubPresyncJoins.get(eachGroup.getTableId()), creationThreshold);
										}
										Engine.this.adjustSyncJoinForRecentChanges(syncJoin, modstampThreshold, creationThreshold, initialSyncOperations, initialSyncMode);

										syncJoin.setLastSyncTimestamp(creationThreshold, null, null, true);

									} else if (initialSyncMode == InitialSyncMode.dataCollector) {
										this.doHubPresyncIfNeeded();
										Engine.this.adjustSyncJoinForRecentChanges(syncJoin, - 1L, - 1L, initialSyncOperations, initialSyncMode);
										syncJoin.setLastSyncTimestamp(- 1L, null, null, true);

									} else {
										final boolean isDeveloperManaged = hubNode.isUUID();
										if (initialSyncMode == InitialSyncMode.matchById || (initialSyncMode == InitialSyncMode.mergeRecords && (isDeveloperManaged))) {
											this.doHubPresyncIfNeeded();
											Engine.this.adjustSyncJoinForRecentChanges(syncJoin, - 1L, - 1L, initialSyncOperations, initialSyncMode);

										} else if (initialSyncMode == InitialSyncMode.mergeRecords) {
											throw new AbstractMethodError("mergeRecords initial sync mode is no longer supported. Use rebuildSyncData instead.");
										}
									}

									if (initialSyncMode == InitialSyncMode.eraseSpoke) {
										// Erasing is done only while the sync join is still empty;
										// the log message below explains why a non-empty join is
										// left alone.
										boolean spokeSyncJoinIsEmpty = syncJoin.getSize(false) == 0L;

										if (spokeSyncJoinIsEmpty) {
											try {
												log.info("Deleting all records from the spoke on initial sync, initialSyncMode = eraseSpoke");
												setCurrentStatus("status.deletingOldRecords", new Object[] {targetNode}, true);
												auditLogger.warning("Will delete all records from " + targetNode);
												syncJoin.getSpokeNodeRef().deleteAll();

												if (mainConfiguration.isRecoveryNeededForAnyDatabase()) {
													log.info("Disabling recovery mode. Since we're deleting spoke, recovery mode is irrelevant");
													// Recovery data refers to records that were just
													// deleted, so it is dropped.
													mainConfiguration.clearRecoveryDatabases();
												}

												// The initial flag is cleared only after deleteAll
												// succeeds; if the node does not support it, the
												// join stays in initial sync and records are added.
												syncJoin.setInitialSync(false);
											} catch (UnsupportedOperationException e) {
												log.log(Level.WARNING, syncJoin.getSpokeNodeRef() + " does not support the deleteAll() method - we will add new records to it, which might cause duplication.");
											}
										} else {
											log.info("This is an initial sync on a spoke device where the initialSyncMode is eraseSpoke, but the sync join contains records, so we'll assume that it has been partially synced and continue. Otherwise, deleting the records in the spoke but leaving them in the SyncJoin would later lead to deletions on the hub.");
										}
									}
								}
							} // if joins are in initial mode
						} // join loop
					} // nodeGroup loop
				} finally {
					// Released once all joins are prepared, before any SyncRun starts, so other
					// engines are blocked only during setup.
					if (didObtainPresyncLock) {
						presyncLock.unlock();
					}
				}

				// update with current status *after* initial sync has
				// been determined
				if (operationSummary != null) {
					operationSummary.setRecoveryMode(mainConfiguration.isRecoveryNeededForAnyDatabase());
				}

				boolean keepSyncing = false;

				do {
					if(keepSyncing){
						log.info("Starting another sync run after the first one; this is usually caused by a long sync or by the customization script modifying a record that needs to be re-synced immediately.");
					}

					logAndMarkTime(Level.FINE, "Starting new SyncRun");
					currentSync = new SyncRun(mainConfiguration);

					// Run the operations queued up during initial sync setup before the sync run itself
					if (! initialSyncOperations.isEmpty()) {
						log.info("== Running initialSyncOperations queued up during adjustSyncJoinForRecentChanges ==");
						int opCount = initialSyncOperations.values().stream().mapToInt(Collection::size).sum();
						// The initial capacity of four futures per operation only sizes the list;
						// it grows if more futures are added.
						Collection<Future<?>> resultFutures = new ArrayList<>(opCount * 4);
						currentSync.writeOperations(initialSyncOperations, resultFutures, false, true, OperationType.values());
						// The initial operations are run by themselves, so second-pass work they
						// leave behind is discarded rather than carried into the sync run.
						currentSync.secondPassOperations.clear();

						waitForSyncJoinOperations(resultFutures);
						logAndMarkTime(Level.CONFIG, "Finished initialSyncOperations");

						// Cleared so the queued operations run only once, on the first pass of the
						// loop.
						initialSyncOperations.clear();
					}

					if (keepSyncing){
						// Repeat runs read headers only.
						currentSync.setHeadersOnly(true);
					}

					setCurrentStatus("status.startingSyncEngine", null, true);

					try {
						currentSync.doSync();
						keepSyncing = currentSync.isAdditionalSyncNeeded();

						if (keepSyncing) {
							// unflag recovery databases before the next sync run
							mainConfiguration.clearRecoveryDatabases();

							log.fine("doSync returned true; will run again.");
							if (mainConfiguration.getHubDatabase() != null) {
								// Caches are dropped so the next run sees the records changed
								// during this one.
								mainConfiguration.getHubDatabase().invalidateCaches();
							}
							for (Database database : mainConfiguration.getSpokeDatabases()) {
								database.invalidateCaches();
							}
						}

					} catch (OutOfMemoryError e) {
						System.gc();
						System.gc();

						if (! lowMem) {
						}
						log.log(Level.SEVERE, "Ran out of memory even after setting lowMem(true). Re-throwing exception!", e);
						// The error is always rethrown after the collection attempts; the loop
						// does not retry.
						throw e;
					}
				} while (keepSyncing);
			} finally {
				// Runs on success or failure, so timings are logged, the store is saved and the
				// workers are stopped even when a run throws.
				StringBuilder sb = new StringBuilder();
				String delimiter = "";
				int hubNodeTime = 0, spokeNodeTime = 0;

				// collect node timings, slowest joins first, split into hub and spoke totals
				{
					List<HsqlSyncJoin> allActiveJoins = new ArrayList<>(syncJoinStore.getAllActiveJoins());
					// Sorts joins by the total of their nodes' timers, largest first.
					allActiveJoins.sort(Comparator.comparingInt((final HsqlSyncJoin syncJoin1) -> syncJoin1.getNodes().stream().mapToInt(NodeReference::getTimerTotal).sum()).reversed());
					for (final HsqlSyncJoin syncJoin : allActiveJoins) {
						for (final NodeReference nodeReference : syncJoin.getNodes()) {
							if (operationSummary != null) {
								operationSummary.addNode(nodeReference);
							}
							final String s = nodeReference.getTimers();
							int timeForNode = nodeReference.getTimerTotal();
							if (nodeReference.isHub()) {
								hubNodeTime += timeForNode;
							} else {
								spokeNodeTime += timeForNode;
							}
							if (! StringUtils.isEmpty(s)) {
								sb.append(delimiter).append(s);
								delimiter = StringUtils.CR;
							}
						}
					}
				}
				long engineDuration = System.currentTimeMillis() - startTime;
				log.info("== Sync node speeds for syncStartId " + syncStartId + " ==" + StringUtils.CR + sb + StringUtils.CR + "Total time for nodes: " + (hubNodeTime + spokeNodeTime) + StringUtils.CR
				 + "Total time for engine: " + engineDuration + StringUtils.CR);
				logAndMarkTime(Level.INFO, "Saving SyncJoinStore");
				boolean clearActiveJoins = true;
				syncJoinStore.save(clearActiveJoins);

				synchronized (prog_Lock) {
					// Cleared under prog_Lock so progress readers do not see a write start time
					// left over from this sync.
					prog_WriteStartTimestamp = null;
				}
				// shutdown stops new tasks but does not wait for running ones.
				readWorker.shutdown();
				writeWorker.shutdown();
				deletionScanTasks.shutdown();
			}
		} finally {
			// Set even when the sync throws; volatile so other threads see it without locking.
			syncFinished = true;
			log.info("Finished Engine.doSync() on thread " + Thread.currentThread().getName());
		}
	} // doSync()

	static long getDbDownloadThresholdOffset(Database database) {
		// Offsets are negative so that adding them moves a timestamp back in time: 10 minutes
		// (-600,000 ms) for a time-zone-aware database, otherwise a full day (-86,400,000 ms) to
		// absorb time-zone skew.
		return - (database.isTimeZoneAware() ? 60L * 10L * 1000L : 86400L * 1000L);
	}
}
