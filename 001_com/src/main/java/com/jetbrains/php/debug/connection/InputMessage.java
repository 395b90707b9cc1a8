package com.jetbrains.php.debug.connection;

/**
 * A message read from the debugger engine.
 */
public interface InputMessage extends Message {
}
