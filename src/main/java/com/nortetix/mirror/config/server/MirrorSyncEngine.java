/*
 * Extends the generic sync engine with bookkeeping around each sync. doSync puts databases flagged
 * by an earlier unfinished sync into recovery, runs the inherited sync, then clears or sets the
 * recovery flags and waits for the audit log to catch up. During the sync, didExecuteChanges adds
 * each batch of write results to the operations summary. When an audit log exists, it also queues
 * the successful writes as one task. The hub foreign key columns gathered in the constructor let
 * those tasks track hub records with blank foreign keys, which hubCorrectionsFrom and
 * hubCorrectionDone then offer and settle per join.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Database;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.Engine;
import com.nortetix.sync.InitialSyncModeUnspecifiedException;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.NodeReference;
import com.nortetix.sync.Operation;
import com.nortetix.sync.OperationType;
import com.nortetix.sync.OperationsSummary;
import com.nortetix.sync.SyncStoreException;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The engine the sync server runs a configuration's sync with. Besides syncing, it counts the writes in the sync's
 * {@link OperationsSummary}, records every write in the configuration's audit log (one batch per written node and
 * join), and flags the databases of a sync that did not finish for recovery, so that their next sync reads again
 * the changes the unfinished one may have left half written. The hub records whose foreign keys a spoke's sync left
 * unwritten are kept from the audit log ({@link HubCorrectionCandidates}) and offered for correction.
 */
class MirrorSyncEngine extends Engine {
    private static final Logger log = Logger.getLogger(MirrorSyncEngine.class.getName());

    private final SyncServer syncServer;
    private final OperationsSummary operationsSummary;
    @Nullable
    private final AuditLogService auditLog;
    /** The description of the batches this sync writes to the audit log. */
    private final String batchInfo;
    private final long startTime = System.currentTimeMillis();
    /** The client of the audit log batches of writes to the hub, whichever its table. */
    private final String hubClientId;
    /** The data columns of each hub table in sync order, by table name. */
    private final Map<String, List<ColumnInfo>> hubDataColumnsByTable = new HashMap<>();
    /** The foreign key columns of each hub table, by table name. */
    private final Map<String, List<String>> hubForeignKeyColumnsByTable = new HashMap<>();

    /**
     * @param auditLog the configuration's audit log, or null if audit logging is turned off
     */
    MirrorSyncEngine(NodeConfiguration nodeConfig, MirrorConfig config, SyncServer syncServer, OperationsSummary operationsSummary,
            @Nullable AuditLogService auditLog, String batchInfo) throws SyncStoreException {
        super(nodeConfig);
        this.syncServer = syncServer;
        this.operationsSummary = operationsSummary;
        this.auditLog = auditLog;
        this.batchInfo = batchInfo;
        // The hub's database name plus "_hub", lower-cased, so a hub named "Sales" yields
        // "sales_hub"; every hub write shares it regardless of table.
        hubClientId = (config.getHubDatabaseProperties().getName() + "_hub").toLowerCase();
        for (TableConfig table : config.getHubTables()) {
            hubDataColumnsByTable.put(table.getTableName(), config.getDataColumnsInSyncOrder(table));
            List<String> foreignKeyColumns = new ArrayList<>();
            for (ForeignKeyInfo foreignKey : table.getForeignKeys()) {
                // Null entries in a table's foreign key list are skipped, so the column list holds
                // only real from-columns, possibly none.
                if (foreignKey != null) {
                    foreignKeyColumns.add(foreignKey.getFromColumn());
                }
            }
            hubForeignKeyColumnsByTable.put(table.getTableName(), foreignKeyColumns);
        }
        setOperationSummary(operationsSummary);
    }

    /**
     * Syncs, first putting the databases flagged by an earlier sync into recovery. A sync that ends without a write
     * failure takes the flags off; one that fails after it may have written flags its databases.
     */
    @Override
    public void doSync() throws AbortException, InitialSyncModeUnspecifiedException, DatabaseException {
        NodeConfiguration nodeConfig = getNodeConfiguration();
        // The flags are kept by the sync server, so they carry over from one sync's engine to the
        // next.
        for (Database database : databases()) {
            if (syncServer.isFlaggedForRecovery(database)) {
                log.info(database.getDescription() + " did not finish its last sync; this sync runs in recovery mode for it");
                nodeConfig.addRecoveryDatabase(database);
            }
        }
        boolean succeeded = false;
        // Starts as true so that any exception other than the initial-sync-mode one leaves the
        // databases flagged, as do fatal write exceptions after a normal return.
        boolean mayHaveWritten = true;
        try {
            super.doSync();
            // A normal return still counts as a failure when fatal write exceptions were
            // collected; the databases are then flagged, though nothing is thrown.
            succeeded = getFatalWriteExceptions().isEmpty();
        } catch (InitialSyncModeUnspecifiedException e) {
            // thrown before anything is written
            mayHaveWritten = false;
            throw e;
        } finally {
            if (succeeded) {
                syncServer.clearRecoveryFlags(databases());
            } else if (mayHaveWritten) {
                databases().forEach(this::flagDatabaseForRecovery);
            }
            // Runs on every path, including a rethrown exception, so the audit log has written
            // this sync's changes before doSync returns or throws.
            finishAuditBatches();
        }
    }

    private List<Database> databases() {
        List<Database> result = new ArrayList<>();
        // Hub first, then the spokes; a fresh list is built on each call.
        result.add(getNodeConfiguration().getHubDatabase());
        result.addAll(getNodeConfiguration().getSpokeDatabases());
        return result;
    }

    @Override
    protected void flagDatabaseForRecovery(Database database) {
        log.warning("Flagging " + database.getDescription() + " for recovery; its next sync reads again the changes since its last successful sync");
        syncServer.flagForRecovery(database);
    }

    @Override
    protected void didExecuteChanges(List<WriteResult> writeResults) {
        // The summary receives every result, whether or not an audit log exists.
        operationsSummary.addWriteResults(writeResults);
        if (auditLog != null) {
            recordInAuditLog(writeResults);
        }
    }

    @Override
    protected Collection<HubCorrection> hubCorrectionsFrom(@NotNull NodeReference spoke) {
        HubCorrectionCandidates candidates = hubCorrectionCandidates();
        // Without candidates a spoke is offered no corrections; otherwise it is offered only those
        // recorded for its join.
        return candidates == null ? List.of() : candidates.forJoin(spoke.getSyncJoin().getJoinId());
    }

    @Override
    protected void hubCorrectionDone(@NotNull NodeReference spoke, @NotNull HubCorrection offered, @NotNull HubCorrectionOutcome outcome) {
        HubCorrectionCandidates candidates = hubCorrectionCandidates();
        if (candidates != null) {
            candidates.done(spoke.getSyncJoin().getJoinId(), offered, outcome);
        }
    }

    /**
     * @return the hub records whose foreign keys a spoke's sync left unwritten, as the audit log lists them; null
     * without an audit log, or while they are still read from it
     */
    @Nullable
    private HubCorrectionCandidates hubCorrectionCandidates() {
        // A new lookup is made on each call, keyed by the hub client and the hub foreign key
        // columns.
        return auditLog == null ? null : HubCorrectionCandidates.forAuditLog(auditLog, hubClientId, hubForeignKeyColumnsByTable);
    }

    @Override
    protected void didWarningOccur(Exception e, @Nullable WriteResult writeResult) {
        super.didWarningOccur(e, writeResult);
        // The base handling runs first; the summary then records the warning with the result it
        // belongs to, which may be null.
        operationsSummary.addWarning(e, writeResult);
    }

    /**
     * Queues the written values and deletions to the audit log, under the hub table of the group. The foreign key
     * values are resolved to sync ids here, while the joins are in use; the audit log, which writes later on its own
     * thread, finds them cached.
     */
    private void recordInAuditLog(List<WriteResult> writeResults) {
        // Falls back to the time this engine was created when the base engine has no sync start
        // timestamp yet.
        long syncStartTimestamp = getSyncStartTimestamp() == null ? startTime : getSyncStartTimestamp();
        NodeConfiguration nodeConfig = getNodeConfiguration();
        List<AuditLogService.Worker<Void>> writes = new ArrayList<>(writeResults.size());
        for (WriteResult result : writeResults) {
            Operation operation = result.getOperation();
            // Only successful writes are recorded; failed records and non-write operations are
            // skipped.
            if (result.getWriteRecordException() != null || !operation.isWrite()) {
                continue;
            }
            NodeReference target = operation.getTargetNode();
            String tableName = target.getNodeGroup().getIdentifier();
            int joinId = target.getSyncJoin().getJoinId();
            long syncId = operation.getSyncId();
            // All hub writes share one client, while each spoke node is its own client.
            String clientId = target.isHub() ? hubClientId : clientIdFor(target.getNode());
            if (operation instanceof DeleteOperation) {
                // The lambda runs later on the audit log's thread, so it captures only local
                // values; its parameter shadows the auditLog field.
                writes.add(auditLog -> {
                    auditLog.applyDelete(tableName, syncId, clientId, batchInfo, syncStartTimestamp, joinId);
                    return null;
                });
            } else if (operation instanceof WriteOperation write && write.getData() instanceof Object[] values) {
                for (Object value : values) {
                    if (value instanceof ForeignKeyValue foreignKey) {
                        try {
                            // Called for its side effect: the resolved sync id is cached on the
                            // value, so the audit log thread need not reach the joins. A lookup
                            // failure is logged at FINE, and the write is still recorded.
                            foreignKey.getSyncId(nodeConfig);
                        } catch (RuntimeException e) {
                            log.log(Level.FINE, "Could not find the sync id of " + foreignKey + " for the audit log", e);
                        }
                    }
                }
                boolean insertion = operation.getOperationType() == OperationType.insert;
                // Only writes to the hub update the hub records whose foreign keys are left to correct
                Set<String> blankForeignKeys = target.isHub() ? HubCorrectionCandidates.blankForeignKeys(values, hubDataColumnsByTable.get(tableName)) : null;
                writes.add(auditLog -> {
                    Map<String, String> recorded = auditLog.applyValues(tableName, syncId, values, null, clientId, batchInfo, insertion, syncStartTimestamp, joinId, null);
                    if (blankForeignKeys != null) {
                        // this.auditLog names the field, since auditLog inside the lambda is its
                        // parameter.
                        HubCorrectionCandidates.recordWrite(this.auditLog, clientId, tableName, joinId, syncId, recorded, blankForeignKeys);
                    }
                    return null;
                });
            }
        }
        if (!writes.isEmpty()) {
            try {
                // All writes of this call go into one queued task, which runs them in the order of
                // the write results.
                auditLog.queue(auditLog -> {
                    for (AuditLogService.Worker<Void> each : writes) {
                        each.call(auditLog);
                    }
                    return null;
                });
            } catch (IllegalStateException e) {
                // A closed audit log throws IllegalStateException; the sync goes on, and only the
                // number of lost writes is logged.
                log.log(Level.WARNING, "The audit log is closed; " + writes.size() + " writes of this sync are not recorded in it", e);
            }
        }
    }

    /**
     * The client of an audit log batch of writes to a spoke: the node that was written.
     */
    @NotNull
    private static String clientIdFor(Node node) {
        if (node instanceof MirrorNode<?, ?> mirrorNode) {
            return mirrorNode.getClientId();
        }
        // Other nodes are named by database identifier and node name, so database "db1" and node
        // "orders" give "db1_orders".
        return node.getDatabase().getDatabaseIdentifier() + "_" + node.getName();
    }

    /**
     * Waits until the audit log has written this sync's changes, and starts new batches for the next sync.
     */
    private void finishAuditBatches() {
        if (auditLog == null) {
            return;
        }
        try {
            // Queued behind this sync's writes, so waiting for it waits for them; clearing the
            // batch cache makes the next sync start new batches.
            Future<Void> done = auditLog.queue(auditLog -> {
                auditLog.clearBatchCache();
                return null;
            });
            done.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops waiting; the queued work is left to finish on
            // its own.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | RuntimeException e) {
            // Failures are logged rather than thrown, so inside doSync's finally block they cannot
            // replace the sync's own outcome or exception.
            log.log(Level.WARNING, "Could not finish the audit log batches of this sync", e);
        }
    }
}
