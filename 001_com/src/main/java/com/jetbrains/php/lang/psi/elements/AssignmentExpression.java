package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: AssignmentExpression.
 */
public interface AssignmentExpression extends PhpExpression {
  PhpPsiElement getVariable();
}
