// Stand-in for the platform's PrefixMatcher: decides whether a name matches what was typed.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PrefixMatcher {
  protected final String myPrefix;

  protected PrefixMatcher(String prefix) {
    myPrefix = prefix;
  }

  public String getPrefix() {
    return myPrefix;
  }

  public abstract boolean prefixMatches(String name);

  public boolean prefixMatches(LookupElement element) {
    for (String s : element.getAllLookupStrings()) {
      if (prefixMatches(s)) return true;
    }
    return false;
  }

  public abstract PrefixMatcher cloneWithPrefix(String prefix);

  /** The names that match, in their order. */
  public List<String> sortMatching(Collection<String> names) {
    List<String> result = new ArrayList<>();
    for (String name : names) {
      if (prefixMatches(name)) result.add(name);
    }
    return result;
  }

  /** How well the name matches the prefix, higher is better (the platform's base matcher does not grade: 0). */
  public int matchingDegree(String string) {
    return 0;
  }
}
