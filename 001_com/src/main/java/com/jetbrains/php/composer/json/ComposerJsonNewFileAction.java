/*
 * Creates a composer.json in the directory selected in the project view. update shows the action
 * only when exactly one valid directory without a composer.json is selected. actionPerformed
 * reuses getPsiDirectory to find that directory and runs ComposerUtils.initConfig inside a write
 * action.
 */
package com.jetbrains.php.composer.json;

import com.intellij.ide.IdeView;
import com.intellij.ide.actions.NewFileActionWithCategory;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.jetbrains.php.composer.ComposerUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerJsonNewFileAction extends AnAction implements DumbAware, NewFileActionWithCategory {

  private static final Logger LOG = Logger.getInstance(ComposerJsonNewFileAction.class);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final PsiDirectory psiDir = getPsiDirectory(e);
    // The directory may have become invalid since update ran, so it is checked again here.
    if (psiDir == null || !psiDir.isValid()) return;
    try {
      // initConfig runs under a write action, and any RuntimeException it throws is logged instead
      // of escaping the action.
      ApplicationManager.getApplication().runWriteAction((Runnable)() -> ComposerUtils.initConfig(psiDir.getVirtualFile(), e.getProject(), this));
    }
    catch (RuntimeException ex) {
      LOG.error("Cannot create composer.json", ex);
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    boolean enabled = false;
    final Project project = e.getProject();
    if (project != null) {
      final PsiDirectory psiDir = getPsiDirectory(e);
      if (psiDir != null && psiDir.isValid()) {
        final VirtualFile virtualDir = psiDir.getVirtualFile();
        // The action is hidden when composer.json already exists, so a second one is never offered
        // in the same directory.
        if (virtualDir.isValid()
            && virtualDir.isDirectory()
            && virtualDir.findChild("composer.json") == null) {
          enabled = true;
        }
      }
    }

    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update is run on a background thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public @NotNull String getCategory() {
    return "PHP";
  }

  public static @Nullable PsiDirectory getPsiDirectory(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view != null) {
      final PsiDirectory[] directories = view.getDirectories();
      // Zero or several selected directories give null, which hides and disables the action.
      if (directories.length == 1) {
        return directories[0];
      }
    }

    return null;
  }
}
