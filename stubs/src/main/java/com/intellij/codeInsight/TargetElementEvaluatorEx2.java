// Stand-in for the platform's TargetElementEvaluatorEx2 language extension: lets a language say which element the
// caret names (for navigation, rename, find usages); each hook answers "no opinion" unless overridden.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public abstract class TargetElementEvaluatorEx2 {
  /** The declaration the element is the name of, or null to let the platform decide. */
  public PsiElement getNamedElement(PsiElement element) {
    return null;
  }

  /** Whether the parent of the element at the caret may be taken as the named element. */
  public boolean isAcceptableNamedParent(PsiElement parent) {
    return true;
  }

  /** The target of the reference, or null to resolve it as usual. */
  public PsiElement getElementByReference(PsiReference reference, int flags) {
    return null;
  }
}
