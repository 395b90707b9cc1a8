// Stand-in for the platform's TextCompletionProvider: what a text field with completion offers: the prefix to complete
// at an offset and the variants for it.
package com.intellij.util.textCompletion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;

public interface TextCompletionProvider {
  /** The text before the offset that completion replaces, or null when nothing is completed there. */
  String getPrefix(String text, int offset);

  /** Adds the variants for the prefix to the result (the parameters are null where the field has no file). */
  void fillCompletionVariants(CompletionParameters parameters, String prefix, CompletionResultSet result);
}
