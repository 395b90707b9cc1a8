package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: For.
 */
public interface For extends PhpLoop {
  PhpPsiElement @NotNull [] getInitialExpressions();

  PhpPsiElement @NotNull [] getConditionalExpressions();

  PhpPsiElement @NotNull [] getRepeatedExpressions();
}
