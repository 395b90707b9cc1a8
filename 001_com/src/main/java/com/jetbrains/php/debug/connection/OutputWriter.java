package com.jetbrains.php.debug.connection;

import java.io.IOException;

/**
 * Writes one message to the connection's output.
 */
public interface OutputWriter<O extends OutputMessage> {
  /**
   * One call writes one whole message; a failed write is reported as IOException.
   */
  void write(O message) throws IOException;
}
