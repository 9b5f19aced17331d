/*
 * Sorts sync conflicts by the conflict strategy of their hub table, hands the hub-wins and
 * newest-wins groups to the library resolvers, and routes the rest to a person through
 * TransientClientData and the conflict page. In resolveConflicts, control runs through a fixed
 * order: classify, resolve automatically, apply earlier choices, store what is left, alert an
 * administrator if needed, prompt or abort, apply the new choices, then abort or clear. The
 * subclass supplies the storage, the id and the prompt. The static isSortofEquals helpers form a
 * separate loose value comparison that shares no state with the rest.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Conflict;
import com.nortetix.sync.ConflictElement;
import com.nortetix.sync.ConflictResolver;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.HubWinsConflictResolver;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.NodeReference;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves conflicts by the strategy of each table: the hub wins, the newest change wins, or a person picks the
 * winners on the conflict page of {@link SyncServletV6}. Conflicts for a person are kept in {@link TransientClientData}
 * under {@link #getDatabaseId()}; choices made on the page before a sync are used by it. A subclass knows where the
 * person is: it may ask them right away ({@link #promptUserForAutoResolve}), or else the sync stops until the choices
 * are made.
 */
public abstract class RemoteConflictResolver implements ConflictResolver {
    private static final Logger log = Logger.getLogger(RemoteConflictResolver.class.getName());

    /**
     * Supplies each table's strategy, plus the id and name used in the page address and in
     * messages.
     */
    private final MirrorConfig config;

    /**
     * @param syncServer the server whose configuration this is
     */
    protected RemoteConflictResolver(@NotNull MirrorConfig config, SyncServer syncServer) {
        this.config = config;
    }

    public MirrorConfig getConfig() {
        return config;
    }

    /**
     * Keeps the conflicts a person must resolve, so the conflict page can show them.
     */
    public abstract TransientClientData setConflicts(NodeConfiguration whichNodes, List<Conflict> allManualConflicts);

    /**
     * @return the URL of the sync servlet, which shows the conflict page
     */
    protected abstract String getSyncUrl();

    /**
     * @return the id the conflicts are kept under
     */
    protected abstract String getDatabaseId();

    /**
     * Shows the person the conflict page and waits until they are done.
     *
     * @return true if they chose to let the newest changes win instead
     * @throws UnsupportedOperationException if nobody can be asked now
     */
    public abstract boolean promptUserForAutoResolve(NodeConfiguration whichNodes, List<Conflict> conflicts) throws AbortException;

    /**
     * @return the address of the conflict page for the conflicts of this resolver
     */
    protected String getConflictPageUrl() {
        // Only the database id is URL-encoded; the configuration id is appended in its plain
        // string form.
        return getSyncUrl() + "?action=conflicts&configurationId=" + config.getId() + "&databaseId=" + URLEncoder.encode(getDatabaseId(), StandardCharsets.UTF_8);
    }

    @Override
    public void resolveConflicts(NodeConfiguration whichNodes, List<Conflict> conflicts, Set<String> initialSyncNodeNames) throws AbortException {
        // Each conflict lands in exactly one of these three lists.
        List<Conflict> hubWins = new ArrayList<>();
        List<Conflict> newestWins = new ArrayList<>();
        List<Conflict> manual = new ArrayList<>();
        // Set to true if any conflict that goes to a person belongs to a table with the
        // EmailAdministrator strategy.
        boolean adminNeeded = false;
        for (Conflict conflict : conflicts) {
            String tableName = hubTableNameFor(conflict);
            TableConfig table = tableName == null ? null : config.getHubTableWithName(tableName);
            // A conflict whose hub table cannot be named or found falls back to newest-wins.
            ConflictStrategy strategy = table == null ? ConflictStrategy.LastModifiedWins : table.getConflictStrategy();
            // HubWins is tested first, so a hub-wins table on its first sync still goes to the hub
            // resolver.
            if (strategy == ConflictStrategy.HubWins) {
                hubWins.add(conflict);
            } else if (strategy == ConflictStrategy.LastModifiedWins || initialSyncNodeNames.contains(tableName)) {
                // Conflicts from the first sync of a table are not put to a person
                newestWins.add(conflict);
            } else {
                // Any strategy other than HubWins and LastModifiedWins needs a person, not only
                // EmailAdministrator.
                manual.add(conflict);
                adminNeeded |= strategy == ConflictStrategy.EmailAdministrator;
            }
        }
        // Both automatic resolvers run before any manual step, so their results stand even if the
        // sync aborts later; they are also called with empty lists.
        new HubWinsConflictResolver().resolveConflicts(whichNodes, hubWins, initialSyncNodeNames);
        new DefaultConflictResolver().resolveConflicts(whichNodes, newestWins, initialSyncNodeNames);
        if (manual.isEmpty()) {
            return;
        }
        String databaseId = getDatabaseId();
        List<Conflict> unresolved = manual;
        // Holds any choices made on the conflict page before this sync started.
        TransientClientData earlier = TransientClientData.clientWithId(databaseId);
        if (earlier != null && earlier.getManualResolutions() != null) {
            unresolved = earlier.resolveUsingExplicitResolutions(manual);
            // For example, if 5 conflicts need a person and 3 match earlier choices, this logs
            // "Resolved 3 of 5".
            log.info("Resolved " + (manual.size() - unresolved.size()) + " of " + manual.size() + " conflicts for " + databaseId + " with the choices made earlier");
        }
        if (unresolved.isEmpty()) {
            // Every manual conflict had an earlier answer, so nothing is left for the page.
            TransientClientData.clearConflicts(databaseId);
            return;
        }
        // The conflicts are stored before the admin alert and the prompt so the page can show
        // them; the returned data also carries the admin token.
        TransientClientData data = setConflicts(whichNodes, unresolved);
        String url = getConflictPageUrl();
        if (adminNeeded) {
            // A fresh random token is made on each call, and the logged link carries it.
            String adminToken = UUID.randomUUID().toString();
            data.setAdminToken(adminToken);
            Logger adminLog = SyncServer.createAdminLog(config);
            adminLog.warning("Conflicts in configuration '" + config.getName() + "' need an administrator to resolve them: " + url + "&adminToken=" + adminToken);
            SyncServer.flushAdminLog(adminLog, config);
        }
        boolean autoResolve;
        try {
            // A subclass either blocks until the person finishes or throws
            // UnsupportedOperationException, which turns into an abort that points to the page.
            autoResolve = promptUserForAutoResolve(whichNodes, unresolved);
        } catch (UnsupportedOperationException e) {
            throw new AbortException(unresolved.size() + " conflicts must be resolved at " + url + " before the sync can finish. Run the sync again once they are resolved.", false);
        }
        List<Conflict> remaining;
        // Even when the person picks newest-wins, conflicts from EmailAdministrator tables stay
        // for the administrator.
        if (autoResolve) {
            remaining = new ArrayList<>();
            List<Conflict> newest = new ArrayList<>();
            for (Conflict conflict : unresolved) {
                String tableName = hubTableNameFor(conflict);
                // A conflict with no hub table name goes to newest-wins.
                if (tableName != null && config.getHubTableWithName(tableName).getConflictStrategy() == ConflictStrategy.EmailAdministrator) {
                    remaining.add(conflict);
                } else {
                    newest.add(conflict);
                }
            }
            new DefaultConflictResolver().resolveConflicts(whichNodes, newest, initialSyncNodeNames);
        } else {
            // The data is read again because choices made on the page during the prompt are stored
            // there; if nothing is stored, every conflict remains.
            TransientClientData current = TransientClientData.clientWithId(databaseId);
            remaining = current == null ? unresolved : current.resolveUsingExplicitResolutions(unresolved);
        }
        if (!remaining.isEmpty()) {
            // The stored list is replaced, so the page shows only the conflicts still open.
            setConflicts(whichNodes, remaining);
            throw new AbortException(remaining.size() + " conflicts were not resolved. They can be resolved at " + url
                + (adminNeeded ? " by an administrator" : "") + "; then run the sync again.", false);
        }
        // Everything is resolved, so the stored conflicts for this database are dropped.
        TransientClientData.clearConflicts(databaseId);
    }

    /**
     * @return the name of the hub table of the conflict, from its hub-side event; null if it has none
     */
    @Nullable
    private static String hubTableNameFor(Conflict conflict) {
        // First pass: the first source node of each element's sync event; the identifier of a hub
        // node's group serves as the table name.
        for (ConflictElement element : conflict.getConflictingElements()) {
            NodeReference nodeReference = element.getSyncEvent().getSourceNodes().get(0);
            if (nodeReference.isHub()) {
                return nodeReference.getNodeGroup().getIdentifier();
            }
        }
        // Fallback when no element's event came from the hub.
        for (NodeReference nodeReference : conflict.getNodes()) {
            if (nodeReference.isHub()) {
                return nodeReference.getNodeGroup().getIdentifier();
            }
        }
        return null;
    }

    /**
     * Compares two values loosely, as they may come from different databases: null equals empty text, numbers
     * equal when their values do (also as text), dates when their times do, booleans equal 1 and 0, and text
     * ignores the kind of line endings and surrounding white space.
     */
    public static boolean isSortofEquals(@Nullable Object a, @Nullable Object b) {
        // Covers the same reference and two nulls.
        if (a == b) {
            return true;
        }
        // A null and whitespace-only text are equal, for example null and "  "; a null and "x" are
        // not.
        if (isBlank(a) || isBlank(b)) {
            return isBlank(a) && isBlank(b);
        }
        BigDecimal numberA = asNumber(a);
        BigDecimal numberB = asNumber(b);
        // Values are compared as numbers only when one side really is a Number or a Boolean:
        // Boolean true equals Integer 1, and BigDecimal 1.0 equals "1", but the strings "1.0" and
        // "1" go on to the text comparison and differ.
        if (numberA != null && numberB != null && (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean)) {
            return numberA.compareTo(numberB) == 0;
        }
        // Dates match when they hold the same millisecond.
        if (a instanceof Date dateA && b instanceof Date dateB) {
            return dateA.getTime() == dateB.getTime();
        }
        if (a.equals(b)) {
            return true;
        }
        // Last resort: "a\r\nb " and "a\nb" both become "a\nb" and are equal.
        return normalized(a.toString()).equals(normalized(b.toString()));
    }

    private static boolean isBlank(@Nullable Object o) {
        return o == null || (o instanceof CharSequence s && s.toString().trim().isEmpty());
    }

    @Nullable
    private static BigDecimal asNumber(Object o) {
        if (o instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            // Trimming lets " 42 " parse; any text that is not a number gives null.
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String normalized(String s) {
        // "\r\n" is replaced first so it becomes one "\n"; replacing the lone '\r' first would
        // give two.
        return s.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    @Override
    public String toString() {
        // Calls the subclass's getDatabaseId, so it reports the id the conflicts are kept under.
        return getClass().getSimpleName() + "{configuration " + config.getName() + ", database " + getDatabaseId() + "}";
    }
}
