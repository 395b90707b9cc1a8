// Stand-in for the platform's LiveTemplateLookupElementImpl: choosing it removes the typed key and starts the template there.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.template.TemplateManager;

public class LiveTemplateLookupElementImpl extends LiveTemplateLookupElement {
  private final TemplateImpl myTemplate;

  /**
   * The sudden flag is ignored in this stub; the platform's lookup element keeps it.
   */
  public LiveTemplateLookupElementImpl(TemplateImpl template, boolean sudden) {
    super(template.getKey());
    myTemplate = template;
  }

  @Override
  public void handleInsert(InsertionContext context) {
    context.getDocument().deleteString(context.getStartOffset(), context.getTailOffset());
    context.getEditor().getCaretModel().moveToOffset(context.getStartOffset());
    TemplateManager.getInstance(context.getProject()).startTemplate(context.getEditor(), myTemplate);
  }
}
