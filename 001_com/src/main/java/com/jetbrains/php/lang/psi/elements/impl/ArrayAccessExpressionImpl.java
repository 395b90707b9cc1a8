/*
 * Gives the PSI of an array access its two parts from its children. The accessed value is the
 * first PHP child, and the index is the ArrayIndex child. Write detection defers to the
 * local-write check of VariableImpl.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "$a[$i]": the accessed value followed by its index in brackets.
 */
public class ArrayAccessExpressionImpl extends PhpExpressionImpl implements ArrayAccessExpression {
  public ArrayAccessExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getValue() {
    return getFirstPsiChild();
  }

  @Override
  public @Nullable ArrayIndex getIndex() {
    // Found by type rather than by position, so it is still found when no value stands before it.
    return PsiTreeUtil.getChildOfType(this, ArrayIndex.class);
  }

  @Override
  public boolean isWriteAccess() {
    return VariableImpl.isLocalWriteAccess(this);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpArrayAccessExpression(this);
  }
}
