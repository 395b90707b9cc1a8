package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpYield.
 */
public interface PhpYield extends StatementWithArgument, PhpExpression {
}
