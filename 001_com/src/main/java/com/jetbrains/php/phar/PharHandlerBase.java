/*
 * Base for phar archive handlers built on a temporary-copy archive handler. contentsToByteArray
 * opens a new stream over the archive through createPharFileStream, passes it to the subclass's
 * readContentsFromStream, and closes it when that returns or throws.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.vfs.impl.TempCopyArchiveHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

abstract class PharHandlerBase extends TempCopyArchiveHandler {
  protected final @NotNull PharCompression myCompression;

  protected PharHandlerBase(@NotNull String path, @NotNull PharCompression compression) {
    super(path);
    myCompression = compression;
  }

  @Override
  protected String getTempDir() {
    return "phar";
  }

  @Override
  public byte @NotNull [] contentsToByteArray(@NotNull String relativePath) throws IOException {
    try (InputStream stream = createPharFileStream()) {
      return readContentsFromStream(relativePath, stream);
    }
  }

  protected @NotNull InputStream createPharFileStream() throws IOException {
    Path file = getPath();
    PharCompression compression = myCompression;
    // For GZ and BZ2 archives, the decompressed bytes go to a temporary copy obtained from
    // getTempCopy, and that copy is then opened with NONE so it is not decompressed a second time.
    if (compression == PharCompression.GZ || compression == PharCompression.BZ2) {
      // compressed archives are unpacked into a temporary copy first
      PharCompression sourceCompression = compression;
      Path sourceFile = file;
      Path zip = getTempCopy(() -> sourceCompression.wrapStream(Files.newInputStream(sourceFile)));
      file = zip;
      compression = PharCompression.NONE;
    }
    return compression.wrapStream(Files.newInputStream(file));
  }

  protected abstract byte @NotNull [] readContentsFromStream(@NotNull String relativePath, @NotNull InputStream stream)
    throws IOException;
}
