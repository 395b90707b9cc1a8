package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpCallableFunction.
 */
public interface PhpCallableFunction extends PhpReference, PhpExpression {
}
