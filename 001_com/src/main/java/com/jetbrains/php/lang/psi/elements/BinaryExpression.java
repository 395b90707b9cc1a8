/*
 * Declares the parts of a PHP binary expression: two operands, the operator element and the
 * operator's type. Each may be null, so callers check before use.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: BinaryExpression.
 */
public interface BinaryExpression extends PhpExpression {
  @Nullable PsiElement getLeftOperand();

  @Nullable PsiElement getRightOperand();

  @Nullable PsiElement getOperation();

  @Nullable IElementType getOperationType();
}
