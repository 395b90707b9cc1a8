package com.jetbrains.php.lang.parser;

/**
 * The messages of the PHP parser's syntax errors.
 */
public final class PhpParserErrors {
  private PhpParserErrors() {
  }

  /**
   * For example, expected("Name") gives "Name expected".
   */
  public static String expected(String what) {
    return what + " expected";
  }

  public static String unexpected(String what) {
    return "Unexpected " + what;
  }
}
