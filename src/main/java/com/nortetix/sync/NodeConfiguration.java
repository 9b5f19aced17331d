/*
 * Holds the node groups of one sync and answers questions about them: lookups by name or node, the
 * order in which groups are synced, the joins of each group, and which databases take part or need
 * recovery. Groups are added with addGroup and linked with addDependency; getNodeGroupsInSyncOrder
 * then places each group after the groups it refers to. Joins are not cached here, so each call to
 * getJoinsForGroup goes to the join store and passes this object along. The monitor of the group
 * list also guards parentGroups. Lookups run over copies of the list, and per-node settings use
 * identity-based collections, so two equal but distinct Node objects keep separate settings.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The databases, node groups and joins of one sync: which hub node is synced with which spoke nodes, how the groups
 * depend on each other through foreign keys, which way each node is synced, whose deletions are ignored, how
 * conflicts are resolved, how a spoke with records is matched on its first sync, and which databases need a recovery
 * sync. The joins themselves are kept in the sync store.
 */
public class NodeConfiguration {

	private static final Logger log = Logger.getLogger(NodeConfiguration.class.getName());

	@Nullable
	private final Database hubDatabase;
	@Nullable
	private final UUID configurationId;
	@NotNull
	private final HsqlJoinStore syncJoinStore;
	private final Logger adminLog;
	private final Logger auditLogger;

	/**
	 * Kept in the order the groups were added. Every read or write of this list or of parentGroups
	 * synchronizes on this list.
	 */
	private final List<NodeGroup> nodeGroups = new ArrayList<>();
	/**
	 * Key: a dependent group. Value: the groups it refers to through foreign keys, whose records it needs first.
	 */
	private final Map<NodeGroup, Set<NodeGroup>> parentGroups = new LinkedHashMap<>();
	/**
	 * Keyed by identity and guarded by its own monitor. A node with no entry reads as readWrite,
	 * and that default is never stored.
	 */
	private final Map<Node, SyncDirection> syncDirections = new IdentityHashMap<>();
	/**
	 * Identity-based set guarded by its own monitor, so only the very Node object that was
	 * registered has its deletions ignored.
	 */
	private final Set<Node> deletionIgnoredNodes = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Unlike the node collections, this set matches databases by equals. The synchronized wrapper
	 * guards each single call, so the recovery methods below take no lock of their own.
	 */
	private final Set<Database> recoveryDatabases = Collections.synchronizedSet(new HashSet<>());

	@NotNull
	private ConflictResolver conflictResolver = new DefaultConflictResolver();
	@Nullable
	private InitialSyncMode initialSyncMode;
	@Nullable
	private String syncStartId;

	/**
	 * @param hubDatabase the database of the hub nodes
	 * @param configurationId the configuration whose last sync times are kept in the store
	 * @param syncJoinStore the store that keeps the joins
	 * @param adminLog the log of the configuration shown to the administrator
	 * @param auditLogger receives every write made to the nodes
	 */
	public NodeConfiguration(@Nullable Database hubDatabase, @Nullable UUID configurationId,
			@NotNull HsqlJoinStore syncJoinStore, Logger adminLog, Logger auditLogger) {
		this.hubDatabase = hubDatabase;
		this.configurationId = configurationId;
		this.syncJoinStore = syncJoinStore;
		this.adminLog = adminLog;
		this.auditLogger = auditLogger;
	}

	// ************************************************************************
	// ** Groups and joins
	// ************************************************************************

	/**
	 * Adds a group of a hub node and its spoke nodes. Its table id in the store is that of the hub node, so groups of
	 * the same hub node share their hub records.
	 *
	 * @param identifier the group's name, usually the hub table name
	 */
	public NodeGroup addGroup(@Nullable String identifier, @NotNull Node hubNode, @NotNull Node... spokeNodes) {
		// The table id is fetched from the store before the lock is taken, so the store is not
		// called while nodeGroups is held.
		int tableId = syncJoinStore.getTableIdFor(HsqlJoinStore.identifierFor(hubNode));
		// The spokes are copied into a new ArrayList, so later writes to the caller's array do not
		// reach the group.
		NodeGroup result = new NodeGroup(identifier, this, hubNode, new ArrayList<>(Arrays.asList(spokeNodes)), tableId);
		synchronized (nodeGroups) {
			// No duplicate check is made here; validate is what reports a node that is in two
			// groups.
			nodeGroups.add(result);
		}
		return result;
	}

	/**
	 * Records that the records of dependent refer to those of parent, so parent is synced first.
	 */
	public void addDependency(@NotNull NodeGroup dependent, @NotNull NodeGroup parent) {
		synchronized (nodeGroups) {
			// The LinkedHashSet keeps parents in the order they were added, which sets the order
			// used by getNodeGroupsInSyncOrder and getDirectParentJoins. Adding the same pair
			// twice changes nothing.
			parentGroups.computeIfAbsent(dependent, k -> new LinkedHashSet<>()).add(parent);
		}
	}

	/**
	 * @return the groups in the order they were added
	 */
	public List<NodeGroup> getNodeGroups() {
		synchronized (nodeGroups) {
			// Callers get a copy, so they can iterate without the lock while other threads add
			// groups.
			return new ArrayList<>(nodeGroups);
		}
	}

	/**
	 * @return the groups with every group after the groups it depends on; groups that depend on each other in a
	 * circle keep the order they were added in
	 */
	public List<NodeGroup> getNodeGroupsInSyncOrder() {
		synchronized (nodeGroups) {
			// Depth-first over the added order, placing each group after its parents. Example:
			// with A, B, C added and A referring to C, visiting A first adds C and then A, and
			// then B follows, giving C, A, B.
			List<NodeGroup> result = new ArrayList<>(nodeGroups.size());
			Set<NodeGroup> visited = new HashSet<>();
			for (NodeGroup group : nodeGroups) {
				addAfterParents(group, visited, result);
			}
			return result;
		}
	}

	private void addAfterParents(NodeGroup group, Set<NodeGroup> visited, List<NodeGroup> result) {
		// A group is marked before its parents are visited, which ends the recursion on a circle.
		// With A and B referring to each other and A added first, A's visit reaches B, finds A
		// already marked, and adds B before A.
		if (!visited.add(group)) {
			return;
		}
		for (NodeGroup parent : parentGroups.getOrDefault(group, Collections.emptySet())) {
			addAfterParents(parent, visited, result);
		}
		result.add(group);
	}

	/**
	 * @param name a group identifier or hub table name
	 */
	public NodeGroup getNodeGroup(String name) {
		// Identifiers are searched before hub table names, so a group whose identifier matches
		// wins over another group whose hub table has that name. The name must not be null, since
		// equals is called on it.
		for (NodeGroup group : getNodeGroups()) {
			if (name.equals(group.getIdentifier())) {
				return group;
			}
		}
		for (NodeGroup group : getNodeGroups()) {
			if (name.equals(group.getHubTableName())) {
				return group;
			}
		}
		throw new IllegalArgumentException("There is no node group named '" + name + "' in " + this);
	}

	/**
	 * @return the group holding this node as its hub or as one of its spokes
	 */
	public NodeGroup getNodeGroupForNode(Node node) {
		for (NodeGroup group : getNodeGroups()) {
			// Nodes are compared by identity, and the first group in added order that holds the
			// node is returned.
			if (group.getHubNode() == node) {
				return group;
			}
			for (Node spokeNode : group.getSpokeNodes()) {
				if (spokeNode == node) {
					return group;
				}
			}
		}
		throw new IllegalArgumentException("Node " + node + " is not in any node group of " + this);
	}

	/**
	 * @param isHub whether tableName names a hub node or a spoke node
	 * @return the group with a hub node (isHub) or spoke node of that name
	 */
	public NodeGroup getNodeGroupForNodeNamed(String tableName, boolean isHub) {
		for (NodeGroup group : getNodeGroups()) {
			// Only hub names are compared when isHub is true, and only spoke names otherwise. The
			// node's own name is used, not the group identifier.
			if (isHub) {
				if (tableName.equals(group.getHubNode().getName())) {
					return group;
				}
			} else {
				for (Node spokeNode : group.getSpokeNodes()) {
					if (tableName.equals(spokeNode.getName())) {
						return group;
					}
				}
			}
		}
		throw new IllegalArgumentException("There is no " + (isHub ? "hub" : "spoke") + " node named '" + tableName
				+ "' in " + this);
	}

	/**
	 * Only hub nodes match, by identity; a spoke node gives false.
	 */
	public boolean isHubNode(Node node) {
		for (NodeGroup group : getNodeGroups()) {
			if (group.getHubNode() == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of hub and spoke nodes of all groups
	 */
	public int getNodeCount() {
		int result = 0;
		for (NodeGroup group : getNodeGroups()) {
			// Each group counts its hub once plus its spokes, so a node listed in two groups is
			// counted twice.
			result += 1 + group.getSpokeNodes().size();
		}
		return result;
	}

	/**
	 * Returns the joins of the group's hub node with each of its spoke nodes, in the order of the spokes. A join that
	 * is not yet in the store is created with this configuration's initial sync mode.
	 *
	 * @throws IllegalStateException if a join has to be created for a spoke with records, and no initial sync mode is
	 * set (Engine.doSync checks this first)
	 */
	public List<HsqlSyncJoin> getJoinsForGroup(@NotNull NodeGroup group) {
		List<HsqlSyncJoin> result = new ArrayList<>(group.getSpokeNodes().size());
		for (Node spokeNode : group.getSpokeNodes()) {
			try {
				// The store returns the stored join or creates one, and gets this configuration so
				// the new join can use its initial sync mode.
				result.add(syncJoinStore.getSyncJoinFor(group.getHubNode(), spokeNode, this));
			} catch (InitialSyncModeUnspecifiedException e) {
				// The checked exception is wrapped in an unchecked one so callers need not declare
				// it, and it is kept as the cause.
				throw new IllegalStateException("No initial sync mode is set for " + group + ", whose spoke node "
						+ spokeNode + " holds records", e);
			}
		}
		return result;
	}

	/**
	 * @return the joins of all groups, in the order the groups were added
	 */
	public List<HsqlSyncJoin> getAllSyncJoins() {
		List<HsqlSyncJoin> result = new ArrayList<>();
		for (NodeGroup group : getNodeGroups()) {
			// If a join cannot be created, the exception leaves this method and no partial list is
			// returned.
			result.addAll(getJoinsForGroup(group));
		}
		return result;
	}

	/**
	 * @return the joins of the groups that the group of this hub node refers to directly
	 */
	public Collection<HsqlSyncJoin> getDirectParentJoins(Node hubNode) {
		// Any node of a group, hub or spoke, finds that group here. A node that is in no group
		// gives IllegalArgumentException.
		NodeGroup group = getNodeGroupForNode(hubNode);
		Set<NodeGroup> parents;
		synchronized (nodeGroups) {
			// The parents are copied under the lock and their joins are fetched after the lock is
			// released, so the store is never called while nodeGroups is held.
			parents = new LinkedHashSet<>(parentGroups.getOrDefault(group, Collections.emptySet()));
		}
		List<HsqlSyncJoin> result = new ArrayList<>();
		for (NodeGroup parent : parents) {
			result.addAll(getJoinsForGroup(parent));
		}
		return result;
	}

	/**
	 * @return true if the group of this hub node refers, directly or through other groups, to the group of the join
	 */
	public boolean isNodeDependentOn(@NotNull Node hubNode, HsqlSyncJoin join) {
		NodeGroup target = getNodeGroupForNode(join.getHubNodeRef().getNode());
		NodeGroup start = getNodeGroupForNode(hubNode);
		Set<NodeGroup> visited = new HashSet<>();
		List<NodeGroup> toVisit = new ArrayList<>();
		synchronized (nodeGroups) {
			// The search starts from the parents rather than from start itself, so a group counts
			// as dependent on itself only through a circle.
			toVisit.addAll(parentGroups.getOrDefault(start, Collections.emptySet()));
			while (!toVisit.isEmpty()) {
				// Iterative depth-first search with an explicit stack. Example: C refers to B and
				// B refers to A; starting from C the stack holds B, B pushes A, and A equals the
				// target, so the result is true.
				NodeGroup each = toVisit.remove(toVisit.size() - 1);
				if (each == target) {
					return true;
				}
				// The visited set keeps circles from looping. The target test comes first, so a
				// group already visited can still match.
				if (visited.add(each)) {
					toVisit.addAll(parentGroups.getOrDefault(each, Collections.emptySet()));
				}
			}
		}
		return false;
	}

	// ************************************************************************
	// ** Databases
	// ************************************************************************

	@Nullable
	public Database getHubDatabase() {
		return hubDatabase;
	}

	/**
	 * @return the databases of the spoke nodes other than the hub database, each once
	 */
	public Collection<Database> getSpokeDatabases() {
		Set<Database> result = new LinkedHashSet<>();
		for (NodeGroup group : getNodeGroups()) {
			for (Node spokeNode : group.getSpokeNodes()) {
				// Databases are compared with hubDatabase by identity and then deduplicated by
				// equals in the set. When hubDatabase is null, every spoke database is kept.
				if (spokeNode.getDatabase() != hubDatabase) {
					result.add(spokeNode.getDatabase());
				}
			}
		}
		return result;
	}

	/**
	 * @return the number of different databases taking part, the hub database included
	 */
	public int getDatabaseCount() {
		Set<Database> result = new HashSet<>(getSpokeDatabases());
		if (hubDatabase != null) {
			result.add(hubDatabase);
		}
		for (NodeGroup group : getNodeGroups()) {
			// The databases of the hub nodes are added as well, since they need not be
			// hubDatabase; the set counts each database once.
			result.add(group.getHubNode().getDatabase());
		}
		return result.size();
	}

	/**
	 * @return true if every database taking part can be told to leave a field unwritten
	 */
	public boolean isSkippingFieldsAllowed() {
		for (NodeGroup group : getNodeGroups()) {
			for (Node node : group.getAllNodes()) {
				// One node that cannot skip fields makes the result false. With no groups at all
				// the result is true.
				if (!node.getDatabase().isSkippingFieldsAllowed()) {
					return false;
				}
			}
		}
		return true;
	}

	// ************************************************************************
	// ** Recovery
	// ************************************************************************

	/**
	 * Marks a database whose last sync did not finish cleanly, so its changes since then are synced again.
	 */
	public void addRecoveryDatabase(@NotNull Database database) {
		recoveryDatabases.add(database);
	}

	public boolean isRecoveryNeeded(@NotNull Database database) {
		return recoveryDatabases.contains(database);
	}

	public boolean isRecoveryNeededForAnyDatabase() {
		return !recoveryDatabases.isEmpty();
	}

	public void clearRecoveryDatabases() {
		recoveryDatabases.clear();
	}

	/**
	 * An update or deletion read from a database in recovery is synced even when the sync data says it was already
	 * synced, since the last sync may have recorded it without finishing the writes.
	 */
	public boolean shouldTreatAsExternalChange(SyncEvent syncEvent) {
		// Inserts are never forced, and an event with no source nodes has no database to check.
		if (syncEvent.getOperationType() == OperationType.insert || syncEvent.getSourceNodes().isEmpty()) {
			return false;
		}
		// Only the first source node's database decides.
		return isRecoveryNeeded(syncEvent.getSourceNodes().get(0).getNode().getDatabase());
	}

	// ************************************************************************
	// ** Settings
	// ************************************************************************

	/**
	 * @return the direction set for the node, readWrite by default
	 */
	@NotNull
	public SyncDirection getSyncDirection(@NotNull Node node) {
		synchronized (syncDirections) {
			return syncDirections.getOrDefault(node, SyncDirection.readWrite);
		}
	}

	public void setSyncDirection(@NotNull Node node, @NotNull SyncDirection syncDirection) {
		synchronized (syncDirections) {
			// Replaces any direction set earlier for the same node object.
			syncDirections.put(node, syncDirection);
		}
	}

	/**
	 * Deletions in this node are not detected, so they are not synced.
	 */
	public void ignoreDeletions(@NotNull Node node) {
		synchronized (deletionIgnoredNodes) {
			deletionIgnoredNodes.add(node);
		}
	}

	public boolean isDeletionIgnore(@NotNull Node node) {
		synchronized (deletionIgnoredNodes) {
			return deletionIgnoredNodes.contains(node);
		}
	}

	@NotNull
	public ConflictResolver getConflictResolver() {
		return conflictResolver;
	}

	public void setConflictResolver(@NotNull ConflictResolver conflictResolver) {
		// Replaces the DefaultConflictResolver set at construction.
		this.conflictResolver = conflictResolver;
	}

	/**
	 * @return how a spoke with records is matched with the hub on its first sync; null if not chosen, in which case
	 * only an empty spoke can be joined
	 */
	@Nullable
	public InitialSyncMode getInitialSyncMode() {
		return initialSyncMode;
	}

	public void setInitialSyncMode(@Nullable InitialSyncMode initialSyncMode) {
		this.initialSyncMode = initialSyncMode;
	}

	/**
	 * @return an id naming this sync in the log, or null
	 */
	@Nullable
	public String getSyncStartId() {
		return syncStartId;
	}

	public void setSyncStartId(@Nullable String syncStartId) {
		this.syncStartId = syncStartId;
	}

	@NotNull
	public HsqlJoinStore getSyncJoinStore() {
		return syncJoinStore;
	}

	@Nullable
	public UUID getConfigurationId() {
		return configurationId;
	}

	public Logger getAdminLog() {
		return adminLog;
	}

	public Logger getAuditLogger() {
		return auditLogger;
	}

	/**
	 * Checks that every group has a spoke node and that no node is in two groups.
	 *
	 * @throws IllegalStateException if not
	 */
	public void validate() {
		// Identity-based set, so the check finds the same Node object in two groups, not two nodes
		// that are merely equal.
		Set<Node> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (NodeGroup group : getNodeGroups()) {
			// Groups are checked in added order, and the first problem found is thrown.
			if (group.getSpokeNodes().isEmpty()) {
				throw new IllegalStateException("Node group " + group + " has no spoke node");
			}
			for (Node node : group.getAllNodes()) {
				if (!seen.add(node)) {
					throw new IllegalStateException("Node " + node + " is in more than one node group");
				}
			}
		}
		log.fine("Validated " + this);
	}

	@Override
	public String toString() {
		// Lists every group through getNodeGroups, so building this string takes the nodeGroups
		// lock. The error messages above include it.
		return "NodeConfiguration{configurationId=" + configurationId + ", hubDatabase=" + hubDatabase + ", nodeGroups="
				+ getNodeGroups() + '}';
	}
}
