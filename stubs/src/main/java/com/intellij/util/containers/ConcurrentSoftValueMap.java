// Part of the CollectionFactory stand-in (not a platform class): a concurrent map whose values are held softly, so a
// cache made with it lets the garbage collector drop values under memory pressure (an entry whose value was dropped
// reads as absent).
package com.intellij.util.containers;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class ConcurrentSoftValueMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
  private final ConcurrentHashMap<K, SoftReference<V>> myMap = new ConcurrentHashMap<>();

  private V deref(K key, SoftReference<V> ref) {
    if (ref == null) return null;
    V value = ref.get();
    if (value == null) myMap.remove(key, ref);
    return value;
  }

  @SuppressWarnings("unchecked")
  @Override
  public V get(Object key) {
    return deref((K)key, myMap.get(key));
  }

  @Override
  public boolean containsKey(Object key) {
    return get(key) != null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public V put(K key, V value) {
    return deref(key, myMap.put(key, new SoftReference<>(value)));
  }

  @SuppressWarnings("unchecked")
  @Override
  public V remove(Object key) {
    return deref((K)key, myMap.remove(key));
  }

  @Override
  public V putIfAbsent(K key, V value) {
    while (true) {
      SoftReference<V> newRef = new SoftReference<>(value);
      SoftReference<V> oldRef = myMap.putIfAbsent(key, newRef);
      if (oldRef == null) return null;
      V old = oldRef.get();
      if (old != null) return old;
      if (myMap.replace(key, oldRef, newRef)) return null;
    }
  }

  @Override
  public boolean remove(Object key, Object value) {
    SoftReference<V> ref = myMap.get(key);
    return ref != null && value != null && value.equals(ref.get()) && myMap.remove(key, ref);
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    SoftReference<V> ref = myMap.get(key);
    return ref != null && oldValue != null && oldValue.equals(ref.get()) && myMap.replace(key, ref, new SoftReference<>(newValue));
  }

  @Override
  public V replace(K key, V value) {
    SoftReference<V> ref = myMap.get(key);
    V old = deref(key, ref);
    return old != null && myMap.replace(key, ref, new SoftReference<>(value)) ? old : null;
  }

  @Override
  public void clear() {
    myMap.clear();
  }

  /** A snapshot of the entries whose values are still there. */
  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    Set<Map.Entry<K, V>> entries = new LinkedHashSet<>();
    myMap.forEach((key, ref) -> {
      V value = ref.get();
      if (value != null) entries.add(new SimpleImmutableEntry<>(key, value));
    });
    return entries;
  }
}
