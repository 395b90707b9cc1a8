// Stand-in for the platform's TempCopyArchiveHandler: an archive handler that may need a copy of (a decompressed form of) its archive
// in a temporary folder; the copy is made once.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.util.ThrowableComputable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;

public abstract class TempCopyArchiveHandler extends ArchiveHandler {
  private volatile Path myTempCopy;

  protected TempCopyArchiveHandler(@NotNull String path) {
    super(path);
  }

  /** The name of the temporary folder the copies go to. */
  protected abstract String getTempDir();

  @NotNull
  protected synchronized Path getTempCopy(@NotNull ThrowableComputable<? extends InputStream, IOException> content) throws IOException {
    Path copy = myTempCopy;
    if (copy == null || !Files.exists(copy)) {
      Path folder = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), getTempDir()));
      copy = Files.createTempFile(folder, getPath().getFileName().toString(), ".tmp");
      copy.toFile().deleteOnExit();
      try (InputStream stream = content.compute()) {
        Files.copy(stream, copy, StandardCopyOption.REPLACE_EXISTING);
      }
      myTempCopy = copy;
    }
    return copy;
  }
}
