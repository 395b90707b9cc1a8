// Stand-in for the platform's PostfixTemplateWithExpressionSelector: a template that applies where its selector finds
// an expression and expands on the one chosen.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public abstract class PostfixTemplateWithExpressionSelector extends PostfixTemplate {
  protected final PostfixTemplateExpressionSelector mySelector;

  protected PostfixTemplateWithExpressionSelector(String id, String name, String example,
                                                  PostfixTemplateExpressionSelector selector, PostfixTemplateProvider provider) {
    this(id, name, "." + name, example, selector, provider);
  }

  protected PostfixTemplateWithExpressionSelector(String id, String name, String key, String example,
                                                  PostfixTemplateExpressionSelector selector, PostfixTemplateProvider provider) {
    super(id, name, key, example, provider);
    mySelector = selector;
  }

  @Override
  public boolean isApplicable(PsiElement context, Document document, int newOffset) {
    return mySelector.hasExpression(context, document, newOffset);
  }

  @Override
  public void expand(PsiElement context, Editor editor) {
    // The chosen expression goes straight to expandForChooseExpression, whereas the platform runs
    // that step inside a write command.
    mySelector.expandForChooseExpression(context, editor, expression -> expandForChooseExpression(expression, editor));
  }

  protected abstract void expandForChooseExpression(PsiElement expression, Editor editor);
}
