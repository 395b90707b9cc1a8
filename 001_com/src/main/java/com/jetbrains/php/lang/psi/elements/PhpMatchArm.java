/*
 * One arm of a match expression: the list of condition expressions and an optional body
 * expression.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpMatchArm.
 */
public interface PhpMatchArm extends PhpPsiElement {
  @NotNull List<PhpExpression> getConditions();

  @Nullable PhpExpression getBodyExpression();
}
