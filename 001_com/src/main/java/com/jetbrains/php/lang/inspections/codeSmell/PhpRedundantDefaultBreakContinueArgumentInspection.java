/*
 * Reports break and continue statements whose explicit level argument evaluates to 1, the level
 * PHP already uses when the argument is omitted, and offers to delete that argument. Both
 * statement visitors share one check through their common StatementWithArgument type.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.navigation.PhpGotoBreakContinueHandler;

import org.jetbrains.annotations.NotNull;

public final class PhpRedundantDefaultBreakContinueArgumentInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBreak(PhpBreak breakStatement) {
        doCheck(breakStatement);
      }

      @Override
      public void visitPhpContinue(PhpContinue continueStatement) {
        doCheck(continueStatement);
      }

      private void doCheck(StatementWithArgument argument) {
        PsiElement expression = argument.getArgument();
        // The level comes from PhpGotoBreakContinueHandler, so break 1; is reported while break 2;
        // is not, and the null check skips a bare break; that has no argument at all.
        if (expression != null && PhpGotoBreakContinueHandler.Companion.getArgument(argument) == 1) {
          // Highlighted like an unused symbol, and the fix deletes only the argument expression,
          // leaving break; or continue;.
          holder
            .problem(expression, PhpBundle.message("inspection.message.redundant.expression"))
            .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
            .fix(new PhpDeleteElementQuickFix(expression))
            .register();
        }
      }
    };
  }
}
