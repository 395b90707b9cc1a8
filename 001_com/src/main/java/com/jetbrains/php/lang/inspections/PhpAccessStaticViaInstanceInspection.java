/*
 * Flags references to static methods and fields made through an instance or other expression, such
 * as $obj::m() or $obj::$f, and offers to rewrite them with the declaring class. Both visitor
 * callbacks keep only static-form references, resolve them and hand the member to one shared
 * check. That check returns early for unresolved or non-static members, abstract methods, instance
 * expressions that may have side effects, and classes that have subclasses or several global
 * types. The quick fix carries the class name and preview text as plain strings and swaps only the
 * class-side part of the reference.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.inspections.codeSmell.PhpClassConstantAccessedViaChildClassInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpAccessStaticViaInstanceInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {

    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // isStatic is true for the :: form; -> access returns here.
        if (!methodReference.isStatic()) return;
        // tryCast gives null when resolution fails or yields a non-method, and doCheck then
        // returns at once.
        doCheck(methodReference, ObjectUtils.tryCast(methodReference.resolve(), Method.class));
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        if (!fieldReference.isStatic()) return;
        doCheck(fieldReference, ObjectUtils.tryCast(fieldReference.resolve(), Field.class));
      }

      private void doCheck(@NotNull MemberReference memberReference, PhpClassMember classMember) {
        // The resolved member must itself carry a static modifier, not just be reached with ::.
        if (classMember == null || !classMember.getModifier().isStatic()) return;

        PhpExpression accessedInstance = getAccessedInstance(memberReference);
        PhpClass accessedClass = classMember.getContainingClass();

        // A null instance means the class side is a plain class name like Foo::, which needs no
        // rewrite.
        if (accessedInstance == null || accessedClass == null || memberReference.getClassReference() == null) return;
        // Abstract methods are left alone, since naming the declaring class would call a method
        // with no body.
        if (isClassMemberAbstract(classMember)) return;
        // The fix drops the instance expression, so any side effect it has would be lost from the
        // code.
        if (PhpSideEffectDetector.canContainSideEffect(accessedInstance)) return;
        if (isClassAmbiguous(classMember)) return;

        // Preview text example: $a::foo() with declaring class Bar becomes Bar::foo(), shown in
        // the fix name.
        holder.registerProblem(memberReference,
                               PhpBundle.message("inspection.static.member.accessed.via.instance.reference", memberReference.getText()),
                               new LocalQuickFix[]{new PhpAccessStaticMethodViaClassQuickFix(accessedClass.getFQN(), memberReference.getText()
                                 .replace(memberReference.getClassReference().getText(), accessedClass.getName()))});
      }

      private static boolean isClassMemberAbstract(PhpClassMember classMember) {
        Method method = ObjectUtils.tryCast(classMember, Method.class);
        // Fields fail the cast and count as non-abstract.
        return method != null && method.isAbstract();
      }

      // run-time class can be a subclass
      private static boolean isClassAmbiguous(PhpClassMember classMember) {
        // && binds tighter than ||, so this is (class known and has a subclass) or (global type
        // has more than one entry).
        PhpClass clazz = classMember.getContainingClass();
        return clazz != null && PhpClassHierarchyUtils.subclassExists(clazz)
               || classMember.getGlobalType().getTypes().size() > 1; // Class can be required in runtime
      }
    };
  }

  /**
   * Unwraps parentheses and returns the class-side expression unless it is a class name. For
   * example, ($obj)::m() yields $obj and Foo::m() yields null.
   */
  private static PhpExpression getAccessedInstance(MemberReference memberReference) {
    PhpExpression classRef = ObjectUtils.tryCast(PhpPsiUtil.unparenthesize(memberReference.getClassReference()), PhpExpression.class);
    return classRef instanceof ClassReference ? null : classRef;
  }

  /**
   * Holds only strings worked out when the problem was registered, not PSI elements.
   */
  private static class PhpAccessStaticMethodViaClassQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myClassFQN;
    private final String myMemberRefReplaceText;

    private PhpAccessStaticMethodViaClassQuickFix(@NotNull @NlsSafe String classFQN, String memberRefReplaceText) {
      myClassFQN = classFQN;
      myMemberRefReplaceText = memberRefReplaceText;
    }

    @Override
    public @NotNull String getFamilyName() {
      // The family name shows the rewritten reference, such as Bar::foo().
      return PhpBundle.message("quickfix.access.static.via.class.reference", myMemberRefReplaceText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The cast holds because doCheck registers the problem on a MemberReference.
      MemberReference memberReference = (MemberReference)element;
      PhpExpression classReference = memberReference.getClassReference();
      if (classReference != null) {
        // Only the class-side expression is replaced with a reference to the stored qualified
        // name; the member name and arguments stay as written.
        PhpClassConstantAccessedViaChildClassInspection.replaceWithClassReference(classReference, myClassFQN);
      }
    }
  }
}
