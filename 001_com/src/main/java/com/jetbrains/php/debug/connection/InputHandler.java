package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Receives every input message of one class that no response handler took.
 */
public interface InputHandler<T extends Message> {
  /**
   * Never called with null; T decides which class of unclaimed input messages is routed here.
   */
  void onResponse(@NotNull T message);
}
