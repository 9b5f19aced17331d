package com.nortetix.mirror.model;

import com.nortetix.sync.Engine;
import com.nortetix.sync.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills in foreign key fields of a record that never received a value, using the value of the same
 * field in the other copies of the record that take part in the sync - but only if all those copies
 * agree on the parent record they point at.
 */
public final class UnwrittenForeignKeys {

  private static final Logger log = Logger.getLogger(UnwrittenForeignKeys.class.getName());

  private UnwrittenForeignKeys() { }

  /**
   * Whether the row contains at least one reference field whose
   * {@link ForeignKeyValue#getValue() value} is a
   * {@link ForeignKeyValue#isSkipWriteMarker skip-write marker}, i.e. which never received a value.
   */
  public static boolean hasUnwritten(@NotNull Object data)
  {
    // Only Object[] rows are inspected; data of any other shape counts as having no unwritten
    // field.
    if (data instanceof Object[] row)
    {
      for (Object cell : row)
        if (isUnwritten(cell))
          return true;
    }
    return false;
  }

  /**
   * Variant of {@link #correctionFor(Object, List, List, ToLongFunction, String, Set)} without a
   * field filter - all unwritten reference fields of the own row are considered.
   */
  @Nullable
  public static Object correctionFor(@NotNull Object ownData,
                                     @NotNull List<Object> counterpartData,
                                     @NotNull List<Node> counterpartNodes,
                                     @NotNull ToLongFunction<ForeignKeyValue> parentSyncId,
                                     @NotNull String description)
  {
    return correctionFor(ownData, counterpartData, counterpartNodes, parentSyncId, description,
        null);
  }

  /**
   * Corrects own-data reference fields that are {@link #isUnwritten unwritten} by copying the
   * reference value of the same field from the counterpart copies - if those copies all point at
   * the same parent record. If no copy has a value, or the copies point at different records, the
   * field is left as it is and the reason is logged.
   *
   * @param fields names of the fields that may be corrected, or null for all fields.
   * @return the corrected row, with {@link Engine#SKIP_FIELD_WRITE} in every column that was not
   * corrected, or null if nothing was corrected.
   */
  @Nullable
  public static Object correctionFor(@NotNull Object ownData,
                                     @NotNull List<Object> counterpartData,
                                     @NotNull List<Node> counterpartNodes,
                                     @NotNull ToLongFunction<ForeignKeyValue> parentSyncId,
                                     @NotNull String description,
                                     @Nullable Set<String> fields)
  {
    if (ownData instanceof Object[] ownRow)
    {
      // Each column starts as SKIP_FIELD_WRITE, so writing the result back changes only the
      // corrected columns.
      Object[] result = new Object[ownRow.length];
      boolean anyCorrected = false;
      for (int c=0; c<ownRow.length; c++)
      {
        // Default: as is. Only NOT-WRITTEN fields are touched.
        result[c] = Engine.SKIP_FIELD_WRITE;
        if (isUnwritten(ownRow[c]))
        {
          // A value without a key is named "column c" (for example "column 3"), and a fields
          // filter has to use that same form to select it.
          final String column = ((ForeignKeyValue) ownRow[c]).getKey() == null
                                ? "column " + c
                                : ((ForeignKeyValue) ownRow[c]).getKey().getFromColumn();
          // Only the requested fields are corrected
          if (fields != null && !fields.contains(column))
            continue;

          // All parent records that the counterpart data points at for this field.
          // putIfAbsent → distinct parents, first source wins
          Map<String, ForeignKeyValue> pointers = new LinkedHashMap<>();
          // Where each value comes from - just for the log
          List<String> values = new ArrayList<>();
          for (int d=0; d<counterpartData.size(); d++)
          {
            // Counterpart rows of a different length are ignored because column c might not be the
            // same field there. counterpartNodes is indexed in step with counterpartData, so it
            // must be at least as long.
            if (counterpartData.get(d) instanceof Object[] other && other.length == ownRow.length)
            {
              if (other[c] instanceof ForeignKeyValue fkv && isKey(fkv))
              {
                // Copies holding keys "12" and "ab" that both resolve to sync ID 17 count as one
                // parent, and the first copy's value is the one written.
                pointers.putIfAbsent(parentIdentity(fkv, parentSyncId), fkv);
                values.add(fkv.getValue() + " in " + counterpartNodes.get(d));
              }
            }
          }

          // This covers both no counterparts and counterparts where none holds a real key.
          if (pointers.isEmpty())
          {
            log.info("Foreign key '" + column + "' of " + description + " never received a value, " +
              "and no other copy of the record in this sync has one; it is left as it is");
          }
          else if (pointers.size() > 1)
          {
            log.info("Foreign key '" + column + "' of " + description + " never received a value, " +
              "and the other copies of the record point at different records (" +
              String.join(", ", values) + "); it is left as it is");
          }
          else
          {
            // All copies agree on the parent record
            result[c] = pointers.values().iterator().next();
            anyCorrected = true;
          }
        }
      }
      // Returns null rather than an all-skip row, so the caller can tell there is nothing to
      // write.
      return anyCorrected ? result : null;
    }
    return null;
  }

  /**
   * Whether the cell is a reference whose value is a skip-write marker, i.e. it never received a
   * value.
   */
  private static boolean isUnwritten(@Nullable Object cell)
  {
    return cell instanceof ForeignKeyValue fkv && ForeignKeyValue.isSkipWriteMarker(fkv.getValue());
  }

  /** Is the value an actual key (= not empty and not a placeholder)? */
  private static boolean isKey(ForeignKeyValue fkv)
  {
    // Empty strings, skip-write markers and non-String values are never treated as keys.
    return fkv.getValue() instanceof String key
      && !key.isEmpty() && !ForeignKeyValue.isSkipWriteMarker(key);
  }

  /**
   * The identity of the parent record a reference points at: its sync ID if one is known,
   * otherwise the key value together with the node it comes from.
   */
  private static String parentIdentity(ForeignKeyValue fkv,
                                       ToLongFunction<ForeignKeyValue> parentSyncId)
  {
    long syncId;
    try
    {
      syncId = parentSyncId.applyAsLong(fkv);
    }
    catch (RuntimeException e)
    {
      // A failed lookup counts as an unknown sync ID
      syncId = -1;
    }
    return syncId >= 0 ? "syncId " + syncId : "key " + fkv.getValue() + " in " + fkv.getSourceNode();
  }
}
