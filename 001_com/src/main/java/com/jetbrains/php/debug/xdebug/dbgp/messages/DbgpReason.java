package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Why the engine is in its state: the DBGP "reason" attribute.
 */
public enum DbgpReason {
  OK, ERROR, ABORTED, EXCEPTION;

  @NotNull
  public static DbgpReason deserialize(@NotNull String reason) throws IOException {
    try {
      // Case-insensitive, so "ok" and "OK" both map to OK. Locale.ROOT keeps the case mapping
      // independent of the default locale.
      return valueOf(reason.toUpperCase(Locale.ROOT));
    }
    catch (IllegalArgumentException e) {
      // An unknown value fails the whole read as an IOException.
      throw new IOException("Deserialization exception: unknown reason " + reason);
    }
  }
}
