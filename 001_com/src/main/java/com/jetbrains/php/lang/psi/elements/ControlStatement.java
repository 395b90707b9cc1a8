/*
 * Declares the shape shared by PHP control statements: a condition and a body statement.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ControlStatement.
 */
public interface ControlStatement extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ControlStatement;

  /**
   * ForeachStatement answers null and For answers its last conditional expression, so callers must
   * allow null.
   */
  @Nullable PhpPsiElement getCondition();

  @Nullable Statement getStatement();
}
