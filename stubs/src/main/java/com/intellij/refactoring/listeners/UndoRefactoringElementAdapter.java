// Stand-in for the platform's UndoRefactoringElementAdapter: a refactoring listener told the same way of a move, a rename and
// their undo (then with the element's old qualified name).
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UndoRefactoringElementAdapter implements RefactoringElementListener, UndoRefactoringElementListener {
  @Override
  public void elementMoved(PsiElement newElement) {
    refactored(newElement, null);
  }

  @Override
  public void elementRenamed(PsiElement newElement) {
    refactored(newElement, null);
  }

  @Override
  public void undoElementMovedOrRenamed(PsiElement newElement, String oldQualifiedName) {
    refactored(newElement, oldQualifiedName);
  }

  protected abstract void refactored(@NotNull PsiElement element, @Nullable String oldQualifiedName);
}
