// Stand-in for the platform's MemberInfoBase: a class member offered in a refactoring's member table, and whether it is chosen.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public abstract class MemberInfoBase<T extends PsiElement> {
  protected final T myMember;
  protected boolean isStatic;
  protected String displayName;
  private boolean isChecked;

  protected MemberInfoBase(T member) {
    myMember = member;
  }

  public T getMember() {
    return myMember;
  }

  public boolean isStatic() {
    return isStatic;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isChecked() {
    return isChecked;
  }

  public void setChecked(boolean checked) {
    isChecked = checked;
  }
}
