package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpThrow.
 */
public interface PhpThrow extends StatementWithArgument {
}
