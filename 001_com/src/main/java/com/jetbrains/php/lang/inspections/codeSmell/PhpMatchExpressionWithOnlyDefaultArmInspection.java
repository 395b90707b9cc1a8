/*
 * Flags PHP 8 match expressions that list no arms apart from default, and offers a fix that
 * replaces the whole match with the default arm's body. Removing the match would also remove the
 * evaluation of its subject. So when the subject may have side effects, the fix first inserts it
 * as a separate statement placed before the match.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMatchExpressionWithOnlyDefaultArmInspection extends PhpInspection {

  /**
   * A single shared, stateless fix is reused for every reported problem.
   */
  private static final LocalQuickFix FIX = new PhpSimplifyMatchExpressionFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        // The match must list no arms and have a default arm, as in `match($x) { default => 1 }`.
        // A match with neither arms nor a default arm is not reported.
        if (matchExpression.getMatchArms().isEmpty() && matchExpression.getDefaultMatchArm() != null) {
          holder.registerProblem(matchExpression.getFirstChild(), PhpBundle.message("inspection.php.redundant.match.expression"), FIX);
        }
      }
    };
  }

  @Nullable
  @Override
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Match expressions exist only from PHP 8.0, so the inspection does not run at lower language
    // levels.
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpSimplifyMatchExpressionFix extends PsiUpdateModCommandQuickFix {

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.simplify.expression");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The code walks up from the highlighted element to the match. If the match, its subject or
      // the default body is missing, the fix does nothing.
      final PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(element, PhpMatchExpression.class);
      if (matchExpression == null) return;

      final PhpExpression argument = matchExpression.getArgument();
      if (argument == null) return;

      final PhpDefaultMatchArm defaultArm = matchExpression.getDefaultMatchArm();
      if (defaultArm == null || defaultArm.getBodyExpression() == null) return;

      // For example, `$y = match(f()) { default => 1 };` produces `f();` before the match and then
      // `$y = 1;`, so the call still runs. A subject with no side effects, such as `$x`, is simply
      // dropped.
      if (PhpSideEffectDetector.canContainSideEffect(argument)) {
        Statement sideEffect = PhpPsiElementFactory.createStatement(argument.getProject(), argument.getText() + ";");
        PhpCodeEditUtil.putStatementBefore(matchExpression, sideEffect);
      }

      matchExpression.replace(defaultArm.getBodyExpression());
    }
  }
}
