// Stand-in for the platform's Interner: hands out one shared instance for equal values (a weak interner lets
// unused ones go).
package com.intellij.util.containers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class Interner<T> {
  private final Map<T, WeakReference<T>> myValues = new WeakHashMap<>();
  /** A strong interner keeps every value it handed out (a weak one lets unused ones go). */
  private final Map<T, T> myStrongValues;

  public Interner() {
    this(false);
  }

  private Interner(boolean strong) {
    myStrongValues = strong ? new java.util.HashMap<>() : null;
  }

  public static <T> Interner<T> createWeakInterner() {
    return new Interner<>();
  }

  public static <T> Interner<T> createInterner() {
    return new Interner<>(true);
  }

  public static Interner<String> createStringInterner() {
    return createInterner();
  }

  /** The values interned so far (those still held, for a weak interner). */
  public synchronized java.util.Set<T> getValues() {
    if (myStrongValues != null) return new java.util.HashSet<>(myStrongValues.keySet());
    java.util.Set<T> result = new java.util.HashSet<>();
    for (WeakReference<T> ref : myValues.values()) {
      T value = ref.get();
      if (value != null) result.add(value);
    }
    return result;
  }

  /** The instance equal to the value that was interned first (the value itself when it is new). */
  public synchronized T intern(T value) {
    if (myStrongValues != null) return myStrongValues.computeIfAbsent(value, v -> v);
    WeakReference<T> ref = myValues.get(value);
    T existing = ref == null ? null : ref.get();
    if (existing != null) return existing;
    myValues.put(value, new WeakReference<>(value));
    return value;
  }
}
