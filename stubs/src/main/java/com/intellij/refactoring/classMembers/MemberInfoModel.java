// Stand-in for the platform's MemberInfoModel: which members of a member table may be chosen, and the problem (OK,
// WARNING, ERROR) a member's choice has.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public interface MemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> extends MemberInfoChangeListener<T, M> {
  int OK = 0;
  int WARNING = 1;
  int ERROR = 2;

  boolean isMemberEnabled(M member);

  boolean isAbstractEnabled(M member);

  int checkForProblems(M member);
}
