/*
 * Postfix template that turns the outermost expression before the caret into a return statement,
 * with $END$ placing the caret after the semicolon.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReturnPostfixTemplate extends PhpStringBasedPostfixTemplate implements DumbAware {
  public PhpReturnPostfixTemplate() {
    super("return", "return expr", PhpPostfixUtils.selectorTopmost());
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    return "return $expr$;" + "$END$";
  }
}
