package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpExpression.
 */
public interface PhpExpression extends PhpPsiElement, PhpTypedElement {
  PhpPsiElement getValue();
}
