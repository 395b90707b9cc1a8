package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpClassAlias.
 */
public interface PhpClassAlias extends PhpNamedElement {
}
