package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpCallbackElement.
 */
public interface PhpCallbackElement extends PhpPsiElement {
}
