package com.jetbrains.php.debug;

import com.intellij.openapi.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a debug connection knows about the engine on its other end.
 */
public interface PhpDebugConnectionInfo {
  /**
   * This is the only one of the three that is never null.
   */
  @NotNull
  String getEngineName();

  @Nullable
  Version getEngineVersion();

  @Nullable
  String getPhpVersion();
}
