package com.jetbrains.php.phar;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * PHP archives ({@code .phar}): binary files whose contents the PHAR file system opens as a library.
 */
public final class PharFileType implements FileType {
  /**
   * The only instance; the constructor is private, so comparing file types by identity in isPhar
   * works.
   */
  public static final PharFileType INSTANCE = new PharFileType();
  private static final String EXTENSION = "phar";

  private PharFileType() {
  }

  /** Whether the file is a PHP archive: a file (not a folder) of this type or with the {@code .phar} extension. */
  public static boolean isPhar(@NotNull VirtualFile file) {
    // The extension check ignores case, so "LIB.PHAR" counts, and a file with no extension does
    // not. A folder named "x.phar" never counts.
    return !file.isDirectory() && (file.getFileType() == INSTANCE || EXTENSION.equalsIgnoreCase(file.getExtension()));
  }

  @Override
  public @NotNull String getName() {
    return "PHAR";
  }

  @Override
  public @NotNull String getDescription() {
    return "PHP archive";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public boolean isBinary() {
    return true;
  }
}
