// Stand-in for the platform's StubBasedPsiElementBase: a PSI element of a node whose type gets stubs. Elements here always
// stand on the tree; the stub an element was made from (if any) is its green stub, and the stub children are read from the tree.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;

import java.util.ArrayList;
import java.util.List;

public class StubBasedPsiElementBase<T extends StubElement> extends ASTDelegatePsiElement {
  private final ASTNode myNode;
  private final T myStub;
  private final IElementType myElementType;

  public StubBasedPsiElementBase(ASTNode node) {
    myNode = node;
    myStub = null;
    myElementType = node.getElementType();
  }

  public StubBasedPsiElementBase(T stub, IElementType nodeType) {
    myNode = null;
    myStub = stub;
    myElementType = nodeType;
  }

  @Override
  public ASTNode getNode() {
    // Null for an element made from a stub, unlike the platform, which loads the file's tree to
    // give its node.
    return myNode;
  }

  /** The stub this element was made from, null for an element of the tree. */
  public T getStub() {
    return myStub;
  }

  public T getGreenStub() {
    return myStub;
  }

  public IElementType getElementType() {
    return myElementType;
  }

  protected IElementType getElementTypeImpl() {
    return myElementType;
  }

  public <E extends PsiElement> E[] getStubOrPsiChildren(IElementType type, ArrayFactory<? extends E> factory) {
    return getStubOrPsiChildren(TokenSet.create(type), factory);
  }

  @SuppressWarnings("unchecked")
  public <E extends PsiElement> E[] getStubOrPsiChildren(TokenSet types, ArrayFactory<? extends E> factory) {
    List<E> result = new ArrayList<>();
    if (myNode != null) {
      for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (types.contains(child.getElementType())) result.add((E)child.getPsi());
      }
    }
    E[] array = factory.create(result.size());
    return result.toArray(array);
  }

  /** The children of the given types, in an array of the given array's type. */
  @SuppressWarnings("unchecked")
  public <E extends PsiElement> E[] getStubOrPsiChildren(TokenSet types, E[] array) {
    return getStubOrPsiChildren(types, (ArrayFactory<E>)n -> n == array.length ? array : (E[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), n));
  }

  public PsiElement getStubOrPsiParent() {
    return getParent();
  }

  @SuppressWarnings("unchecked")
  public <E extends PsiElement> E getStubOrPsiParentOfType(Class<E> parentClass) {
    for (PsiElement e = getParent(); e != null; e = e.getParent()) {
      if (parentClass.isInstance(e)) return (E)e;
    }
    return null;
  }
}
