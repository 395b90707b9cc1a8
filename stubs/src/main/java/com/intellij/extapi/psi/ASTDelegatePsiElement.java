// Stand-in for the platform's ASTDelegatePsiElement: a PSI element that hands its tree answers to its node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public abstract class ASTDelegatePsiElement extends PsiElementBase {
  @Override
  public abstract ASTNode getNode();

  /** Called after a change below this element (the tree calls it on each enclosing element); drops caches. */
  public void subtreeChanged() {
  }

  protected PsiElement findChildByType(IElementType type) {
    ASTNode node = getNode() == null ? null : getNode().findChildByType(type);
    return node == null ? null : node.getPsi();
  }

  protected PsiElement findChildByType(TokenSet types) {
    ASTNode node = getNode() == null ? null : getNode().findChildByType(types);
    return node == null ? null : node.getPsi();
  }

  protected <T> T findChildByClass(Class<T> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  protected <T> T[] findChildrenByClass(Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result.toArray((T[])Array.newInstance(aClass, result.size()));
  }

  protected <T extends PsiElement> List<T> findChildrenByType(IElementType type) {
    return findChildrenByType(TokenSet.create(type));
  }

  @SuppressWarnings("unchecked")
  protected <T extends PsiElement> List<T> findChildrenByType(TokenSet types) {
    List<T> result = new ArrayList<>();
    if (getNode() == null) return result;
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (types.contains(child.getElementType())) result.add((T)child.getPsi());
    }
    return result;
  }
}
