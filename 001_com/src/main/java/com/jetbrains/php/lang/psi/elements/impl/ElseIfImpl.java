package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An elseif branch: condition and body.
 */
public class ElseIfImpl extends StatementImpl implements ElseIf {
  public ElseIfImpl(ASTNode node) {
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
    for (PhpPsiElement e = condition == null ? null : condition.getNextPsiSibling(); e != null; e = e.getNextPsiSibling()) {
      if (e instanceof Statement) return (Statement)e;
    }
    return null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpElseIf(this);
  }
}
