/*
 * Maps row values between a sync-side column order and the local table's column order by matching
 * column names. Both directions are computed once, as index arrays, in which -1 marks a column
 * that is absent on the other side. convertToInternalOrder also turns foreign key values into raw
 * lookup values and coerces types, but the type coercion only happens when the converter was built
 * from ColumnInfo. convertFromInternalOrder only reorders.
 */
package com.nortetix.mirror.model;

import com.nortetix.sync.WriteOperation;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Converts the ordering of columns between the internal database ordering and the ordering required by Mirror WriteOperations.
 * <p>
 * We convert columns between the order of these two lists on all inputs and outputs.
 * <p>
 * This class also handles type conversion of columns based on their stated data types, since converting a type
 * requires knowing where each column maps to.
 */
public class ColumnOrderConverter {
	private final static Logger log = Logger.getLogger(ColumnOrderConverter.class.getName());


	/**
	 * Indexed by internal position; each slot holds the matching sync position, or -1 when the
	 * sync side lacks that column.
	 */
	private final short[] toInternal;
	/**
	 * Indexed by sync position; each slot holds the matching internal position, or -1 when the
	 * local table lacks that column.
	 */
	private final short[] fromInternal;
	/**
	 * Set only by the ColumnInfo constructor; it stays null with the String constructor, and that
	 * turns off type conversion.
	 */
	private ColumnInfo[] columnsInInternalOrder;

	public ColumnOrderConverter(ColumnInfo[] syncOrder, ColumnInfo[] internalOrder) {
		this(convertToStrings(syncOrder), convertToStrings(internalOrder));
		this.columnsInInternalOrder = internalOrder;
	}

	private static String[] convertToStrings(ColumnInfo[] order) {
		String[] stringOrder = new String[order.length];
		for (int n=0; n<order.length; n++) {
			stringOrder[n] = order[n].getName();
		}
		return stringOrder;
	}

	/**
	 * @param syncOrder     The order the mirror config expects. It could contain columns that don't actually exist
	 *                      in our local table. We use -1 to indicate when this occurs in the short[].
	 * @param internalOrder The order of the columns in the database.
	 */
	public ColumnOrderConverter(final String[] syncOrder, final String[] internalOrder) {
		List<String> internalOrderList = Arrays.asList(internalOrder);
		List<String> syncOrderList = Arrays.asList(syncOrder);

		short[] toInternal = new short[internalOrder.length];
		short[] fromInternal = new short[syncOrder.length];

		// indexOf yields -1 to indicate not found.
		// There certainly are more efficient ways to do these loops, but these are simple enough for keeping the code a little clearer.
		for (int n=0; n<syncOrder.length; n++) {
			// indexOf matches names with equals, so matching is case-sensitive and a duplicate
			// name maps to its first occurrence. Example: with sync [a,b,x] and internal [b,a],
			// fromInternal is [1,0,-1] and toInternal is [1,0].
			short matchingIndex = (short)internalOrderList.indexOf(syncOrder[n]);
			fromInternal[n] = matchingIndex;
		}

		for (int n=0; n<internalOrder.length; n++) {
			short matchingIndex = (short)syncOrderList.indexOf(internalOrder[n]);
			toInternal[n] = matchingIndex;
		}

		this.toInternal = toInternal;
		this.fromInternal = fromInternal;
	}

	/**
	 * Return a new object in the order the local database expects.
	 */
	public Object[] convertToInternalOrder(Object[] objectFromWriteOperation, @Nullable MirrorConfig mirrorConfig, @Nullable TableConfig tableConfig, @Nullable WriteOperation operation) {
		// The result always has one slot per local column, and local columns missing from the sync
		// side stay null.
		Object[] result = new Object[toInternal.length];

		for (int internalIndex=0; internalIndex<toInternal.length; internalIndex++) {
			short syncOrderIndex = toInternal[internalIndex];
			if (syncOrderIndex != -1) {
				result[internalIndex] = objectFromWriteOperation[syncOrderIndex];

				// Convert any foreign key value to its raw form.
				if (result[internalIndex] instanceof ForeignKeyValue && mirrorConfig != null && tableConfig != null && operation != null) {
					result[internalIndex] = ((ForeignKeyValue)result[internalIndex]).translateTo(mirrorConfig, operation).lookupValue;
				}

				// Check the data type of this column
				if (columnsInInternalOrder != null) {
					String tableName = tableConfig==null ? "<unknown>" : tableConfig.getTableName();
					// Coercion uses the ColumnInfo at the internal index, so it depends on the
					// array order given to the constructor.
					result[internalIndex] = columnsInInternalOrder[internalIndex].convertExternalValueToStatedDataType(result[internalIndex], tableName);
				}
			}
		}

		return result;
	}

	/**
	 * Return a new object in the sync order, converted from the order of the local database.
	 */
	public Object[] convertFromInternalOrder(Object[] objectFromReadOperation) {
		// Sync columns that do not exist locally are left null in the output.
		Object[] result = new Object[fromInternal.length];

		for (int n=0; n<fromInternal.length; n++) {
			short correspondingIndex = fromInternal[n];
			if (correspondingIndex != -1) {

				try {
					Object convertedObject = objectFromReadOperation[correspondingIndex];
					result[n] = convertedObject;
				} catch (RuntimeException e) {
					throw e;
				}
			}
		}

		return result;
	}
}
