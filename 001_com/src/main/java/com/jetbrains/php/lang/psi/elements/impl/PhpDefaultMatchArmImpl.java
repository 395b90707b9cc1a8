package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;

/**
 * The "default => ..." arm of a match: it has no conditions.
 */
public class PhpDefaultMatchArmImpl extends PhpMatchArmImpl implements PhpDefaultMatchArm {
  /**
   * All behavior is inherited; only the node type marks the default arm.
   */
  public PhpDefaultMatchArmImpl(ASTNode node) {
    super(node);
  }
}
