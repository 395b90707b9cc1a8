// Stand-in for the platform's IfPostfixTemplateBase: `.if` surrounds the expression with the language's if statement.
package com.intellij.codeInsight.template.postfix.templates;

public abstract class IfPostfixTemplateBase extends SurroundPostfixTemplateBase {
  protected IfPostfixTemplateBase(PostfixTemplatePsiInfo psiInfo, PostfixTemplateExpressionSelector selector) {
    super("if", "if (expr)", psiInfo, selector, null);
  }
}
