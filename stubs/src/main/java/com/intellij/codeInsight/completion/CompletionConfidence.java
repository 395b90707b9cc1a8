// Stand-in for the platform's CompletionConfidence: says whether completion pops up by itself while typing at a place
// (YES skips it, NO shows it, UNSURE leaves it to the next one; the "com.intellij.completion.confidence" extensions).
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;

public abstract class CompletionConfidence {
  public ThreeState shouldSkipAutopopup(PsiElement contextElement, PsiFile psiFile, int offset) {
    return ThreeState.UNSURE;
  }
}
