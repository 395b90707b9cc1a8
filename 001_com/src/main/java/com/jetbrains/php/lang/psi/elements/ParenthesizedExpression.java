/*
 * Declares an expression in parentheses, with two nullable accessors for what is inside.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ParenthesizedExpression.
 */
public interface ParenthesizedExpression extends PhpExpression {
  @Nullable PhpPsiElement extract();
  @Nullable PhpPsiElement getArgument();

}
