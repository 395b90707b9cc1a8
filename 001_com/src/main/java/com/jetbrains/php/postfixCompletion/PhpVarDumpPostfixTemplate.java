/*
 * Postfix template that wraps the outermost expression before the caret in a var_dump call as a
 * statement, with $END$ putting the caret after the semicolon.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVarDumpPostfixTemplate extends PhpStringBasedPostfixTemplate implements DumbAware {
  public PhpVarDumpPostfixTemplate() {
    super("var_dump", "var_dump(expr)", PhpPostfixUtils.selectorTopmost());
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    return "var_dump($expr$);" + "$END$";
  }
}
