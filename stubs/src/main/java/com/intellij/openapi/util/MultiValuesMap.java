// Stand-in for the platform's MultiValuesMap: a map from a key to the values put under it, in order.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class MultiValuesMap<K, V> {
  private final Map<K, Collection<V>> myBaseMap = new LinkedHashMap<>();

  public void put(K key, V value) {
    // Duplicates stay; platform sets drop them.
    myBaseMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /** The values under the key, or null when there are none. */
  @Nullable
  public Collection<V> get(K key) {
    return myBaseMap.get(key);
  }
}
