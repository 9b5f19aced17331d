/*
 * Small static helpers for lists and for maps whose values are sets.
 */
package com.nortetix.shared;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class CollectionUtils {

    private CollectionUtils() { }

    /** The last element, or null for an empty list. */
    @Nullable
    public static <T> T last(List<T> list) {
        // A null result is ambiguous: it also comes back when the last element itself is null.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Adds {@code value} to the set kept under {@code key}, creating the set when needed. */
    public static <K, V> void putInMultiMapSet(Map<K, Set<V>> map, K key, V value) {
        // LinkedHashSet keeps values in the order they were first added and drops duplicates.
        map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    /** The first {@code maxSize} elements (a view), or the list itself when it is not longer. */
    public static <T> List<T> truncateList(List<T> list, int maxSize) {
        // The sublist is backed by the original list, so writes show through in both directions.
        return list.size() <= maxSize ? list : list.subList(0, maxSize);
    }
}
