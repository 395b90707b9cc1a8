/*
 * Flags calls to `mt_rand`, `gmp_random_range`, `random_int` and `rand` whose constant max
 * argument is smaller than their constant min argument, and offers a quick fix that swaps the
 * first two arguments. A reversed `rand` call is shown as a weak warning, and the other three are
 * shown as normal warnings.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpSwapCallArgumentsIntention;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRandArgumentsInReverseOrderInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // These three are checked as global function calls only, so a namespaced function of the
        // same name does not match.
        boolean reversedArgumentForbidden = PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "mt_rand") ||
                                            PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "gmp_random_range") ||
                                            PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "random_int");
        boolean reversedArgumentAllowed = PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "rand");

        // Both flags are false for any other function, so those calls are never examined.
        if ((reversedArgumentForbidden || reversedArgumentAllowed) && isMaxLessThanMin(reference)) {
          ParameterList parameterList = reference.getParameterList();
          if (parameterList != null) {
            // The problem and its fix are attached to the argument list, which is why a call with
            // no parameter list is skipped.
            holder.problem(parameterList, PhpBundle.message("inspection.message.max.must.be.greater.than.or.equal.to.argument.min"))
              .highlight(reversedArgumentAllowed ? ProblemHighlightType.WEAK_WARNING : ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
              .fix(new PhpSwapArgumentsQuickFix(parameterList))
              .register();
          }
        }
      }
    };
  }

  private static boolean isMaxLessThanMin(final @NotNull FunctionReference reference) {
    // Each argument is looked up by the name `min` or `max`, or else by position 0 or 1.
    var min = reference.getParameter("min", 0);
    var max = reference.getParameter("max", 1);
    Integer minValue = PhpCodeInsightUtil.toInt(min);
    Integer maxValue = PhpCodeInsightUtil.toInt(max);
    // Both values must be constant integers. `rand(10, 1)` gives 1 < 10 and is flagged, while
    // `rand(5, 5)` and `rand($a, 1)` (whose toInt is null) are not flagged.
    return minValue != null && maxValue != null && maxValue < minValue;
  }

  /**
   * The fix is a mod-command action bound to the flagged argument list.
   */
  private static class PhpSwapArgumentsQuickFix extends PsiUpdateModCommandAction<ParameterList> {
    private PhpSwapArgumentsQuickFix(ParameterList parameterList) {
      super(parameterList);
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull ParameterList parameterList) {
      PsiElement first = parameterList.getParameter(0);
      PsiElement second = parameterList.getParameter(1);
      // If there are fewer than two arguments, the generic family name is used instead of a label
      // showing the argument texts.
      if (first == null || second == null) {
        return Presentation.of(getFamilyName());
      }
      return Presentation.of(PhpBundle.message("intention.swap.call.arguments.text1", first.getText(), second.getText()));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull ParameterList parameterList, @NotNull ModPsiUpdater updater) {
      PhpSwapCallArgumentsIntention.swapFirstTwoArguments(parameterList);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.swap.call.arguments.family.name");
    }
  }
}
