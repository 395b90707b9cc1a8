package com.jetbrains.php.debug.connection;

/**
 * A message written to the debugger engine.
 */
public interface OutputMessage extends Message {
}
