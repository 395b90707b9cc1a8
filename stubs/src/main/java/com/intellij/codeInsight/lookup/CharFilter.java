// Stand-in for the platform's CharFilter: what a character typed while the completion list is shown does (goes into
// the prefix, chooses the item, or closes the list; null leaves it to the next filter; the
// "com.intellij.lookup.charFilter" extensions).
package com.intellij.codeInsight.lookup;

public abstract class CharFilter {
  public enum Result {
    ADD_TO_PREFIX, SELECT_ITEM_AND_FINISH_LOOKUP, HIDE_LOOKUP
  }

  public abstract Result acceptChar(char c, int prefixLength, Lookup lookup);
}
