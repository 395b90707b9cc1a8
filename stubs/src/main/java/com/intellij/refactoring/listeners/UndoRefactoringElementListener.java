// Stand-in for the platform's UndoRefactoringElementListener: a refactoring listener that is also told when the move
// or rename it heard of is undone (with the element's old qualified name).
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public interface UndoRefactoringElementListener {
  void undoElementMovedOrRenamed(PsiElement newElement, String oldQualifiedName);
}
