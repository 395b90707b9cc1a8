// Stand-in for the platform's SkipOverwriteChoice: what to do with a file of the same name in the target folder. The
// platform asks the user; this host cannot ask, so it keeps the existing file (SKIP).
package com.intellij.refactoring;

import com.intellij.psi.PsiDirectory;

public enum SkipOverwriteChoice {
  OVERWRITE, SKIP, OVERWRITE_ALL, SKIP_ALL;

  public static SkipOverwriteChoice askUser(PsiDirectory targetDirectory, String fileName, String title, boolean includeAllCases) {
    return SKIP;
  }
}
