/*
 * Decides reader mode for PHP files and returns null for all other files, leaving those to other
 * matchers. A PHP file that cannot be written to always opens in reader mode. A writable PHP file
 * opens in reader mode only in LIBRARIES_AND_READ_ONLY mode, when its path contains "vendor" and
 * it is a library file outside every content root; all other PHP files do not.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.actions.ReaderModeMatcher;
import com.intellij.codeInsight.actions.ReaderModeProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReaderModeMatcher implements ReaderModeMatcher {
  @Override
  public @Nullable Boolean matches(@NotNull Project project,
                                   @NotNull VirtualFile file,
                                   @Nullable Editor editor,
                                   @NotNull ReaderModeProvider.ReaderMode mode) {
    if (FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE)) {
      // unwritable files open in reader mode
      if (!file.isWritable()) return true;
      // allow vendor libraries only if they don't belong to the project content roots.
      if (mode == ReaderModeProvider.ReaderMode.LIBRARIES_AND_READ_ONLY && file.getPath().contains("vendor") && isInLibraries(project, file)) return true;
      return false;
    }

    return null;
  }

  /**
   * True only for library files that no project content root contains, so a vendor folder inside
   * the project's own sources does not qualify.
   */
  private static boolean isInLibraries(@NotNull Project project, @NotNull VirtualFile file) {
    FileIndexFacade indexFacade = FileIndexFacade.getInstance(project);
    if (indexFacade.isInLibrary(file)) {
      ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
      return fileIndex.getContentRootForFile(file) == null;
    }
    return false;
  }
}
