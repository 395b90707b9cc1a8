/*
 * Reports every assignment found inside the conditions of if, elseif, ternary, while, do-while and
 * for statements. Each visitor method passes its condition to checkCondition, which registers one
 * problem per assignment found. Only a plain if condition gets the quick fix. The fix rewrites if
 * ($a = f()) into $a = f(); if ($a), adding braces when the if was a body without braces.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.surroundWith.PhpBlockSurrounder;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAssignmentInConditionInspection extends PhpInspection {

  private static class PhpMoveAssignmentOutOfTheConditionQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix holds no state, so this single instance is shared by every problem it is attached
     * to.
     */
    private static final LocalQuickFix INSTANCE = new PhpMoveAssignmentOutOfTheConditionQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return getMoveAssignmentOutOfTheConditionFixName();
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the reported assignment. The fix stops without changes if it has no
      // variable or no enclosing if.
      AssignmentExpression assignmentExpression = ObjectUtils.tryCast(element, AssignmentExpression.class);
      if (assignmentExpression == null) return;
      final PhpPsiElement variable = assignmentExpression.getVariable();
      if (variable == null) return;

      If parentIf = PhpPsiUtil.getParentOfClass(assignmentExpression, If.class);
      if (parentIf == null) return;
      PsiElement parent = parentIf.getParent();
      // The assignment text is copied into a new statement before the if while the original is
      // still in place; replacing it first would lose the right-hand side.
      PsiElement introducedAssignmentStatement = parent.addBefore(
        PhpPsiElementFactory.createStatement(project, assignmentExpression.getText() + ";"), parentIf);
      // Only the assigned variable stays in the condition, so if ($a = f()) becomes if ($a) and
      // still tests the assigned value.
      assignmentExpression.replace(variable);

      // a statement body without braces now holds two statements, so wrap them in a block
      if (parent instanceof ControlStatement || parent instanceof Else) {
        new PhpBlockSurrounder().surroundElements(project, new PsiElement[]{introducedAssignmentStatement, parentIf});
      }
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {
        final PsiElement condition = ifStatement.getCondition();
        // A multi-assignment condition is reported without the move fix.
        if (condition instanceof MultiassignmentExpression) {
          checkCondition(holder, condition);
        }
        else {
          checkCondition(holder, condition, PhpMoveAssignmentOutOfTheConditionQuickFix.INSTANCE);
        }
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfStatement) {
        checkCondition(holder, elseIfStatement.getCondition());
      }

      @Override
      public void visitPhpTernaryExpression(TernaryExpression ternaryExpression) {
        checkCondition(holder, ternaryExpression.getCondition());
      }

      @Override
      public void visitPhpDoWhile(DoWhile doWhileStatement) {
        checkCondition(holder, doWhileStatement.getCondition());
      }

      @Override
      public void visitPhpWhile(While whileStatement) {
        checkCondition(holder, whileStatement.getCondition());
      }

      // A for loop can have several comma-separated conditions, and each one is checked
      // separately.
      @Override
      public void visitPhpFor(For forStatement) {
        for (PhpPsiElement condition : forStatement.getConditionalExpressions()) {
          checkCondition(holder, condition);
        }
      }
    };
  }

  /**
   * The non-strict search also matches when the condition itself is an assignment, as in while
   * ($row = next($rows)). Each match gets its own report, and an empty fixes array means no fix is
   * offered.
   */
  private static void checkCondition(final @NotNull ProblemsHolder holder, @Nullable PsiElement condition, final @NotNull LocalQuickFix @NotNull ... fixes) {
    for (AssignmentExpression assignment : PhpPsiUtil.findChildrenNonStrict(condition, AssignmentExpression.class)) {
      holder.registerProblem(assignment, PhpBundle.message("inspection.assignment.in.condition"), fixes);
    }
  }

  /**
   * Used as the quick fix's family name and public so other code can show the same label.
   */
  public static @Nls String getMoveAssignmentOutOfTheConditionFixName() {
    return PhpBundle.message("inspection.assignment.in.condition.move.assignment.out.of.condition.fix.name");
  }
}
