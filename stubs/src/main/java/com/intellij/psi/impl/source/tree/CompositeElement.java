// Stand-in for the platform's CompositeElement: an inner node of the tree; its PSI is made by the parser
// definition of its type's language. A node that an edit adds or puts in place of another is generated: the postponed
// formatting lays it out. Removing code joins the whitespace it leaves side by side.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

public class CompositeElement extends TreeElement {
  TreeElement myFirstChild;
  TreeElement myLastChild;
  private volatile PsiElement myWrapper;
  private long myLengthStamp = -1;
  private int myLength;

  public CompositeElement(IElementType type) {
    super(type);
  }

  @Override
  public TreeElement getFirstChildNode() {
    return myFirstChild;
  }

  @Override
  public TreeElement getLastChildNode() {
    return myLastChild;
  }

  @Override
  public CharSequence getChars() {
    StringBuilder text = new StringBuilder(getTextLength());
    appendText(text);
    return text;
  }

  private void appendText(StringBuilder text) {
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) {
      if (child instanceof CompositeElement) ((CompositeElement)child).appendText(text);
      else text.append(child.getChars());
    }
  }

  @Override
  public int getTextLength() {
    long stamp = ourModificationCount;
    if (myLengthStamp == stamp) return myLength;
    int length = 0;
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) length += child.getTextLength();
    myLength = length;
    myLengthStamp = stamp;
    return length;
  }

  @Override
  public PsiElement getPsi() {
    if (this instanceof PsiElement) return (PsiElement)this;
    PsiElement wrapper = myWrapper;
    if (wrapper == null) {
      synchronized (this) {
        if (myWrapper == null) myWrapper = createPsiNoLock();
        wrapper = myWrapper;
      }
    }
    return wrapper;
  }

  protected PsiElement createPsiNoLock() {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getElementType().getLanguage());
    return definition != null ? definition.createElement(this) : new ASTWrapperPsiElement(this);
  }

  public void setPsi(PsiElement psi) {
    myWrapper = psi;
  }

  @Override
  protected void clearCaches() {
    myWrapper = null;
    myLengthStamp = -1;
  }

  @Override
  public ASTNode[] getChildren(TokenSet filter) {
    List<ASTNode> result = new ArrayList<>();
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child);
    }
    return result.toArray(EMPTY_ARRAY);
  }

  public PsiElement[] getChildrenAsPsiElements(TokenSet filter) {
    List<PsiElement> result = new ArrayList<>();
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child.getPsi());
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public ASTNode findLeafElementAt(int offset) {
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) {
      int length = child.getTextLength();
      if (offset < length) return child.findLeafElementAt(offset);
      offset -= length;
    }
    return null;
  }

  @Override
  public ASTNode findChildByType(IElementType type) {
    return findChildByType(type, myFirstChild);
  }

  @Override
  public ASTNode findChildByType(IElementType type, ASTNode anchor) {
    for (ASTNode child = anchor; child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) return child;
    }
    return null;
  }

  @Override
  public ASTNode findChildByType(TokenSet typesSet) {
    return findChildByType(typesSet, myFirstChild);
  }

  @Override
  public ASTNode findChildByType(TokenSet typesSet, ASTNode anchor) {
    for (ASTNode child = anchor; child != null; child = child.getTreeNext()) {
      if (typesSet.contains(child.getElementType())) return child;
    }
    return null;
  }

  /** Appends a child at the end, with no other bookkeeping (used while building). */
  public void rawAddChildren(TreeElement child) {
    // Only this one node is appended, and it is first taken out of any parent it has. The
    // platform's rawAddChildren appends the given node together with every sibling that follows
    // it.
    insertBefore(child, null);
  }

  /** A change of a file's live tree is a PSI change: caches that depend on the PSI are dropped. */
  private void psiChanged() {
    FileElement root = getFileElement();
    if (root != null && root.getPsi() != null) com.intellij.psi.util.PsiModificationTracker.getInstance(null).incModificationCount();
    for (CompositeElement e = this; e != null; e = e.getTreeParent()) {
      if (e.myWrapper instanceof com.intellij.extapi.psi.ASTDelegatePsiElement psi) psi.subtreeChanged();
    }
    if (root != null && root.getPsi() instanceof com.intellij.psi.impl.source.PsiFileImpl file) file.subtreeChanged();
  }

  void insertBefore(TreeElement child, TreeElement anchor) {
    if (child.myParent != null) child.myParent.unlink(child);
    child.myParent = this;
    if (anchor == null) {
      child.myPrev = myLastChild;
      child.myNext = null;
      if (myLastChild != null) myLastChild.myNext = child;
      else myFirstChild = child;
      myLastChild = child;
    }
    else {
      child.myNext = anchor;
      child.myPrev = anchor.myPrev;
      if (anchor.myPrev != null) anchor.myPrev.myNext = child;
      else myFirstChild = child;
      anchor.myPrev = child;
    }
    treeChanged();
    psiChanged();
  }

  private void unlink(TreeElement child) {
    if (child.myPrev != null) child.myPrev.myNext = child.myNext;
    else myFirstChild = child.myNext;
    if (child.myNext != null) child.myNext.myPrev = child.myPrev;
    else myLastChild = child.myPrev;
    child.myParent = null;
    child.myNext = null;
    child.myPrev = null;
    treeChanged();
    psiChanged();
  }

  @Override
  public void addChild(ASTNode child) {
    addChild(child, null);
  }

  @Override
  public void addChild(ASTNode child, ASTNode anchorBefore) {
    insertBefore((TreeElement)child, (TreeElement)anchorBefore);
    PostprocessReformattingAspect.getInstance(null).nodeGenerated(child, null);
  }

  @Override
  public void addLeaf(IElementType leafType, CharSequence leafText, ASTNode anchorBefore) {
    addChild(ASTFactory.leaf(leafType, leafText), anchorBefore);
  }

  @Override
  public void addChildren(ASTNode firstChild, ASTNode firstChildToNotAdd, ASTNode anchorBefore) {
    ASTNode child = firstChild;
    while (child != null && child != firstChildToNotAdd) {
      ASTNode next = child.getTreeNext();
      addChild(child, anchorBefore);
      child = next;
    }
  }

  @Override
  public void removeChild(ASTNode child) {
    removeRange(child, child.getTreeNext());
  }

  @Override
  public void removeRange(ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    ASTNode before = firstNodeToRemove.getTreePrev();
    boolean code = false;
    ASTNode child = firstNodeToRemove;
    while (child != null && child != firstNodeToKeep) {
      ASTNode next = child.getTreeNext();
      code |= !(child instanceof PsiWhiteSpace);
      PostprocessReformattingAspect.getInstance(null).nodeRemoved(child);
      unlink((TreeElement)child);
      child = next;
    }
    if (code) joinWhiteSpace(before, firstNodeToKeep);
  }

  /**
   * Whitespace that the removal of code leaves side by side becomes one, as if the lines of the code were deleted: the
   * first up to its last line break, then the second after its first (so a removed statement leaves no blank line);
   * where one holds no line break, the other.
   */
  private void joinWhiteSpace(ASTNode first, ASTNode second) {
    if (!(first instanceof PsiWhiteSpace) || !(second instanceof PsiWhiteSpace) || first.getTreeNext() != second) return;
    String before = first.getText(), after = second.getText();
    String joined = before.indexOf('\n') < 0 ? after : after.indexOf('\n') < 0 ? before
                    : before.substring(0, before.lastIndexOf('\n')) + after;
    ((LeafElement)first).rawReplaceWithText(joined);
    unlink((TreeElement)second);
  }

  @Override
  public void replaceChild(ASTNode oldChild, ASTNode newChild) {
    insertBefore((TreeElement)newChild, (TreeElement)oldChild);
    unlink((TreeElement)oldChild);
    PostprocessReformattingAspect.getInstance(null).nodeGenerated(newChild, oldChild);
  }

  @Override
  public void replaceAllChildrenToChildrenOf(ASTNode anotherParent) {
    removeRange(myFirstChild, null);
    addChildren(anotherParent.getFirstChildNode(), null, null);
  }

  @Override
  public Object clone() {
    CompositeElement clone = (CompositeElement)super.clone();
    clone.myFirstChild = null;
    clone.myLastChild = null;
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) {
      clone.rawAddChildren(child.copyElement());
    }
    return clone;
  }
}
