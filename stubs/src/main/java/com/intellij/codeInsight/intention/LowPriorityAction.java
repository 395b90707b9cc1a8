// Stand-in for the platform's LowPriorityAction: marks an action offered below the others.
package com.intellij.codeInsight.intention;

public interface LowPriorityAction extends PriorityAction {
  @Override
  default Priority getPriority() {
    return Priority.LOW;
  }
}
