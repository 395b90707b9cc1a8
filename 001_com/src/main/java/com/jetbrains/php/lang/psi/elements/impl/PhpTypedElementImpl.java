/*
 * Base class for PHP PSI elements that have a type. It can be created from either an AST node or a
 * stub, and it works the type out through the shared type inference helper rather than storing it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTypedElementImpl<T extends StubElement> extends PhpPsiElementImpl<T> implements PhpTypedElement {
  public PhpTypedElementImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed construction path; nodeType tells the base class which element type the stub
   * stands for.
   */
  protected PhpTypedElementImpl(T stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  @NotNull
  public PhpType getType() {
    // The type is recomputed through PhpTypeInfo on each call and is not cached here.
    return PhpTypeInfo.getType(this);
  }
}
