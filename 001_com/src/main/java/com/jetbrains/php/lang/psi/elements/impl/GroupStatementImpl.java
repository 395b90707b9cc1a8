package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;

/**
 * A braced block of statements ("{ ... }": a function's or class member's body, a block of a control statement).
 */
public class GroupStatementImpl extends GroupStatementSimpleImpl {
  /**
   * Behaves like the simple group; only the node type tells them apart.
   */
  public GroupStatementImpl(ASTNode node) {
    super(node);
  }
}
