// Stand-in for the platform's TemplateCompletionProcessor: says whether choosing a lookup item in a live template's
// field moves on to the next field (the "com.intellij.templateCompletionProcessor" extensions).
package com.intellij.codeInsight.template.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.ExpressionContext;

public interface TemplateCompletionProcessor {
  boolean nextTabOnItemSelected(ExpressionContext context, LookupElement item);
}
