// Stand-in for the platform's CopyFilesOrDirectoriesHandler: copies files into a folder as they are.
package com.intellij.refactoring.copy;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class CopyFilesOrDirectoriesHandler {
  private CopyFilesOrDirectoriesHandler() {
  }

  /** Copies each file among the elements into the folder, under its own name. */
  public static void copyAsFiles(PsiElement[] elements, PsiDirectory targetDirectory, Project project) {
    WriteCommandAction.runWriteCommandAction(project, () -> {
      for (PsiElement element : elements) {
        // Unlike the platform's handler, this skips directories.
        if (element instanceof PsiFile file) targetDirectory.copyFileFrom(file.getName(), file);
      }
    });
  }
}
