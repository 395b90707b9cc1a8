// Stand-in for the platform's RefactoringElementListener: told that a refactoring moved or renamed an element.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public interface RefactoringElementListener {
  /** A listener that ignores what it is told. */
  RefactoringElementListener DEAF = new RefactoringElementListener() {
    @Override
    public void elementMoved(PsiElement newElement) {
    }

    @Override
    public void elementRenamed(PsiElement newElement) {
    }
  };

  void elementMoved(PsiElement newElement);

  void elementRenamed(PsiElement newElement);
}
