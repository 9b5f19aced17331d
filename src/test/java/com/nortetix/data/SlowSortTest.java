/*
 * Checks that SlowSort.sort orders a list by a comparator that is only a partial order, here a
 * table after the tables it names, and returns a new list while leaving its argument unchanged.
 * Each case builds the comparator from a map of references, sorts, then checks that every element
 * comes out exactly once and that each listed parent comes before its table. The helper runs the
 * sort under a time limit, and two integer sorts check a total order, one with a duplicate.
 */
package com.nortetix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SlowSortTest {

  @Test
  void ordersByAPartialOrderAndLeavesTheInputAlone() {
    // A table comes after the tables it refers to, directly or not; unrelated tables compare as equal
    Map<String, Set<String>> refersTo = Map.of("lines", Set.of("orders", "products", "customers"), "orders", Set.of("customers"),
        "invoices", Set.of("orders", "customers"));
    // Gives -1 when a is one of b's parents and 1 when b is one of a's, so compare("customers",
    // "orders") is -1; any pair without a direct reference, such as "notes" and "orders", gives 0,
    // so the order is not transitive.
    Comparator<String> parentsFirst = (a, b) -> refersTo.getOrDefault(b, Set.of()).contains(a) ? -1
        : refersTo.getOrDefault(a, Set.of()).contains(b) ? 1 : 0;
    List<String> input = List.of("lines", "invoices", "orders", "notes", "products", "customers");

    List<String> tables = new ArrayList<>(input);
    List<String> sorted = new SlowSort().sort(tables, parentsFirst);

    // The sort must not reorder the mutable copy it was handed.
    assertEquals(input, tables);
    assertEquals(Set.copyOf(input), Set.copyOf(sorted));
    // Equal sets plus equal sizes mean nothing was lost or doubled, since the input has no
    // repeats.
    assertEquals(input.size(), sorted.size());
    refersTo.forEach((table, parents) -> parents.forEach(parent ->
        assertTrue(sorted.indexOf(parent) < sorted.indexOf(table), parent + " before " + table + " in " + sorted)));
    assertEquals(List.of(1, 2, 3, 5, 8), new SlowSort().sort(List.of(5, 3, 8, 1, 2), Integer::compare));
    // The two equal 2s must both survive the sort.
    assertEquals(List.of(1, 2, 2, 3), new SlowSort().sort(List.of(2, 3, 1, 2), Integer::compare));
  }

  @Test
  void keepsEachTableOnceAndAfterTheTablesItRefersTo() {
    // a chain of tables, each referring to the one before, and a table on its own
    assertParentsFirst(Map.of("bed", Set.of("garden"), "species", Set.of("bed"), "plant", Set.of("species"), "harvest", Set.of("plant")),
        List.of("harvest", "plant", "tool", "bed", "species", "garden"));
    // tables referring to two others, or referred to by two
    assertParentsFirst(Map.of("plant", Set.of("garden", "species"), "harvest", Set.of("plant"), "photo", Set.of("plant")),
        List.of("harvest", "photo", "species", "plant", "garden"));
    assertParentsFirst(Map.of("bed", Set.of("garden", "species"), "plant", Set.of("species", "bed"), "harvest", Set.of("garden", "plant"),
        "photo", Set.of("plant"), "note", Set.of("plant")), List.of("photo", "plant", "harvest", "garden", "note", "bed", "species"));
  }

  private static void assertParentsFirst(Map<String, Set<String>> refersTo, List<String> input) {
    Comparator<String> parentsFirst = (a, b) -> refersTo.getOrDefault(b, Set.of()).contains(a) ? -1
        : refersTo.getOrDefault(a, Set.of()).contains(b) ? 1 : 0;
    // a table repeated in a pass made each later pass longer, without end
    List<String> sorted = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new SlowSort().sort(input, parentsFirst));
    // Only the direct references in the map are checked; a longer chain such as garden, bed,
    // species follows from its links.
    assertEquals(Set.copyOf(input), Set.copyOf(sorted), sorted.toString());
    assertEquals(input.size(), sorted.size(), sorted.toString());
    refersTo.forEach((table, parents) -> parents.forEach(parent ->
        assertTrue(sorted.indexOf(parent) < sorted.indexOf(table), parent + " before " + table + " in " + sorted)));
  }
}
