/*
 * Flags each PHP `continue` whose target level is a `switch` rather than a loop. The visitor
 * resolves the statement's level and asks PhpPsiUtil which enclosing construct that level reaches;
 * when it is a switch, a problem is registered together with quick fixes from getFixes. One fix
 * always rewrites the statement as `break` with the same level. A second fix, offered only when
 * the next level out is a loop, raises the `continue` level by one.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpLoop;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.navigation.PhpGotoBreakContinueHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpContinueTargetingSwitchInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpContinue(PhpContinue continueStatement) {
        // The numeric level of the statement, for example 1 for a bare `continue;` and 2 for
        // `continue 2;`.
        int argument = PhpGotoBreakContinueHandler.Companion.getArgument(continueStatement);
        if (PhpPsiUtil.getLoopStatement(continueStatement, argument) instanceof PhpSwitch) {
          holder.registerProblem(continueStatement, PhpBundle
                                   .message("inspection.message.continue.targeting.switch.equivalent.to.break"),
                                 getFixes(continueStatement, argument));
        }
      }
    };
  }

  /**
   * Severity is raised to WARNING for the PHP 7.3 language level; other levels keep the
   * inspection's default severity.
   */
  @Override
  public Map<PhpLanguageLevel, ProblemHighlightType> getCustomSeverities() {
    return Map.of(
      PhpLanguageLevel.PHP730, ProblemHighlightType.WARNING
    );
  }

  /**
   * Looks one level further out than the flagged target. For `continue;` in a switch inside a
   * `foreach`, level 2 is the loop, so both `break;` and `continue 2;` are offered. With no loop
   * at level 2, only the `break` fix is returned.
   */
  private static LocalQuickFix[] getFixes(PhpContinue continueStatement, int argument) {
    if (PhpPsiUtil.getLoopStatement(continueStatement, argument + 1) instanceof PhpLoop) {
      return new LocalQuickFix[]{
        new PhpReplaceWithBreakQuickFix(argument),
        new PhpReplaceContinueArgumentQuickFix(argument + 1)
      };
    }

    return new LocalQuickFix[]{new PhpReplaceWithBreakQuickFix(argument)};
  }

  private static class PhpReplaceWithBreakQuickFix extends PsiUpdateModCommandQuickFix {
    private final int myArgument;

    private PhpReplaceWithBreakQuickFix(int argument) {
      this.myArgument = argument;
    }

    @Override
    public @NotNull String getFamilyName() {
      // The label omits the level when it is 1, giving `break;` rather than `break 1;`, and shows
      // `break 2;` for level 2.
      return PhpBundle.message("intention.family.name.replace.with", "break" + (myArgument == 1 ? "" : " " + myArgument) + ";");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The new `break` copies the original argument's text rather than myArgument, so an argument
      // written as an expression is kept as written.
      PsiElement argument = ((PhpContinue)element).getArgument();
      String argumentText = argument != null ? argument.getText() : "";
      // The snippet wraps `break` in a `while` so that it parses as a statement inside a loop, and
      // the PhpBreak element is then extracted from it.
      PhpBreak phpBreak = PhpPsiElementFactory.createPhpPsiFromText(project, PhpBreak.class, "while(true) break " + argumentText + ";");
      element.replace(phpBreak);
    }
  }

  private static class PhpReplaceContinueArgumentQuickFix extends PsiUpdateModCommandQuickFix {
    private final int myArgument;

    private PhpReplaceContinueArgumentQuickFix(int argument) {
      this.myArgument = argument;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", "continue " + myArgument + ";");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PsiElement argument = ((PhpContinue)element).getArgument();
      // The `while` wrapper only gives the parser a valid context; only the `continue` element, or
      // its argument, is reused.
      PhpContinue phpContinue = PhpPsiElementFactory.createPhpPsiFromText(project, PhpContinue.class, "while (true) continue " + myArgument + ";");

      // When the statement already has a level, only the argument node is swapped, so `continue
      // 1;` becomes `continue 2;`. A bare `continue;` has no argument node, so the whole statement
      // is replaced instead.
      if (argument != null) {
        argument.replace(phpContinue.getArgument());
      }
      else {
        element.replace(phpContinue);
      }
    }
  }
}
