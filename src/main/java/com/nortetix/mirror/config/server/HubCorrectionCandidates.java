package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.sync.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The hub records whose foreign keys spokes' syncs left unwritten, grouped by sync join and sync ID,
 *  so that they can be offered to the engine for correction. */

public final class HubCorrectionCandidates {

    private static final Logger log = Logger.getLogger(HubCorrectionCandidates.class.getName());

    /* One worklist is kept per audit log, for one hub client ID at a time; readsQueued holds the hub
       client ID whose background read from an audit log is still pending. */

    private static final Map<AuditLogService, HubCorrectionCandidates> byAuditLog;
    /**
     * Weak keys drop an audit log's entries once it is no longer referenced. Each audit log keeps
     * one hub's worklist, so keeping another hub's replaces it.
     */
    private static final Map<AuditLogService, String> readsQueued;

    static {
        // Both maps are read and changed only while holding the byAuditLog lock.
        byAuditLog = new WeakHashMap<>();
        readsQueued = new WeakHashMap<>();
    }

    private final String hubClientId;
    /** The hub's tables' foreign key columns, mapped by table name. */
    private volatile Map<String, ? extends Collection<String>> foreignKeyColumnsByTable;
    /** The foreign key columns left unwritten in hub records, mapped by sync join ID and then by sync ID. */

    private final Map<Integer, Map<Long, Set<String>>> fieldsByJoin;

    HubCorrectionCandidates (@NotNull String hubClientId,
                             @NotNull Map<String, ? extends Collection<String>> foreignKeyColumnsByTable,
                             @NotNull Collection<AuditLog.UnresolvedForeignKey> unresolved) {
        // Concurrent maps and synchronized sets let the lists change without the byAuditLog lock.
        fieldsByJoin = new ConcurrentHashMap<>();
        this.hubClientId = hubClientId;
        this.foreignKeyColumnsByTable = foreignKeyColumnsByTable;
        for (AuditLog.UnresolvedForeignKey each : unresolved) { add(each.joinId(), each.syncId(), each.columnName()); }
    }

    /** Returns the worklist already kept for this audit log and hub, after updating its foreign key
    columns. Otherwise queues a background read of the worklist from the audit log (unless one is
    already queued for this hub) and returns {@code null}; if the read cannot be queued, an empty
    worklist is kept and returned. */

    @Nullable
    static HubCorrectionCandidates forAuditLog (@NotNull AuditLogService auditLog,
                                                @NotNull String hubClientId,
                                                @NotNull Map<String, ? extends Collection<String>> foreignKeyColumnsByTable) {
        // Lookup and marking the queued read happen under one lock, so concurrent callers queue at
        // most one read per hub.
        synchronized (byAuditLog) {
            HubCorrectionCandidates existing = existing(auditLog, hubClientId);
            if (existing != null) {
                // The field is volatile, so recordWrite on other threads sees the new columns.
                existing.foreignKeyColumnsByTable = foreignKeyColumnsByTable;
                return existing;
            }
            // A pending read for this hub returns null. A pending read for another hub is
            // superseded by this one's mark.
            if (hubClientId.equals(readsQueued.get(auditLog))) { return null; }
            readsQueued.put(auditLog, hubClientId);
        }
        // Queued outside the lock. The task takes the lock itself in keep.
        try {
            auditLog.queue(store -> {
                HubCorrectionCandidates retrieved = null;
                try {
                    List<AuditLog.UnresolvedForeignKey> unresolved = store
                        .unresolvedForeignKeysWrittenTo(hubClientId, foreignKeyColumnsByTable);
                    retrieved = new HubCorrectionCandidates(hubClientId, foreignKeyColumnsByTable, unresolved);
                    log.info("The audit log records " + unresolved.size()
                        + " foreign keys left unwritten in the hub (" + hubClientId
                        + ") by spokes' syncs, in " + retrieved.fieldsByJoin.size()
                        + " sync joins");
                } catch (Exception readFailure) {
                    log.log(Level.WARNING,
                        "Could not read the hub records with unwritten foreign keys from the audit log,"
                            + " so only those this server run leaves are corrected", readFailure);
                    retrieved = new HubCorrectionCandidates(hubClientId, foreignKeyColumnsByTable, List.of());
                    // The finally block still runs and keeps the empty worklist built above.
                    return null;
                } finally {
                    // A worklist is kept even when the read failed, so that the queued read is cleared
                    keep(auditLog, retrieved != null ? retrieved
                        : new HubCorrectionCandidates(hubClientId, foreignKeyColumnsByTable, List.of()));
                }
                return null;
            });
        } catch (RuntimeException e) {
            // Queuing failed, so an empty worklist is kept now. This clears the queued mark and
            // lets later calls find it.
            log.log(Level.WARNING, "Could not read the hub records with unwritten foreign keys from the audit"
                + " log, so only those this server run leaves are corrected", e);
            HubCorrectionCandidates retrieved = new HubCorrectionCandidates(hubClientId, foreignKeyColumnsByTable, List.of());
            keep(auditLog, retrieved);
            return retrieved;
        }
        log.info("Reading the hub records with unwritten foreign keys from the audit log in the background;"
            + " no hub record is corrected until it is done");
        return null;
    }

    private static void keep (@NotNull AuditLogService auditLog, @NotNull HubCorrectionCandidates retrieved) {
        synchronized (byAuditLog) {
            byAuditLog.put(auditLog, retrieved);
            // The mark is cleared only if it is for this hub. A read queued since for another hub
            // stays marked.
            if (retrieved.hubClientId.equals(readsQueued.get(auditLog))) { readsQueued.remove(auditLog); }
        }
    }

    @Nullable
    private static HubCorrectionCandidates existing (@NotNull AuditLogService auditLog, @NotNull String hubClientId) {
        synchronized (byAuditLog) {
            HubCorrectionCandidates existing = byAuditLog.get(auditLog);
            return existing != null && existing.hubClientId.equals(hubClientId) ? existing : null;
        }
    }

    /** Updates the worklist kept for this audit log and hub after a sync's write to a hub record: a
    foreign key column recorded as "-1" that was not blank in the sync's data is listed for correction,
    and one recorded with any other value is dropped from the list. */

    static void recordWrite (@NotNull AuditLogService auditLog,
                             @NotNull String clientId,
                             @NotNull String tableName,
                             int joinId,
                             long syncId,
                             @NotNull Map<String, String> recorded,
                             @NotNull Set<String> blankForeignKeys) {
        // Writes made while no worklist is kept, including during the background read, are not
        // recorded.
        HubCorrectionCandidates candidates = existing(auditLog, clientId);
        if (candidates == null) { return; }
        Collection<String> foreignKeys = candidates.foreignKeyColumnsByTable.get(tableName);
        if (foreignKeys == null) { return; }
        // A column absent from the recorded values leaves the list unchanged.
        for (String column : foreignKeys) {
            String value = recorded.get(column);
            // "-1" in a column that was blank in the sync's data is expected, so it is not listed.
            if ("-1".equals(value) && !blankForeignKeys.contains(column)) {
                // All joins are checked, so a column already listed under another join is not
                // added again.
                if (!candidates.isListed(syncId, column)) { candidates.add(joinId, syncId, column); }
            } else if (value != null) { candidates.remove(syncId, column); }
        }
    }

    /** The names of the columns whose values are foreign keys with a null or empty value; empty if the
    data or columns are missing or their sizes differ. */

    @NotNull
    static Set<String> blankForeignKeys (@Nullable Object[] input, @Nullable List<ColumnInfo> foreignKey) {
        // Column i names input value i, so mismatched sizes cannot be paired.
        if (input == null || foreignKey == null || foreignKey.size() != input.length) { return Set.of(); }
        Set<String> blankForeignKeys = new HashSet<>();
        for (int i = 0; i < input.length; i++) {
            if (!(input[i] instanceof ForeignKeyValue foreignKeyValue)) { continue; }
            if (foreignKeyValue.getValue() == null || "".equals(foreignKeyValue.getValue())) { blankForeignKeys.add(foreignKey.get(i).getName()); }
        }
        return blankForeignKeys;
    }

    private void add (int joinId, long syncId, @NotNull String column) {
        // compute is atomic per sync ID, so concurrent adds to one ID are not lost.
        fieldsByJoin.computeIfAbsent(joinId, k -> new ConcurrentHashMap<>()).compute(syncId, (id, fields) -> {
            // Fields are kept sorted. forJoin copies the set while holding its lock.
            Set<String> removable = fields == null ? Collections.synchronizedSet(new TreeSet<>()) : fields;
            removable.add(column);
            return removable;
        });
    }

    private boolean isListed (long syncId, @NotNull String column) {
        for (Map<Long, Set<String>> byId : fieldsByJoin.values()) {
            Set<String> listed = byId.get(syncId);
            if (listed != null && listed.contains(column)) { return true; }
        }
        return false;
    }

    /** Drops a column of a sync ID from every join's list, removing the sync ID once it has no columns left. */

    private void remove (long syncId, @NotNull String column) {
        for (Map<Long, Set<String>> byId : fieldsByJoin.values()) {
            // Returning null removes the sync ID from that join's map.
            byId.computeIfPresent(syncId, (id, fields) -> { fields.remove(column); return fields.isEmpty() ? null : fields; });
        }
    }

    /** The corrections currently listed for a sync join, one per sync ID. */

    @NotNull
    Collection<Engine.HubCorrection> forJoin (int joinId) {
        Map<Long, Set<String>> fieldsBySyncId = fieldsByJoin.get(joinId);
        if (fieldsBySyncId == null) { return List.of(); }
        List<Engine.HubCorrection> corrections = new ArrayList<>(fieldsBySyncId.size());
        fieldsBySyncId.forEach((syncId, fields) -> {
            // The copy is made under the set's lock, so concurrent add or remove cannot disturb
            // it. The offered fields are a snapshot.
            synchronized (fields) { corrections.add(new Engine.HubCorrection(syncId, Set.copyOf(fields))); }
        });
        return corrections;
    }

    /** Drops an offered correction's fields from its join's list, unless its outcome is NOT_YET. */

    void done (int joinId, @NotNull Engine.HubCorrection offered, @NotNull Engine.HubCorrectionOutcome outcome) {
        // NOT_YET keeps the fields listed, so forJoin offers them again.
        if (outcome == Engine.HubCorrectionOutcome.NOT_YET) { return; }
        Map<Long, Set<String>> fieldsBySyncId = fieldsByJoin.get(joinId);
        if (fieldsBySyncId != null) {
            fieldsBySyncId.computeIfPresent(offered.syncId(), (id, fields) -> {
                // Only the offered fields are removed. Ones listed after the snapshot remain.
                fields.removeAll(offered.fields());
                return fields.isEmpty() ? null : fields;
            });
        }
    }

}
