// Stand-in for the platform's WeighingContext: what a weigher may ask of the lookup about a variant: the prefix
// typed for it and the matcher it was accepted by.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.PrefixMatcher;

public interface WeighingContext {
  String itemPattern(LookupElement element);

  PrefixMatcher itemMatcher(LookupElement element);
}
