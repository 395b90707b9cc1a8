/*
 * PSI node for a while loop. Its other behaviour comes from ControlStatementImpl, and this class
 * only routes visitors to visitPhpWhile.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A while loop: condition and body.
 */
public class WhileImpl extends ControlStatementImpl implements While {
  public WhileImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpWhile(this);
  }
}
