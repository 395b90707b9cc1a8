/*
 * Connects PHP classes to the class-members refactoring framework. Only fields and methods count
 * as proper members. Dependencies of a member are found by walking its PSI tree and resolving each
 * method, class-constant and field reference it contains.
 */
package com.jetbrains.php.refactoring;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.refactoring.classMembers.ClassMembersRefactoringSupport;
import com.intellij.refactoring.classMembers.DependentMembersCollectorBase;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.HashSet;

public final class PhpClassMembersRefactoringSupport implements ClassMembersRefactoringSupport<PhpClass> {
  @Override
  public DependentMembersCollectorBase<?, ? extends PhpClass> createDependentMembersCollector(PhpClass phpClass, PhpClass superClass) {
    return new PhpDependentMembersCollector(phpClass, superClass);
  }

  @Override
  public boolean isProperMember(MemberInfoBase memberInfo) {
    final PsiElement psiMember = memberInfo.getMember();
    // Class constants and other elements return false, so they are not treated as movable members.
    return psiMember instanceof Field || psiMember instanceof Method;
  }

  private static class PhpDependentMembersCollector extends DependentMembersCollectorBase<PsiElement, PhpClass> {
    private PhpDependentMembersCollector(PhpClass aClass, PhpClass superClass) {
      super(aClass, superClass);
    }

    @Override
    public void collect(PsiElement member) {
      // The visitor is recursive, so references nested anywhere inside the member body are
      // visited.
      member.accept(getVisitor());
    }

    private PsiElementVisitor getVisitor() {
      return new PhpRecursiveElementVisitor() {

        // All three reference kinds feed the collector's myCollection through addElement.
        @Override
        public void visitPhpMethodReference(MethodReference methodReference) {
          addElement(methodReference, myCollection);
        }

        @Override
        public void visitPhpClassConstantReference(ClassConstantReference classConstantReference) {
          addElement(classConstantReference, myCollection);
        }

        @Override
        public void visitPhpFieldReference(FieldReference fieldReference) {
          addElement(fieldReference, myCollection);
        }
      };
    }
  }

  /**
   * References that do not resolve are ignored. The collection is a HashSet, so a target
   * referenced several times is stored once.
   */
  private static void addElement(final MemberReference reference, final HashSet<PsiElement> collection) {
    final PsiElement target = reference.resolve();

    if (target != null) {
      collection.add(target);
    }
  }
}
