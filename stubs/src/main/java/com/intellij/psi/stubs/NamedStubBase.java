// Stand-in for the platform's NamedStubBase: a stub node holding a name.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;

public abstract class NamedStubBase<T extends PsiElement> extends StubBase<T> implements NamedStub<T> {
  private final StringRef myName;

  @SuppressWarnings("rawtypes")
  protected NamedStubBase(StubElement parent, IElementType elementType, StringRef name) {
    super(parent, elementType);
    myName = name;
  }

  @SuppressWarnings("rawtypes")
  protected NamedStubBase(StubElement parent, IElementType elementType, String name) {
    this(parent, elementType, StringRef.fromString(name));
  }

  @Override
  public String getName() {
    return StringRef.toString(myName);
  }
}
