/*
 * Holds the stored summary of a PHP namespace element. The base class keeps its name, type and
 * flags, and this class adds only the parent namespace name, which is stored as given and returned
 * unchanged, possibly null.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceStubImpl extends PhpNamedTypedStubBase<PhpNamespace> implements PhpNamespaceStub {
  private final StringRef myParentNamespaceName;

  public PhpNamespaceStubImpl(StubElement parent, final @NotNull IElementType elementType, final StringRef name, final PhpType type,
                              StringRef parentNamespaceName, short flags) {
    super(parent, elementType, name, type, flags, null);
    myParentNamespaceName = parentNamespaceName;
  }

  @Override
  public StringRef getParentNamespaceName() {
    return myParentNamespaceName;
  }
}
