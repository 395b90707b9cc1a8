/*
 * Toggle for the project setting that controls whether empty superglobals are shown in the
 * debugger, stored in PhpProjectDebugConfiguration state. It is shown and enabled only while the
 * current debug session runs a PhpDebugProcess, and changing it rebuilds all debug views of the
 * project.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;

import org.jetbrains.annotations.NotNull;

public class PhpDebugShowEmptySuperGlobalsToggleAction extends ToggleAction implements DumbAware {

  /**
   * Public so that other code can refer to this action by its identifier.
   */
  public static final String ID = "PhpDebugHideEmptySuperGlobals";

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    final XDebugSession debugSession = e.getData(XDebugSession.DATA_KEY);
    // A null session, or a session whose process is from another debugger, hides and disables the
    // toggle.
    e.getPresentation().setEnabledAndVisible(debugSession != null && debugSession.getDebugProcess() instanceof PhpDebugProcess);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  @Override
  public boolean isSelected(@NotNull AnActionEvent e) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    if (project != null) {
      return PhpProjectDebugConfiguration.getInstance(project).getState().isShowEmptySuperglobals();
    }
    else {
      return false;
    }
  }

  @Override
  public void setSelected(@NotNull AnActionEvent e, boolean state) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    // The project comes from the event's data context; without one nothing is stored or rebuilt.
    if (project != null) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setShowEmptySuperglobals(state);
      PhpDebugUtil.rebuildAllDebugViews(project);
    }
  }
}
