/*
 * Checks IteratorComparator on two sorted integer lists. Items in both go to foundMatchingItems,
 * items only in the first to foundExtraItemA, and items only in the second to foundExtraItemB.
 */
package com.nortetix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IteratorComparatorTest {

  @Test
  void reportsTheItemsMissingFromEitherSortedList() {
    List<Integer> extraA = new ArrayList<>(), extraB = new ArrayList<>(), matches = new ArrayList<>();
    new IteratorComparator<Integer, Integer>() {
      @Override
      protected void foundMatchingItems(Integer a, Integer b) { matches.add(a); }
      @Override
      protected boolean foundExtraItemA(Integer a) { return extraA.add(a); }
      @Override
      protected boolean foundExtraItemB(Integer b) { return extraB.add(b); }
    }.detectMissingItems(List.of(1, 2, 3, 5).iterator(), List.of(1, 3, 4).iterator(), null);
    assertEquals(List.of(1, 3), matches);
    assertEquals(List.of(2, 5), extraA);
    assertEquals(List.of(4), extraB);
  }
}
