// Stand-in for the platform's AbstractUsesDependencyMemberInfoModel: a member's dependencies are the members of its class
// it uses (references in its body that resolve to them).
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractUsesDependencyMemberInfoModel<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>>
  extends DependencyMemberInfoModel<T, M> {
  protected final C myClass;

  protected AbstractUsesDependencyMemberInfoModel(C aClass, C superClass, boolean recursive) {
    // Unlike the platform's model, this ignores superClass and recursive.
    super(ERROR);
    myClass = aClass;
  }

  /** The elements of the class, outside the member, that references in the member resolve to. */
  @Override
  @SuppressWarnings("unchecked")
  protected Set<T> getDependencies(T member) {
    Set<T> dependencies = new HashSet<>();
    for (PsiElement element : PsiTreeUtil.findChildrenOfType(member, PsiElement.class)) {
      for (PsiReference reference : element.getReferences()) {
        PsiElement target = reference.resolve();
        if (target != null && PsiTreeUtil.isAncestor(myClass, target, true) && !PsiTreeUtil.isAncestor(member, target, false)) {
          dependencies.add((T)target);
        }
      }
    }
    return dependencies;
  }
}
