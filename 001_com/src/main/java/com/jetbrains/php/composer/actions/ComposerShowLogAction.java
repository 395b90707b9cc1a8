/*
 * Provides an IDE action that opens the project's Composer log console. Availability depends only
 * on whether ComposerAbstractAction.getValidProject finds a project in the event's data context.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.composer.actions.log.ComposerLogService;

import org.jetbrains.annotations.NotNull;

public class ComposerShowLogAction extends AnAction implements DumbAware {

  @Override
  public void update(@NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Project project = ComposerAbstractAction.getValidProject(dataContext);
    boolean valid = project != null;

    e.getPresentation().setEnabled(valid);
    // Hiding applies only to context menus; elsewhere the action is just disabled.
    if (e.isFromContextMenu()) {
      e.getPresentation().setVisible(valid);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Project project = ComposerAbstractAction.getValidProject(dataContext);
    // The project is checked again because the data context at invocation may differ from the one
    // seen in update.
    if (project != null) {
      ComposerLogService composerLogService = ComposerLogService.getInstance(project);
      composerLogService.getConsoleView().show(null);
    }
  }
}
