package com.jetbrains.php.config.interpreters;

/**
 * How a local interpreter is shown.
 */
public final class PhpLocalInterpreterDecorator implements PhpInterpreterDecorator {
  public static final PhpLocalInterpreterDecorator INSTANCE = new PhpLocalInterpreterDecorator();

  /**
   * The private constructor keeps INSTANCE the only instance.
   */
  private PhpLocalInterpreterDecorator() {
  }
}
