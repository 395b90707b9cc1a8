package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpGoto.
 */
public interface PhpGoto extends PhpReference, Statement {
}
