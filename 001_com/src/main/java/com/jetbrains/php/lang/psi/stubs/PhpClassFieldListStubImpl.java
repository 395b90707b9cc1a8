/*
 * Stub for a class field list; it adds no data beyond the parent and element type kept by
 * PhpStubBase.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;

import org.jetbrains.annotations.Nullable;

public class PhpClassFieldListStubImpl extends PhpStubBase<PhpClassFieldsList> implements PhpClassFieldsListStub {

  public PhpClassFieldListStubImpl(@Nullable StubElement parent, IElementType elementType) {
    super(parent, elementType);
  }
}
