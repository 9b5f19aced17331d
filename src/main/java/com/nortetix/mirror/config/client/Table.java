/*
 * Pairs a table's configuration with the structure last fetched for it. The configuration is set
 * once, at creation, while the fetched info is a cache that callers set and clear. map builds the
 * Tables for a side's existing configurations, and the public constructor makes one for a table
 * that has no configuration.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One table of a hub or spoke as the config wizard sees it: its configuration, if it is configured, and the
 * {@link TableInfo} last fetched from the server for it, if any.
 */
public class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The nodes of the side this table belongs to */
	private final ConfigClientNodes nodes;

	/**
	 * null for a table without a configuration; only the private constructor sets it.
	 */
	private @Nullable TableConfig tableConfig;

	/** Cached structure from the server; null until fetched, or after the cache is cleared */
	private @Nullable TableInfo tableInfo;

	public Table(ConfigClientNodes nodes) {
		this(nodes, null);
	}

	private Table(ConfigClientNodes nodes, @Nullable TableConfig tableConfig) {
		this.nodes = nodes;
		this.tableConfig = tableConfig;
	}

	/**
	 * One Table for each configuration, keyed by its lower-cased table name, the way {@link ConfigClientNodes} looks
	 * them up. The map is modifiable, so tables first met later can be added to it.
	 */
	static @NotNull Map<String, Table> map(Collection<TableConfig> tableConfigs, ConfigClientNodes nodes) {
		// LinkedHashMap keeps the configurations in their given order; it is sized to their count.
		Map<String, Table> result = new LinkedHashMap<>(tableConfigs.size());
		for (TableConfig eachConfig : tableConfigs) {
			// Two configurations whose names differ only in case share a key, and the later one
			// replaces the earlier.
			result.put(eachConfig.getTableName().toLowerCase(), new Table(nodes, eachConfig));
		}
		return result;
	}

	public @Nullable TableConfig getTableConfig() {
		return tableConfig;
	}

	public @Nullable TableInfo getTableInfo() {
		return tableInfo;
	}

	/**
	 * @param tableInfo the structure fetched from the server, or null to drop the cached one
	 */
	public void setTableInfo(@Nullable TableInfo tableInfo) {
		this.tableInfo = tableInfo;
	}

	@Override public String toString() {
		// Shows "unconfigured" when there is no configuration, since no table name is known then.
		return "Table{" + (tableConfig == null ? "unconfigured" : tableConfig.getTableName()) + (nodes.isHub() ? ", hub" : ", spoke") + '}';
	}
}
