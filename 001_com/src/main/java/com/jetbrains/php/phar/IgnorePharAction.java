/*
 * A context action that flips whether the selected PHAR archives are excluded from the project,
 * using PharLibraryManager. Both update and actionPerformed go through getPhars, which maps each
 * selected local file to its root in PharFileSystem. getPhars returns null unless every selected
 * item is a non-directory PHAR that has a root. The action is shown only when all selected
 * archives share one excluded state, and its text offers to include or exclude to match that
 * state.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IgnorePharAction extends AnAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    // Hidden first, so every early return below leaves the action invisible.
    e.getPresentation().setVisible(false);
    Project project = e.getProject();
    if (project == null) return;

    VirtualFile[] selectedFiles = getPhars(e);
    if (selectedFiles == null) return;

    PharLibraryManager manager = PharLibraryManager.getInstance(project);
    // The first archive's state is the reference, and a mixed selection returns while the action
    // is still hidden, because one toggle cannot serve both states.
    boolean isExcluded = manager.isExcluded(selectedFiles[0]);
    for (VirtualFile file : selectedFiles) {
      if (isExcluded != manager.isExcluded(file)) return;
    }
    String text = isExcluded ?
                  PhpBundle.message("phar.include.into.project.action.title") :
                  PhpBundle.message("phar.exclude.from.project.action.title");
    e.getPresentation().setText(text);
    e.getPresentation().setVisible(true);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update runs on a background thread rather than the UI thread.
    return ActionUpdateThread.BGT;
  }

  /**
   * All-or-nothing: returns null for an empty selection, for any directory or non-PHAR file, or
   * for any archive without a PHAR root, so callers never see a partial array.
   */
  private static VirtualFile @Nullable [] getPhars(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    VirtualFile[] selectedFiles = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    if (selectedFiles == null || selectedFiles.length == 0) return null;
    for (VirtualFile file : selectedFiles) {
      if (file.isDirectory() || !PharFileType.isPhar(file)) {
        return null;
      }
    }
    PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    VirtualFile[] result = new VirtualFile[selectedFiles.length];
    for (int i = 0; i < selectedFiles.length; i++) {
      // The manager is queried with these archive roots, not with the local files the user
      // selected.
      VirtualFile pharFile = pharFileSystem.getRootByLocal(selectedFiles[i]);
      if (pharFile == null) return null;
      result[i] = pharFile;
    }
    return result;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;
    VirtualFile[] selectedFiles = getPhars(e);
    if (selectedFiles == null) return;
    PharLibraryManager manager = PharLibraryManager.getInstance(project);
    // Inverts the first archive's state and applies it to the whole selection; update's check has
    // already ensured they all share that state.
    boolean exclude = !manager.isExcluded(selectedFiles[0]);
    manager.setExcluded(selectedFiles, exclude);
  }

}
