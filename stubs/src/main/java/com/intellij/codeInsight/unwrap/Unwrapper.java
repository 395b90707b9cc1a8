// Stand-in for the platform's Unwrapper: removes a construct around code (an if, a loop, a try), keeping the code.
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import java.util.List;

public interface Unwrapper {
  boolean isApplicableTo(PsiElement element);

  String getDescription(PsiElement element);

  /** Collects the code that would stay and returns the construct that would go. */
  PsiElement collectAffectedElements(PsiElement element, List<? super PsiElement> toExtract);

  /** Unwraps and returns the code that stayed. */
  List<PsiElement> unwrap(Editor editor, PsiElement element);
}
