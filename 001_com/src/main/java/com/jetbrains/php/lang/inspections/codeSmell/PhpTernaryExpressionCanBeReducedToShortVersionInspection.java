/*
 * Reports full ternaries such as $a ? $a : $b, where the condition and the true branch are
 * equivalent once outer parentheses are stripped. The true branch is highlighted as unused, and a
 * quick fix deletes it, which leaves the short ?: form.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpTernaryExpressionCanBeReducedToShortVersionInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        if (expression.isShort()) {
          return;
        }

        PhpPsiElement condition = expression.getCondition();
        PhpPsiElement variant = expression.getTrueVariant();
        // All three parts must be present; short ternaries were already skipped above.
        if (condition == null || variant == null || expression.getFalseVariant() == null) {
          return;
        }

        boolean sameElements = PhpPsiUtil.areElementsEquivalent(PhpPsiUtil.unparenthesize(condition), PhpPsiUtil.unparenthesize(variant));
        // When the condition is true, the long form evaluates the expression twice but the short
        // form only once. Conditions that may have side effects are therefore not reported, for
        // example $i++ ? $i++ : 0.
        if (sameElements && !PhpSideEffectDetector.canContainSideEffect(condition)) {
          holder.problem(variant, PhpBundle.message("inspection.message.can.be.removed", variant.getText()))
            .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
            .fix(new PhpDeleteElementQuickFix(variant))
            .register();
        }
      }
    };
  }
}
