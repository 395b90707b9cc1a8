/*
 * An elseif branch gets its condition and body from the shared ControlStatementImpl lookups; only
 * the visitor dispatch is its own.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * An elseif branch: condition and body.
 */
public class ElseIfImpl extends ControlStatementImpl implements ElseIf {
  public ElseIfImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpElseIf(this);
  }
}
