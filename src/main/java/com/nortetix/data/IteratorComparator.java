package com.nortetix.data;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compare two non-null data lists that have a parallel sort order.
 *
 * @param <A> The item type in the first list.
 * @param <B> The item type in the second list.
 */
public abstract class IteratorComparator<A, B> {

  public interface PairComparator<A, B> {
    /**
     * Check the sort order of two items.
     *
     * @return 0 if the two items are equal. A value < 0 if {@code objectA} is less than {@code objectB}; that is, if {@code objectA} should come before {@code objectB}
     * when sorted ascending. A value > 0 if {@code objectA} is greater then {@code objectB}; that is, if {@code objectB} should come before {@code objectA} when
     * sorted ascending.
     */
    int compare(@NotNull A objectA, @NotNull B objectB);
  }

  /**
   * Detect elements that exist in one list but not the other.
   *
   * @param comparator Implements comparison operations on elements from the two given lists. If {@code null}, the items of
   * the first list are compared as {@link Comparable}.
   * @throws IllegalArgumentException If either of the lists contain {@code null} elements.
   * @implNote This function uses comparisons rather than hash codes, so that the two lists do not have to have the same entity type.
   */
  public final void detectMissingItems(Iterator<A> aItems, Iterator<B> bItems, @Nullable PairComparator<A, B> comparator)
    throws IllegalArgumentException {

    // This is a raw cast. A must be Comparable and its compareTo must accept B items, or the first
    // comparison throws ClassCastException.
    if (comparator == null) comparator = new PairComparator<>() {
      @Override
      public int compare(@NotNull A objectA, @NotNull B objectB) {
        return ((Comparable) objectA).compareTo(objectB);
      }
    };

    // If one of the lists is empty, then we can skip some logic.
    if (aItems.hasNext() && bItems.hasNext()) {
      A a = aItems.next();
      B b = bItems.next();

      // Merge loop: a and b hold heads already taken from their iterators. Both lists must be
      // sorted ascending by the comparator, or matching items are reported as extras. Example: A
      // [1,2,3] and B [1,3,4] give match 1, extra A 2, match 3, then extra B 4 from the trailing
      // loop. A false return from any callback ends processing at once.
      for (; ; ) {
        if (a == null) throw new IllegalArgumentException("aItems contains one or more null items: " + aItems);
        if (b == null) throw new IllegalArgumentException("bItems contains one or more null items: " + bItems);

        int direction = comparator.compare(a, b);

        if (direction == 0) {
          foundMatchingItems(a, b);

          // After a match, if either list is exhausted, the trailing loops report the rest of the
          // other list.
          if (aItems.hasNext() && bItems.hasNext()) {
            a = aItems.next();
            b = bItems.next();
          } else
            break;
        } else if (direction < 0) {
          // a < b

          if (!foundExtraItemA(a)) return;

          if (aItems.hasNext())
            a = aItems.next();
          else {
            // b was taken from its iterator but not yet reported, so the trailing loops would
            // never see it.
            if (!foundExtraItemB(b)) return;
            break;
          }
        } else {
          if (!foundExtraItemB(b)) return;

          if (bItems.hasNext())
            b = bItems.next();
          else {
            if (!foundExtraItemA(a)) return;
            break;
          }
        }
      }
    }

    while (aItems.hasNext()) if (!foundExtraItemA(aItems.next())) return;
    while (bItems.hasNext()) if (!foundExtraItemB(bItems.next())) return;
  }

  /**
   * Called when two matching items in sequence each occur at a parallel position in their respective lists.
   * <p>
   * The items match when the comparator returns 0.
   * </p>
   */
  protected void foundMatchingItems(@NotNull A matchingItemA, @NotNull B matchingItemB) {
  }

  /**
   * Called when an item is found in the first list that doesn't exist in the second list.
   * <p>
   * Element A is less than element B when the comparator returns a value < 0.
   * </p>
   *
   * @return {@code true} to continue processing the items in the two given lists.
   */
  protected abstract boolean foundExtraItemA(A extraItemA);

  /**
   * Called when an item is found in the second list that doesn't exist in the first list.
   * <p>
   * Element A is greater than element B when the comparator returns a value > 0.
   * </p>
   *
   * @return {@code true} to continue processing the items in the two given lists.
   */
  protected abstract boolean foundExtraItemB(B extraItemB);
}
