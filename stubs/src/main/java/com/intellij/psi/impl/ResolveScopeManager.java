// Stand-in for the platform's ResolveScopeManager: the scopes where an element is used and resolved.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;

public final class ResolveScopeManager {
  private ResolveScopeManager() {
  }

  /** Where an element may be used unless it says otherwise: the whole project. */
  public static com.intellij.psi.search.GlobalSearchScope getElementUseScope(PsiElement element) {
    return com.intellij.psi.search.GlobalSearchScope.allScope(element.getProject());
  }
}
