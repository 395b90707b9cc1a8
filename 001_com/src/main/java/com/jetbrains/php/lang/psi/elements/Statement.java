package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: Statement.
 */
public interface Statement extends PhpPsiElement {
}
