// Stand-in for the platform's HighPriorityAction: marks an action offered above the others.
package com.intellij.codeInsight.intention;

public interface HighPriorityAction extends PriorityAction {
  @Override
  default Priority getPriority() {
    return Priority.HIGH;
  }
}
