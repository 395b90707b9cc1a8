// Stand-in for the platform's ParenthesizedPostfixTemplate: `.par` puts the expression in parentheses.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public class ParenthesizedPostfixTemplate extends PostfixTemplateWithExpressionSelector {
  private final PostfixTemplatePsiInfo myPsiInfo;

  public ParenthesizedPostfixTemplate(PostfixTemplatePsiInfo psiInfo, PostfixTemplateExpressionSelector selector,
                                      PostfixTemplateProvider provider) {
    super(null, "par", "(expr)", selector, provider);
    myPsiInfo = psiInfo;
  }

  @Override
  protected void expandForChooseExpression(PsiElement expression, Editor editor) {
    expression.replace(myPsiInfo.createExpression(expression, "(", ")"));
  }
}
