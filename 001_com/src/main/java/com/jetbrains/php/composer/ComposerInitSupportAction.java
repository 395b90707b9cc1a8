package com.jetbrains.php.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Composer's init support for a project: where the project's new composer.json goes.
 */
public final class ComposerInitSupportAction {
  private ComposerInitSupportAction() {
  }

  /**
   * The folder a new composer.json of the project is created in: the project's folder, or null when the project has
   * none.
   */
  public static @Nullable VirtualFile getParentFolder(@NotNull Project project) {
    // Null when no folder can be guessed for the project, so callers must check.
    return ProjectUtil.guessProjectDir(project);
  }
}
