/*
 * Reports calls written with static syntax (Class::method()) when every method they resolve to is
 * non-static, and offers a fix that rewrites them as instance calls. The visitor skips trait use
 * rules, unnamed or non-static references and unresolved ones. Outside static methods it also
 * skips parent::, static:: and self:: calls, and calls to a method declared in the enclosing class
 * or in one of its superclasses. If the qualifier's type has __callStatic, the problem is reported
 * only when isShowForMagic() allows it, and then with getMagicHighlightType(). The fix swaps ::
 * for -> and, when the qualifier resolves to a class, replaces the qualifier with "(new Name)".
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpDynamicAsStaticMethodCallInspection extends PhpStaticVsDynamicInspectionBase {

  /**
   * One fix instance is shared by every registered problem, and its name is published as a
   * constant.
   */
  private static final LocalQuickFix MAKE_CALL_DYNAMIC_FIX = new MakeCallDynamicQuickFix();
  public static final String MAKE_CALL_DYNAMIC_FIX_NAME = MAKE_CALL_DYNAMIC_FIX.getName();


  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // References that belong to a trait use rule are skipped.
        if (PhpPsiUtil.isOfType(methodReference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) return;
        String methodName = methodReference.getName();
        if (methodName == null) {
          return;
        }
        if (!methodReference.isStatic()) {
          return;
        }
        // An empty strict resolve means the target is unknown, so nothing is reported rather than
        // guessing.
        Collection<Method> resolvedElements = methodReference.multiResolveStrict(Method.class);
        if (resolvedElements.isEmpty()) {
          return;
        }

        // Every candidate must be non-static; a single static candidate among several suppresses
        // the report.
        if (!ContainerUtil.and(resolvedElements, method -> !(method.isStatic()))) return;

        // Looks for the nearest enclosing method and stops at the class boundary, so this is null
        // when no method lies between the reference and its class.
        Method containingMethod = PhpPsiUtil.getParentByCondition(methodReference, Method.INSTANCEOF, PhpClass.INSTANCEOF);
        // A static method has no $this, so none of the exemptions below apply there.
        if (containingMethod != null && containingMethod.isStatic()) {
          // inside a static method such a call is always reported
        }
        else {
          PhpExpression classReference = methodReference.getClassReference();
          if (classReference == null) {
            return;
          }
          String classReferenceName = classReference.getName();
          // Inside an instance method, parent::, static:: and self:: pass $this along, so these
          // calls are valid.
          if ("parent".equals(classReferenceName) ||
              "static".equals(classReferenceName) ||
              "self".equals(classReferenceName)) {
            return;
          }

          PhpClass referringClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);
          Collection<PhpClass> declaringClasses = ContainerUtil.map2Set(
            resolvedElements, member -> ((PhpClassMember)member).getContainingClass());
          // For example, calling A::foo() from an instance method of class B extends A passes
          // $this along and is skipped. A candidate with no containing class (null in the set)
          // turns this exemption off.
          if (referringClass != null &&
              !declaringClasses.contains(null) &&
              ((declaringClasses.contains(referringClass)) ||
               ContainerUtil.exists(declaringClasses,
                                    declaringClass -> PhpClassHierarchyUtils.isSuperClass(declaringClass, referringClass, false)))) {
            return;
          }
        }

        Project project = methodReference.getProject();
        PhpType type = methodReference.getClassReference().getGlobalType();
        // Magic is looked up on the qualifier's global type, so __callStatic on any class in that
        // type counts.
        boolean hasMagic = PhpCodeInsightUtil.hasMagicMethod(type, PhpIndex.getInstance(project), "__callStatic");
        if (hasMagic) {
          // With __callStatic present the call may be intended, so reporting depends on the
          // base-class setting.
          if (!isShowForMagic()) {
            return;
          }

          // The problem is anchored on the method name, not on the whole call.
          holder.registerProblem(methodReference.getNameNode().getPsi(), PhpBundle.message("inspection.dynamic.method.called.as.static.problem.magic"),
                                 getMagicHighlightType(), MAKE_CALL_DYNAMIC_FIX);
        }
        else {
          holder.registerProblem(methodReference.getNameNode().getPsi(), PhpBundle.message("inspection.dynamic.method.called.as.static.problem"),
                                 MAKE_CALL_DYNAMIC_FIX);
        }
      }
    };
  }

  /**
   * Rewrites a static-syntax call into an instance call, either on a new object or on the existing
   * expression.
   */
  public static class MakeCallDynamicQuickFix extends PsiUpdateModCommandQuickFix {

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("make.call.dynamic.quick.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      MemberReference methodReference = PhpPsiUtil.getParentByCondition(element, false, MemberReference.INSTANCEOF,
                                                                              Statement.INSTANCEOF);

      // Both a missing reference and a missing :: token cancel the edit with a message, so no
      // partial rewrite is applied.
      if (methodReference == null || !doFix(project, methodReference)) {
        updater.cancel(PhpBundle.message("quickfix.can.not.find.static.method.reference"));
      }
    }

    /**
     * Returns false only when the reference has no :: token. Example: Foo::bar() becomes (new
     * Foo)->bar(). If the qualifier is not a class reference or does not resolve, only the token
     * is swapped, so $x::bar() becomes $x->bar().
     */
    public static boolean doFix(@NotNull Project project, @NotNull MemberReference methodReference) {
      PhpExpression classReference = methodReference.getClassReference();

      PsiElement arrow = PhpPsiElementFactory.createArrow(project);
      PsiElement scopeResolution = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.SCOPE_RESOLUTION);
      if (scopeResolution == null) return false;
      scopeResolution.replace(arrow);
      if (classReference instanceof ClassReference) {
        // When the class reference resolves to several classes, the first one is used.
        PhpClass resolve = ContainerUtil.getFirstItem(((ClassReference)classReference).multiResolveStrict(PhpClass.class));
        if (resolve != null) {
          // The class name is written relative to the reference's namespace.
          String name = new PhpType().add(resolve).toStringRelativized(methodReference.getNamespaceName());
          // The parentheses make the new arrow apply to the created object, as in (new
          // Foo)->bar().
          PhpPsiElement expression = PhpPsiElementFactory.createPhpPsiFromText(
            project, PhpElementTypes.PARENTHESIZED_EXPRESSION, "(new " + name + ")");
          classReference.replace(expression);
        }
      }
      return true;
    }
  }
}
