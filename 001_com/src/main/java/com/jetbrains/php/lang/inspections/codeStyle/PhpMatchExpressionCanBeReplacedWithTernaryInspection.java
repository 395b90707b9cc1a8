/*
 * Flags PHP 8 match expressions with exactly one regular arm holding a single condition plus a
 * default arm, and offers a fix that replaces the match in place with a ternary. applyFix repeats
 * the visitor's shape checks and also requires an argument and both arm bodies; if any piece is
 * missing, it does nothing. composeTernaryExpression joins the pieces into text, using operandText
 * to parenthesize compound operands, and the result is parsed into a TernaryExpression by the PSI
 * factory. The same stateless fix instance is shared by every reported problem.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMatchExpressionCanBeReplacedWithTernaryInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        // getOnlyItem yields null unless the list has exactly one element, so two or more regular
        // arms disqualify the match.
        PhpMatchArm matchArm = ContainerUtil.getOnlyItem(matchExpression.getMatchArms());
        if (matchArm != null &&
            matchArm.getConditions().size() == 1 &&
            matchExpression.getDefaultMatchArm() != null) {
          holder.registerProblem(matchExpression.getFirstChild(),
                                 PhpBundle.message("inspection.message.match.can.be.replaced.with.ternary"),
                                 REPLACE_WITH_TERNARY);
        }
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  /**
   * Holds no state, so one shared instance serves every reported problem.
   */
  private static final LocalQuickFix REPLACE_WITH_TERNARY = new PhpReplaceMatchWithTernary();

  private static class PhpReplaceMatchWithTernary extends PsiUpdateModCommandQuickFix {

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.match.with.ternary");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the match's first child where the problem was registered, so the match is
      // found by walking up from it.
      PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(element, PhpMatchExpression.class);
      if (matchExpression == null) return;
      PhpExpression argument = matchExpression.getArgument();
      if (argument == null) return;
      PhpDefaultMatchArm defaultArm = matchExpression.getDefaultMatchArm();
      if (defaultArm == null) return;
      PhpMatchArm matchArm = ContainerUtil.getOnlyItem(matchExpression.getMatchArms());
      if (matchArm == null) return;
      PhpExpression trueBody = matchArm.getBodyExpression();
      PhpExpression falseBody = defaultArm.getBodyExpression();
      // Arms without a body are left alone rather than producing an incomplete ternary.
      if (trueBody == null || falseBody == null) return;
      PhpExpression condition = ContainerUtil.getOnlyItem(matchArm.getConditions());
      if (condition == null) return;
      // Only the match expression itself is swapped, so its surrounding statement or assignment
      // stays as it was.
      matchExpression.replace(composeTernaryExpression(project, argument, condition, trueBody, falseBody));
    }

    private static @NotNull TernaryExpression composeTernaryExpression(@NotNull Project project,
                                                                       @NotNull PsiElement argument,
                                                                       @NotNull PsiElement condition,
                                                                       @NotNull PsiElement trueBody,
                                                                       @NotNull PsiElement falseBody) {
      // Uses === because match compares strictly: "match($a){1=>'x',default=>'y'}" becomes
      // "$a===1?'x':'y'". An operand built from operators is put in parentheses to keep its grouping.
      String text = operandText(argument) + "===" + operandText(condition) + "?" + operandText(trueBody) + ":" + operandText(falseBody);
      TernaryExpression ternaryExpression = PhpPsiElementFactory.createFromText(project, TernaryExpression.class, text);
      // Once compound operands are wrapped, the top-level ?: is the only unparenthesized operator
      // besides ===, so the parsed text is expected to be a ternary.
      assert ternaryExpression != null;
      return ternaryExpression;
    }

    private static @NotNull String operandText(@NotNull PsiElement operand) {
      // These kinds can bind more loosely than === or ?:, so for example an argument "$a + 1" is
      // emitted as "($a + 1)"; every other operand is copied verbatim.
      boolean compound = operand instanceof BinaryExpression || operand instanceof TernaryExpression || operand instanceof AssignmentExpression;
      return compound ? "(" + operand.getText() + ")" : operand.getText();
    }
  }
}
