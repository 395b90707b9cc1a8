// Stand-in for the platform's RenameableFakePsiElement: a named fake element under a parent, in the parent's file.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

import javax.swing.Icon;

/**
 * Fake named element whose parent and containing file are those of the element it is built on.
 */
public abstract class RenameableFakePsiElement extends FakePsiElement implements PsiNamedElement {
  private final PsiElement myParent;

  protected RenameableFakePsiElement(PsiElement parent) {
    myParent = parent;
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiFile getContainingFile() {
    return myParent.getContainingFile();
  }

  @Override
  public abstract String getName();

  public abstract String getTypeName();

  public abstract Icon getIcon();

  @Override
  public Icon getIcon(boolean open) {
    return getIcon();
  }

  @Override
  public PsiElement setName(String name) {
    return null;
  }
}
