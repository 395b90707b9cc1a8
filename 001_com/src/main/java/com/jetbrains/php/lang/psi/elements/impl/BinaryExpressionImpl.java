/*
 * Reads a binary expression's operands by their position among its PHP children, and its operator
 * by token type. Subclasses can change the accepted operator tokens by overriding getOperators,
 * which both getOperation and getOperationType rely on.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Two operands with an operator between them ("$a + $b", "$a instanceof B", "$a ?? $b", "$a and $b").
 */
public class BinaryExpressionImpl extends PhpExpressionImpl implements BinaryExpression {
  /**
   * The binary operator tokens joined with the instanceof keyword, so "$a instanceof B" is read
   * like any other binary expression.
   */
  private static final TokenSet OPERATORS = TokenSet.orSet(PhpTokenTypes.tsBINARY_OPS, TokenSet.create(PhpTokenTypes.kwINSTANCEOF));

  public BinaryExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PsiElement getLeftOperand() {
    return getFirstPsiChild();
  }

  @Override
  public @Nullable PsiElement getRightOperand() {
    PhpPsiElement left = getFirstPsiChild();
    // The right operand is the PHP sibling after the left one. It is null when there is no left
    // operand or when nothing follows it.
    return left != null ? left.getNextPsiSibling() : null;
  }

  @Override
  public @Nullable PsiElement getOperation() {
    // The first direct child whose token type is in getOperators(); null when none is.
    return findChildByType(getOperators());
  }

  @Override
  public @Nullable IElementType getOperationType() {
    PsiElement operation = getOperation();
    // Null when no operator token is found, so callers must handle an expression without an
    // operator.
    return operation != null ? operation.getNode().getElementType() : null;
  }

  /** The tokens that may stand as this expression's operator. */
  protected @NotNull TokenSet getOperators() {
    return OPERATORS;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpBinaryExpression(this);
  }
}
