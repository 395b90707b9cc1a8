package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: ClassReference.
 */
public interface ClassReference extends PhpReference, PhpExpression {
}
