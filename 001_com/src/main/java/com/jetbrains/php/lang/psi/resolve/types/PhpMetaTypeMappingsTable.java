/*
 * Keeps, for each key, the values given per argument index: keys and values stay in the order
 * first added, indexes are sorted, and repeated values are kept once. Every write goes through the
 * three-argument put, including putAll and EXTERNALIZER.read, so the same ordering and
 * de-duplication hold for merged and deserialised tables.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.util.io.DataExternalizer;
import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.*;

/**
 * What a meta file maps for one function or method: for each key (an argument value or a
 * pattern key) and argument index, the types or signatures it gives. Index 0 is the first
 * argument, the default.
 */
public final class PhpMetaTypeMappingsTable {
  /** A table with nothing in it; it is never filled. */
  public static final PhpMetaTypeMappingsTable EMPTY = new PhpMetaTypeMappingsTable();

  /**
   * The format is nested counts: the key count, then for each key its UTF text and index count,
   * then for each index the int index, value count and UTF values.
   */
  public static final DataExternalizer<PhpMetaTypeMappingsTable> EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(@NotNull DataOutput out, PhpMetaTypeMappingsTable table) throws IOException {
      out.writeInt(table.myMap.size());
      for (Map.Entry<String, Map<Integer, Collection<String>>> entry : table.myMap.entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeInt(entry.getValue().size());
        for (Map.Entry<Integer, Collection<String>> byIndex : entry.getValue().entrySet()) {
          out.writeInt(byIndex.getKey());
          out.writeInt(byIndex.getValue().size());
          for (String value : byIndex.getValue()) out.writeUTF(value);
        }
      }
    }

    @Override
    public PhpMetaTypeMappingsTable read(@NotNull DataInput in) throws IOException {
      PhpMetaTypeMappingsTable table = new PhpMetaTypeMappingsTable();
      for (int keys = in.readInt(); keys > 0; keys--) {
        String key = in.readUTF();
        for (int indexes = in.readInt(); indexes > 0; indexes--) {
          int index = in.readInt();
          // Reading into a fresh table goes through put, so a value repeated in the stream is
          // stored once.
          for (int values = in.readInt(); values > 0; values--) table.put(key, in.readUTF(), index);
        }
      }
      return table;
    }
  };

  private final Map<String, Map<Integer, Collection<String>>> myMap = new LinkedHashMap<>();

  public void put(@NotNull String key, @NotNull String value) {
    put(key, value, 0);
  }

  public void put(@NotNull String key, @NotNull String value, int argumentIndex) {
    // EMPTY is a shared constant, so filling it would change every table that uses it.
    if (this == EMPTY) throw new UnsupportedOperationException("EMPTY is not filled");
    // TreeMap orders the indexes ascending and LinkedHashSet keeps one copy of each value;
    // put("a", "\\A") twice leaves get("a") with a single "\\A".
    myMap.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(argumentIndex, i -> new LinkedHashSet<>()).add(value);
  }

  public void putAll(@NotNull PhpMetaTypeMappingsTable other) {
    for (Map.Entry<String, Map<Integer, Collection<String>>> entry : other.myMap.entrySet()) {
      for (Map.Entry<Integer, Collection<String>> byIndex : entry.getValue().entrySet()) {
        // Merging uses put, so values the table already holds are not added again, and merging
        // into EMPTY throws.
        for (String value : byIndex.getValue()) put(entry.getKey(), value, byIndex.getKey());
      }
    }
  }

  /** What the key gives for the first argument. */
  public @NotNull Collection<String> get(@NotNull String key) {
    return get(key, 0);
  }

  public @NotNull Collection<String> get(@NotNull String key, int argumentIndex) {
    Map<Integer, Collection<String>> byIndex = myMap.get(key);
    Collection<String> values = byIndex == null ? null : byIndex.get(argumentIndex);
    // A missing key or index gives an empty list; a found collection comes back as a read-only
    // view that reflects later puts.
    return values == null ? Collections.emptyList() : Collections.unmodifiableCollection(values);
  }

  public @NotNull Set<String> getKeys() {
    return Collections.unmodifiableSet(myMap.keySet());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PhpMetaTypeMappingsTable table && myMap.equals(table.myMap);
  }

  @Override
  public int hashCode() {
    return myMap.hashCode();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
