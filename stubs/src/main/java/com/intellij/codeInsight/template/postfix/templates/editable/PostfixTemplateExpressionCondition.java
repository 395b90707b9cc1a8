// Stand-in for the platform's PostfixTemplateExpressionCondition: a named test an expression must pass for a user's
// template to apply to it.
package com.intellij.codeInsight.template.postfix.templates.editable;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

public interface PostfixTemplateExpressionCondition<T extends PsiElement> extends Condition<T> {
  String getId();

  String getPresentableName();
}
