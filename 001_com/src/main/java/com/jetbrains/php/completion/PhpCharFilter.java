/*
 * Tells a completion lookup in PHP files how a typed character acts: "-" selects the current item
 * and closes the list, and some punctuation or a space hides an autopopup list without selecting
 * anything. Returning null leaves the decision to other filters.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionProcess;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.lookup.CharFilter;
import com.intellij.codeInsight.lookup.Lookup;
import com.jetbrains.php.lang.PhpLanguage;

public final class PhpCharFilter extends CharFilter {


  @Override
  public Result acceptChar(char c, int prefixLength, Lookup lookup) {
    if (lookup.getPsiFile().getLanguage() != PhpLanguage.INSTANCE) {
      return null;
    }
    if (c == '-') {
      return Result.SELECT_ITEM_AND_FINISH_LOOKUP;
    }
    CompletionProcess currentCompletion = CompletionService.getCompletionService().getCurrentCompletion();
    // Only autopopup completion is hidden this way; an explicitly invoked list stays open for
    // these characters.
    if (currentCompletion != null &&
        currentCompletion.isAutopopupCompletion() &&
        (c == '.' || c == ',' || c == ';' || c == '(' || c == ' ' || c == ':' || c == '=' || c == '?')) {
      return Result.HIDE_LOOKUP;
    }
    return null;
  }
}
