/*
 * Implements the var postfix template, which turns the topmost expression into an assignment. The
 * template string puts a $name$ variable before the equals sign and the expression after it.
 * setVariables fills $name$ with the first name suggested for the value, or with var when none is
 * suggested.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assigns the outermost expression to a new variable, named after what the expression holds.
 */
public class PhpIntroduceVarPostfixTemplate extends PhpStringBasedPostfixTemplate implements DumbAware {
  public PhpIntroduceVarPostfixTemplate() {
    super("var", "$name = expr;", PhpPostfixUtils.selectorTopmost());
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // "$$" is a plain dollar, so the variable reads $name
    return "$$$name$ = $expr$;$END$";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    // getFirstItem gives null for an empty suggestion list, and the next line turns that into var.
    String suggested = ContainerUtil.getFirstItem(PhpNameSuggestionUtil.variableNameByValue(element));
    ConstantNode name = new ConstantNode(suggested != null ? suggested : "var");
    // The same node serves as both the expression and the default value. The true argument makes
    // the caret stop at the name so it can be edited.
    template.addVariable("name", name, name, true);
  }
}
