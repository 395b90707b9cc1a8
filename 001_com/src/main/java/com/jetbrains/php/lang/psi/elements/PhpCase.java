package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpCase.
 */
public interface PhpCase extends Statement {
  @Nullable PhpPsiElement getCondition();

  @Nullable GroupStatement getStatement();
}
