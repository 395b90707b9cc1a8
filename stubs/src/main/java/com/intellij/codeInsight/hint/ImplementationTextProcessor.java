// Stand-in for the platform's ImplementationTextProcessor: adjusts the text of an element shown as its implementation.
package com.intellij.codeInsight.hint;

import com.intellij.psi.PsiElement;

public interface ImplementationTextProcessor {
  String process(String text, PsiElement element);
}
