/*
 * A break statement gets its argument handling from StatementWithArgumentImpl and adds only the
 * dispatch to the visitor's break callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A break statement.
 */
public class PhpBreakImpl extends StatementWithArgumentImpl implements PhpBreak {
  public PhpBreakImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpBreak(this);
  }
}
