// Stand-in for the platform's PsiElementResolveResult: a resolve result holding one element.
package com.intellij.psi;

import java.util.Collection;

/**
 * Holds one element and a validity flag that is true unless given otherwise, and wraps elements
 * into valid results.
 */
public class PsiElementResolveResult implements ResolveResult {
  private final PsiElement myElement;
  private final boolean myValidResult;

  public PsiElementResolveResult(PsiElement element) {
    this(element, true);
  }

  public PsiElementResolveResult(PsiElement element, boolean validResult) {
    myElement = element;
    myValidResult = validResult;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  public boolean isValidResult() {
    return myValidResult;
  }

  public static ResolveResult[] createResults(Collection<? extends PsiElement> elements) {
    return createResults(elements.toArray(PsiElement.EMPTY_ARRAY));
  }

  public static ResolveResult[] createResults(PsiElement... elements) {
    ResolveResult[] results = new ResolveResult[elements.length];
    for (int i = 0; i < elements.length; i++) results[i] = new PsiElementResolveResult(elements[i]);
    return results;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiElementResolveResult && ((PsiElementResolveResult)o).myElement.equals(myElement);
  }

  @Override
  public int hashCode() {
    return myElement.hashCode();
  }
}
