/*
 * Indexes tar-based phar archives, optionally compressed, by streaming through every header once
 * and recording the size, modification time and data start position of each file entry. Reading an
 * entry later skips to that recorded position in the supplied stream and loads the entry's length
 * in bytes. Directories are passed to processEntry without an entry factory.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.ArrayUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;

class TarHandler extends PharHandlerBase {
  private static final class TarEntryInfo extends EntryInfo {
    /**
     * Position of the entry's data, counted in bytes from the start of the decompressed tar
     * stream.
     */
    private final long offset;

    private TarEntryInfo(EntryInfo parent, CharSequence shortName, long length, long timestamp, long offset) {
      super(shortName, false, length, timestamp, parent);
      this.offset = offset;
    }
  }

  TarHandler(@NotNull String path, @NotNull PharCompression compression) {
    super(path, compression);
  }

  @Override
  protected @NotNull Map<String, EntryInfo> createEntriesMap() throws IOException {
    Map<String, EntryInfo> map = new HashMap<>();

    try (TarArchiveInputStream is = new TarArchiveInputStream(myCompression.wrapStream(Files.newInputStream(getPath())))) {
      TarArchiveEntry entry;
      while ((entry = is.getNextEntry()) != null) {
        final long size = entry.getSize();
        final long ts = entry.getModTime().getTime();
        // Right after getNextEntry, the read count points just past the header; for the first
        // entry with a 512-byte header, the offset is 512.
        final long offset = is.getBytesRead();

        processEntry(map, entry.getName(), entry.isDirectory() ? null : (parent, name) -> new TarEntryInfo(parent, name, size, ts, offset));
      }
    }

    return map;
  }

  @Override
  protected byte @NotNull [] readContentsFromStream(@NotNull String relativePath, @NotNull InputStream inputStream) throws IOException {
    // The offset was counted on decompressed content, so this lines up only when inputStream
    // yields the archive's decompressed bytes from the start; entries that are not TarEntryInfo
    // return an empty array.
    if (getEntryInfo(relativePath) instanceof TarEntryInfo entryInfo) {
      try (BufferedInputStream is = new BufferedInputStream(inputStream)) {
        // skip may stop short, for example at the end of the stream; any shortfall returns an
        // empty array instead of reading from the wrong position.
        if (is.skip(entryInfo.offset) == entryInfo.offset) {
          return FileUtil.loadBytes(is, (int)entryInfo.length);
        }
      }
    }
    return ArrayUtil.EMPTY_BYTE_ARRAY;
  }
}
