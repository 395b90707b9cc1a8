/*
 * A toggle, shown only during PHP debug sessions, for showing user-defined constants. Its checked
 * state is read from the project's PHP debug configuration, and clicking it writes the new value
 * there. It then rebuilds every debug view of the project so they reflect the change.
 */
package com.jetbrains.php.debug.xdebug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;

import org.jetbrains.annotations.NotNull;

public class XdebugShowUserDefinedConstantsToggleAction extends DumbAwareToggleAction  {

  public static final String ID = "XdebugShowUserDefinedConstants";

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  @Override
  public void update(@NotNull final AnActionEvent e) {
    // The superclass update runs first; the visibility line after it then overrides enablement
    // according to the session type.
    super.update(e);
    final XDebugSession debugSession = e.getData(XDebugSession.DATA_KEY);
    e.getPresentation().setEnabledAndVisible(debugSession != null && debugSession.getDebugProcess() instanceof PhpDebugProcess);
  }

  @Override
  public boolean isSelected(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    // Without a project the toggle reads as unselected.
    return project != null && PhpProjectDebugConfiguration.getInstance(project).getState().isShowUserDefinedConstants();
  }

  @Override
  public void setSelected(@NotNull AnActionEvent e, boolean state) {
    final Project project = e.getProject();
    if (project != null) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setShowUserDefinedConstants(state);
      // Needed because changing the stored flag alone does not refresh views that are already
      // open.
      PhpDebugUtil.rebuildAllDebugViews(project);
    }
  }
}
