// Stand-in for the platform's NonCodeUsageSearchInfo: what Safe Delete searches text for, and which places (those inside
// the deleted elements) it ignores.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

public class NonCodeUsageSearchInfo {
  private final Condition<PsiElement> myInsideDeletedCondition;
  private final PsiElement myElement;

  public NonCodeUsageSearchInfo(Condition<PsiElement> insideDeletedCondition, PsiElement element) {
    myInsideDeletedCondition = insideDeletedCondition;
    myElement = element;
  }

  public Condition<PsiElement> getInsideDeletedCondition() {
    return myInsideDeletedCondition;
  }

  public PsiElement getElement() {
    return myElement;
  }
}
