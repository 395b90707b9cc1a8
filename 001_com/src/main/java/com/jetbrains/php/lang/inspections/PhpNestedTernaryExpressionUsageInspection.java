/*
 * Reports a ternary expression whose false branch is itself a ternary, and offers two rewrites of
 * it. The visitor checks each ternary on its own and passes both fixes the outer expression, one
 * for left-associative and one for right-associative grouping. The inspection declares PHP 7.4 as
 * its minimum language level.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNestedTernaryExpressionUsageInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        // tryCast yields null when the false branch is not a ternary, so only nesting in that
        // branch is examined; a ternary in the condition or the true branch is not reported here.
        final TernaryExpression nestedTernaryExpression = ObjectUtils.tryCast(expression.getFalseVariant(), TernaryExpression.class);
        // Nesting is skipped only when both the outer and the inner expression are short forms; a
        // full form on either side is enough to report.
        if (nestedTernaryExpression != null && (!expression.isShort() || !nestedTernaryExpression.isShort())) {
          final ModCommandAction leftAssociativeExpression = new PhpReplaceNestedTernaryExpressionWithLeftAssociativeExpressionQuickFix(expression);
          final ModCommandAction rightAssociativeExpression = new PhpReplaceNestedTernaryExpressionWithRightAssociativeExpressionQuickFix(expression);

          // The problem sits on the outer expression, and both fixes are offered, left-associative
          // first.
          holder.problem(expression, PhpBundle.message("inspection.nested.ternary.expression"))
            .fix(leftAssociativeExpression)
            .fix(rightAssociativeExpression)
            .register();
        }
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP740;
  }
}
