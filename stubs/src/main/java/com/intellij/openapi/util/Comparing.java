// Stand-in for the platform's Comparing: equality that allows nulls.
package com.intellij.openapi.util;

import java.util.Objects;

public final class Comparing {
  private Comparing() {
  }

  public static <T> boolean equal(T o1, T o2) {
    return Objects.equals(o1, o2);
  }

  public static boolean strEqual(String s1, String s2) {
    return Objects.equals(s1, s2);
  }
}
