package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ArrayAccessExpression.
 */
public interface ArrayAccessExpression extends PhpExpression {
  @Nullable PhpPsiElement getValue();

  @Nullable ArrayIndex getIndex();
}
