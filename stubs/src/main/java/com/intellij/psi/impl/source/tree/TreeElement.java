// Stand-in for the platform's TreeElement: a node of the syntax tree, linked to its parent and siblings.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TreeElement extends UserDataHolderBase implements ASTNode, Cloneable {
  /** Counts changes of any tree: cached offsets and lengths are trusted while it stays the same. */
  static volatile long ourModificationCount;

  private final IElementType myType;
  CompositeElement myParent;
  TreeElement myNext;
  TreeElement myPrev;
  private Map<Key<?>, Object> myCopyableData;
  private long myOffsetStamp = -1;
  private int myOffset;

  protected TreeElement(IElementType type) {
    myType = type;
  }

  static void treeChanged() {
    ourModificationCount++;
  }

  /** Puts the node before this one in its parent, as no edit of the PSI (the formatter's whitespace). */
  public void rawInsertBeforeMe(TreeElement node) {
    // Only the given node moves here, and it is first taken out of any parent it has. The
    // platform's rawInsertBeforeMe inserts the given node together with all the siblings that
    // follow it.
    myParent.insertBefore(node, this);
  }

  @Override
  public IElementType getElementType() {
    return myType;
  }

  @Override
  public CompositeElement getTreeParent() {
    return myParent;
  }

  @Override
  public TreeElement getTreeNext() {
    return myNext;
  }

  @Override
  public TreeElement getTreePrev() {
    return myPrev;
  }

  @Override
  public String getText() {
    return getChars().toString();
  }

  @Override
  public boolean textContains(char c) {
    CharSequence chars = getChars();
    for (int i = 0; i < chars.length(); i++) {
      if (chars.charAt(i) == c) return true;
    }
    return false;
  }

  @Override
  public int getStartOffset() {
    long stamp = ourModificationCount;
    if (myOffsetStamp == stamp) return myOffset;
    int offset = 0;
    if (myParent != null) {
      offset = myParent.getStartOffset();
      for (TreeElement prev = myPrev; prev != null; prev = prev.myPrev) offset += prev.getTextLength();
    }
    myOffset = offset;
    myOffsetStamp = stamp;
    return offset;
  }

  @Override
  public int getStartOffsetInParent() {
    return myParent == null ? 0 : getStartOffset() - myParent.getStartOffset();
  }

  @Override
  public TextRange getTextRange() {
    int start = getStartOffset();
    return new TextRange(start, start + getTextLength());
  }

  public FileElement getFileElement() {
    TreeElement element = this;
    while (element.myParent != null) element = element.myParent;
    return element instanceof FileElement ? (FileElement)element : null;
  }

  @Override
  public <T extends PsiElement> T getPsi(Class<T> clazz) {
    return clazz.cast(getPsi());
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getCopyableUserData(Key<T> key) {
    return myCopyableData == null ? null : (T)myCopyableData.get(key);
  }

  @Override
  public <T> void putCopyableUserData(Key<T> key, T value) {
    if (myCopyableData == null) myCopyableData = new ConcurrentHashMap<>();
    if (value == null) myCopyableData.remove(key);
    else myCopyableData.put(key, value);
  }

  /** A copy of this subtree, detached from any parent. */
  @Override
  public TreeElement copyElement() {
    TreeElement copy = (TreeElement)clone();
    if (myCopyableData != null) copy.myCopyableData = new ConcurrentHashMap<>(myCopyableData);
    return copy;
  }

  @Override
  public Object clone() {
    try {
      TreeElement clone = (TreeElement)super.clone();
      clone.myParent = null;
      clone.myNext = null;
      clone.myPrev = null;
      clone.myOffsetStamp = -1;
      clone.myCopyableData = null;
      clone.clearCaches();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void clearCaches() {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myType + ")";
  }
}
