// Stand-in for the platform's FormattingContext: what a formatting run formats: the file, its project and virtual file.
package com.intellij.formatting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public final class FormattingContext {
  private final PsiFile myFile;

  private FormattingContext(PsiFile file) {
    myFile = file;
  }

  public static FormattingContext create(PsiFile file) {
    return new FormattingContext(file);
  }

  public PsiFile getContainingFile() {
    return myFile;
  }

  public Project getProject() {
    return myFile.getProject();
  }

  public VirtualFile getVirtualFile() {
    return myFile.getVirtualFile();
  }
}
