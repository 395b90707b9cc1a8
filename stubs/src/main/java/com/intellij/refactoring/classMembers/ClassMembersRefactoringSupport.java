// Stand-in for the platform's ClassMembersRefactoringSupport: a language's part of the class-member refactorings
// (registered per language): which members take part, and what a member depends on.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public interface ClassMembersRefactoringSupport<C extends PsiElement> {
  DependentMembersCollectorBase<?, ? extends C> createDependentMembersCollector(C clazz, C superClass);

  boolean isProperMember(MemberInfoBase memberInfo);
}
