package com.jetbrains.php.postfixCompletion;

import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the outermost expression in a throw statement, as "throw expr;".
 */
public class PhpThrowPostfixTemplate extends PhpStringBasedPostfixTemplate implements DumbAware {
  public PhpThrowPostfixTemplate() {
    super("throw", "throw expr", PhpPostfixUtils.selectorTopmost());
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The selected expression (an exception object) replaces $expr$; $END$ puts the caret after the semicolon.
    return "throw $expr$;" + "$END$";
  }
}
