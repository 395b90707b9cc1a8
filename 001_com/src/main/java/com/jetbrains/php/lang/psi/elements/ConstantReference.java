package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: ConstantReference.
 */
public interface ConstantReference extends PhpReference, PhpExpression {
}
