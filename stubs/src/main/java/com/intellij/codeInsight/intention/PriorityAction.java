// Stand-in for the platform's PriorityAction: an action that says where it stands in the list of offered actions.
package com.intellij.codeInsight.intention;

public interface PriorityAction {
  Priority getPriority();

  enum Priority {
    TOP, HIGH, NORMAL, LOW, BOTTOM
  }
}
