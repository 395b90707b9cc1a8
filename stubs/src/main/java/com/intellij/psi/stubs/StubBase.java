// Stand-in for the platform's StubBase: a stub node that joins its parent's children and knows its PSI.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

public abstract class StubBase<T extends PsiElement> implements StubElement<T> {
  private final StubElement<?> myParent;
  private final IElementType myElementType;
  private final List<StubElement<?>> myChildren = new ArrayList<>();
  private T myPsi;

  @SuppressWarnings({"rawtypes", "unchecked"})
  protected StubBase(StubElement parent, IElementType elementType) {
    myParent = parent;
    myElementType = elementType;
    if (parent instanceof StubBase) ((StubBase)parent).myChildren.add(this);
  }

  @Override
  public IElementType getElementType() {
    return myElementType;
  }

  @Override
  public StubElement<?> getParentStub() {
    return myParent;
  }

  @Override
  public List<StubElement<?>> getChildrenStubs() {
    return myChildren;
  }

  /**
   * Gives only the PSI set through setPsi, or null; the platform's StubBase creates the PSI from
   * the stub when asked.
   */
  @Override
  public T getPsi() {
    return myPsi;
  }

  public void setPsi(T psi) {
    myPsi = psi;
  }
}
