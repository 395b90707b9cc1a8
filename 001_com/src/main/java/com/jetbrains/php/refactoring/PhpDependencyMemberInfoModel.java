/*
 * Member-selection model for PHP class members, built on uses-dependencies against the class's
 * superclass. Abstract marking is never offered, and checked members always report OK. Errors on
 * static members are reported as warnings instead.
 */
package com.jetbrains.php.refactoring;

import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;

public class PhpDependencyMemberInfoModel
  extends AbstractUsesDependencyMemberInfoModel<PhpClassMember, PhpClass, PhpMemberInfo> {

  public PhpDependencyMemberInfoModel(PhpClass aClass) {
    super(aClass, aClass.getSuperClass(), false);
  }

  @Override
  public boolean isMemberEnabled(PhpMemberInfo memberInfo) {
    return super.isMemberEnabled(memberInfo);
  }

  @Override
  public boolean isAbstractEnabled(PhpMemberInfo memberInfo) {
    return false;
  }

  @Override
  public int checkForProblems(@NotNull PhpMemberInfo member) {
    // A checked member is OK without any dependency check.
    return member.isChecked() ? OK : super.checkForProblems(member);
  }

  @Override
  protected int doCheck(@NotNull PhpMemberInfo memberInfo, int problem) {
    if (problem == ERROR) {
      // An ERROR on a static member becomes a WARNING; any other result is returned unchanged.
      if (memberInfo.isStatic()) return WARNING;
    }
    return problem;
  }
}
