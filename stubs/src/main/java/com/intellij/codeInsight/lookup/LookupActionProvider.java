// Stand-in for the platform's LookupActionProvider: offers the actions shown beside an item of the completion list (the
// "com.intellij.lookup.actionProvider" extensions).
package com.intellij.codeInsight.lookup;

import com.intellij.util.Consumer;

public interface LookupActionProvider {
  void fillActions(LookupElement element, Lookup lookup, Consumer<? super LookupElementAction> consumer);
}
