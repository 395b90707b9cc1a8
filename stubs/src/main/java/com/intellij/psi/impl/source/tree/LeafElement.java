// Stand-in for the platform's LeafElement: a token of the tree with its text.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public abstract class LeafElement extends TreeElement {
  private CharSequence myText;

  protected LeafElement(IElementType type, CharSequence text) {
    super(type);
    myText = text;
  }

  @Override
  public CharSequence getChars() {
    return myText;
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  /**
   * This stub changes the text of this leaf in place and returns the same leaf. The platform's
   * rawReplaceWithText puts a new leaf of the same type in this one's place and returns that new
   * leaf.
   */
  public LeafElement rawReplaceWithText(String newText) {
    myText = newText;
    treeChanged();
    if (getTreeParent() != null) com.intellij.psi.util.PsiModificationTracker.getInstance(null).incModificationCount();
    return this;
  }

  @Override
  public PsiElement getPsi() {
    return this instanceof PsiElement ? (PsiElement)this : null;
  }

  @Override
  public ASTNode getFirstChildNode() {
    return null;
  }

  @Override
  public ASTNode getLastChildNode() {
    return null;
  }

  @Override
  public ASTNode[] getChildren(TokenSet filter) {
    return EMPTY_ARRAY;
  }

  @Override
  public ASTNode findLeafElementAt(int offset) {
    return offset >= 0 && offset < getTextLength() ? this : null;
  }

  @Override
  public ASTNode findChildByType(IElementType type) {
    return null;
  }

  @Override
  public ASTNode findChildByType(IElementType type, ASTNode anchor) {
    return null;
  }

  @Override
  public ASTNode findChildByType(TokenSet typesSet) {
    return null;
  }

  @Override
  public ASTNode findChildByType(TokenSet typesSet, ASTNode anchor) {
    return null;
  }

  protected static UnsupportedOperationException leafHasNoChildren() {
    return new UnsupportedOperationException("A leaf has no children");
  }

  @Override
  public void addChild(ASTNode child) {
    throw leafHasNoChildren();
  }

  @Override
  public void addChild(ASTNode child, ASTNode anchorBefore) {
    throw leafHasNoChildren();
  }

  @Override
  public void addLeaf(IElementType leafType, CharSequence leafText, ASTNode anchorBefore) {
    throw leafHasNoChildren();
  }

  @Override
  public void removeChild(ASTNode child) {
    throw leafHasNoChildren();
  }

  @Override
  public void removeRange(ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    throw leafHasNoChildren();
  }

  @Override
  public void replaceChild(ASTNode oldChild, ASTNode newChild) {
    throw leafHasNoChildren();
  }

  @Override
  public void replaceAllChildrenToChildrenOf(ASTNode anotherParent) {
    throw leafHasNoChildren();
  }

  @Override
  public void addChildren(ASTNode firstChild, ASTNode firstChildToNotAdd, ASTNode anchorBefore) {
    throw leafHasNoChildren();
  }

  @Override
  public String toString() {
    return getElementType() + "('" + myText + "')";
  }
}
