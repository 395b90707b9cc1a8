// Stand-in for the platform's ZipHandler: the entries and contents of a zip archive (the JDK's zip reader).
package com.intellij.openapi.vfs.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

public class ZipHandler extends ArchiveHandler {
  public ZipHandler(@NotNull String path) {
    super(path);
  }

  @Override
  protected @NotNull Map<String, EntryInfo> createEntriesMap() throws IOException {
    Map<String, EntryInfo> map = new HashMap<>();
    try (ZipFile zip = new ZipFile(getPath().toFile())) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        processEntry(map, entry.getName(), entry.isDirectory() ? null
                                                              : (parent, name) -> new EntryInfo(name, false, entry.getSize(), entry.getTime(), parent));
      }
    }
    return map;
  }

  @Override
  public byte @NotNull [] contentsToByteArray(@NotNull String relativePath) throws IOException {
    // This stub opens the zip file again for every read and closes it afterwards, while the
    // platform's ZipHandler keeps open zip files in a shared cache.
    try (ZipFile zip = new ZipFile(getPath().toFile())) {
      ZipEntry entry = zip.getEntry(relativePath);
      if (entry == null) throw new IOException("No entry " + relativePath + " in " + getPath());
      try (InputStream stream = zip.getInputStream(entry)) {
        return stream.readAllBytes();
      }
    }
  }
}
