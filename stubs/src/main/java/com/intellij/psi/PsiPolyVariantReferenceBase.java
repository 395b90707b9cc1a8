// Stand-in for the platform's PsiPolyVariantReferenceBase: a reference base for references that may resolve
// to several targets; it resolves to the one target when there is exactly one valid result.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class PsiPolyVariantReferenceBase<T extends PsiElement> extends PsiReferenceBase<T> implements PsiPolyVariantReference {
  protected PsiPolyVariantReferenceBase(T element) {
    super(element);
  }

  protected PsiPolyVariantReferenceBase(T element, TextRange range) {
    super(element, range);
  }

  protected PsiPolyVariantReferenceBase(T element, boolean soft) {
    super(element, null, soft);
  }

  protected PsiPolyVariantReferenceBase(T element, TextRange range, boolean soft) {
    super(element, range, soft);
  }

  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    for (ResolveResult result : multiResolve(false)) {
      if (element != null && element.getManager().areElementsEquivalent(result.getElement(), element)) return true;
    }
    return false;
  }
}
