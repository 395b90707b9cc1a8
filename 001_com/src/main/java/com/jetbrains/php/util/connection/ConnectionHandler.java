package com.jetbrains.php.util.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the debug connections that arrive for the session it was registered under.
 */
public interface ConnectionHandler<C> {
  /**
   * Called once for each connection routed to the session this handler was registered under.
   */
  void handle(@NotNull C connection);
}
