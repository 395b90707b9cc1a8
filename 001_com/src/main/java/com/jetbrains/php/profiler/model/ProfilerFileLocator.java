package com.jetbrains.php.profiler.model;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the local file for a file path recorded in a profiler snapshot (the path on the profiled machine).
 */
public interface ProfilerFileLocator {
  /**
   * Null when no local file matches the recorded path.
   */
  @Nullable
  VirtualFile getLocalFile(@NotNull String filePath);
}
