// Stand-in for the platform's PostfixTemplateExpressionSelectorBase: the expressions a subclass finds, kept where the
// additional filter lets them through.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;

import java.util.List;

public abstract class PostfixTemplateExpressionSelectorBase implements PostfixTemplateExpressionSelector {
  protected final Condition<? super PsiElement> myAdditionalCondition;

  public PostfixTemplateExpressionSelectorBase(Condition<? super PsiElement> condition) {
    myAdditionalCondition = condition;
  }

  protected abstract List<PsiElement> getNonFilteredExpressions(PsiElement context, Document document, int offset);

  @Override
  public boolean hasExpression(PsiElement context, Document copyDocument, int newOffset) {
    return !getExpressions(context, copyDocument, newOffset).isEmpty();
  }

  @Override
  public List<PsiElement> getExpressions(PsiElement context, Document document, int offset) {
    // Only the additional condition filters here, whereas the platform also keeps only expressions
    // whose range ends at the offset.
    return getNonFilteredExpressions(context, document, offset).stream()
      .filter(e -> myAdditionalCondition == null || myAdditionalCondition.value(e)).toList();
  }

  @Override
  public void expandForChooseExpression(PsiElement context, Editor editor, Consumer<? super PsiElement> callback) {
    List<PsiElement> expressions = getExpressions(context, editor.getDocument(), editor.getCaretModel().getOffset());
    // With no expression nothing happens here, whereas the platform shows an error hint.
    if (!expressions.isEmpty()) callback.consume(expressions.get(0));
  }
}
