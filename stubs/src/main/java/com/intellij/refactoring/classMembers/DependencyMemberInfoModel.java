// Stand-in for the platform's DependencyMemberInfoModel: a member that the chosen members depend on but that is not
// chosen itself has a problem (of the model's level).
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

import java.util.HashSet;
import java.util.Set;

public abstract class DependencyMemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> implements MemberInfoModel<T, M> {
  private final int myProblemLevel;
  private final Set<M> myMembers = new HashSet<>();
  private final Set<T> myDependent = new HashSet<>();

  protected DependencyMemberInfoModel(int problemLevel) {
    myProblemLevel = problemLevel;
  }

  /** The members the given member uses. */
  protected abstract Set<T> getDependencies(T member);

  @Override
  public void memberInfoChanged(MemberInfoChange<T, M> event) {
    myMembers.addAll(event.getChangedMembers());
    myDependent.clear();
    for (M info : myMembers) {
      if (info.isChecked()) myDependent.addAll(getDependencies(info.getMember()));
    }
  }

  @Override
  public boolean isMemberEnabled(M member) {
    return true;
  }

  @Override
  public boolean isAbstractEnabled(M member) {
    return false;
  }

  @Override
  public int checkForProblems(M memberInfo) {
    if (memberInfo.isChecked()) return OK;
    return myDependent.contains(memberInfo.getMember()) ? doCheck(memberInfo, myProblemLevel) : OK;
  }

  protected int doCheck(M memberInfo, int problem) {
    return problem;
  }
}
