package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpModifierList.
 */
public interface PhpModifierList extends PhpPsiElement {
}
