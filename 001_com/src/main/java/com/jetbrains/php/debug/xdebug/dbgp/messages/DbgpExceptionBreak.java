/*
 * Immutable holder of an exception's class name, message and optional code, all set once at
 * construction and only read afterwards.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The exception the engine stopped on: its class, message and code.
 */
public class DbgpExceptionBreak {
  private final String myExceptionName;
  private final String myMessage;
  private final String myCode;

  public DbgpExceptionBreak(@NotNull String exceptionName, @NotNull String message, @Nullable String code) {
    myExceptionName = exceptionName;
    myMessage = message;
    // Only the code may be null; the name and message may not.
    myCode = code;
  }

  @NotNull
  public String getExceptionName() {
    return myExceptionName;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @Nullable
  public String getCode() {
    return myCode;
  }
}
