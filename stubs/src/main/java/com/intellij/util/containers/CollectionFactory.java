// Stand-in for the platform's CollectionFactory: maps and sets with case-insensitive or char-sequence keys.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class CollectionFactory {
  private CollectionFactory() {
  }

  /** A concurrent map whose values the garbage collector may drop under memory pressure (then read as absent). */
  public static <K, V> @NotNull java.util.concurrent.ConcurrentMap<K, V> createConcurrentSoftMap() {
    return new ConcurrentSoftValueMap<>();
  }

  public static <V> @NotNull Map<String, V> createCaseInsensitiveStringMap() {
    return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }

  /** A map with the source's entries whose keys are looked up ignoring case. */
  public static <V> @NotNull Map<String, V> createCaseInsensitiveStringMap(@NotNull Map<String, ? extends V> source) {
    Map<String, V> map = createCaseInsensitiveStringMap();
    map.putAll(source);
    return map;
  }

  public static @NotNull Set<String> createCaseInsensitiveStringSet() {
    return new TreeSet<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
  }

  public static @NotNull Set<String> createCaseInsensitiveStringSet(int expectedSize) {
    // The expected size is ignored here; in the platform it only presizes the set.
    return createCaseInsensitiveStringSet();
  }

  public static @NotNull Set<String> createCaseInsensitiveStringSet(@NotNull java.util.Collection<String> strings) {
    Set<String> set = createCaseInsensitiveStringSet();
    set.addAll(strings);
    return set;
  }

  /** A map whose keys compare by their characters, whatever CharSequence class holds them. */
  public static <V> @NotNull Map<CharSequence, V> createCharSequenceMap(boolean caseSensitive) {
    Comparator<CharSequence> comparator = caseSensitive ? CharSequence::compare
      : (a, b) -> a.toString().compareToIgnoreCase(b.toString());
    return new TreeMap<>(comparator);
  }

  /** A set whose elements compare by their characters, whatever CharSequence class holds them. */
  public static @NotNull Set<CharSequence> createCharSequenceSet(boolean caseSensitive) {
    return Collections.newSetFromMap(createCharSequenceMap(caseSensitive));
  }
}
