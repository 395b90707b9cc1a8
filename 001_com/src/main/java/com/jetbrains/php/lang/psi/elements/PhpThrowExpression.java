/*
 * A throw used as an expression, with the thrown expression or null.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpThrowExpression.
 */
public interface PhpThrowExpression extends PhpExpression {
  @Nullable PhpExpression getArgument();
}
