// Stand-in for the platform's NonTrivialActionGroup: a group that is shown only when it holds actions.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import org.jetbrains.annotations.NotNull;

public class NonTrivialActionGroup extends DefaultActionGroup {
  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setVisible(getChildrenCount() > 0);
  }
}
