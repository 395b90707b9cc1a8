package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: ParameterList.
 */
public interface ParameterList extends PhpPsiElement {
}
