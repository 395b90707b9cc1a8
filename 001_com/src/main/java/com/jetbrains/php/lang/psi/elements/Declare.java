package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: Declare.
 */
public interface Declare extends Statement {
}
