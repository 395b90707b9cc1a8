// Stand-in for the platform's TempFileSystem: the file system tests make their files in. The host's tests make them
// on the disk, so it finds the files as the local file system does.
package com.intellij.openapi.vfs.ex.temp;

import com.intellij.openapi.vfs.LocalFileSystem;

public final class TempFileSystem extends LocalFileSystem {
  private static final TempFileSystem INSTANCE = new TempFileSystem();

  public static TempFileSystem getInstance() {
    return INSTANCE;
  }
}
