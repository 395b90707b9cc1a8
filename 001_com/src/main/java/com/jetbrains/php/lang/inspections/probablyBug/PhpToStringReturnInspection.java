/*
 * Reports a __toString method of a concrete, non-trait class when its inferred global return type
 * is unambiguous and neither string nor never fits in it. The problem is placed on the method's
 * name identifier.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpToStringReturnInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Only methods named __toString are checked; every other method is ignored.
        if (PhpLangUtil.equalsMethodNames(method.getNameCS(), "__toString")) {
          PhpClass aClass = method.getContainingClass();

          // Abstract classes and traits are skipped, and so are methods with no containing class.
          if (aClass == null || aClass.isAbstract() || aClass.isTrait()) return;

          PhpType type = method.getGlobalType();
          // An ambiguous inferred type is left alone. A type that admits string, or never (a
          // method that only throws), passes.
          if (type.isAmbiguous() || PhpType.isSubType(PhpType.STRING, type) || PhpType.isSubType(PhpType.NEVER, type)) {
            return;
          }

          PsiElement namePsiElement = method.getNameIdentifier();
          // Without a name identifier there is no element to anchor the problem, so nothing is
          // reported.
          if (namePsiElement == null) {
            return;
          }
          holder.registerProblem(namePsiElement, PhpBundle.message("inspection.message.tostring.method.must.return.string"));
        }
      }
    };
  }
}
