package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpGotoLabel.
 */
public interface PhpGotoLabel extends PhpNamedElement {
}
