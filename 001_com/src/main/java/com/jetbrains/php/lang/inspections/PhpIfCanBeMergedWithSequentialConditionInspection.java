/*
 * Reports an if whose body matches the body of its first elseif, or of the if statement right
 * after it, and offers to fold the two into one if with both conditions joined by ||. The visitor
 * and the quick fix both call findSameStatementToMerge, so the fix works out the merge target
 * again from the current tree instead of carrying it over from the report. The fix swaps the if
 * condition for the combined one and then deletes the matching elseif or following if.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIfCanBeMergedWithSequentialConditionInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(@Nullable If anIf) {
        if (anIf == null) return;

        // A null result means there is nothing to merge, so the if is not reported.
        ControlStatement statementToMerge = findSameStatementToMerge(anIf);
        if (statementToMerge == null) return;

        boolean isElseif = statementToMerge instanceof ElseIf;
        String text = PhpBundle.message("intention.family.name.can.be.merged.with.sequential", isElseif ? "elseif" : "if");
        // The problem is anchored on the if keyword token (the first child), which is why applyFix
        // takes its parent to get back to the If.
        holder.registerProblem(anIf.getFirstChild(),
                               text,
                               isElseif ? PhpMergeWithSequentialConditionQuickFix.ELSEIF : PhpMergeWithSequentialConditionQuickFix.IF);
      }
    };
  }

  private static @Nullable ControlStatement findSameStatementToMerge(If anIf) {
    Statement statement = anIf.getStatement();
    if (statement == null) return null;

    // Only the first elseif is compared. For example, `if (a) X elseif (b) Y elseif (c) X` is not
    // reported.
    ElseIf elseIf = ArrayUtil.getFirstElement(anIf.getElseIfBranches());
    if (elseIf != null && areStatementsEquals(statement, elseIf.getStatement())) {
      return elseIf;
    }

    // The following sibling if is checked only when the if has no elseif and no else branch. If an
    // elseif existed but differed, or an else exists, the result is null.
    if (elseIf == null && anIf.getElseBranch() == null) {
      If sequentialIf = ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(anIf, true), If.class);
      // The following if is rejected when its body differs, or when the shared body may have side
      // effects and is not a dependency-free assignment. Such an assignment leaves the same state
      // whether it runs once or twice.
      if (sequentialIf == null
          || !areStatementsEquals(sequentialIf.getStatement(), statement)
          || (!isAssignmentWithoutDependencies(statement) && PhpSideEffectDetector.canContainSideEffect(statement))) {
        return null;
      }

      return sequentialIf;
    }

    return null;
  }

  /**
   * True when the body's only statement is a plain assignment (not a compound form such as +=)
   * whose variable and value both pass the side-effect detector.
   */
  private static boolean isAssignmentWithoutDependencies(Statement statement) {
    AssignmentExpression assignmentExpression = PhpPsiUtil.getOnlyPsiChild(PhpInvertIfIntention.getOnlyStatement(statement), AssignmentExpression.class);
    return assignmentExpression != null
           && !(assignmentExpression instanceof SelfAssignmentExpression)
           && !PhpSideEffectDetector.canContainSideEffect(assignmentExpression.getVariable())
           && !PhpSideEffectDetector.canContainSideEffect(assignmentExpression.getValue());
  }

  /**
   * Compares two bodies, treating a braced block as equal to its only statement. For example, `{
   * $x = 1; }` matches `$x = 1;`. Two blocks are compared whole. A null on either side gives
   * false, and that includes the result of unwrapping a block.
   */
  private static boolean areStatementsEquals(@Nullable PsiElement statement, @Nullable PsiElement other) {
    if (statement != null && other != null) {
      if (statement instanceof GroupStatement && !(other instanceof GroupStatement)) {
        return areStatementsEquals(((GroupStatement)statement).getOnlyStatement(), other);
      }
      else if (!(statement instanceof GroupStatement) && other instanceof GroupStatement) {
        return areStatementsEquals(statement, ((GroupStatement)other).getOnlyStatement());
      }
      else {
        return PhpPsiUtil.areElementsEquivalent(statement, other);
      }
    }
    else {
      return false;
    }
  }

  /**
   * Two shared instances differ only in whether the family name says elseif or if.
   */
  private abstract static class PhpMergeWithSequentialConditionQuickFix extends PsiUpdateModCommandQuickFix {
    private static final PhpMergeWithSequentialConditionQuickFix ELSEIF = new PhpMergeWithSequentialConditionQuickFix() {
      @Override
      public @IntentionFamilyName @NotNull String getFamilyName() {
        return PhpBundle.message("intention.family.name.merge.with.sequential", "elseif");
      }
    };
    private static final PhpMergeWithSequentialConditionQuickFix IF = new PhpMergeWithSequentialConditionQuickFix() {
      @Override
      public @IntentionFamilyName @NotNull String getFamilyName() {
        return PhpBundle.message("intention.family.name.merge.with.sequential", "if");
      }
    };

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      If anIf = ObjectUtils.tryCast(element.getParent(), If.class);
      if (anIf == null) return;

      ControlStatement statementToMerge = findSameStatementToMerge(anIf);
      if (statementToMerge == null) return;

      // Either condition can be missing in incomplete code, and then the fix does nothing.
      PhpPsiElement conditionToAppend = statementToMerge.getCondition();
      if (conditionToAppend == null) return;

      PhpPsiElement ifCondition = anIf.getCondition();
      if (ifCondition == null) return;

      addCondition(ifCondition, conditionToAppend);
      // The if condition is rewritten first, so the merged branch's condition is already part of
      // it before that branch is deleted.
      statementToMerge.delete();
    }

    private static void addCondition(PhpPsiElement condition, PhpPsiElement conditionToAppend) {
      // Each side is wrapped in parentheses so operators inside it keep their grouping. For
      // example, `$a && $b` and `$c` give `($a && $b) || ($c)`.
      String text = String.format("(%s) || (%s)", condition.getText(), conditionToAppend.getText());
      BinaryExpression appendedCondition = (BinaryExpression) condition.replace(PhpPsiElementFactory.createPhpPsiFromText(
                                                                                  condition.getProject(), BinaryExpression.class, text));
      // The replacement is parsed as a BinaryExpression, so its operands are the two parenthesised
      // conditions. Each one is handed to unwrapIfNecessary.
      PhpNegateExpressionIntention.unwrapIfNecessary(appendedCondition.getLeftOperand());
      PhpNegateExpressionIntention.unwrapIfNecessary(appendedCondition.getRightOperand());
    }
  }
}
