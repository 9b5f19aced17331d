/*
 * Sorts a copy of a list by repeated passes that rebuild the order, moving out-of-order elements
 * to its end, until a pass changes nothing. Elements equal by equals are sorted once, then each
 * original is restored.
 */
package com.nortetix.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SlowSort {

  public <E> ArrayList<E> sort(List<E> list, Comparator<E> c) {
    var source = new ArrayList<E>(list);
    LinkedList<E> dest = new LinkedList<>();
    boolean sortFinished = false;

    while (!sortFinished) {
      sortFinished = true;

      for (int n1 = 0; n1 < source.size(); n1++) {
        E o1 = source.get(n1);
        // contains compares with equals, so an element equal to one already placed is skipped; the
        // final loop brings such duplicates back.
        if (!dest.contains(o1)) {
          dest.add(o1);

          for (int n2 = 0; n2 < source.size(); n2++) {
            if (n1 != n2) {
              E o2 = source.get(n2);
              var comparison = c.compare(o1, o2);
              if (comparison < 0) {
                // Here o1 should precede o2, yet o2 sits earlier, so o2 is moved to the end behind
                // o1 and another pass follows.
                if (n1 >= n2) {
                  dest.remove(o2);
                  dest.add(o2);
                  sortFinished = false;
                }
              } else if (comparison > 0) {
                if (n1 <= n2 && !dest.contains(o2)) {
                  dest.remove(o1);
                  dest.add(o2);
                  dest.add(o1);
                  sortFinished = false;
                }
              }
            }
          }
        }
      }

      source = new ArrayList<>(dest);
      dest = new LinkedList<>();
    }

    // Each sorted element is followed by the other elements of list that equal it, so none is lost.
    ArrayList<E> result = new ArrayList<>(list.size());
    for (E sorted : source) {
      for (E e : list) {
        if (e.equals(sorted)) {
          result.add(e);
        }
      }
    }
    return result;
  }
}
