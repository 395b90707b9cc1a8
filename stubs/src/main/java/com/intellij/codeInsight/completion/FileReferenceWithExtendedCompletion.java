// Stand-in for the platform's FileReferenceWithExtendedCompletion: a file reference that can be bound to a
// file found outside its own contexts.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

public interface FileReferenceWithExtendedCompletion {
  void bindToExtendedElement(PsiElement element) throws IncorrectOperationException;
}
