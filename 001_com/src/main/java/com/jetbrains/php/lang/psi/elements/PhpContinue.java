package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpContinue.
 */
public interface PhpContinue extends StatementWithArgument {
}
