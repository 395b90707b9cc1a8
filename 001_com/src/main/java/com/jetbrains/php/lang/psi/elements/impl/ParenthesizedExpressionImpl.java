/*
 * PSI element for an expression wrapped in parentheses. getArgument returns its first PSI child,
 * and extract unwraps any depth of nested parentheses to reach the inner expression.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParenthesizedExpressionImpl extends PhpExpressionImpl implements ParenthesizedExpression {

  public ParenthesizedExpressionImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public PhpPsiElement getArgument() {
    return getFirstPsiChild();
  }

  @Override
  public @Nullable PhpPsiElement extract() {
    ParenthesizedExpression curElement = this;
    PhpPsiElement curChild = curElement.getArgument();
    // Keeps descending while the child is itself parenthesized. For example, `((($a)))` returns
    // $a, and empty innermost parentheses give null.
    while (curChild instanceof ParenthesizedExpression) {
      curElement = (ParenthesizedExpression)curChild;
      curChild = curElement.getArgument();
    }
    return curChild;
  }

  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpParenthesizedExpression(this);
  }
}
