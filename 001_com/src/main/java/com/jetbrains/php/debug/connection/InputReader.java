package com.jetbrains.php.debug.connection;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the next message from the connection's input, blocking until one is complete.
 */
public interface InputReader<I extends InputMessage> {
  /**
   * Returns a whole message or throws; a closed stream must surface as IOException, never as null.
   */
  @NotNull
  I read() throws IOException;
}
