// Stand-in for the platform's WordCompletionElementFilter: where completion of plain words met in the file is offered
// (the "com.intellij.lang.wordCompletionFilter" extensions, by language).
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface WordCompletionElementFilter {
  boolean isWordCompletionEnabledIn(IElementType element);

  /** Whether words are offered while the indexes are being built. */
  default boolean isWordCompletionInDumbModeEnabled() {
    return true;
  }
}
