package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpPrintExpression.
 */
public interface PhpPrintExpression extends PhpExpression {
  /**
   * This method carries no null annotation, so check the result before use.
   */
  PhpPsiElement getArgument();
}
