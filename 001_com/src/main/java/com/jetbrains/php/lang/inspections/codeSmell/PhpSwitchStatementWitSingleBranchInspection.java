/*
 * Flags PHP switch statements with exactly one case, provided every break aimed at the switch sits
 * at the effective end of that case, and offers to rewrite them. For a switch without a default
 * case, the fix deletes those breaks and builds an if that compares the switch argument to the
 * case argument with ==. Comments found directly under the switch and the case are copied in front
 * of the new statement. When the switch has a default case, the warning appears only if the
 * argument cannot have side effects. That fix subclass builds an if on the argument and then
 * unwraps it, so only the body remains. Both fixes share applyFix, doReplace and the break
 * removal, and differ only in how the if is built and whether it is unwrapped.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.PhpUnnecessaryStopStatementInspection;
import com.jetbrains.php.lang.intentions.PhpReplaceIfWithTernaryIntention;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.navigation.PhpGotoBreakContinueHandler;
import com.jetbrains.php.refactoring.unwrap.PhpIfUnwrapper;
import com.jetbrains.php.refactoring.unwrap.PhpUnwrapper;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSwitchStatementWitSingleBranchInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        PhpCase[] cases = switchStatement.getAllCases();
        // Switches with zero cases or several cases are not reported.
        if (cases.length != 1) {
          return;
        }
        Collection<PhpBreak> breaksTargetingSwitch = collectBreaksTargetingSwitch(switchStatement, cases[0]);
        // The fix deletes every break that targets the switch. A break in the middle of the case
        // would then let the statements after it run, so any such break stops the check.
        if (ContainerUtil.exists(breaksTargetingSwitch, breakStatement -> !PhpUnnecessaryStopStatementInspection.isEffectivelyLastStatement(breakStatement, cases[0]))) {
          return;
        }
        if (switchStatement.getDefaultCase() != null) {
          // The unwrap fix drops the condition, so the argument is no longer evaluated. The
          // warning is therefore raised only when losing that evaluation cannot remove a side
          // effect.
          if (!PhpSideEffectDetector.canContainSideEffect(switchStatement.getArgument())) {
            // The problem is anchored on the switch's first child, which is why applyFix walks up
            // to the enclosing PhpSwitch.
            holder.registerProblem(
              switchStatement.getFirstChild(), PhpBundle.message("inspection.message.switch.has.only.default.case"),
              PhpUnwrapSwitchQuickFix.INSTANCE
            );
          }
        }
        else {
          holder.registerProblem(
            switchStatement.getFirstChild(),
            PhpBundle.message("inspection.message.switch.has.only.single.case"),
            PhpReplaceSwitchWithIfQuickFix.INSTANCE
          );
        }
      }
    };
  }

  /**
   * Comparing by identity keeps only breaks whose resolved target is this switch, so breaks that
   * resolve to a loop or switch nested inside the case are left out.
   */
  private static Collection<PhpBreak> collectBreaksTargetingSwitch(PhpSwitch switchStatement, PhpCase aCase) {
    return ContainerUtil.filter(PsiTreeUtil.findChildrenOfType(aCase, PhpBreak.class), breakStatement -> getTargetStatement(breakStatement) == switchStatement);
  }

  /**
   * Resolves the statement this break exits from its numeric level argument; the result may be
   * null.
   */
  private static @Nullable Statement getTargetStatement(PhpBreak phpBreak) {
    int argument = PhpGotoBreakContinueHandler.Companion.getArgument(phpBreak);
    return PhpPsiUtil.getLoopStatement(phpBreak, argument);
  }

  private static class PhpReplaceSwitchWithIfQuickFix extends PsiUpdateModCommandQuickFix {
    final static LocalQuickFix INSTANCE = new PhpReplaceSwitchWithIfQuickFix();

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Returns without changes if the element is no longer inside a switch.
      final PhpSwitch phpSwitch = PhpPsiUtil.getParentOfClass(element, PhpSwitch.class);
      if (phpSwitch == null) {
        return;
      }
      // Index 0 matches the inspection, which reports only switches with a single case.
      final PhpCase aCase = phpSwitch.getAllCases()[0];
      // The replace discards the whole switch subtree along with its comments, so comments are
      // copied first. The switch's comments go before the case's, keeping their source order above
      // the new statement.
      addCopiedCommentsBeforeElement(phpSwitch, phpSwitch);
      addCopiedCommentsBeforeElement(phpSwitch, aCase);
      doReplace(phpSwitch, aCase);
    }

    /**
     * Returns the inserted statement, or null when no replacement could be built, in which case
     * the switch is left in the tree.
     */
    protected PsiElement doReplace(PhpSwitch phpSwitch, PhpCase aCase) {
      final Statement statementToReplaceSwitch = getStatementToReplaceSwitch(phpSwitch, aCase);

      if (statementToReplaceSwitch != null) {
        return phpSwitch.replace(statementToReplaceSwitch);
      }
      return statementToReplaceSwitch;
    }

    /**
     * Copies only direct comment children. getChildrenOfType yields null when there are none,
     * hence the null check.
     */
    private static void addCopiedCommentsBeforeElement(@NotNull PsiElement element, @Nullable PsiElement elementToFindComments) {
      final PsiComment[] comments = PsiTreeUtil.getChildrenOfType(elementToFindComments, PsiComment.class);
      if (comments != null) {
        final PsiElement parent = element.getParent();
        for (PsiComment comment : comments) {
          parent.addBefore(comment.copy(), element);
        }
      }
    }

    protected @Nullable Statement getStatementToReplaceSwitch(PhpSwitch phpSwitch, PhpCase aCase) {
      // Breaks are deleted before the body text is read, so the if body carries no break whose
      // target switch is about to disappear.
      for (PhpBreak aSwitch : collectBreaksTargetingSwitch(phpSwitch, aCase)) {
        aSwitch.delete();
      }

      final Statement statementToReplaceSwitch = aCase.getStatement();
      final PsiElement switchArgument = phpSwitch.getArgument();
      final PsiElement caseArgument = phpSwitch.getAllCases()[0].getArgument();
      return createIfToReplace(phpSwitch, statementToReplaceSwitch, switchArgument, caseArgument);
    }

    protected @Nullable If createIfToReplace(PhpSwitch phpSwitch,
                                             Statement statementToReplaceSwitch,
                                             PsiElement switchArgument,
                                             PsiElement caseArgument) {
      // If the body or either argument is missing, no if is built.
      if (statementToReplaceSwitch == null || switchArgument == null || caseArgument == null) {
        return null;
      }

      // Each side is parenthesised so that operators in the argument text cannot bind with the ==.
      // For example, switch ($a) with case 1 becomes if (($a) == (1)) {...}. Loose == matches
      // PHP's loose switch comparison.
      If anIf = PhpPsiElementFactory.createPhpPsiFromText(
        phpSwitch.getProject(), If.class,
        String.format("if ((%s) == (%s)) {%s}", switchArgument.getText(), caseArgument.getText(), statementToReplaceSwitch.getText())
      );

      // The template guarantees that the condition parses as the == binary expression.
      BinaryExpression condition = (BinaryExpression)anIf.getCondition();
      assert condition != null;
      PhpReplaceIfWithTernaryIntention.unwrapIfNecessary(condition.getLeftOperand());
      // Redundant parentheses are removed from each operand. The If is then found again from the
      // returned element, because unwrapping can replace nodes.
      PsiElement element = PhpReplaceIfWithTernaryIntention.unwrapIfNecessary(condition.getRightOperand());
      return PhpPsiUtil.getParentOfClass(element, If.class);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.if");
    }
  }

  /**
   * Fix used when the switch has a default case. It builds if (argument) {body}, and doReplace
   * then unwraps that if, so the body statements replace the switch directly.
   */
  private static class PhpUnwrapSwitchQuickFix extends PhpReplaceSwitchWithIfQuickFix {
    final static LocalQuickFix INSTANCE = new PhpUnwrapSwitchQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("unwrap.switch");
    }

    @Override
    protected PsiElement doReplace(PhpSwitch phpSwitch, PhpCase aCase) {
      PsiElement replacedStatement = super.doReplace(phpSwitch, aCase);
      new PhpIfUnwrapper().unwrapElement(replacedStatement, new PhpUnwrapper.Context(true));
      return replacedStatement;
    }

    @Override
    protected @Nullable If createIfToReplace(PhpSwitch phpSwitch, Statement statementToReplaceSwitch, PsiElement switchArgument, PsiElement caseArgument) {
      return  PhpPsiElementFactory.createPhpPsiFromText(
        phpSwitch.getProject(), If.class,
        String.format("if (%s) {%s}", switchArgument.getText(), statementToReplaceSwitch.getText())
      );
    }
  }
}
