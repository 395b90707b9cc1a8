// Stand-in for the platform's InlayParameterHintsProvider (registered as codeInsight.parameterNameHints for a language):
// the parameter name hints at an element, the method a call there goes to (for the exclusion patterns), the default
// exclusions and the provider's options.
package com.intellij.codeInsight.hints;

import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Set;

public interface InlayParameterHintsProvider {
  List<InlayInfo> getParameterHints(PsiElement element);

  HintInfo getHintInfo(PsiElement element);

  Set<String> getDefaultBlackList();

  default List<Option> getSupportedOptions() {
    return List.of();
  }

  default String getBlacklistExplanationHTML() {
    // Empty here; the platform gives a default explanation text.
    return "";
  }

  /** How a hint's text is shown: the name and a colon. */
  default String getInlayPresentation(String inlayText) {
    return inlayText + ":";
  }
}
