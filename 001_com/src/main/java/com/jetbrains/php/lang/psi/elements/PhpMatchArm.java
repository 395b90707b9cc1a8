package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpMatchArm.
 */
public interface PhpMatchArm extends PhpPsiElement {
  PhpPsiElement @NotNull [] getConditions();

  @Nullable PhpPsiElement getBodyExpression();
}
