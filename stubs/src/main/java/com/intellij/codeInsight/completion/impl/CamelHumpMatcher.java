// Stand-in for the platform's CamelHumpMatcher: a name matches when the typed prefix, case aside, starts it or starts its words in order ("fBa" matches "fooBar").
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.PrefixMatcher;

public class CamelHumpMatcher extends PrefixMatcher {
  public CamelHumpMatcher(String prefix) {
    super(prefix);
  }

  @Override
  public boolean prefixMatches(String name) {
    return matches(myPrefix, 0, name, 0);
  }

  private static boolean matches(String prefix, int p, String name, int n) {
    if (p == prefix.length()) return true;
    if (n >= name.length()) return false;
    if (Character.toLowerCase(prefix.charAt(p)) == Character.toLowerCase(name.charAt(n)) && matches(prefix, p + 1, name, n + 1)) {
      return true;
    }
    // skip to the start of a later word of the name (the first typed char always matches the name's start)
    for (int i = n + 1; p > 0 && i < name.length(); i++) {
      if (isWordStart(name, i) && matches(prefix, p, name, i)) return true;
    }
    return false;
  }

  private static boolean isWordStart(String name, int i) {
    char c = name.charAt(i);
    char before = name.charAt(i - 1);
    return Character.isUpperCase(c) && !Character.isUpperCase(before) || Character.isLetterOrDigit(c) && !Character.isLetterOrDigit(before);
  }

  @Override
  public PrefixMatcher cloneWithPrefix(String prefix) {
    return new CamelHumpMatcher(prefix);
  }
}
