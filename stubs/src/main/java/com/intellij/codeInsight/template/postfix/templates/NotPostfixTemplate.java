// Stand-in for the platform's NotPostfixTemplate: `.not` replaces the expression with its negation.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public class NotPostfixTemplate extends PostfixTemplateWithExpressionSelector {
  private final PostfixTemplatePsiInfo myPsiInfo;

  public NotPostfixTemplate(PostfixTemplatePsiInfo info, PostfixTemplateExpressionSelector selector, PostfixTemplateProvider provider) {
    super(null, "not", "!expr", selector, provider);
    myPsiInfo = info;
  }

  public NotPostfixTemplate(String name, String key, String example, PostfixTemplatePsiInfo info,
                            PostfixTemplateExpressionSelector selector) {
    super(null, name, key, example, selector, null);
    myPsiInfo = info;
  }

  @Override
  protected void expandForChooseExpression(PsiElement expression, Editor editor) {
    expression.replace(myPsiInfo.getNegatedExpression(expression));
  }
}
