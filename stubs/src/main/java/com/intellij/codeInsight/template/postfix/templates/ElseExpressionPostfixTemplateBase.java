// Stand-in for the platform's ElseExpressionPostfixTemplateBase: `.else` surrounds the negated expression with the
// language's if statement.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.psi.PsiElement;

public abstract class ElseExpressionPostfixTemplateBase extends SurroundPostfixTemplateBase {
  protected ElseExpressionPostfixTemplateBase(PostfixTemplatePsiInfo psiInfo, PostfixTemplateExpressionSelector selector) {
    super("else", "if (!expr)", psiInfo, selector, null);
  }

  @Override
  protected PsiElement getWrappedExpression(PsiElement expression) {
    return myPsiInfo.getNegatedExpression(expression);
  }
}
