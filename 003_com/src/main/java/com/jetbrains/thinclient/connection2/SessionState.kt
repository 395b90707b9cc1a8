package com.jetbrains.thinclient.connection2

/** Which handler a connection's session goes to; [DEFAULT] when no provider names another. */
enum class SessionState {
  /**
   * The only value, so no other handler can be named here.
   */
  DEFAULT
}
