// Stand-in for the platform's SafeDeleteHandler: deletes elements once nothing uses them. Deleting changes the PSI
// through a write command; elements still referred to are left as they are.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.ReferencesSearch;

public final class SafeDeleteHandler {
  private SafeDeleteHandler() {
  }

  public static void invoke(Project project, PsiElement[] elements, boolean checkDelegates) {
    invoke(project, elements, checkDelegates, null);
  }

  /** Deletes the elements no reference points at, then runs successRunnable (when not null). */
  public static void invoke(Project project, PsiElement[] elements, boolean checkDelegates, Runnable successRunnable) {
    WriteCommandAction.runWriteCommandAction(project, () -> {
      for (PsiElement element : elements) {
        if (element.isValid() && ReferencesSearch.search(element).findFirst() == null) element.delete();
      }
    });
    if (successRunnable != null) successRunnable.run();
  }
}
