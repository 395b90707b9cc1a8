// Stand-in for the platform's FontUtil: spacing text between pieces of a line.
package com.intellij.util;

public final class FontUtil {
  private FontUtil() {
  }

  /** A space and a thin space. */
  public static String spaceAndThinSpace() {
    return " \u2009";
  }
}
