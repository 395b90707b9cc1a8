package com.jetbrains.php.debug.common.debugConsole;

import com.intellij.xdebugger.XDebugSession;

import org.jetbrains.annotations.NotNull;

/**
 * What the debug console sends for the text typed in it, how it recognises a failed result, and
 * what it updates in the session after a success.
 */
public interface PhpDebugConsoleCommand {
  @NotNull
  String prepareCommandText(@NotNull String text);

  /**
   * True when the returned value marks a failed evaluation rather than a result.
   */
  boolean isError(@NotNull String value);

  void updateSession(@NotNull XDebugSession session);
}
