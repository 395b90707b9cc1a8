/*
 * Reads entries of an uncompressed phar by loading the whole archive into memory and slicing each
 * entry's packed bytes out of that buffer. An entry's offset and raw length select the slice, and
 * the entry's own format unpacks it to the expected length. An empty buffer stands for "not loaded
 * yet", so a failed or skipped load is retried on the next read.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.limits.FileSizeLimit;
import com.intellij.util.ArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

final class PharWslHandler extends PharHandler {
  private static final byte[] EMPTY_BYTES = new byte[0];
  private byte[] myBytes = EMPTY_BYTES;

  PharWslHandler(@NotNull String path) {
    super(path, PharCompression.NONE);
    // Loading starts in the constructor; if it fails, the buffer stays empty and each later read
    // tries again.
    myBytes = getCachedBytes();
  }

  @Override
  public byte @NotNull [] contentsToByteArray(@NotNull String relativePath) throws IOException {
    byte[] bytes = getCachedBytes();

    EntryInfo entryInfo = getEntryInfo(relativePath);
    // Any entry that is not a PharEntryInfo yields an empty array.
    if (!(entryInfo instanceof PharEntryInfo)) {
      return ArrayUtil.EMPTY_BYTE_ARRAY;
    }

    long offset = ((PharEntryInfo) entryInfo).offset;
    long rawLength = ((PharEntryInfo) entryInfo).rawLength;

    // The slice must fit in the buffer: offset 100 with raw length 50 needs at least 150 bytes,
    // and an empty buffer after a failed load fails this check.
    if (bytes.length < offset + rawLength) {
      return ArrayUtil.EMPTY_BYTE_ARRAY;
    }
    byte[] packedBytes = Arrays.copyOfRange(bytes, (int)offset, (int)offset + (int)rawLength);
    return ((PharEntryInfo)entryInfo).format.unpack(packedBytes, entryInfo.length);
  }

  private byte[] getCachedBytes() {
    // A genuinely zero-length file also counts as not loaded, so it is read again on each call.
    if (myBytes == null || myBytes.length == 0) {
      try {
        myBytes = getBytes();
      }
      catch (IOException e) {
        myBytes = EMPTY_BYTES;
      }
    }
    return myBytes;
  }

  private byte[] getBytes() throws IOException {
    final Path file = getPath();
    // An archive over the platform's size limit for its extension yields an empty buffer, which
    // skips reading it.
    if (FileSizeLimit.isTooLarge(Files.size(file), FileUtilRt.getExtension(file.getFileName().toString()))) {
      return EMPTY_BYTES;
    }
    try (InputStream stream = createPharFileStream()) {
      return stream.readAllBytes();
    }
  }
}
