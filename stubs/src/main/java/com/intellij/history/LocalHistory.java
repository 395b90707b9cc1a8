// Stand-in for the platform's LocalHistory: this host keeps no local history of the files' versions, so an action that
// groups changes under a name only marks where it starts and finishes.
package com.intellij.history;

public class LocalHistory {
  private static final LocalHistory INSTANCE = new LocalHistory();

  public static LocalHistory getInstance() {
    return INSTANCE;
  }

  public LocalHistoryAction startAction(String name) {
    return new LocalHistoryAction();
  }
}
