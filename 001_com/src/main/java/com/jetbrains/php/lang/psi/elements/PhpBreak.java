package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpBreak.
 */
public interface PhpBreak extends StatementWithArgument {
}
