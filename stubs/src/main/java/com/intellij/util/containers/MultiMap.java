// Stand-in for the platform's MultiMap: a map from a key to a collection of values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.*;

/**
 * Groups values under keys, with each key's values held in a list (or a set for createSet) that is
 * made on the first put for that key.
 */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap;
  private final boolean mySets;

  /**
   * In this stub keys keep the order they were first put, through a LinkedHashMap, unlike the
   * platform's plain constructor and create, which use a HashMap with no set order.
   */
  public MultiMap() {
    this(new LinkedHashMap<>(), false);
  }

  /** Keeps its keys in the given map (e.g. one that compares them case-insensitively), each with a list of values. */
  public MultiMap(@NotNull Map<K, Collection<V>> map) {
    this(map, false);
  }

  protected MultiMap(@NotNull Map<K, Collection<V>> map, boolean sets) {
    myMap = map;
    mySets = sets;
  }

  public static <K, V> @NotNull MultiMap<K, V> create() {
    return new MultiMap<>();
  }

  /** Keys and each key's values kept in the order they were put. */
  public static <K, V> @NotNull MultiMap<K, V> createLinked() {
    return new MultiMap<>();
  }

  public static <K, V> @NotNull MultiMap<K, V> createSet() {
    return new MultiMap<>(new LinkedHashMap<>(), true);
  }

  public static <K, V> @NotNull MultiMap<K, V> empty() {
    return new MultiMap<>(Collections.emptyMap(), false);
  }

  protected Collection<V> createCollection() {
    return mySets ? new LinkedHashSet<>() : new ArrayList<>();
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  public void putValues(K key, @NotNull Collection<? extends V> values) {
    myMap.computeIfAbsent(key, k -> createCollection()).addAll(values);
  }

  public void putAllValues(@NotNull MultiMap<? extends K, ? extends V> other) {
    for (Map.Entry<? extends K, ? extends Collection<? extends V>> e : other.entrySet()) putValues(e.getKey(), e.getValue());
  }

  public void put(K key, @NotNull Collection<? extends V> values) {
    Collection<V> c = createCollection();
    c.addAll(values);
    myMap.put(key, c);
  }

  public @NotNull Collection<V> get(K key) {
    Collection<V> c = myMap.get(key);
    return c == null ? Collections.emptyList() : c;
  }

  public @NotNull Collection<V> getModifiable(K key) {
    return myMap.computeIfAbsent(key, k -> createCollection());
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  public Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public boolean remove(K key, V value) {
    Collection<V> c = myMap.get(key);
    if (c == null || !c.remove(value)) return false;
    if (c.isEmpty()) myMap.remove(key);
    return true;
  }

  public @NotNull Set<K> keySet() {
    return myMap.keySet();
  }

  public @NotNull Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  /** Every value of every key. */
  public @NotNull Collection<V> values() {
    List<V> result = new ArrayList<>();
    for (Collection<V> c : myMap.values()) result.addAll(c);
    return result;
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  public int size() {
    return myMap.size();
  }

  public void clear() {
    myMap.clear();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
