/*
 * An else branch has no condition, so its body is simply its first PHP child.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An else branch.
 */
public class ElseImpl extends StatementImpl implements Else {
  public ElseImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getStatement() {
    // Typed as any PHP element, not as Statement; null when the else has no PHP child.
    return getFirstPsiChild();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpElse(this);
  }
}
