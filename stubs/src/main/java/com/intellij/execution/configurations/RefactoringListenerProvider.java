// Stand-in for the platform's RefactoringListenerProvider: a run configuration told before a refactoring moves or renames an element.
package com.intellij.execution.configurations;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;

import org.jetbrains.annotations.Nullable;

public interface RefactoringListenerProvider {
  /** The listener that follows the element's move or rename, or null when the configuration does not care. */
  @Nullable
  RefactoringElementListener getRefactoringElementListener(PsiElement element);
}
