// Stand-in for the platform's Strings: null-safe string helpers.
package com.intellij.openapi.util.text;

import java.util.Collection;

public final class Strings {
  private Strings() {
  }

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(CharSequence s) {
    return !isEmpty(s);
  }

  public static String notNullize(String s) {
    return s == null ? "" : s;
  }

  public static boolean areSameInstance(String s1, String s2) {
    return s1 == s2;
  }

  public static String join(Collection<String> strings, String separator) {
    return String.join(separator, strings);
  }
}
