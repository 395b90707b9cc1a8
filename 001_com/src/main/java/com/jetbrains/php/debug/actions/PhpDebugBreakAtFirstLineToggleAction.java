/*
 * Toggle for the project-level break-at-first-line debug setting, read and written through the
 * project's PhpProjectDebugConfiguration state. update sets the enabled flag and the selected mark
 * itself instead of calling super.update, and setSelected rebuilds every debug view so that they
 * reflect the new value.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.Toggleable;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import org.jetbrains.annotations.NotNull;

public class PhpDebugBreakAtFirstLineToggleAction extends ToggleAction implements DumbAware {
  @Override
  public void update(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    e.getPresentation().setEnabled(project != null);
    final boolean selected = isSelected(e);
    final Presentation presentation = e.getPresentation();
    Toggleable.setSelected(presentation, selected);
    // In popup menus the icon is removed; the selected flag set above still marks the state.
    if (e.getUiKind() instanceof ActionUiKind.Popup) {
      presentation.setIcon(null);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  @Override
  public boolean isSelected(final @NotNull AnActionEvent e) {
    Project project = e.getProject();
    // Without a project the toggle reads as off, and update disables it in that case too.
    if (project != null) {
      return PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    }
    else {
      return false;
    }
  }

  @Override
  public void setSelected(final @NotNull AnActionEvent e, final boolean state) {
    Project project = e.getProject();
    // With no project the click is ignored; otherwise the new state is stored before the views are
    // rebuilt.
    if (project != null) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setBreakAtFirstLine(state);
      PhpDebugUtil.rebuildAllDebugViews(project);
    }
  }
}
