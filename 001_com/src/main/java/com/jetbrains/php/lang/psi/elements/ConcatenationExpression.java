package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: ConcatenationExpression.
 */
public interface ConcatenationExpression extends BinaryExpression {
}
