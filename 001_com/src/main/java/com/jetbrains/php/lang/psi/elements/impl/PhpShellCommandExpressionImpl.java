package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;

/**
 * A command in backquotes ("`ls -l`"), run by the shell; it may hold variables like a double-quoted string.
 */
public class PhpShellCommandExpressionImpl extends PhpExpressionImpl {
  /**
   * Adds nothing to PhpExpressionImpl but a type of its own.
   */
  public PhpShellCommandExpressionImpl(ASTNode node) {
    super(node);
  }
}
