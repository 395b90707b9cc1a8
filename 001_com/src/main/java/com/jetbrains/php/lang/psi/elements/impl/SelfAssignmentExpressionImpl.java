/*
 * PSI node for an assignment with an operator, built on the binary expression. The variable is the
 * first PHP child and the value is the PHP child right after it. The accepted operators are the
 * math and bit assignment token sets, merged once into one shared constant.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An assignment with an operator ("$a += 1", "$s .= 'x'", "$a ??= []"): the variable is the left operand, the value the
 * right one.
 */
public class SelfAssignmentExpressionImpl extends BinaryExpressionImpl implements SelfAssignmentExpression {
  /**
   * Built once for all instances, and getOperators returns this same set on each call.
   */
  private static final TokenSet OPERATORS = TokenSet.orSet(PhpTokenTypes.tsMATH_ASGN_OPS, PhpTokenTypes.tsBIT_ASGN_OPS);

  public SelfAssignmentExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getVariable() {
    return getFirstPsiChild();
  }

  @Override
  public @Nullable PhpPsiElement getValue() {
    PhpPsiElement variable = getFirstPsiChild();
    // With no first child there is no value either, so a node without children gives null for both
    // the variable and the value.
    return variable != null ? variable.getNextPsiSibling() : null;
  }

  @Override
  protected @NotNull TokenSet getOperators() {
    return OPERATORS;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpSelfAssignmentExpression(this);
  }
}
