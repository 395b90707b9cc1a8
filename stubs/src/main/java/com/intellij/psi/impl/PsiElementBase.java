// Stand-in for the platform's PsiElementBase: a PSI element whose tree answers come from its node
// (see getNode()), with the plain defaults for the rest.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.SharedImplUtil;
import com.intellij.psi.impl.source.tree.CompositeElement;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public abstract class PsiElementBase extends UserDataHolderBase implements PsiElement {
  @Override
  public abstract ASTNode getNode();

  @Override
  public Language getLanguage() {
    return getNode().getElementType().getLanguage();
  }

  @Override
  public Project getProject() {
    PsiManager manager = getManager();
    if (manager == null) throw new PsiInvalidElementAccessException(this, "Element is not in a file");
    return manager.getProject();
  }

  @Override
  public PsiManager getManager() {
    PsiFile file = getContainingFile();
    return file == null ? null : file.getManager();
  }

  /** The children that are inner nodes (tokens left out), as the platform's node-backed elements answer. */
  @Override
  public PsiElement[] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof CompositeElement) result.add(child.getPsi());
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getParent() {
    return SharedImplUtil.getParent(getNode());
  }

  @Override
  public PsiElement getFirstChild() {
    return SharedImplUtil.getFirstChild(getNode());
  }

  @Override
  public PsiElement getLastChild() {
    return SharedImplUtil.getLastChild(getNode());
  }

  @Override
  public PsiElement getNextSibling() {
    return SharedImplUtil.getNextSibling(getNode());
  }

  @Override
  public PsiElement getPrevSibling() {
    return SharedImplUtil.getPrevSibling(getNode());
  }

  @Override
  public PsiFile getContainingFile() {
    return SharedImplUtil.getContainingFile(getNode());
  }

  @Override
  public TextRange getTextRange() {
    return getNode().getTextRange();
  }

  @Override
  public int getStartOffsetInParent() {
    return getNode().getStartOffsetInParent();
  }

  @Override
  public int getTextLength() {
    return getNode().getTextLength();
  }

  @Override
  public PsiElement findElementAt(int offset) {
    return SharedImplUtil.findElementAt(getNode(), offset);
  }

  /**
   * Only each element's getReference() is asked, and its range is not checked against the offset;
   * the platform instead looks at all of an element's references and keeps those whose range holds
   * the offset.
   */
  @Override
  public PsiReference findReferenceAt(int offset) {
    for (PsiElement element = findElementAt(offset); element != null; element = element.getParent()) {
      PsiReference reference = element.getReference();
      if (reference != null) return reference;
      if (element == this) break;
    }
    return null;
  }

  @Override
  public int getTextOffset() {
    return getTextRange().getStartOffset();
  }

  @Override
  public String getText() {
    return getNode().getText();
  }

  @Override
  public boolean textContains(char c) {
    return getNode().textContains(c);
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  @Override
  public void acceptChildren(PsiElementVisitor visitor) {
    PsiElement child = getFirstChild();
    while (child != null) {
      PsiElement next = child.getNextSibling();
      child.accept(visitor);
      child = next;
    }
  }

  @Override
  public PsiElement copy() {
    return SharedImplUtil.copyIntoHolder(getNode()).getPsi();
  }

  @Override
  public PsiElement add(PsiElement element) {
    return addRange(element, element);
  }

  @Override
  public PsiElement addBefore(PsiElement element, PsiElement anchor) {
    return addRangeBefore(element, element, anchor);
  }

  @Override
  public PsiElement addAfter(PsiElement element, PsiElement anchor) {
    return addRangeAfter(element, element, anchor);
  }

  @Override
  public PsiElement addRange(PsiElement first, PsiElement last) {
    return SharedImplUtil.addRange(getNode(), first, last, null);
  }

  @Override
  public PsiElement addRangeBefore(PsiElement first, PsiElement last, PsiElement anchor) {
    return SharedImplUtil.addRange(getNode(), first, last, anchor == null ? null : anchor.getNode());
  }

  @Override
  public PsiElement addRangeAfter(PsiElement first, PsiElement last, PsiElement anchor) {
    ASTNode before = anchor == null ? getNode().getFirstChildNode() : anchor.getNode().getTreeNext();
    return SharedImplUtil.addRange(getNode(), first, last, before);
  }

  @Override
  public void delete() {
    SharedImplUtil.delete(getNode());
  }

  @Override
  public void deleteChildRange(PsiElement first, PsiElement last) {
    ASTNode stop = last.getNode().getTreeNext();
    getNode().removeRange(first.getNode(), stop);
  }

  @Override
  public PsiElement replace(PsiElement newElement) {
    return SharedImplUtil.replace(getNode(), newElement);
  }

  @Override
  public boolean isValid() {
    PsiFile file = getContainingFile();
    return file == null || file == this || file.isValid();
  }

  @Override
  public <T> T getCopyableUserData(Key<T> key) {
    return getNode().getCopyableUserData(key);
  }

  @Override
  public <T> void putCopyableUserData(Key<T> key, T value) {
    getNode().putCopyableUserData(key, value);
  }

  @Override
  public boolean isPhysical() {
    PsiFile file = getContainingFile();
    return file != null && (file == this || file.isPhysical());
  }

  /**
   * Always null in this stub, unlike the platform's element, which computes an icon.
   */
  @Override
  public Icon getIcon(int flags) {
    return null;
  }

  /** No name unless the element has one (a named element answers its own). */
  public String getName() {
    return null;
  }

  /** No presentation of its own. */
  public ItemPresentation getPresentation() {
    return null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
