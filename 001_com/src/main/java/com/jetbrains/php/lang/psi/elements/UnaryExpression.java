/*
 * A unary expression that gives its operator element and operator token type, each possibly null,
 * and the operand value, also nullable.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: UnaryExpression.
 */
public interface UnaryExpression extends PhpExpression {
  @Nullable PsiElement getOperation();

  @Nullable PhpPsiElement getValue();

  @Nullable IElementType getOperationType();
}
