/*
 * An if statement takes its condition and body from ControlStatementImpl, and finds its branches
 * by type among its direct children.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An if statement: condition, body, elseif and else branches.
 */
public class IfImpl extends ControlStatementImpl implements If {
  public IfImpl(ASTNode node) {
    super(node);
  }

  @Override
  public ElseIf @NotNull [] getElseIfBranches() {
    // Every ElseIf direct child, in source order, returned as a new array; empty when there is
    // none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, ElseIf.class).toArray(new ElseIf[0]);
  }

  @Override
  public @Nullable Else getElseBranch() {
    // The first Else direct child; null when there is none.
    return PsiTreeUtil.getChildOfType(this, Else.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpIf(this);
  }
}
