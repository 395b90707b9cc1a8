/*
 * While a PHP live template runs, moves to the next template variable after an item is selected.
 * The one exception is a PhpLookupElement whose handler is PhpClassStaticInsertHandler, where
 * focus stays on the current variable.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.macro.TemplateCompletionProcessor;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;

public final class PhpTemplateCompletionProcessor implements TemplateCompletionProcessor {
  @Override
  public boolean nextTabOnItemSelected(ExpressionContext context, LookupElement item) {
    return !(item instanceof PhpLookupElement) || !(((PhpLookupElement)item).handler instanceof PhpClassStaticInsertHandler);
  }
}
