package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpLanguageConstruct;
import org.jetbrains.annotations.Nullable;

/**
 * A language construct that is written like a call of its keyword: isset, empty, unset, eval, array(...), list(...).
 */
public abstract class PhpLanguageConstructImpl extends PhpExpressionImpl implements PhpLanguageConstruct {
  public PhpLanguageConstructImpl(ASTNode node) {
    super(node);
  }

  /** The keyword that names the construct: the first token. */
  public @Nullable ASTNode getNameNode() {
    // Null for a node with no children at all.
    return getNode().getFirstChildNode();
  }

  /** The i-th of {@link #getParameters()}, or null where there is none. */
  public @Nullable PsiElement getParameter(int i) {
    PsiElement[] parameters = getParameters();
    // Out-of-range indexes, negative ones too, give null rather than throwing; e.g. i = 2 with two
    // parameters gives null.
    return i >= 0 && i < parameters.length ? parameters[i] : null;
  }
}
