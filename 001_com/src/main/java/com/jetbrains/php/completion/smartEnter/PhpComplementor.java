package com.jetbrains.php.completion.smartEnter;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * What smart Enter types to complete one kind of PHP construct: the text missing at the element's end (a semicolon, a
 * closing parenthesis, a body's braces …), empty when nothing is missing.
 */
public interface PhpComplementor {
  /**
   * Must not return null; an empty string means nothing is missing.
   */
  @NotNull String getComplement(PsiElement element);
}
