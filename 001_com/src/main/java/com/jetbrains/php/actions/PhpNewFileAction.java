/*
 * Shows the new-PHP-file dialog and returns it as the template data provider, or null when the
 * user cancels.
 */
package com.jetbrains.php.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewFileAction extends PhpNewBaseAction {

  @Override
  protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull final Project project,
                                                                  @NotNull final PsiDirectory dir,
                                                                  final @Nullable PsiFile file) {
    final PhpNewFileDialog dialog = new PhpNewFileDialog(project, dir);
    if (!dialog.showAndGet()) return null;
    return dialog;
  }

  @Override
  public void update(@NotNull final AnActionEvent e) {
    // While the registry flag php.simple.new.file.action is on, this action is hidden and
    // disabled; otherwise the base class decides its state.
    if (Registry.is("php.simple.new.file.action")) {
      e.getPresentation().setEnabledAndVisible(false);
    }
    else {
      super.update(e);
    }
  }
}
