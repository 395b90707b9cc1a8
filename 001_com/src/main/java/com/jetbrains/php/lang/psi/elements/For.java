package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: For.
 */
public interface For extends PhpLoop, ControlStatement {
  /** The loop's condition: the last of its conditional expressions, whose value decides whether the loop goes on. */
  @Override
  default @org.jetbrains.annotations.Nullable PhpPsiElement getCondition() {
    PhpPsiElement[] conditions = getConditionalExpressions();
    // With no conditions the result is null; for ($i = 0; $i < 3, $j < 5; ) yields $j < 5, because
    // PHP decides on the last expression.
    return conditions.length == 0 ? null : conditions[conditions.length - 1];
  }

  PhpPsiElement @NotNull [] getInitialExpressions();

  PhpPsiElement @NotNull [] getConditionalExpressions();

  PhpPsiElement @NotNull [] getRepeatedExpressions();
}
