// Stand-in for the platform's ConcurrentCollectionFactory: thread-safe maps and sets.
package com.intellij.concurrency;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentCollectionFactory {
  private ConcurrentCollectionFactory() {
  }

  /** A map whose keys are matched by identity. */
  public static <K, V> Map<K, V> createConcurrentIdentityMap() {
    // Iterating needs the map's lock, unlike the platform's map.
    return Collections.synchronizedMap(new IdentityHashMap<>());
  }

  /** A set whose elements are matched by identity. */
  public static <T> Set<T> createConcurrentIdentitySet() {
    return Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
  }

  public static <T> Set<T> createConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }
}
