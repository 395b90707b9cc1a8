// Stand-in for the platform's WritingAccessProvider: a registered check that refuses writing to some files.
package com.intellij.openapi.vfs;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public abstract class WritingAccessProvider {
  /** The files of those given that may not be written. */
  public @NotNull Collection<VirtualFile> requestWriting(@NotNull Collection<? extends VirtualFile> files) {
    return Collections.emptyList();
  }

  public boolean isPotentiallyWritable(@NotNull VirtualFile file) {
    return true;
  }
}
