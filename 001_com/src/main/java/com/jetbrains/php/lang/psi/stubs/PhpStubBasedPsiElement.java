package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

/**
 * A PHP element whose node type gets stubs.
 */
public interface PhpStubBasedPsiElement<T extends StubElement> extends PhpPsiElement {
  /** The stub the element was made from, null for an element of the tree. */
  T getStub();
}
