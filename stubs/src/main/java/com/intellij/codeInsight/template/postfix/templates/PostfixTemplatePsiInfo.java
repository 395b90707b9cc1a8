// Stand-in for the platform's PostfixTemplatePsiInfo: a language's way to build an expression around another and to
// negate one.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.psi.PsiElement;

public abstract class PostfixTemplatePsiInfo {
  public abstract PsiElement createExpression(PsiElement context, String prefix, String suffix);

  public abstract PsiElement getNegatedExpression(PsiElement element);
}
