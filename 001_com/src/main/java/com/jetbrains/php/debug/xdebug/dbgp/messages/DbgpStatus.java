/*
 * Parses the status attribute into a constant, ignoring case; an unknown word becomes an
 * IOException.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The engine states of the DBGP "status" attribute.
 */
public enum DbgpStatus {
  STARTING, STOPPING, STOPPED, RUNNING, BREAK;

  @NotNull
  public static DbgpStatus deserialize(@NotNull String status) throws IOException {
    try {
      // Locale.ROOT keeps upper-casing independent of the default locale, so "break" maps to BREAK
      // on every system.
      return valueOf(status.toUpperCase(Locale.ROOT));
    }
    catch (IllegalArgumentException e) {
      throw new IOException("Deserialization exception: unknown status " + status);
    }
  }
}
