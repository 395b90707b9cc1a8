package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import org.jetbrains.annotations.Nullable;

/**
 * A statement whose argument is its first PHP child (return, yield, break, continue, throw).
 */
public class StatementWithArgumentImpl extends StatementImpl implements StatementWithArgument {
  public StatementWithArgumentImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getArgument() {
    // Null when the statement has no PHP child, as in "return;" or "break;".
    return getFirstPsiChild();
  }
}
