/*
 * Feeds each visited PHP method to the inherited process method, together with the problems holder
 * and the project's PhpUnitFailedLineManager service.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.inspections.PhpTestFailedLineInspectionBase;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitFailedLineManager;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitTestFailedLineInspection extends PhpTestFailedLineInspectionBase {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // The service is looked up again for every visited method through the holder's project, so
        // the visitor keeps no state of its own.
        final PhpUnitFailedLineManager failedLineManager = holder.getProject().getService(PhpUnitFailedLineManager.class);
        process(holder, method, failedLineManager);
      }
    };
  }
}
