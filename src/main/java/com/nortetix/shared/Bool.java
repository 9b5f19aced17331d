/*
 * Static helpers that compare values without throwing on null. The iterator and stream forms
 * compare element by element with Objects.equals.
 */
package com.nortetix.shared;

import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe comparisons.
 */
public final class Bool {

    private Bool() { }

    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(@Nullable String a, @Nullable String b) {
        // Two nulls are equal. A null against a non-null string is unequal, in either order.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * True when both iterators give equal elements in the same order and run out together.
     */
    public static boolean iteratorsMatch(Iterator<?> a, Iterator<?> b) {
        while (a.hasNext() && b.hasNext()) {
            if (!Objects.equals(a.next(), b.next())) {
                return false;
            }
        }
        // Equal prefixes are not enough: [1, 2] against [1, 2, 3] returns false here, because b
        // still has an element.
        return !a.hasNext() && !b.hasNext();
    }

    public static boolean streamsMatch(Stream<?> a, Stream<?> b) {
        // Both streams are consumed, so neither can be used again afterwards.
        return iteratorsMatch(a.iterator(), b.iterator());
    }
}
