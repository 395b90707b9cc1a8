// Stand-in for the platform's LocalHistoryAction: the changes of one named step; this host keeps no history of them, so
// finishing the step has nothing to record.
package com.intellij.history;

public class LocalHistoryAction {
  public void finish() {
  }
}
