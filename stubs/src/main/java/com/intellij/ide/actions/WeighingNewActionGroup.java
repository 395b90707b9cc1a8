// Stand-in for the platform's WeighingNewActionGroup: the "New" group of the project view, enabled where there is
// a project; it lists the new-file actions, which no part registers here, so performing it does nothing.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class WeighingNewActionGroup extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
