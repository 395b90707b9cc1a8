/*
 * Adds visibility conflicts for moving one instance method on top of the checks in
 * PhpMoveMemberConflicts. The constructor stores the method as the only selected member.
 * checkUsagesForConflicts then runs the base checks. Unless the new visibility is public, it
 * records a message for each usage that the new visibility would no longer reach.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberConflicts;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PhpMoveInstanceConflicts extends PhpMoveMemberConflicts {
  /**
   * Compared with the string forms of PhpModifier.Access, so it must match one of them exactly to
   * trigger a check.
   */
  @NotNull private final String myNewVisibility;

  public PhpMoveInstanceConflicts(Method method, PhpClass fromClass, PhpClass targetClass, @NotNull String newVisibility) {
    super(Collections.singletonList(method), fromClass, targetClass);
    myNewVisibility = newVisibility;
  }

  @Override
  public void checkUsagesForConflicts(UsageInfo @NotNull [] usages) {
    super.checkUsagesForConflicts(usages);

    // The constructor passes a one-element list, so this is the moved method.
    Method method = (Method) mySelectedMembers.iterator().next();

    if (!myNewVisibility.equals(PhpModifier.Access.PUBLIC.toString())) {
      for (UsageInfo it : usages) {
        PsiElement element = it.getElement();
        if (element == null) continue;

        // Null when the usage sits outside any class.
        PhpClass containingClass = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
        // Private: every usage outside the target class is a conflict, including usages outside
        // any class.
        if (myNewVisibility.equals(PhpModifier.Access.PRIVATE.toString()) && containingClass != myTargetClass) {
          String message = PhpBundle.message("refactoring.move.instance.method.usage.will.not.be.accessible",
                                             RefactoringUIUtil.getDescription(method, true), element.getText());
          myConflicts.putValue(element, message);
        }

        // Protected: a usage conflicts when it is outside any class, or when its class is neither
        // the target nor a class for which isSuperClass(target, class) holds.
        if (myNewVisibility.equals(PhpModifier.Access.PROTECTED.toString()) && (
              containingClass == null ||
              (!PhpClassHierarchyUtils.isSuperClass(myTargetClass, containingClass, false)) && myTargetClass != containingClass)) {
          String message = PhpBundle.message("refactoring.move.instance.method.usage.will.not.be.accessible",
                                                         RefactoringUIUtil.getDescription(method, true), element.getText());
          myConflicts.putValue(element, message);
        }
      }
    }
  }
}
