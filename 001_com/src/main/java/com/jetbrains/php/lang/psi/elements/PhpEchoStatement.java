package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpEchoStatement.
 */
public interface PhpEchoStatement extends Statement {
  PsiElement @NotNull [] getArguments();

  boolean isShorthand();
}
