package com.jetbrains.php.refactoring.pullPush;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The conflicts of moving members between a class and its super- or subclasses, each under the element that causes
 * it: what the moved code uses of the members that stay, and members of the same name the target already has.
 */
public abstract class PhpPullPushBaseConflicts {
  protected final PhpClass myClazz;
  protected final Collection<PhpMemberInfo> myMembers;
  /**
   * Each conflict is keyed by the element it is shown at: the offending reference, the clashing
   * member, or the class. One element may hold several messages.
   */
  protected final MultiMap<PsiElement, String> myConflicts = new MultiMap<>();

  protected PhpPullPushBaseConflicts(@NotNull PhpClass clazz, @NotNull Collection<PhpMemberInfo> members) {
    myClazz = clazz;
    myMembers = members;
  }

  public @NotNull MultiMap<PsiElement, String> getConflicts() {
    return myConflicts;
  }

  /** The message for a static reference (through the forbidden class) to a member that stays; null when it is fine. */
  protected abstract @Nullable String checkStaticReference(@NotNull MemberReference reference, String forbiddenClassFQN,
                                                          PhpClass containingClass, PhpClassMember member);

  /** The message for a reference (through classReference) to a member that stays; null when it is fine. */
  protected abstract @Nullable String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member);

  /**
   * This compares identity, not equality. Only the very PSI element held by a member info counts
   * as moved.
   */
  protected boolean isMoved(@NotNull PsiElement member) {
    for (PhpMemberInfo info : myMembers) {
      if (info.getMember() == member) return true;
    }
    return false;
  }

  /** Checks each reference of the moved method to a member of its class that does not move with it. */
  protected void checkInternalReferences(@NotNull Method method) {
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Calling super first lets the recursive visitor walk this reference's children, so nested
        // references are checked too.
        super.visitPhpMethodReference(reference);
        checkReference(reference);
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        super.visitPhpFieldReference(reference);
        checkReference(reference);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        super.visitPhpClassConstantReference(reference);
        checkReference(reference);
      }
    });
  }

  private void checkReference(@NotNull MemberReference reference) {
    PsiElement resolved = reference.resolve();
    // An unresolved reference, or one to a member that moves as well, raises no conflict.
    if (!(resolved instanceof PhpClassMember member) || isMoved(member)) return;
    PhpClass containingClass = member.getContainingClass();
    // Only members declared in this very class matter. Members declared in another class, a parent
    // included, are skipped.
    if (containingClass != myClazz) return;
    PhpExpression classReference = reference.getClassReference();
    // An unqualified reference gives an empty qualifier rather than null.
    String qualifier = classReference == null ? "" : classReference.getText();
    // Static access goes to the static check with this class's FQN as the forbidden qualifier. Any
    // other access is checked through its qualifier text.
    String message = reference.isStatic()
                     ? checkStaticReference(reference, myClazz.getFQN(), containingClass, member)
                     : checkMemberAccess(qualifier, member);
    if (message != null) myConflicts.putValue(reference, message);
  }

  /** A member of the target class with the name of a moved one. */
  public void checkTargetClassConflicts(@NotNull PhpClass target) {
    for (PhpMemberInfo info : myMembers) {
      PhpClassMember member = info.getMember();
      // Methods are matched against methods and fields against fields. The flag asks for constants
      // exactly when the moved member is a constant field.
      PhpClassMember existing = member instanceof Method
                                ? target.findOwnMethodByName(member.getName())
                                : target.findOwnFieldByName(member.getName(), member instanceof Field field && field.isConstant());
      // existing != member skips the member itself when the target is the class it already belongs
      // to.
      if (existing != null && existing != member) {
        // The conflict is attached to the member already in the target, not to the moved one.
        myConflicts.putValue(existing, PhpBundle.message("refactoring.pull.push.member.already.exists",
                                                         RefactoringUIUtil.getDescription(target, false),
                                                         RefactoringUIUtil.getDescription(existing, false)));
      }
    }
  }
}
