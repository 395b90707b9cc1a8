package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.Nullable;

/**
 * A statement of a condition and a body (if, elseif, while).
 */
public abstract class ControlStatementImpl extends StatementImpl implements ControlStatement {
  public ControlStatementImpl(ASTNode node) {
    super(node);
  }

  /** The condition: the first PHP element among the children. */
  @Override
  public @Nullable PhpPsiElement getCondition() {
    return getFirstPsiChild();
  }

  /** The body: the first statement after the condition. */
  @Override
  public @Nullable Statement getStatement() {
    PhpPsiElement condition = getCondition();
    // The search starts after the condition and skips PHP elements that are not statements.
    // Without a condition there is no body either, so the result is null.
    for (PhpPsiElement e = condition == null ? null : condition.getNextPsiSibling(); e != null; e = e.getNextPsiSibling()) {
      if (e instanceof Statement) return (Statement)e;
    }
    return null;
  }
}
