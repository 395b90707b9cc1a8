// Stand-in for the platform's CreateDirectoryPathFix: the fix of a path whose folder is missing: makes the folder.
package com.intellij.codeInsight.daemon.quickFix;

import com.intellij.psi.PsiElement;

public class CreateDirectoryPathFix extends CreateFilePathFix {
  public CreateDirectoryPathFix(PsiElement psiElement, NewFileLocation newFileLocation) {
    super(newFileLocation, true);
  }
}
