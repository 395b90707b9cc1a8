package com.jetbrains.php.debug;

/**
 * The PHP type of a value the debugger reported, as far as its presentation needs it.
 */
public interface TypeInfo {
  /**
   * Each predicate answers on its own; a value's presentation is chosen by them.
   */
  boolean isNull();

  boolean isString();

  boolean isBoolean();

  boolean isNumber();

  boolean isFloat();
}
