package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: AssignmentExpression.
 */
public interface AssignmentExpression extends PhpExpression {
  /**
   * Also matches MultiassignmentExpression, since that type extends this one.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof AssignmentExpression;

  PhpPsiElement getVariable();

  /** The assigned value: the first expression after the variable. */
  PhpPsiElement getValue();
}
