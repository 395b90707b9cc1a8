package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An if statement: condition, body, elseif and else branches.
 */
public class IfImpl extends StatementImpl implements If {
  public IfImpl(ASTNode node) {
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
  public ElseIf @NotNull [] getElseIfBranches() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, ElseIf.class).toArray(new ElseIf[0]);
  }

  @Override
  public @Nullable Else getElseBranch() {
    return PsiTreeUtil.getChildOfType(this, Else.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpIf(this);
  }
}
