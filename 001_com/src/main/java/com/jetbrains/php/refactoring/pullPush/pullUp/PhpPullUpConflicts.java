/*
 * Records pull-up conflicts in the base class's shared multimap. With no superclass, a single
 * conflict is put on the class and nothing else is checked. Otherwise each moved method's body
 * goes through the base class's reference walk, which calls back the two hooks here, and for an
 * interface target each member is also tested for what an interface may hold. Both hooks return
 * the same message whatever form the reference takes.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.refactoring.util.RefactoringUIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseConflicts;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The conflicts of pulling members up: the code pulled up may not use the members that stay in the subclass, and an
 * interface takes neither fields nor non-public methods.
 */
public class PhpPullUpConflicts extends PhpPullPushBaseConflicts {
  public PhpPullUpConflicts(@NotNull PhpClass clazz, @NotNull Collection<PhpMemberInfo> members) {
    super(clazz, members);
  }

  /**
   * Static and instance uses are treated alike: the base class calls this only for a member of the
   * source class that is not moved, so every such use is a conflict.
   */
  @Override
  protected @Nullable String checkStaticReference(@NotNull MemberReference reference, String forbiddenClassFQN,
                                                  PhpClass containingClass, PhpClassMember member) {
    return notPulledUp(member);
  }

  @Override
  protected @Nullable String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member) {
    return notPulledUp(member);
  }

  private @NotNull String notPulledUp(@NotNull PhpClassMember member) {
    return PhpBundle.message("refactoring.pull.up.uses.member.which.is.not.pulled.up",
                             RefactoringUIUtil.getDescription(myClazz, false), RefactoringUIUtil.getDescription(member, false));
  }

  /** Checks the members against the superclass they go to (none: the class has no superclass to pull them into). */
  public void checkForConflicts(@Nullable PhpClass superClass) {
    if (superClass == null) {
      myConflicts.putValue(myClazz, PhpBundle.message("refactoring.pull.up.no.super.class", RefactoringUIUtil.getDescription(myClazz, false)));
      return;
    }
    for (PhpMemberInfo info : myMembers) {
      PhpClassMember member = info.getMember();
      // Only methods have bodies to scan; moved fields and constants add no reference conflicts.
      if (member instanceof Method method) {
        checkInternalReferences(method);
      }
      // For a class target, nothing beyond the references is checked.
      if (!superClass.isInterface()) continue;
      // Constants may go into an interface but other fields may not, and methods must be public.
      // Example: a protected method pulled into an interface gets this conflict, while a public
      // one does not.
      if (member instanceof Field field && !field.isConstant() || member instanceof Method && !member.getModifier().isPublic()) {
        myConflicts.putValue(member, PhpBundle.message("refactoring.pull.up.member.cannot.go.to.interface",
                                                       RefactoringUIUtil.getDescription(member, false),
                                                       RefactoringUIUtil.getDescription(superClass, false)));
      }
    }
  }
}
