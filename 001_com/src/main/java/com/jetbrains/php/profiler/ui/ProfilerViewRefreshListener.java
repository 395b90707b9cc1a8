package com.jetbrains.php.profiler.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.ProfilerModelWrapper;
import com.jetbrains.php.profiler.ProfilerUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;

/**
 * Refresh: the snapshot is opened again with its model, in a new view built from the project's current servers and
 * mappings.
 */
final class ProfilerViewRefreshListener implements ActionListener {
  /**
   * The model outlives the view being refreshed and is handed to the view that replaces it.
   */
  private final ProfilerModelWrapper myModelWrapper;
  private final Project myProject;
  private final VirtualFile myFile;

  /** The view is the one being refreshed (it is disposed when its file is closed). */
  ProfilerViewRefreshListener(@NotNull ProfilerView view, @NotNull ProfilerModelWrapper modelWrapper, @NotNull Project project,
                              @NotNull VirtualFile file) {
    myModelWrapper = modelWrapper;
    myProject = project;
    myFile = file;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The callback stores this same model on the file, so the view opened again shows it with the
    // project's current servers and mappings.
    ProfilerUtil.reopenSnapshot(myProject, myFile, () -> ProfilerModelWrapper.store(myFile, myModelWrapper));
  }
}
