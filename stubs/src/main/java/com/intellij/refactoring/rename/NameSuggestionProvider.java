// Stand-in for the platform's NameSuggestionProvider: a language's suggestions of names for an element (renaming it,
// introducing a variable ...), added to the set the caller collects.
package com.intellij.refactoring.rename;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.SuggestedNameInfo;

import java.util.Set;

public interface NameSuggestionProvider {
  ExtensionPointName<NameSuggestionProvider> EP_NAME = ExtensionPointName.create("com.intellij.nameSuggestionProvider");

  /** Adds its suggestions to the set; the info to tell the chosen name, or null. */
  SuggestedNameInfo getSuggestedNames(PsiElement element, PsiElement nameSuggestionContext, Set<String> result);

  /** Every provider's suggestions for the element, into the set; the first provider's info (null when none gave one). */
  static SuggestedNameInfo suggestNames(PsiElement psiElement, PsiElement nameSuggestionContext, Set<String> result) {
    SuggestedNameInfo resultInfo = null;
    for (NameSuggestionProvider provider : EP_NAME.getExtensionList()) {
      SuggestedNameInfo info = provider.getSuggestedNames(psiElement, nameSuggestionContext, result);
      if (info != null && resultInfo == null) resultInfo = info;
    }
    return resultInfo;
  }
}
