/*
 * Flags if, elseif, else, foreach, for, do-while and while statements whose body is a braced block
 * holding a single statement. It highlights a range computed by
 * PhpStatementWithoutBracesInspection and offers a fix that replaces the block with that
 * statement. The fix leaves the braces in place when removing them would let a following else or
 * elseif bind to a nested if with no else.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpSingleStatementWithBracesInspection extends PhpInspection {
  /**
   * The fix's display name depends on the statement it was created for, so a new instance is made
   * for each reported problem.
   */
  private static final class PhpRemoveBracesFromSingleGroupStatementQuickFix extends PsiUpdateModCommandQuickFix {
    @NotNull
    private final @Nls String myMessage;

    private PhpRemoveBracesFromSingleGroupStatementQuickFix(@NotNull PsiElement statement) {
      myMessage = PhpBundle.message("inspection.single.statement.with.braces.fix.name", PhpStatementWithoutBracesInspection.toString(statement));
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return myMessage;
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      // An Else exposes its body directly, and any other start element is cast to
      // ControlStatement. If the body is no longer a GroupStatement, tryCast yields null and the
      // fix does nothing.
      GroupStatement groupStatement =
        ObjectUtils.tryCast(
          (startElement instanceof Else anElse
           ? anElse.getStatement()
           : ((ControlStatement)startElement).getStatement()),
          GroupStatement.class);
      PsiElement singleStatement = groupStatement != null ? groupStatement.getOnlyStatement() : null;
      // For example, with if (a) { if (b) x(); } else y(); removing the braces would give if (a)
      // if (b) x(); else y(); where the else binds to the inner if, so the block is kept. If the
      // inner if has its own else, the braces are removed.
      if (singleStatement != null &&
          !(singleStatement instanceof If innerIf && innerIf.getElseBranch() == null && hasFollowingBranch(startElement))) {
        groupStatement.replace(singleStatement);
      }
    }

    /**
     * Returns whether another branch follows the block that a dangling else could attach to. Else,
     * loops and other elements have none, so they return false.
     */
    private static boolean hasFollowingBranch(@NotNull PsiElement startElement) {
      if (startElement instanceof If ifStatement) {
        // For an If, its own else or any elseif counts as a following branch.
        return ifStatement.getElseBranch() != null || ifStatement.getElseIfBranches().length > 0;
      }
      if (startElement instanceof ElseIf) {
        // For an ElseIf, any later ElseIf or Else sibling counts as a following branch.
        return PsiTreeUtil.getNextSiblingOfType(startElement, ElseIf.class) != null ||
               PsiTreeUtil.getNextSiblingOfType(startElement, Else.class) != null;
      }
      return false;
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {
        check(ifStatement, ifStatement.getStatement());
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfStatement) {
        check(elseIfStatement, elseIfStatement.getStatement());
      }

      @Override
      public void visitPhpElse(Else elseStatement) {
        check(elseStatement, elseStatement.getStatement());
      }

      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        check(foreach, foreach.getStatement());
      }

      @Override
      public void visitPhpFor(For forStatement) {
        check(forStatement, forStatement.getStatement());
      }

      @Override
      public void visitPhpDoWhile(DoWhile doWhileStatement) {
        check(doWhileStatement, doWhileStatement.getStatement());
      }

      @Override
      public void visitPhpWhile(While whileStatement) {
        check(whileStatement, whileStatement.getStatement());
      }

      private void check(@NotNull PsiElement controlStatement, PsiElement innerStatement) {
        // A problem is raised only when all three hold: the body is a GroupStatement, the helper
        // reports that it has braces, and it holds a single statement. The problem sits on the
        // control statement, but the highlighted range comes from the helper applied to the body.
        if (innerStatement instanceof GroupStatement groupStatement &&
            PhpStatementWithoutBracesInspection.groupStatementWithBraces(innerStatement) &&
            groupStatement.getOnlyStatement() != null) {
          holder.registerProblem(
            controlStatement,
            PhpStatementWithoutBracesInspection.createRangeToHighlight(innerStatement),
            getMessage(),
            new PhpRemoveBracesFromSingleGroupStatementQuickFix(controlStatement)
          );
        }
      }
    };
  }

  @InspectionMessage
  static String getMessage() {
    return PhpBundle.message("inspection.single.statement.with.braces");
  }
}
