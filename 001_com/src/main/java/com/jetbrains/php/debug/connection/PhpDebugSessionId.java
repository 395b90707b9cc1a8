package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * The id under which a debug server keeps a session's connection handler.
 */
public class PhpDebugSessionId {
  /**
   * There is no equals or hashCode, so two instances holding the same string are distinct keys.
   */
  private final String mySessionId;

  public PhpDebugSessionId(@NotNull String sessionId) {
    mySessionId = sessionId;
  }

  @NotNull
  public String getSessionId() {
    return mySessionId;
  }
}
