// Stand-in for the platform's ResolveScopeManager: the scopes where an element is used and resolved.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;

public final class ResolveScopeManager {
  private ResolveScopeManager() {
  }

  public static SearchScope getElementUseScope(PsiElement element) {
    return element.getUseScope();
  }
}
