/*
 * PSI node for a throw statement. The thrown value, its first PHP child, comes from
 * StatementWithArgumentImpl, so only the visitor dispatch is defined here.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A throw statement.
 */
public class PhpThrowImpl extends StatementWithArgumentImpl implements PhpThrow {
  public PhpThrowImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpThrow(this);
  }
}
