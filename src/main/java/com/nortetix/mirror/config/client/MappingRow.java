/*
 * An immutable, serializable value for one mapping row: the constructor settles whether the row
 * maps, and isSync then needs that choice and both fields. Most fields are package-private, so
 * code in this package reads them without getters.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * One row of the config wizard's field mapping: a hub (source) field, the spoke (destination) field it goes to,
 * and whether it is synced.
 */
public class MappingRow implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The tables the two fields belong to; here they only name the fields in toString.
	 */
	private final TableConfig sourceConfig;
	private final TableConfig destConfig;

	/** The hub field, or null for a destination field that nothing maps to */
	final @Nullable ColumnInfo sourceField;

	/** The spoke field, or null when no destination field matches */
	private final @Nullable ColumnInfo destField;

	/** Whether the source field is mapped to the destination field */
	final boolean map;

	/** A locked row cannot be changed by the user */
	final boolean locked;

	/** Why the row cannot be changed, shown to the user; null for none */
	final @Nullable String disabledReason;

	/** Whether the pair becomes a data column of the table configs when it syncs */
	final boolean dataColumn;

	/**
	 * @param config
	 * 		the configuration the tables belong to
	 * @param map
	 * 		whether the fields are mapped to each other; null to map them exactly when there is a destination field
	 */
	MappingRow(MirrorConfig config, TableConfig sourceConfig, TableConfig destConfig, @Nullable ColumnInfo sourceField, @Nullable ColumnInfo destField,
			   @Nullable Boolean map, boolean locked, @Nullable String disabledReason, boolean dataColumn) {
		this.sourceConfig = sourceConfig;
		this.destConfig = destConfig;
		this.sourceField = sourceField;
		this.destField = destField;
		// A null choice follows destField: a row with a destination field maps, one without does
		// not. An explicit true stays true even without a destination field, but isSync still
		// reports false for such a row.
		this.map = map == null ? destField != null : map;
		this.locked = locked;
		this.disabledReason = disabledReason;
		this.dataColumn = dataColumn;
	}

	public @Nullable ColumnInfo getDestField() {
		return destField;
	}

	/**
	 * @return true if this row's source field syncs to its destination field: it is mapped, and both fields exist
	 */
	public boolean isSync() {
		// All three must hold, so a row marked as mapped but lacking either field is never synced.
		return map && sourceField != null && destField != null;
	}

	@Override public String toString() {
		// A missing field prints as "null", so a destination-only row reads like "T.null ->
		// U.name".
		return "MappingRow{" + sourceConfig.getTableName() + '.' + (sourceField == null ? null : sourceField.getName()) + " -> " +
			   destConfig.getTableName() + '.' + (destField == null ? null : destField.getName()) +
			   ", map=" + map + ", locked=" + locked + ", dataColumn=" + dataColumn + (disabledReason == null ? "" : ", " + disabledReason) + '}';
	}
}
