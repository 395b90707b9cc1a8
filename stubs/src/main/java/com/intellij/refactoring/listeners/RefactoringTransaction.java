// Stand-in for the platform's RefactoringTransaction: hands a refactoring the listener to tell of each element it moves
// or renames. This host registers no element-listener providers, so the listener it gives hears and does nothing.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public interface RefactoringTransaction {
  default RefactoringElementListener getElementListener(PsiElement element) {
    return RefactoringElementListener.DEAF;
  }
}
