/*
 * A continue statement gets its argument handling from StatementWithArgumentImpl and adds only the
 * dispatch to the visitor's continue callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A continue statement.
 */
public class PhpContinueImpl extends StatementWithArgumentImpl implements PhpContinue {
  public PhpContinueImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpContinue(this);
  }
}
