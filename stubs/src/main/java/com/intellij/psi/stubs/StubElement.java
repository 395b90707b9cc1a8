// Stand-in for the platform's StubElement: a node of a file's stub tree (the indexed summary of its declarations), tied to its PSI.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayFactory;

import java.util.ArrayList;
import java.util.List;

public interface StubElement<T extends PsiElement> {
  IElementType getElementType();

  StubElement<?> getParentStub();

  List<StubElement<?>> getChildrenStubs();

  T getPsi();

  @SuppressWarnings("unchecked")
  default <E extends PsiElement> E[] getChildrenByType(IElementType type, E[] array) {
    List<E> result = new ArrayList<>();
    for (StubElement<?> child : getChildrenStubs()) {
      if (child.getElementType() == type) result.add((E)child.getPsi());
    }
    return result.toArray(array);
  }

  default <E extends PsiElement> E[] getChildrenByType(IElementType type, ArrayFactory<? extends E> factory) {
    return getChildrenByType(type, factory.create(0));
  }

  /** The children of any of the given types, in an array the factory makes. */
  @SuppressWarnings("unchecked")
  default <E extends PsiElement> E[] getChildrenByType(com.intellij.psi.tree.TokenSet types, ArrayFactory<? extends E> factory) {
    List<E> result = new ArrayList<>();
    for (StubElement<?> child : getChildrenStubs()) {
      if (types.contains(child.getElementType())) result.add((E)child.getPsi());
    }
    return result.toArray(factory.create(0));
  }

  @SuppressWarnings("unchecked")
  default <E extends PsiElement> E getParentStubOfType(Class<E> psiClass) {
    for (StubElement<?> stub = getParentStub(); stub != null; stub = stub.getParentStub()) {
      if (psiClass.isInstance(stub.getPsi())) return (E)stub.getPsi();
    }
    return null;
  }
}
