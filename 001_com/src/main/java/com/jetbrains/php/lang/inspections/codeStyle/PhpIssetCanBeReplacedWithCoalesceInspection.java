/*
 * Detects isset-based null checks in PHP that can be written with the ?? operator and offers quick
 * fixes. Two shapes are matched: a full ternary `isset($x) ? $x : $y`, and an if/else whose
 * branches each hold a single statement. Those statements must be either assignments to the same
 * variable or returns, and the then side must use the isset operand. Both shapes share
 * sameIssetElementsWithoutSideEffects. The if fix first turns the statement into a ternary via
 * PhpReplaceIfWithTernaryIntention, then reuses the same ternary-to-?? rewrite as the ternary fix.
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
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.intentions.PhpReplaceIfWithTernaryIntention;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class PhpIssetCanBeReplacedWithCoalesceInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        // The short form `a ?: b` has no separate true variant, so it is skipped.
        if (expression.isShort()) return;

        PhpPsiElement condition = expression.getCondition();
        PhpPsiElement variant = expression.getTrueVariant();
        // Example: `isset($a['k']) ? $a['k'] : 0` passes because the condition is isset with the
        // single argument `$a['k']`, which is equivalent to the true variant.
        if (expression.getFalseVariant() == null || !sameIssetElementsWithoutSideEffects(condition, variant)) return;

        holder.registerProblem(expression,
                               PhpBundle.message("inspection.message.can.be.replaced.with.version"),
                               PhpReplaceWithCoalesceQuickFix.INSTANCE);
      }

      @Override
      public void visitPhpIf(If ifStatement) {
        // Any elseif branch excludes the statement, because only a single then/else pair maps onto
        // one ?? expression.
        if (ifStatement.getElseIfBranches().length > 0) {
          return;
        }

        Else elseBranch = ifStatement.getElseBranch();
        if (elseBranch == null) {
          return;
        }

        // Each branch must reduce to exactly one statement, and each statement to a single child
        // expression, before the shapes below are tested.
        Statement thenStatement = PhpInvertIfIntention.getOnlyStatement(ifStatement.getStatement());
        Statement elseStatement = PhpInvertIfIntention.getOnlyStatement(elseBranch.getStatement());

        final PsiElement thenExpression = PhpNullSafeOperatorCanBeUsedInspection.getSingleChild(thenStatement);
        final PsiElement elseExpression = PhpNullSafeOperatorCanBeUsedInspection.getSingleChild(elseStatement);

        // Assignment shape: `if (isset($v)) $r = $v; else $r = $d;` qualifies when both sides
        // assign to the same variable name and the then value matches the isset argument.
        if (thenExpression instanceof AssignmentExpression && elseExpression instanceof AssignmentExpression) {
          final Variable thenVariable = ObjectUtils.tryCast(((AssignmentExpression)thenExpression).getVariable(), Variable.class);
          final Variable elseVariable = ObjectUtils.tryCast(((AssignmentExpression)elseExpression).getVariable(), Variable.class);

          if (thenVariable != null && elseVariable != null && PhpLangUtil.equalsVariableNames(thenVariable.getName(), elseVariable.getName())) {
            final PhpPsiElement thenValue = ((AssignmentExpression)thenExpression).getValue();
            if (sameIssetElementsWithoutSideEffects(ifStatement.getCondition(), thenValue)) {
              holder.registerProblem(ifStatement.getFirstChild(),
                                     PhpBundle.message("inspection.message.if.can.be.replaced.with.version"),
                                     PhpReplaceIfWithNullCoalesceQuickFix.INSTANCE);
            }
          }
        }
        else if (thenStatement instanceof PhpReturn && elseStatement instanceof PhpReturn) {
          // Return shape: the then return must yield the isset argument and the else return must
          // have an argument, since `return;` leaves nothing to put on the right of ??.
          if (sameIssetElementsWithoutSideEffects(ifStatement.getCondition(), ((PhpReturn)thenStatement).getArgument()) &&
              ((PhpReturn)elseStatement).getArgument() != null) {

            holder.registerProblem(ifStatement.getFirstChild(),
                                   PhpBundle.message("inspection.message.if.can.be.replaced.with.version"),
                                   PhpReplaceIfWithNullCoalesceQuickFix.INSTANCE);
          }
        }
      }
    };
  }

  private static boolean sameIssetElementsWithoutSideEffects(PsiElement condition, PsiElement variant) {
    // The variant is also checked for side effects: the isset form evaluates it twice while ??
    // evaluates it once, so code with side effects would behave differently after the rewrite.
    return sameIssetElements(condition, variant) && !PhpSideEffectDetector.canContainSideEffect(variant);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The ?? operator was introduced in PHP 7.0, so lower language levels are excluded.
    return PhpLanguageLevel.PHP700;
  }

  private static boolean sameIssetElements(PsiElement condition, PsiElement variant) {
    if (condition instanceof PhpIsset) {
      PhpExpression[] variables = ((PhpIsset)condition).getVariables();
      // Only a single-argument isset qualifies; `isset($a, $b)` tests two values, which one ??
      // operand cannot express.
      if (variables.length == 1) {
        return PhpPsiUtil.areElementsEquivalent(variables[0], variant);
      }
    }

    return false;
  }

  private static class PhpReplaceWithCoalesceQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * One stateless instance is shared by every reported ternary.
     */
    static final LocalQuickFix INSTANCE = new PhpReplaceWithCoalesceQuickFix();

    @IntentionFamilyName
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.version");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The ternary fix is registered on the ternary itself, so the element can be cast directly.
      TernaryExpression ternaryExpression = (TernaryExpression)element;
      replaceTernaryExpressionWithNullCoalesce(ternaryExpression);
    }
  }

  private static void replaceTernaryExpressionWithNullCoalesce(TernaryExpression ternaryExpression) {
    PhpPsiElement trueVariant = ternaryExpression.getTrueVariant();
    PhpPsiElement falseVariant = ternaryExpression.getFalseVariant();
    // Both variants are needed to build `true ?? false`; a missing one leaves the code untouched.
    if (trueVariant == null || falseVariant == null) {
      return;
    }
    // The new expression is built from the operands' source text; `$a['k']` and `0` give `$a['k']
    // ?? 0`, which replaces the whole ternary.
    BinaryExpression newElement = PhpPsiElementFactory.createPhpPsiFromText(ternaryExpression.getProject(), BinaryExpression.class,
                                                                            trueVariant.getText() + " ?? " + falseVariant.getText());
    ternaryExpression.replace(newElement);
  }

  private static class PhpReplaceIfWithNullCoalesceQuickFix extends PsiUpdateModCommandQuickFix {
    final static LocalQuickFix INSTANCE = new PhpReplaceIfWithNullCoalesceQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.if.with.version");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem was registered on the if's first child, so its parent is the If being fixed.
      If anIf = (If)element.getParent();
      // The if is first turned into a ternary; a null result or a missing ternary inside the new
      // code ends the fix without the ?? step.
      PsiElement replacedIf = PhpReplaceIfWithTernaryIntention.replaceWithTernary(anIf);
      if (replacedIf == null) {
        return;
      }
      // The ternary may be nested in the replacement, such as inside an assignment or return, so
      // it is searched for rather than taken directly.
      TernaryExpression ternaryExpression = (TernaryExpression)PsiTreeUtil.findChildOfAnyType(replacedIf, TernaryExpression.class);
      if (ternaryExpression == null) {
        return;
      }

      replaceTernaryExpressionWithNullCoalesce(ternaryExpression);
    }
  }
}
