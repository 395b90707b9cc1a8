package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpReturn.
 */
public interface PhpReturn extends StatementWithArgument {
}
