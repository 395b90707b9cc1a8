// Stand-in for the platform's FactoryMap: a map that makes the value of a key the first time the key is asked for.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class FactoryMap {
  private FactoryMap() {
  }

  public static <K, V> @NotNull Map<K, V> create(@NotNull Function<? super K, ? extends V> computeValue) {
    return new HashMap<>() {
      @Override
      @SuppressWarnings("unchecked")
      public V get(Object key) {
        // A null result is not stored here and is computed again on every get. The platform's
        // FactoryMap caches null too.
        return computeIfAbsent((K)key, computeValue);
      }
    };
  }
}
