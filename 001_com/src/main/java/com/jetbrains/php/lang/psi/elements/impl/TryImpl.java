/*
 * PSI node for a try statement, whose parts are found by type among its direct children. The
 * GroupStatement child is the protected block, the Catch children are the catch clauses in source
 * order, and a Finally child is the finally block.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A try statement: its block, catch clauses and finally block.
 */
public class TryImpl extends StatementImpl implements Try {
  public TryImpl(ASTNode node) {
    super(node);
  }

  @Override
  public Catch @NotNull [] getCatchClauses() {
    // Only direct children are counted, and a try with no catch clause gives an empty array.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, Catch.class).toArray(new Catch[0]);
  }

  @Override
  public @Nullable Finally getFinallyBlock() {
    // Null when the statement has no Finally child.
    return PsiTreeUtil.getChildOfType(this, Finally.class);
  }

  @Override
  public @Nullable GroupStatement getStatement() {
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpTry(this);
  }
}
