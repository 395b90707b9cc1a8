// Stand-in for the platform's ScratchUtil: whether a file is a scratch file. Scratch files live in the scratches folder of the IDE's
// configuration, which this host does not have, so no file is one.
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public final class ScratchUtil {
  private ScratchUtil() {
  }

  public static boolean isScratch(@Nullable VirtualFile file) {
    return false;
  }
}
