/*
 * Flags PHP if, elseif, else, for, foreach, while and do-while statements whose body is not a
 * brace-delimited block, and offers a quick fix that wraps that body in braces. Each visitor
 * method passes the statement and its body to one shared check. That check skips the colon-based
 * alternative syntax, highlights from the statement's start to the end of its body, and attaches a
 * fix named after the statement's element type. When the fix is applied, it reads the body again
 * from the flagged element and replaces it with a parsed group statement.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpStatementWithoutBracesInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifC) {
        check(ifC, ifC.getStatement());
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfC) {
        check(elseIfC, elseIfC.getStatement());
      }

      @Override
      public void visitPhpElse(Else elExpr) {
        check(elExpr, elExpr.getStatement());
      }

      @Override
      public void visitPhpForeach(ForeachStatement foreachS) {
        check(foreachS, foreachS.getStatement());
      }

      @Override
      public void visitPhpFor(For forS) {
        check(forS, forS.getStatement());
      }

      @Override
      public void visitPhpDoWhile(DoWhile doWhileS) {
        check(doWhileS, doWhileS.getStatement());
      }

      @Override
      public void visitPhpWhile(While whileS) {
        check(whileS, whileS.getStatement());
      }

      // A null body, such as an incomplete statement while typing, produces no problem, so only an
      // existing unbraced body is reported.
      private void check(@NotNull PsiElement controlStatement, PsiElement nearestGroupStatement) {
        // alternative syntax (with a colon) uses no braces
        if (PhpPsiUtil.getChildOfType(controlStatement, PhpTokenTypes.opCOLON) != null) {
          return;
        }
        if (nearestGroupStatement != null && !groupStatementWithBraces(nearestGroupStatement)) {
          // The problem sits on the whole control statement rather than on the body, so the fix
          // receives the statement and must find the body again itself.
          holder.registerProblem(controlStatement, createRangeToHighlight(nearestGroupStatement), getMessage(),
                                 new PhpAddBracesToStatementQuickFix(controlStatement));
        }
      }
    };
  }

  /**
   * The range starts at offset 0 of the flagged element and ends where the body ends inside its
   * parent. For example, in `if ($a) foo();` the body ends at 14, so all 14 characters are
   * highlighted.
   */
  public static @NotNull TextRange createRangeToHighlight(PsiElement nearestGroupStatement) {
    return TextRange.create(0, nearestGroupStatement.getTextRangeInParent().getEndOffset());
  }

  /**
   * A body counts as braced only if it is a GroupStatement whose first child is a left brace. A
   * bare statement or a group without a leading brace is reported.
   */
  public static boolean groupStatementWithBraces(PsiElement nearestGroupStatement) {
    return nearestGroupStatement instanceof GroupStatement &&
           PhpPsiUtil.isOfType(nearestGroupStatement.getFirstChild(), PhpTokenTypes.chLBRACE);
  }

  /**
   * Gives the element type's name in lower case. It fills the placeholder in the quick-fix name.
   */
  public static String toString(@NotNull PsiElement controlStatement) {
    return StringUtil.toLowerCase(controlStatement.getNode().getElementType().toString());
  }

  private final static class PhpAddBracesToStatementQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * Computed once in the constructor, because each fix instance belongs to a single flagged
     * statement.
     */
    private final @NotNull @Nls String myMessage;

    private PhpAddBracesToStatementQuickFix(@NotNull PsiElement statement) {
      myMessage = PhpBundle.message("inspection.statement.without.braces.fix.name",
                                    PhpStatementWithoutBracesInspection.toString(statement));
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return myMessage;
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Else is read directly. Every other flagged element is cast to ControlStatement, so any
      // newly visited kind must be castable to it.
      PsiElement statement = (element instanceof Else) ? ((Else)element).getStatement() : ((ControlStatement)element).getStatement();
      // The body may have vanished since the problem was found. In that case there is nothing to
      // wrap.
      if (statement == null) {
        return;
      }
      // Wraps the body text in braces and parses it as a group, so `foo();` becomes `{foo();}`,
      // replacing the old body in place.
      statement.replace(PhpPsiElementFactory
                          .createPhpPsiFromText(project, GroupStatementImpl.class, "{" + statement.getText() + "}"));
    }
  }

  /**
   * Problem description shown for every flagged statement, whatever its kind.
   */
  private static @InspectionMessage String getMessage() {
    return PhpBundle.message("inspection.statement.without.braces");
  }
}
