// Stand-in for the platform's ImportOptimizer extension: removes unused imports of a file and sorts the rest; the work
// is computed first and the runnable it returns applies it.
package com.intellij.lang;

import com.intellij.psi.PsiFile;

public interface ImportOptimizer {
  boolean supports(PsiFile file);

  Runnable processFile(PsiFile file);

  /** A runnable that can tell the user what it did once run. */
  interface CollectingInfoRunnable extends Runnable {
    String getUserNotificationInfo();
  }
}
