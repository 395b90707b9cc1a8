/*
 * Flags the else branch of an if that has no elseif branches when the if's own block always
 * returns, and offers to unwrap that else. The problem is registered on the else branch's first
 * child, so the quick fix climbs to that child's parent to recover the Else node and passes it to
 * PhpElseUnwrapper.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.unwrap.PhpElseUnwrapper;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryElseBranchInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {
        Else elseBranch = ifStatement.getElseBranch();
        // An if with elseif branches is left alone; only the plain if/else shape is considered.
        if (elseBranch != null && (ifStatement.getElseIfBranches().length == 0)) {
          final PhpInvertIfIntention.PhpBlock block = PhpInvertIfIntention.getBlock(ifStatement);
          // The else is reported only when a block was found and alwaysReturned confirms that
          // control cannot fall out of it, so the else body could follow the if directly.
          if (block != null && PhpInvertIfIntention.alwaysReturned(ifStatement, block.getBlock(), true)) {

            holder.registerProblem(elseBranch.getFirstChild(),
                                   PhpBundle.message("inspection.message.unnecessary.else"),
                                   PhpUnwrapElseQuickFix.INSTANCE);
          }
        }
      }
    };
  }

  private static class PhpUnwrapElseQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * A single instance serves every registered problem, since the fix has no fields.
     */
    static final @NotNull LocalQuickFix INSTANCE= new PhpUnwrapElseQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.unwrap.else");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the Else's first child, as registered by the visitor, so its parent is the
      // Else to unwrap.
      Else anElse = (Else)element.getParent();
      new PhpElseUnwrapper().unwrap(anElse);
    }
  }
}
