/*
 * PSI node for a return statement. Its argument, the first PHP child or null for a bare return,
 * comes from StatementWithArgumentImpl, so only the visitor dispatch is its own.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A return statement.
 */
public class PhpReturnImpl extends StatementWithArgumentImpl implements PhpReturn {
  public PhpReturnImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpReturn(this);
  }
}
