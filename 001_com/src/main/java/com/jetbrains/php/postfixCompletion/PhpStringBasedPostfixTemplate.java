/*
 * Common base for PHP postfix templates built from a template string; subclasses give the name,
 * example and selector, and this class picks which element the expanded text replaces.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NotNull;

public abstract class PhpStringBasedPostfixTemplate extends StringBasedPostfixTemplate {
  public PhpStringBasedPostfixTemplate(@NotNull String name,
                                       @NotNull String example,
                                       @NotNull PostfixTemplateExpressionSelector selector) {
    super(name, example, selector, null
    );
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // if expr
    //   expr.var_dump
    return expr.getParent() instanceof GroupStatement ? expr : expr.getParent();
  }
}
