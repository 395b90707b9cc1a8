// Stand-in for the platform's PsiElementMemberChooserObject: a member chooser entry for a PSI element, with its text and
// icon; two entries are equal when they stand for the same element.
package com.intellij.codeInsight.generation;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

public class PsiElementMemberChooserObject implements MemberChooserObject {
  private final PsiElement myPsiElement;
  private final String myText;
  private final Icon myIcon;

  public PsiElementMemberChooserObject(PsiElement psiElement, String text, Icon icon) {
    myPsiElement = psiElement;
    myText = text;
    myIcon = icon;
  }

  public PsiElement getPsiElement() {
    return myPsiElement;
  }

  @Override
  public String getText() {
    return myText;
  }

  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && myPsiElement.equals(((PsiElementMemberChooserObject)o).myPsiElement);
  }

  @Override
  public int hashCode() {
    return myPsiElement.hashCode();
  }

  @Override
  public String toString() {
    return myText;
  }
}
