/*
 * Checks the rules of TableConfig. validate(boolean, type) requires a primary key and a
 * modification timestamp depending on the side, the sync direction and the database type. The
 * constructor rejects a second key without a first. isWriteable and getSyncDirectionAdjusted read
 * the direction from either side. refreshFrom matches configured columns against a TableInfo. The
 * helpers build a table named t with a single key.
 */
package com.nortetix.mirror.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.sync.SyncDirection;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableConfigTest {

  private static ColumnInfo column(String name, int type) {
    // Every column made here passes true as the third ColumnInfo argument.
    return new ColumnInfo(name, type, true);
  }

  private static TableConfig table(ColumnInfo pk, ColumnInfo modTime, SyncDirection direction, ColumnInfo... data) throws FeedbackException {
    // The data columns go into a new ArrayList, so later steps can add to the list or remove from
    // it.
    return new TableConfig("t", "t", pk, null, modTime, null, new ArrayList<>(List.of(data)), new ArrayList<>(), false, direction,
        ConflictStrategy.UserPicks, true, true);
  }

  @Test
  void requiresKeyAndTimestampWhereFieldsAreConfigured() throws FeedbackException {
    ColumnInfo id = column("id", Types.INTEGER), modified = column("modified", Types.TIMESTAMP);
    // In this group, true as the first argument to validate marks the hub side and false the spoke
    // side, as 331 and 332 show.
    assertDoesNotThrow(() -> table(id, modified, SyncDirection.readWrite, column("a", Types.VARCHAR)).validate(true, new MySQL()));
    // A hub table with no primary key fails validation.
    assertThrows(FeedbackException.class, () -> table(null, modified, SyncDirection.readWrite).validate(true, new MySQL()));
    // A readWrite spoke table with no modification timestamp fails validation.
    assertThrows(FeedbackException.class, () -> table(id, null, SyncDirection.readWrite).validate(false, new MySQL()));
    // Only a spoke that is written but never read may do without a modification timestamp
    assertDoesNotThrow(() -> table(id, null, SyncDirection.writeOnlyRelaxed).validate(false, new MySQL()));
    assertThrows(FeedbackException.class, () -> table(id, null, SyncDirection.writeOnlyRelaxed).validate(true, new MySQL()));
    // FileMaker Pro/Go tables are copies of the hub's, so their keys are not configured
    assertDoesNotThrow(() -> table(null, null, SyncDirection.readWrite).validate(false, new FileMakerGoV6()));
  }

  @Test
  void rejectsMissingColumnsAndASecondKeyWithoutAFirst() {
    ColumnInfo id = column("id", Types.INTEGER), modified = column("modified", Types.TIMESTAMP);
    // A data column left as MISSING_COLUMN fails validation.
    assertThrows(FeedbackException.class, () -> table(id, modified, SyncDirection.readWrite, TableConfig.MISSING_COLUMN).validate(true, new MySQL()));
    // A second key column with no first one is rejected by the constructor itself, before validate
    // is ever called.
    assertThrows(FeedbackException.class, () -> new TableConfig("t", "t", null, id, modified, null, List.of(), List.of(), false,
        SyncDirection.readWrite, ConflictStrategy.UserPicks, true, true));
  }

  @Test
  void hubDirectionMirrorsTheSpokes() throws FeedbackException {
    // 4, 93 and 12 are the java.sql.Types values INTEGER, TIMESTAMP and VARCHAR.
    TableConfig readOnlySpoke = table(column("id", 4), null, SyncDirection.readOnly);
    assertFalse(readOnlySpoke.isWriteable(false));
    // The direction is stored from the spoke's side, so a readOnly table is not writeable on the
    // spoke but is writeable on the hub.
    assertTrue(readOnlySpoke.isWriteable(true));
    // Asked for the hub side, writeOnlyRelaxed turns into readOnly.
    assertEquals(SyncDirection.readOnly, new MirrorConfig().getSyncDirectionAdjusted(table(column("id", 4), null, SyncDirection.writeOnlyRelaxed), true));
  }

  @Test
  void refreshMarksColumnsTheTableLost() throws FeedbackException {
    TableConfig config = table(column("id", 4), column("modified", 93), SyncDirection.readWrite, column("a", 12), column("gone", 12));
    TableInfo info = new TableInfo("t", "t_occurrence", "id", null, null, null, List.of(column("id", 4), column("A", 12), column("modified", 93)),
        List.of(), null, null, false);
    // The configured columns a and gone are matched against the table's id, A and modified.
    config.refreshFrom(info, false);
    // a matched A and takes the table's spelling.
    assertEquals("A", config.getDataColumns().get(0).getName());
    // gone has no match, so it is replaced in place by the MISSING_COLUMN sentinel and its
    // position stays the same.
    assertSame(TableConfig.MISSING_COLUMN, config.getDataColumns().get(1));
    // The occurrence name is taken from the TableInfo.
    assertEquals("t_occurrence", config.getTableOccurrenceName());
    config.removeDataColumn(TableConfig.MISSING_COLUMN);
    // Removing the sentinel leaves only the renamed column.
    assertEquals(1, config.getDataColumnsCount());
  }
}
