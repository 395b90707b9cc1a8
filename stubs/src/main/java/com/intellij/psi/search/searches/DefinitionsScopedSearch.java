// Stand-in for the platform's DefinitionsScopedSearch: "go to implementation": the definitions of an element (subclasses,
// overriding members) that the registered `definitionsScopedSearch` executors find for its parameters.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;

public final class DefinitionsScopedSearch {
  private DefinitionsScopedSearch() {
  }

  public static final class SearchParameters {
    private final PsiElement myElement;

    public SearchParameters(PsiElement element) {
      myElement = element;
    }

    public PsiElement getElement() {
      return myElement;
    }
  }
}
