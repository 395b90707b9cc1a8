// Stand-in for the platform's ToggleAutoTestAction: switches rerunning the tests on each change on and off.
package com.intellij.execution.testframework.autotest;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

import org.jetbrains.annotations.NotNull;

/**
 * State kept in this action only, not in the platform's auto-test manager.
 */
public class ToggleAutoTestAction extends ToggleAction {
  private boolean myEnabled;

  @Override
  public boolean isSelected(@NotNull AnActionEvent e) {
    return myEnabled;
  }

  @Override
  public void setSelected(@NotNull AnActionEvent e, boolean state) {
    myEnabled = state;
  }
}
