// Stand-in for the platform's Interner: hands out one shared instance for equal values (a weak interner lets
// unused ones go).
package com.intellij.util.containers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class Interner<T> {
  private final Map<T, WeakReference<T>> myValues = new WeakHashMap<>();

  public static <T> Interner<T> createWeakInterner() {
    return new Interner<>();
  }

  /** The instance equal to the value that was interned first (the value itself when it is new). */
  public synchronized T intern(T value) {
    WeakReference<T> ref = myValues.get(value);
    T existing = ref == null ? null : ref.get();
    if (existing != null) return existing;
    myValues.put(value, new WeakReference<>(value));
    return value;
  }
}
