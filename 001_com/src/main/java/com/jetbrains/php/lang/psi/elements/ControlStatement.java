package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ControlStatement.
 */
public interface ControlStatement extends Statement {
  @Nullable PhpPsiElement getCondition();

  @Nullable PhpPsiElement getStatement();
}
