// Stand-in for the platform's ImplementationTextSelectioner language extension: the part of a file the implementation
// preview of an element shows.
package com.intellij.codeInsight.hint;

import com.intellij.psi.PsiElement;

public interface ImplementationTextSelectioner {
  int getTextStartOffset(PsiElement element);

  int getTextEndOffset(PsiElement element);
}
