/*
 * Prefixes the implementation text with a PHP opening tag and a newline, regardless of the
 * element.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.hint.ImplementationTextProcessor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public final class PhpImplementationTextProcessor implements ImplementationTextProcessor {
  @Override
  public String process(@NotNull String text, @NotNull PsiElement element) {
    return "<?php\n" + text;
  }
}
