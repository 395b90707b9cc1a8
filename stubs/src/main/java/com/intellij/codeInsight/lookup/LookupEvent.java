// Stand-in for the platform's LookupEvent: here only the test of how an item was chosen.
package com.intellij.codeInsight.lookup;

public final class LookupEvent {
  private LookupEvent() {
  }

  /** Whether the item was chosen by one of the lookup's own keys (Enter, Tab, Complete Statement, auto-insertion), not by a typed character. */
  public static boolean isSpecialCompletionChar(char c) {
    return c == Lookup.NORMAL_SELECT_CHAR || c == Lookup.REPLACE_SELECT_CHAR || c == Lookup.AUTO_INSERT_SELECT_CHAR ||
           c == Lookup.COMPLETE_STATEMENT_SELECT_CHAR;
  }
}
