// Stand-in for the platform's UsedByDependencyMemberInfoModel: a chosen member that a member left unchosen uses (in
// its class) gets a warning, as moving it away breaks that use.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;

import java.util.LinkedHashSet;
import java.util.Set;

public class UsedByDependencyMemberInfoModel<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>> extends DependencyMemberInfoModel<T, M> {
  private final C myClass;
  private final Set<M> myInfos = new LinkedHashSet<>();

  public UsedByDependencyMemberInfoModel(C aClass) {
    super(WARNING);
    myClass = aClass;
  }

  @Override
  public void memberInfoChanged(MemberInfoChange<T, M> event) {
    myInfos.addAll(event.getChangedMembers());
    super.memberInfoChanged(event);
  }

  /** Here the warnings go to the chosen members used by others, not to the members they use: none. */
  @Override
  protected Set<T> getDependencies(T member) {
    return Set.of();
  }

  @Override
  public int checkForProblems(M memberInfo) {
    if (!memberInfo.isChecked()) return OK;
    for (PsiReference reference : ReferencesSearch.search(memberInfo.getMember(), new LocalSearchScope(myClass)).asIterable()) {
      for (M other : myInfos) {
        if (!other.isChecked() && PsiTreeUtil.isAncestor(other.getMember(), reference.getElement(), false)) return WARNING;
      }
    }
    return OK;
  }
}
