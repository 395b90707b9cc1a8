/*
 * Warns about methods that are both abstract and static in a class when the project's PHP level is
 * below 7.0. A visitor checks each PHP method. Interface methods and methods that are not both
 * abstract and static go to the default visitor handling. The remaining ones get a warning on
 * their name with no quick fix.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpAbstractStaticMethodInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // At PHP 7.0 or higher the method is dropped at once, so even super.visitPhpMethod is not
        // called.
        if (PhpProjectConfigurationFacade.getInstance(holder.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) return;
        // Interface methods are excluded, so only an abstract static method declared in a
        // non-interface container reaches the report branch.
        if (method.getContainingClass().isInterface() || !method.isAbstract() || !method.isStatic()
          ) {
          super.visitPhpMethod(method);
        } else {
          final PsiElement namePsiElement = method.getNameIdentifier();

          // Without a name identifier there is nothing to attach the warning to, so no warning is
          // given.
          if (namePsiElement == null) return;

          holder.registerProblem(namePsiElement, PhpBundle.message("inspection.php.abstract.static.method.description"), new LocalQuickFix[0]);
        }
      }
    };
  }
}
