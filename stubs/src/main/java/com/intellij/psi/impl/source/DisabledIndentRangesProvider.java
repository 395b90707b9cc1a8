// Stand-in for the platform's DisabledIndentRangesProvider: the ranges of an element whose lines the formatter must not
// re-indent (registered under disabledIndentRangesProvider).
package com.intellij.psi.impl.source;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Collection;

public interface DisabledIndentRangesProvider {
  ExtensionPointName<DisabledIndentRangesProvider> EP_NAME = ExtensionPointName.create("com.intellij.disabledIndentRangesProvider");

  /** The ranges, or null when the provider has nothing to say about the element. */
  Collection<TextRange> getDisabledIndentRanges(PsiElement element);
}
