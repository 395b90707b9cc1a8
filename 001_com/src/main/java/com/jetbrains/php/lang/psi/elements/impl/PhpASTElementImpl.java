package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.StubElement;

/**
 * Base of the PHP PSI elements whose nodes get no stubs: a PHP element standing on its tree node.
 */
public class PhpASTElementImpl extends PhpPsiElementImpl<StubElement> {
  /**
   * There is only a tree-node constructor, so instances cannot be built from a stub.
   */
  public PhpASTElementImpl(ASTNode node) {
    super(node);
  }
}
