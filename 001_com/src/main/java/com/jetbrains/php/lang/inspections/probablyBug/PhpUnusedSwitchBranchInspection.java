/*
 * Reports switch branches that can never run when the subject is an enum, by reusing the match
 * inspection's enum-coverage helper. Each case's condition and the default case's first child are
 * passed to it, and every element it returns is registered with a remove-case fix. Unlike match,
 * no separate type-compatibility check is done, and the inspection needs PHP 8.1.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnusedSwitchBranchInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        // Subjects that are not PHP expressions cannot be typed for the enum check and are
        // skipped.
        PhpExpression argument = ObjectUtils.tryCast(switchStatement.getArgument(), PhpExpression.class);
        if (argument == null) {
          return;
        }
        PsiElement defaultCondition = ObjectUtils.doIfNotNull(switchStatement.getDefaultCase(),
                                                              defaultCase -> ((PhpCase)defaultCase).getFirstChild());
        // Cases with no condition are dropped by mapNotNull, leaving only comparable conditions.
        Collection<PhpPsiElement> conditions = ContainerUtil.mapNotNull(switchStatement.getCases(),
                                                                        caseStatement -> caseStatement.getCondition());
        // The helper returns nothing unless every enum case and null are covered, so a switch that
        // covers only some cases produces no warnings.
        for (PsiElement condition : PhpUnusedMatchConditionInspection.getUnusedConditionsByEnum(argument, conditions, defaultCondition)) {
          holder.registerProblem(condition, PhpBundle.message("inspection.message.branch.is.unused"),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                 PhpDuplicateSwitchCaseBodyInspection.PhpDeleteRedundantSwitchCaseQuickFix.INSTANCE);
        }
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Enums exist only from PHP 8.1, so lower levels are not inspected.
    return PhpLanguageLevel.PHP810;
  }
}
