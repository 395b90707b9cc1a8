/*
 * A finally clause exposes its block as the first GroupStatement among its direct children, and
 * dispatches itself to the visitor as a finally.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A finally block.
 */
public class FinallyImpl extends StatementImpl implements Finally {
  public FinallyImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable GroupStatement getStatement() {
    // Null when no block has been parsed yet, as in code that is still being typed.
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpFinally(this);
  }
}
