/*
 * Tests IteratorComparatorDissimilar with strings on side A and integers on side B, matched when a
 * string equals the number's decimal text. A helper records every callback as =, A or B followed
 * by the item, so each expected list is the exact order of callbacks.
 */
package com.nortetix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IteratorComparatorDissimilarTest {

  /** Text ids on one side, numbers on the other, paired by value; records each callback in order. */
  private static List<String> compare(List<String> a, List<Integer> b) {
    List<String> events = new ArrayList<>();
    // Each callback returns what List.add returns, which is true for an ArrayList.
    new IteratorComparatorDissimilar<String, Integer>() {
      @Override
      protected boolean itemsAreEqual(String itemA, Integer itemB) { return itemA.equals(String.valueOf(itemB)); }
      @Override
      protected boolean foundMatchingItems(String itemA, Integer itemB) { return events.add("=" + itemA); }
      @Override
      protected boolean foundExtraItemA(String itemA) { return events.add("A" + itemA); }
      @Override
      protected boolean foundExtraItemB(Integer itemB) { return events.add("B" + itemB); }
    }.detectMissingItems(a.iterator(), b.iterator(), false);
    return events;
  }

  @Test
  void pairsEqualItemsOfDifferentTypesAndReportsTheRest() {
    // The first case reports 1 as extra in A and matches 2 and 3; the second interleaves extras
    // from both sides around the matches on 2 and 5.
    assertEquals(List.of("A1", "=2", "=3"), compare(List.of("1", "2", "3"), List.of(2, 3)));
    assertEquals(List.of("A1", "B0", "=2", "A3", "B4", "=5", "B6"), compare(List.of("1", "2", "3", "5"), List.of(0, 2, 4, 5, 6)));
    // Reversing the order of B makes the call throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> compare(List.of("1", "2"), List.of(2, 1)));
  }

  @Test
  void reportsEveryRepeatedExtraItem() {
    // The 7 on B is reported each time it appears, once before the match on 5 and once after.
    assertEquals(List.of("A1", "A2", "A3", "B7", "=5", "B7"), compare(List.of("1", "2", "3", "5"), List.of(7, 5, 7)));
  }
}
