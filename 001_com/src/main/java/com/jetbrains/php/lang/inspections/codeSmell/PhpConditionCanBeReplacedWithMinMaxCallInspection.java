/*
 * Detects an if/else or a ternary that picks one of the two operands it compares, such as `$a < $b
 * ? $a : $b`, and offers to replace it with a `min` or `max` call. For an if statement, each
 * branch must hold one statement of the same kind, either a return or an assignment, and the
 * returned or assigned values become the two variants; a ternary supplies its variants directly.
 * Both paths meet in checkCondition, which matches the variants against the comparison's operands,
 * rejects cases whose result could change, and attaches one of the two shared quick fix instances.
 * The fix rebuilds the call text from the condition's operands.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpSwitchCanBeReplacedWithMatchExpressionInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConditionCanBeReplacedWithMinMaxCallInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(@NotNull If ifStatement) {
        // An elseif chain has more than two outcomes, so only a plain if with exactly one else is
        // considered.
        Else elseBranch = ifStatement.getElseBranch();
        if (elseBranch == null || ifStatement.getElseIfBranches().length != 0) {
          return;
        }
        PhpExpression trueVariant = extractRhsFromOnlyStatement(ifStatement.getStatement());
        PhpExpression falseVariant = extractRhsFromOnlyStatement(elseBranch.getStatement());
        Statement trueStatement = PhpInvertIfIntention.getOnlyStatement(ifStatement.getStatement());
        Statement falseStatement = PhpInvertIfIntention.getOnlyStatement(elseBranch.getStatement());
        if (trueVariant == null
            || falseVariant == null
            || trueStatement == null
            || falseStatement == null
            || trueStatement.getClass() != falseStatement.getClass()) {
          return;
        }
        // When the branches are assignments, they must also pass the shared
        // isHomogeneousAssignments check before they can collapse into a single assignment.
        if (trueStatement.getFirstChild() instanceof AssignmentExpression
            && !PhpSwitchCanBeReplacedWithMatchExpressionInspection.isHomogeneousAssignments(trueStatement.getFirstChild(),
                                                                                            falseStatement.getFirstChild())) {
          return;
        }
        // The If's first child is highlighted so that the quick fix can reach the If through
        // getParent.
        checkCondition(holder, ifStatement.getFirstChild(), ifStatement.getCondition(), trueVariant, falseVariant);
      }

      @Override
      public void visitPhpTernaryExpression(@NotNull TernaryExpression expression) {
        // The condition is both compared and highlighted, so its parent is the ternary that the
        // fix replaces.
        checkCondition(holder, expression.getCondition(), expression.getCondition(),
                       expression.getTrueVariant(), expression.getFalseVariant());
      }
    };
  }

  /**
   * Returns the value that a branch's single statement yields: the argument of a return, or the
   * right-hand side of an assignment as given by destructureAssignment. It returns null when
   * getOnlyStatement finds no statement, when a return's argument is not a PhpExpression, or for
   * any other kind of statement.
   */
  private static @Nullable PhpExpression extractRhsFromOnlyStatement(final @Nullable PhpPsiElement statement) {
    Statement onlyStatement = PhpInvertIfIntention.getOnlyStatement(statement);
    if (onlyStatement == null) {
      return null;
    }
    if (onlyStatement instanceof PhpReturn) {
      return ObjectUtils.tryCast(((PhpReturn)onlyStatement).getArgument(), PhpExpression.class);
    }
    else if (onlyStatement.getFirstChild() instanceof AssignmentExpression) {
      return PhpSwitchCanBeReplacedWithMatchExpressionInspection
        .destructureAssignment((AssignmentExpression)onlyStatement.getFirstChild()).second;
    }
    return null;
  }

  private static void checkCondition(@NotNull ProblemsHolder holder,
                                     final @Nullable PsiElement elementToHighlight,
                                     final @Nullable PhpPsiElement condition,
                                     final @Nullable PhpPsiElement trueVariant,
                                     final @Nullable PhpPsiElement falseVariant) {
    // All four inputs come from getters that may return null for incomplete code, so any missing
    // piece ends the check without a report.
    if (!(condition instanceof BinaryExpression) || trueVariant == null || falseVariant == null || elementToHighlight == null) {
      return;
    }
    IElementType opType = ((BinaryExpression)condition).getOperationType();
    // Only ordering comparisons can map to min or max; equality and every other binary operator
    // are skipped.
    if (opType != PhpTokenTypes.opLESS && opType != PhpTokenTypes.opLESS_OR_EQUAL
        && opType != PhpTokenTypes.opGREATER && opType != PhpTokenTypes.opGREATER_OR_EQUAL) {
      return;
    }

    PsiElement leftOperand = ((BinaryExpression)condition).getLeftOperand();
    // Records which variant the left operand matches. If it matches neither variant, the construct
    // is not a min/max pattern.
    boolean leftEqFalse = PhpPsiUtil.areElementsEquivalent(falseVariant, leftOperand);
    if (!leftEqFalse
        && !PhpPsiUtil.areElementsEquivalent(leftOperand, trueVariant)) {
      return;
    }

    // The variant not matched by the left operand must equal the right operand, so each operand
    // appears once in the condition and once among the variants.
    @NotNull PsiElement second = leftEqFalse ? trueVariant : falseVariant;
    PsiElement rightOperand = ((BinaryExpression)condition).getRightOperand();
    // Operands that may have side effects are excluded because the original code evaluates the
    // chosen operand twice, once in the comparison and once in its branch, while the call
    // evaluates each operand once.
    if (!PhpPsiUtil.areElementsEquivalent(rightOperand, second)
        || PhpSideEffectDetector.canContainSideEffect(leftOperand)
        || PhpSideEffectDetector.canContainSideEffect(rightOperand)) {
      return;
    }
    PhpType leftOpType = new PhpType().add(leftOperand).global(condition.getProject());
    PhpType rightOpType = new PhpType().add(rightOperand).global(condition.getProject());
    // If exactly one operand's resolved type includes bool, the pattern is left alone; when both
    // or neither include bool, the check passes.
    if ((PhpStrictTypeCheckingInspection.hasBoolean(leftOpType) && !PhpStrictTypeCheckingInspection.hasBoolean(rightOpType))
        || (PhpStrictTypeCheckingInspection.hasBoolean(rightOpType) && !PhpStrictTypeCheckingInspection.hasBoolean(leftOpType))) {
      return;
    }
    if (leftOpType.isNullable() || rightOpType.isNullable()) {
      // nullable operands are not reported
      return;
    }

    // the operator direction combined with which operand is returned in the false branch decides min vs max
    boolean isMin = (leftEqFalse ^ (opType == PhpTokenTypes.opLESS || opType == PhpTokenTypes.opLESS_OR_EQUAL));
    // For `$a < $b ? $a : $b`, the false variant `$b` does not match the left operand, so false
    // XOR true gives min. For `$a < $b ? $b : $a`, the left operand is the false variant, so true
    // XOR true gives max.
    if (isMin) {
      holder.registerProblem(elementToHighlight, PhpBundle.message("inspection.message.can.be.replaced.with.min.max.call", "min"),
                             PhpReplaceConditionWithMinMaxCall.REPLACE_WITH_MIN);
    }
    else {
      holder.registerProblem(elementToHighlight, PhpBundle.message("inspection.message.can.be.replaced.with.min.max.call", "max"),
                             PhpReplaceConditionWithMinMaxCall.REPLACE_WITH_MAX);
    }
  }

  private static class PhpReplaceConditionWithMinMaxCall extends PsiUpdateModCommandQuickFix {
    /**
     * These are the only two instances, one per direction, and checkCondition picks between them.
     * myIsMin is their only state and sets both the displayed name and the function that is
     * emitted.
     */
    private static final PhpReplaceConditionWithMinMaxCall REPLACE_WITH_MIN = new PhpReplaceConditionWithMinMaxCall(true);
    private static final PhpReplaceConditionWithMinMaxCall REPLACE_WITH_MAX = new PhpReplaceConditionWithMinMaxCall(false);

    private final boolean myIsMin;

    private PhpReplaceConditionWithMinMaxCall(boolean isMin) {
      myIsMin = isMin;
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("intention.name.replace.with.min.max.call", myIsMin ? "min" : "max");
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.min.max.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull ModPsiUpdater updater) {
      // The highlighted element's parent is the If for statements and the TernaryExpression for
      // ternaries, matching what checkCondition highlighted.
      PsiElement element = psiElement.getParent();
      if (element instanceof If) {
        replaceIfStatementWithMinMaxCall(project, (If)element);
      }
      else if (element instanceof TernaryExpression) {
        TernaryExpression ternary = (TernaryExpression)element;
        PsiElement trueVariant = ternary.getTrueVariant();
        PsiElement falseVariant = ternary.getFalseVariant();
        if (trueVariant == null || falseVariant == null) {
          return;
        }
        // The whole ternary is replaced by a function reference built from the condition's
        // operands, such as `min($a, $b)`. The variants need not be copied because they are
        // equivalent to those operands.
        element.replace(PhpPsiElementFactory.createFunctionReference(project, getMinMaxCall(ternary.getCondition())));
      }
    }

    private void replaceIfStatementWithMinMaxCall(@NotNull Project project, @NotNull If ifStatement) {
      // The branch values and the else branch are read again from the current tree, and any
      // missing part makes the fix do nothing.
      PhpExpression trueVariant = extractRhsFromOnlyStatement(ifStatement.getStatement());
      if (trueVariant == null) {
        return;
      }

      Else elseBranch = ifStatement.getElseBranch();
      if (elseBranch == null) {
        return;
      }

      PhpExpression falseVariant = extractRhsFromOnlyStatement(elseBranch.getStatement());
      if (falseVariant == null) {
        return;
      }

      Statement onlyStatement = PhpInvertIfIntention.getOnlyStatement(ifStatement.getStatement());
      if (onlyStatement == null) {
        return;
      }

      PsiElement child = onlyStatement.getFirstChild();
      // For a plain assignment, not a compound one, the earlier assignment statement that
      // getPrevAssignmentStatementToAssignedValue finds for the same variable is deleted before
      // the if is replaced.
      if (child instanceof AssignmentExpression && !(child instanceof SelfAssignmentExpression)) {
        Pair<PsiElement, PsiElement> prevAssignmentToValue =
          PhpSwitchCanBeReplacedWithMatchExpressionInspection.PhpReplaceSwitchWithMatchExpressionFix
            .getPrevAssignmentStatementToAssignedValue(ifStatement, ((AssignmentExpression)child).getVariable());
        if (prevAssignmentToValue.first != null) {
          prevAssignmentToValue.first.delete();
        }
      }
      // The text before the call is taken from the assignment expression when there is one,
      // otherwise from the return statement itself. A space, the call and a semicolon are appended
      // to it to form the replacement statement.
      String leftHandSideText = PhpSwitchCanBeReplacedWithMatchExpressionInspection.PhpReplaceSwitchWithMatchExpressionFix
        .getLeftHandSideText(child instanceof AssignmentExpression ? child : onlyStatement);
      String minMaxCallText = leftHandSideText + " " + getMinMaxCall(ifStatement.getCondition()) + ";";
      ifStatement.replace(PhpPsiElementFactory.createStatement(project, minMaxCallText));
    }

    /**
     * The asserts rely on checkCondition having accepted only a binary condition whose operands
     * matched the variants. Operands keep their source order, so `$a > $b ? $a : $b` yields
     * `max($a, $b)`.
     */
    private @NotNull String getMinMaxCall(PsiElement condition) {
      assert condition instanceof BinaryExpression;
      PsiElement leftOperand = ((BinaryExpression)condition).getLeftOperand();
      PsiElement rightOperand = ((BinaryExpression)condition).getRightOperand();
      assert leftOperand != null && rightOperand != null;
      return (myIsMin ? "min" : "max") + "(" + leftOperand.getText() + ", " + rightOperand.getText() + ")";
    }
  }
}
