/*
 * Keeps per-database conflict data in memory, in a static Guava cache keyed by databaseId, so it
 * survives between HTTP requests without being saved with the MirrorConfig. setConflicts starts a
 * fresh entry holding the conflict list. setManualResolutions later stores the user's choices on
 * that entry. resolveUsingExplicitResolutions applies those choices and then clears both.
 * clearConflicts empties and drops the entry, and the admin token rides along on the same
 * instance.
 */
package com.nortetix.mirror.config.server.http;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.nortetix.sync.Conflict;
import com.nortetix.sync.NodeConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores information we don't want to persist with the MirrorConfig.
 */
public final class TransientClientData {
	private final static Logger log = Logger.getLogger(TransientClientData.class.getName());

	/**
	 * Entries expire seven days after their last read or write; a getIfPresent lookup counts as
	 * access, so repeated lookups keep an entry alive.
	 */
	private static final Cache<String,TransientClientData> cache = CacheBuilder.newBuilder().expireAfterAccess(7, TimeUnit.DAYS).build();

	/**
	 * Returns null both when no entry was ever stored for the id and when it has expired.
	 */
	public static @Nullable TransientClientData clientWithId(String databaseId) {
		return cache.getIfPresent(databaseId);
	}
	
	/**
	 * List of conflicts we're storing on behalf of a client.
	 */
	private List<Conflict> conflicts;

	/**
	 * Keeps track of any manual resolutions a user selected, keyed by syncId.
	 */
	private Map<Long, ResolveConflictAction.ResolvedConflict> manualResolutions;

	/**
	 * Hands back the stored list itself, not a copy, or an immutable empty list once the conflicts
	 * have been cleared.
	 */
	@NotNull List<Conflict> getConflicts() {
		return conflicts == null ? Collections.emptyList() : conflicts;
	}

	/**
	 * Stashed admin user token.
	 */
	@Nullable
	private String adminToken;

	private final NodeConfiguration nodeConfiguration;

	public TransientClientData(NodeConfiguration nodeConfiguration) {
		this.nodeConfiguration = nodeConfiguration;
	}

	public NodeConfiguration getNodeConfiguration() {
		return nodeConfiguration;
	}

	/**
	 * Always builds a new instance, so any manual resolutions or admin token held by an earlier
	 * entry for the same id are discarded. The list is kept as passed in.
	 */
	public static @NotNull TransientClientData setConflicts(NodeConfiguration nodeConfiguration, @NotNull String databaseId, @NotNull List<Conflict> conflicts) {
		var result = new TransientClientData(nodeConfiguration);
		result.conflicts = conflicts;
		cache.put(databaseId, result);
		return result;
	}

	public static void clearConflicts(String databaseId) {
		var data = cache.getIfPresent(databaseId);
		if (data != null) {
			log.info("Clearing conflict data for databaseId " + databaseId);
			// Fields are nulled before invalidation so that code still holding this instance sees
			// it as empty, not just the cache.
			data.conflicts = null;
			data.manualResolutions = null;
			cache.invalidate(databaseId);
		}
	}

	/**
	 * Builds a fresh map on each call; if two conflicts share a syncId, the later one in the list
	 * wins.
	 */
	public Map<Long,Conflict> getConflictsBySyncId() {
		if (conflicts == null) return Collections.emptyMap();

		var result = new HashMap<Long, Conflict>(conflicts.size());
		for (var c : conflicts) {
			result.put(c.getSyncId(), c);
		}
		return result;
	}


	/**
	 * Each conflict is looked up by syncId in the stored choices. Those that resolve are dropped,
	 * and those with no choice or whose resolve throws are returned. For example, with three
	 * conflicts, choices for two of them and one resolve failing, two conflicts come back. If no
	 * choices were stored, the input is returned unchanged and nothing is cleared.
	 */
	public List<Conflict> resolveUsingExplicitResolutions(List<Conflict> conflictsToResolve) {
		if (manualResolutions == null) {
			log.warning("TransientClientData exists, but manualResolutions is null. This indicates that it was not saved correctly when the user submitted their conflict resolution choices.");
			return conflictsToResolve;
		}

		List<Conflict> unresolved = new ArrayList<>(conflictsToResolve.size());

		for (var eachConflict : conflictsToResolve) {
			ResolveConflictAction.ResolvedConflict resolvedConflict = manualResolutions.get(eachConflict.getSyncId());
			if (resolvedConflict != null) {
				// Each resolution is caught on its own, so one failing conflict does not stop the
				// rest from being applied.
				try {
					resolvedConflict.resolve(this, eachConflict);
				} catch (Exception e) {
					log.log(Level.SEVERE, "Unable to resolve " + eachConflict + " using " + resolvedConflict, e);
					unresolved.add(eachConflict);
				}
			} else {
				unresolved.add(eachConflict);
			}
		}

		// We've done this conflict now, so clear the stored conflicts and resolutions.
		conflicts = null;
		// Because both fields are cleared, a second call returns its input unchanged after the
		// warning.
		manualResolutions = null;

		return unresolved;
	}

	public void setManualResolutions(Map<Long, ResolveConflictAction.ResolvedConflict> manualResolutions) {
		this.manualResolutions = manualResolutions;
	}

	public Map<Long, ResolveConflictAction.ResolvedConflict> getManualResolutions() {
		return manualResolutions;
	}

	public void setAdminToken(@Nullable String token) {
		this.adminToken = token;
	}

	@Nullable
	public String getAdminToken() {
		return adminToken;
	}
}
