// Stand-in for the platform's NonCodeUsageInfo: an occurrence of a name in a comment, string or non-code file, and the
// text a refactoring puts in its place.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;

public final class NonCodeUsageInfo extends UsageInfo {
  public final String newText;
  private final PsiElement myReferencedElement;

  private NonCodeUsageInfo(PsiFile file, int startOffset, int endOffset, PsiElement referencedElement, String newText) {
    super(file, startOffset, endOffset, true);
    myReferencedElement = referencedElement;
    this.newText = newText;
  }

  public static NonCodeUsageInfo create(PsiFile file, int startOffset, int endOffset, PsiElement referencedElement, String newText) {
    return new NonCodeUsageInfo(file, startOffset, endOffset, referencedElement, newText);
  }

  public PsiElement getReferencedElement() {
    return myReferencedElement;
  }
}
