// Stand-in for the platform's TargetDirectory: a folder a new file may be made in.
package com.intellij.codeInsight.daemon.quickFix;

import com.intellij.psi.PsiDirectory;

public class TargetDirectory {
  private final PsiDirectory myDirectory;

  public TargetDirectory(PsiDirectory directory) {
    myDirectory = directory;
  }

  public PsiDirectory getDirectory() {
    return myDirectory;
  }
}
