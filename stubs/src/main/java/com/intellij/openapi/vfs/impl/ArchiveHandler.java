// Stand-in for the platform's ArchiveHandler: reads an archive file's entries (names, sizes, dates, folders) once, and their contents.
package com.intellij.openapi.vfs.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ArchiveHandler {
  private final Path myPath;
  private volatile Map<String, EntryInfo> myEntries;

  protected ArchiveHandler(@NotNull String path) {
    myPath = Path.of(path);
  }

  @NotNull
  public Path getPath() {
    return myPath;
  }

  /**
   * The entries by their path in the archive ("" is the root folder, "a/b.php" a file in folder "a").
   */
  @NotNull
  protected abstract Map<String, EntryInfo> createEntriesMap() throws IOException;

  public abstract byte @NotNull [] contentsToByteArray(@NotNull String relativePath) throws IOException;

  @NotNull
  protected Map<String, EntryInfo> getEntriesMap() {
    Map<String, EntryInfo> entries = myEntries;
    if (entries == null) {
      try {
        entries = createEntriesMap();
      }
      catch (IOException e) {
        entries = Collections.emptyMap();
      }
      myEntries = entries;
    }
    return entries;
  }

  @Nullable
  public EntryInfo getEntryInfo(@NotNull String relativePath) {
    return getEntriesMap().get(relativePath);
  }

  /**
   * The names of the entries directly in the folder at the path.
   */
  @NotNull
  public List<String> list(@NotNull String relativePath) {
    EntryInfo folder = getEntryInfo(relativePath);
    List<String> names = new ArrayList<>();
    if (folder == null) return names;
    for (EntryInfo entry : getEntriesMap().values()) {
      if (entry.parent == folder) names.add(entry.shortName.toString());
    }
    return names;
  }

  /** Forgets the entries read, so they are read again. */
  public void clearCaches() {
    myEntries = null;
  }

  /**
   * Adds the entry of the name (with the folders on its path, made as needed); a null factory makes the entry a folder.
   */
  protected void processEntry(@NotNull Map<String, EntryInfo> map, @NotNull String entryName,
                              @Nullable BiFunction<? super EntryInfo, ? super String, ? extends EntryInfo> factory) {
    String name = trimSlashes(entryName.replace('\\', '/'));
    if (name.isEmpty() || map.containsKey(name) && factory == null) return;
    int slash = name.lastIndexOf('/');
    String parentName = slash < 0 ? "" : name.substring(0, slash);
    String shortName = slash < 0 ? name : name.substring(slash + 1);
    EntryInfo parent = directory(map, parentName);
    map.put(name, factory != null ? factory.apply(parent, shortName) : new EntryInfo(shortName, true, 0, -1, parent));
  }

  private static EntryInfo directory(Map<String, EntryInfo> map, String name) {
    EntryInfo entry = map.get(name);
    if (entry != null) return entry;
    if (name.isEmpty()) {
      entry = new EntryInfo("", true, 0, -1, null);
    }
    else {
      int slash = name.lastIndexOf('/');
      EntryInfo parent = directory(map, slash < 0 ? "" : name.substring(0, slash));
      entry = new EntryInfo(slash < 0 ? name : name.substring(slash + 1), true, 0, -1, parent);
    }
    map.put(name, entry);
    return entry;
  }

  private static String trimSlashes(String name) {
    int start = 0;
    int end = name.length();
    while (start < end && name.charAt(start) == '/') start++;
    while (end > start && name.charAt(end - 1) == '/') end--;
    return name.substring(start, end);
  }

  public static class EntryInfo {
    public final CharSequence shortName;
    public final boolean isDirectory;
    public final long length;
    public final long timestamp;
    public final EntryInfo parent;

    public EntryInfo(@NotNull CharSequence shortName, boolean isDirectory, long length, long timestamp, @Nullable EntryInfo parent) {
      this.shortName = shortName;
      this.isDirectory = isDirectory;
      this.length = length;
      this.timestamp = timestamp;
      this.parent = parent;
    }
  }
}
