/*
 * Holds one hub node and its spoke nodes together with the node configuration, a table id and an
 * audit log flag. The package-private constructor checks roles: the hub must report isHub() true
 * and each spoke must report false, or an IllegalArgumentException is thrown. The spoke list is
 * stored as passed in and returned by getSpokeNodes. getAllNodes builds a new list each call, hub
 * first.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeGroup {

	/**
	 * Creates a group of the given hub node and spoke nodes.
	 *
	 * @param hubNode the hub node; must return true from isHub()
	 */
	NodeGroup(final @Nullable String identifier, @NotNull final NodeConfiguration config, @NotNull final Node hubNode, @NotNull final List<Node> spokeNodes, final int tableId) {
		// Audit logging starts enabled; only setAuditLogEnabled turns it off.
		this.auditLogEnabled = true;
		// A null identifier becomes the empty string, so getIdentifier never returns null.
		this.identifier = identifier == null ? "" : identifier;
		this.config = config;
		this.hubNode = hubNode;
		// The caller's list is kept as is, so later changes to it show up in getSpokeNodes and
		// getAllNodes.
		this.spokeNodes = spokeNodes;
		this.tableId = tableId;
		// The group is logged before the role checks below, so a group that is then rejected still
		// appears in the fine-level log.
		log.fine("Created new NodeGroup: " + this + " (" + System.identityHashCode(this) + ")");
		if (!hubNode.isHub()) {
			throw new IllegalArgumentException("Node " + hubNode + " was passed in as the first (hub) parameter, but isHub() returned false");
		}
		for (final Node spokeNode : spokeNodes) {
			if (spokeNode.isHub()) {
				throw new IllegalArgumentException("Node " + spokeNode + " was passed in as a spoke node, but isHub() returned true");
			}
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return "NodeGroup{" +
				"identifier='" + identifier + '\'' +
				", hubNode=" + hubNode +
				", spokeNodes=" + spokeNodes +
				'}';
	}

	/**
	 * The name comes from the hub node, not from the group identifier.
	 */
	public String getHubTableName() {
		return getHubNode().getName();
	}

	// ************************************************************************
	// ** Fields
	// ************************************************************************
	private static final Logger log = Logger.getLogger(NodeGroup.class.getName());
	private final String identifier;
	private final NodeConfiguration config;
	private final int tableId;
	private final Node hubNode;
	private final List<Node> spokeNodes;
	private boolean auditLogEnabled;

	// ************************************************************************
	// ** Properties
	// ************************************************************************

	@NotNull
	public Node getHubNode() {
		return hubNode;
	}

	public int getTableId() {
		return tableId;
	}

	public List<Node> getSpokeNodes() {
		return spokeNodes;
	}

	public List<? extends Node> getAllNodes() {
		// Sized for the hub plus every spoke; three spokes give a list of four with the hub at
		// index 0.
		final List<Node> result = new ArrayList<>(spokeNodes.size() + 1);
		result.add(hubNode);
		result.addAll(spokeNodes);
		return result;
	}

	/**
	 * @param auditLogEnabled a boolean flag to enable or disable the audit log
	 */
	public void setAuditLogEnabled(final boolean auditLogEnabled) {
		this.auditLogEnabled = auditLogEnabled;
	}

	public boolean isAuditLogEnabled() {
		return auditLogEnabled;
	}

	public NodeConfiguration getNodeConfig() {
		return config;
	}
}
