/*
 * Registers the "echo" postfix template, which turns a topmost expression that passes the
 * NOT_FIELD_CONSTANT filter into an echo statement.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEchoPostfixTemplate extends PhpStringBasedPostfixTemplate implements DumbAware {

  public PhpEchoPostfixTemplate() {
    super("echo", "echo expr;", PhpPostfixUtils.selectorTopmost(PhpPostfixUtils.NOT_FIELD_CONSTANT));
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $expr$ becomes the selected expression, and $END$ puts the caret after the semicolon.
    return "echo $expr$;$END$";
  }
}
