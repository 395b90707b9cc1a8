// Stand-in for the platform's PsiReferenceProvider: makes the references of an element a pattern accepted.
package com.intellij.psi;

import com.intellij.util.ProcessingContext;

public abstract class PsiReferenceProvider {
  public abstract PsiReference[] getReferencesByElement(PsiElement element, ProcessingContext context);

  public boolean acceptsTarget(PsiElement target) {
    return true;
  }
}
