// Stand-in for the platform's LeafPsiElement: a token that is its own PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.SharedImplUtil;
import com.intellij.psi.tree.IElementType;

import javax.swing.Icon;

public class LeafPsiElement extends LeafElement implements PsiElement {
  public LeafPsiElement(IElementType type, CharSequence text) {
    super(type, text);
  }

  public IElementType getTokenType() {
    return getElementType();
  }

  @Override
  public ASTNode getNode() {
    return this;
  }

  @Override
  public Language getLanguage() {
    return getElementType().getLanguage();
  }

  @Override
  public Project getProject() {
    PsiManager manager = getManager();
    if (manager == null) throw new PsiInvalidElementAccessException(this, "Element is not in a file");
    return manager.getProject();
  }

  @Override
  public PsiManager getManager() {
    return SharedImplUtil.getManager(this);
  }

  @Override
  public PsiElement[] getChildren() {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public PsiElement getParent() {
    return SharedImplUtil.getParent(this);
  }

  @Override
  public PsiElement getFirstChild() {
    return null;
  }

  @Override
  public PsiElement getLastChild() {
    return null;
  }

  @Override
  public PsiElement getNextSibling() {
    return SharedImplUtil.getNextSibling(this);
  }

  @Override
  public PsiElement getPrevSibling() {
    return SharedImplUtil.getPrevSibling(this);
  }

  @Override
  public PsiFile getContainingFile() {
    return SharedImplUtil.getContainingFile(this);
  }

  @Override
  public PsiElement findElementAt(int offset) {
    return offset >= 0 && offset < getTextLength() ? this : null;
  }

  @Override
  public PsiReference findReferenceAt(int offset) {
    // The offset is ignored in this stub: the element's own reference comes back for any offset.
    // The platform's version looks up the reference that covers the given offset.
    return getReference();
  }

  @Override
  public int getTextOffset() {
    return getStartOffset();
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  @Override
  public void acceptChildren(PsiElementVisitor visitor) {
  }

  @Override
  public PsiElement copy() {
    return (PsiElement)com.intellij.psi.impl.source.SharedImplUtil.copyIntoHolder(this);
  }

  @Override
  public PsiElement add(PsiElement element) {
    throw leafHasNoChildren();
  }

  @Override
  public PsiElement addBefore(PsiElement element, PsiElement anchor) {
    throw leafHasNoChildren();
  }

  @Override
  public PsiElement addAfter(PsiElement element, PsiElement anchor) {
    throw leafHasNoChildren();
  }

  @Override
  public PsiElement addRange(PsiElement first, PsiElement last) {
    throw leafHasNoChildren();
  }

  @Override
  public PsiElement addRangeBefore(PsiElement first, PsiElement last, PsiElement anchor) {
    throw leafHasNoChildren();
  }

  @Override
  public PsiElement addRangeAfter(PsiElement first, PsiElement last, PsiElement anchor) {
    throw leafHasNoChildren();
  }

  @Override
  public void delete() {
    SharedImplUtil.delete(this);
  }

  @Override
  public void deleteChildRange(PsiElement first, PsiElement last) {
    throw leafHasNoChildren();
  }

  @Override
  public PsiElement replace(PsiElement newElement) {
    return SharedImplUtil.replace(this, newElement);
  }

  @Override
  public boolean isValid() {
    PsiFile file = getContainingFile();
    return file == null || file.isValid();
  }

  @Override
  public boolean isPhysical() {
    PsiFile file = getContainingFile();
    return file != null && file.isPhysical();
  }

  @Override
  public Icon getIcon(int flags) {
    return null;
  }

  @Override
  public String toString() {
    return "PsiElement(" + getElementType() + ")";
  }
}
