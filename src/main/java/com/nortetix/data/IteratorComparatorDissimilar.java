package com.nortetix.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Compare two iterators that have a parallel sort order, but whose elements may not have corresponding elements.
 * <p>
 * {@link #itemsAreEqual(Object, Object)} indicates that two given elements are identical, or close enough so that they
 * should be considered as a pair.
 * </p>
 *
 * @param <A> The item type in the first list.
 * @param <B> The item type in the second list.
 */
public abstract class IteratorComparatorDissimilar<A, B> {

  /**
   * Detect elements that exist in one list but not the other.
   *
   * @param ignore Not used.
   * @throws IllegalArgumentException If either of the iterators contain {@code null} elements, or if the items occur in
   * different relative places in the two iterators.
   * @implNote This function uses comparisons rather than hash codes, so that the two lists do not have to have the same
   * entity type.
   */
  public void detectMissingItems(final Iterator<A> aIterator, final Iterator<B> bIterator, boolean ignore)
    throws IllegalArgumentException {

    // The past lists hold items taken but not yet paired or reported, in encounter order. The
    // future lists hold pushed-back items, which are read again before the caller's iterators.
    List<A> aPast = new LinkedList<>();
    LinkedList<A> aFuture = new LinkedList<>();
    List<B> bPast = new LinkedList<>();
    LinkedList<B> bFuture = new LinkedList<>();

    // Serves pushed-back items first, then items from the underlying iterator.
    Iterator<A> aItems = new Iterator<>() {
      @Override
      public boolean hasNext() {
        return aFuture.size() > 0 || aIterator.hasNext();
      }

      @Override
      public A next() {
        if (aFuture.size() > 0)
          return aFuture.pop();
        else
          return aIterator.next();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };

    Iterator<B> bItems = new Iterator<>() {
      @Override
      public boolean hasNext() {
        return bFuture.size() > 0 || bIterator.hasNext();
      }

      @Override
      public B next() {
        if (bFuture.size() > 0)
          return bFuture.pop();
        else
          return bIterator.next();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };

    for (; ; ) {
      if (!aItems.hasNext() && !bItems.hasNext()) break;

      final A a;
      if (aItems.hasNext()) {
        a = aItems.next();
        // Null marks an exhausted side in this loop, so a null element could not be told apart
        // from the end of the list.
        if (a == null) throw new IllegalArgumentException("Iterator A contains a null element; this is not allowed.");
      } else a = null;

      final B b;

      if (bItems.hasNext()) {
        b = bItems.next();
        if (b == null) throw new IllegalArgumentException("Iterator B contains a null element; this is not allowed.");
      } else b = null;

      if (a == null || b == null || !itemsAreEqual(a, b)) {
        // item a or b was not found in comparison list

        boolean didMatchA = false, didMatchB = false;
        List<A> aSplit = null;
        List<B> bSplit = null;

        // Looks for a among earlier unmatched b items; a hit means b's list holds extra items
        // ahead of a. The matching item and everything after it are taken out of bPast so they can
        // be replayed.
        if (a != null) {
          int listPosition;
          ListIterator<B> it = bPast.listIterator();

          for (; ; ) {
            if (! it.hasNext()) break;

            B oldB = it.next();
            if (itemsAreEqual(a, oldB)) {
              listPosition = it.nextIndex() - 1;
              bSplit = new ArrayList<>(bPast.subList(listPosition, bPast.size()));
              bPast.subList(listPosition, bPast.size()).clear();

              didMatchA = true;
              break;
            }
          }
        }

        if (b != null) {
          int listPosition;
          ListIterator<A> it = aPast.listIterator();

          for (; ; ) {
            if (! it.hasNext()) break;

            A oldA = it.next();
            if (itemsAreEqual(oldA, b)) {
              listPosition = it.nextIndex() - 1;
              aSplit = new ArrayList<>(aPast.subList(listPosition, aPast.size()));
              aPast.subList(listPosition, aPast.size()).clear();

              didMatchB = true;
              break;
            }
          }
        }

        // Each item matched the other list's past items, so the two lists disagree on relative
        // order.
        if (didMatchA && didMatchB)
          throw new IllegalArgumentException("Items are submitted in the wrong sort order. A item '" + a +
            "' and B item '" + b + "' occur in different relative places in the lists");

        // Example: A [1,2,3], B [2,3]. After 1 and 2 are parked, a=2 matches bPast[0]. Then 2 and
        // 3 are pushed back, so the next pass pairs 2 with 2 and reports 1 as an extra A item.
        if (didMatchA || didMatchB) {
          // item a or b occurred late in the compare list

          if (a != null) aFuture.add(0, a);
          if (b != null) bFuture.add(0, b);
          if (didMatchA) bFuture.addAll(0, bSplit);
          // Split items go in front of the pushed-back item, so the replay resumes at the paired
          // item in its original order.
          if (didMatchB) aFuture.addAll(0, aSplit);
        }

        else {
          // item a or b was not found

          if (a != null) aPast.add(a);
          if (b != null) bPast.add(b);
        }
      }

      else {
        // item a was found in the b list at a correct sort position

        if (aPast.size() > 0) {
          // Unmatched items that came before a pair are reported only now, with all A items before
          // any B items.
          for (final A za: aPast)
            if (! foundExtraItemA(za)) return;

          aPast.clear();
        }

        if (bPast.size() > 0) {
          for (final B zb: bPast)
            if (! foundExtraItemB(zb)) return;

          bPast.clear();
        }

        // Search stops as soon as one of the two iterators is exhausted
        if (! foundMatchingItems(a, b)) return;
        // Both past lists were just cleared, so whatever remains on the other side can only be
        // extras.
        if (!aItems.hasNext() || !bItems.hasNext()) break;
      }
    }

    // All leftover A items are reported before any leftover B item.
    for (final A z: aPast)
      if (! foundExtraItemA(z)) return;

    while (aItems.hasNext())
      if (! foundExtraItemA(aItems.next())) return;

    for (final B z: bPast)
      if (! foundExtraItemB(z)) return;

    while (bItems.hasNext())
      if (! foundExtraItemB(bItems.next())) return;
  }

  /**
   * Called when two items in sequence each occur at the same position in their respective iterators.
   * <p>
   * The items will always match according to {@link #itemsAreEqual(Object, Object)}.
   * <b>
   * According to {@link Object#equals(Object)}, the two items might not be identical.
   * </b>
   * However, they will be close enough so that {@link #itemsAreEqual(Object, Object)} returns {@code true}.
   * </p>
   *
   * @return {@code true} to continue processing the items in the two given lists.
   */
  protected boolean foundMatchingItems(A itemA, B itemB) {
    return true;
  }

  /**
   * Called when an element is found in the first iterator that doesn't exist in the second iterator.
   *
   * @return {@code true} to continue processing the items in the two given lists.
   */
  protected abstract boolean foundExtraItemA(A itemA);

  /**
   * Called when an element is found in the second iterator that doesn't exist in the first iterator.
   *
   * @return {@code true} to continue processing the items in the two given lists.
   */
  protected abstract boolean foundExtraItemB(B itemB);

  /**
   * Check if the given items represent the same data item. By default, this is true if they are equal according to Java's {@link Object#equals(Object)} method, however, this default
   * behaviour can be overridden so that items can be compared approximately.
   */
  protected boolean itemsAreEqual(@NotNull A itemA, @NotNull B itemB) {
    return itemA.equals(itemB);
  }
}
