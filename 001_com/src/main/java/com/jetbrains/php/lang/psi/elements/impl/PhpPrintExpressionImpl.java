/*
 * PSI node for a PHP `print` expression. Its argument is the first PSI child. Its type is always
 * int, matching `print` in PHP, which returns 1.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpPrintExpressionImpl extends PhpASTElementImpl implements PhpPrintExpression {
  public PhpPrintExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpPrint(this);
  }

  @Override
  public PhpPsiElement getArgument() {
    return getFirstPsiChild();
  }

  @Override
  public @NotNull PhpType getType() {
    return PhpType.INT;
  }
}
