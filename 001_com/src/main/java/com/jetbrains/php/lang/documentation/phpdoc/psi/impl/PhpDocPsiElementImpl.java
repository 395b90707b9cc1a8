/*
 * Common base for AST-backed PHPDoc elements: it exposes the element's name as a `CharSequence`
 * and builds `toString` from the name through `PhpPsiElementImpl.toStringWithValue`.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpASTElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDocPsiElementImpl extends PhpASTElementImpl implements PhpDocPsiElement {
  public PhpDocPsiElementImpl(ASTNode astNode) {
    super(astNode);
  }

  public @NotNull CharSequence getNameCS() {
    return getName();
  }

  @Override
  public String toString() {
    return PhpPsiElementImpl.toStringWithValue(this, getName());
  }
}
