/*
 * PSI node for an expression with one operand and one operator token, placed before or after the
 * operand. The operator is the first child whose type is in OPERATORS, and the operand is the
 * first PHP child. getOperationType reads the element type from that operator child.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One operand with an operator before or after it: "!$a", "-$a", "++$i", "$i--", "(int)$a", "@f()", "clone $a".
 */
public class UnaryExpressionImpl extends PhpExpressionImpl implements UnaryExpression {
  private static final TokenSet OPERATORS =
    TokenSet.orSet(PhpTokenTypes.tsUNARY_OPS, TokenSet.create(PhpTokenTypes.opSILENCE, PhpTokenTypes.kwCLONE));

  public UnaryExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PsiElement getOperation() {
    return findChildByType(OPERATORS);
  }

  @Override
  public @Nullable PhpPsiElement getValue() {
    return getFirstPsiChild();
  }

  @Override
  public @Nullable IElementType getOperationType() {
    PsiElement operation = getOperation();
    // Null when no child token is in OPERATORS.
    return operation != null ? operation.getNode().getElementType() : null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpUnaryExpression(this);
  }
}
