package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a file reference as the debugger engine sends it (a URL for Xdebug) into a path.
 */
public interface PhpDebugPathExtractor {
  String extractPath(@NotNull String remoteFilePath);
}
