/*
 * PSI node for throw used as an expression. The thrown value is its first PhpExpression child, or
 * null when none was parsed, and visitors reach it through visitPhpThrowExpression.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "throw $e" used as an expression ("$a ?? throw new E()").
 */
public class PhpThrowExpressionImpl extends PhpExpressionImpl implements PhpThrowExpression {
  public PhpThrowExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpExpression getArgument() {
    // findChildByClass takes the first matching direct child, so only that one operand is
    // returned.
    return findChildByClass(PhpExpression.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpThrowExpression(this);
  }
}
