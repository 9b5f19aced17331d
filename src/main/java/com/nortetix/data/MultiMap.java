/*
 * Wraps a backing map so it can be read as an ordinary Map from each key to its value collection,
 * with addValue to collect values one at a time. All reads and writes go straight to the backing
 * map, so changes made through either are seen by both.
 */
package com.nortetix.data;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a collection of values. The collections are lists: {@link #addValue}
 * appends to an {@link ArrayList} per key, so {@code get} may be cast to {@code List}.
 */
public class MultiMap<K, V> extends AbstractMap<K, Collection<V>> {
  private final Map<K, Collection<V>> map;

  public MultiMap() {
    this(new HashMap<>());
  }

  /**
   * @param backingMap holds the entries; its ordering and sizing become this map's.
   */
  public MultiMap(Map<K, Collection<V>> backingMap) {
    this.map = backingMap;
  }

  /**
   * Appends a value to the list for the key, creating the list on first use.
   */
  public void addValue(K key, V value) {
    map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  @Override
  public Collection<V> put(K key, Collection<V> values) {
    // put stores the caller's collection itself, so for such a key get returns that collection
    // rather than an ArrayList.
    return map.put(key, values);
  }

  @Override
  public Collection<V> get(Object key) {
    return map.get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public Collection<V> remove(Object key) {
    return map.remove(key);
  }

  @Override
  public Set<Entry<K, Collection<V>>> entrySet() {
    return map.entrySet();
  }
}
