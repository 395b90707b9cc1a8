package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpCallbackElement, a named element that a callback names (its name is searched in strings).
 */
public interface PhpCallbackElement extends PhpNamedElement {
}
