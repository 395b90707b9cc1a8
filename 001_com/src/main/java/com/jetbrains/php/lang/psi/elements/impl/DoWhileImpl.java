/*
 * Reads a do-while loop by the position of its PHP children: the body comes first and the
 * condition is the element after it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A do-while loop: body first, then the condition.
 */
public class DoWhileImpl extends StatementImpl implements DoWhile {
  public DoWhileImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable Statement getStatement() {
    PhpPsiElement first = getFirstPsiChild();
    // Null when the first PHP child is not a statement.
    return first instanceof Statement ? (Statement)first : null;
  }

  @Override
  public @Nullable PhpPsiElement getCondition() {
    PhpPsiElement first = getFirstPsiChild();
    // The second PHP child, taken whether or not the first one is a statement.
    return first == null ? null : first.getNextPsiSibling();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpDoWhile(this);
  }
}
