/*
 * PSI node for a ternary expression, read by position among its PHP children: condition, then true
 * variant, then false variant. In the short form the condition also serves as the true variant, so
 * the false variant is the child right after the condition.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.TokenType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "$c ? $a : $b", or the short form "$c ?: $b", whose true variant is the condition's value.
 */
public class TernaryExpressionImpl extends PhpExpressionImpl implements TernaryExpression {
  public TernaryExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getCondition() {
    return getFirstPsiChild();
  }

  @Override
  public @Nullable PhpPsiElement getTrueVariant() {
    PhpPsiElement condition = getCondition();
    // Example: in "$c ?: $b" the children are $c and $b, so the true variant is $c and the false
    // variant is $b.
    if (condition == null || isShort()) return condition;
    return condition.getNextPsiSibling();
  }

  @Override
  public @Nullable PhpPsiElement getFalseVariant() {
    PhpPsiElement trueVariant = getTrueVariant();
    // With no true variant the false variant is null too, whatever other children exist.
    return trueVariant != null ? trueVariant.getNextPsiSibling() : null;
  }

  /** Whether ':' follows '?' with nothing but spaces and comments between. */
  @Override
  public boolean isShort() {
    ASTNode question = getNode().findChildByType(PhpTokenTypes.opQUEST);
    ASTNode next = question != null ? question.getTreeNext() : null;
    while (next != null && (next.getElementType() == TokenType.WHITE_SPACE || next.getPsi() instanceof PsiComment)) {
      next = next.getTreeNext();
    }
    return next != null && next.getElementType() == PhpTokenTypes.opCOLON;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpTernaryExpression(this);
  }
}
