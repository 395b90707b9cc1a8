package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpExpression.
 */
public interface PhpExpression extends PhpPsiElement, PhpTypedElement {
  /**
   * Matches every PhpExpression, including subinterfaces such as PhpReference and
   * StringLiteralExpression, since instanceof checks the whole hierarchy.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpExpression;

  /** The expression's value part; an expression with none (a reference, a yield, an include) answers null. */
  default PhpPsiElement getValue() {
    return null;
  }

  /** The value, under the second name its callers read it by. */
  default PhpPsiElement getValue_2() {
    return getValue();
  }
}
