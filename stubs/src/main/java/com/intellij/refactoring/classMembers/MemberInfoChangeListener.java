// Stand-in for the platform's MemberInfoChangeListener: told when members are chosen or unchosen.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public interface MemberInfoChangeListener<T extends PsiElement, M extends MemberInfoBase<T>> {
  void memberInfoChanged(MemberInfoChange<T, M> event);
}
