package com.jetbrains.php.completion.insert;

/** Methods are inserted as functions are: with their parentheses and the parameter info. */
public final class PhpMethodInsertHandler extends PhpFunctionInsertHandler {
  /**
   * One shared instance, which the private constructor keeps the only one; all behaviour is
   * PhpFunctionInsertHandler's.
   */
  private static final PhpMethodInsertHandler INSTANCE = new PhpMethodInsertHandler();

  private PhpMethodInsertHandler() {
  }

  public static PhpMethodInsertHandler getInstance() {
    return INSTANCE;
  }
}
