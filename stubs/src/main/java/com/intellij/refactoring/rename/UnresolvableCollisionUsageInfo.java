// Stand-in for the platform's UnresolvableCollisionUsageInfo: a place where the new name would clash with an element
// that is there already; a rename that finds one does not run.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;

public abstract class UnresolvableCollisionUsageInfo extends UsageInfo {
  private final PsiElement myReferencedElement;

  public UnresolvableCollisionUsageInfo(PsiElement element, PsiElement referencedElement) {
    super(element);
    myReferencedElement = referencedElement;
  }

  public PsiElement getReferencedElement() {
    return myReferencedElement;
  }

  /** What the clash is, as the conflicts list shows it. */
  public abstract String getDescription();
}
