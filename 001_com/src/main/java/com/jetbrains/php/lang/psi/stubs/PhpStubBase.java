package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;

/**
 * Base of the PHP stubs that have no name.
 */
public abstract class PhpStubBase<T extends PsiElement> extends StubBase<T> {
  /**
   * The parent is taken as a raw StubElement so a stub of any element type can be the parent; the
   * annotation silences that warning.
   */
  @SuppressWarnings("rawtypes")
  protected PhpStubBase(StubElement parent, IElementType elementType) {
    super(parent, elementType);
  }
}
