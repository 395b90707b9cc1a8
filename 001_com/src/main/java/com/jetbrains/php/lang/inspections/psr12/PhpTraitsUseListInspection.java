/*
 * Reports a trait use statement that lists more than one trait, as in "use A, B;", and offers a
 * fix that splits it into separate use statements. The splitting itself is done by splitUseList
 * from the group-use intention.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.groupUse.PhpSplitSelectedGroupUseStatementIntention;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpTraitsUseListInspection extends PhpInspection implements CleanupLocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Created once per call to buildVisitor and shared by every problem that visitor reports.
    final SplitTraitUseList QUICK_FIX = SplitTraitUseList.createInstance();
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUseList(PhpUseList useList) {
        // Only trait imports are checked. A single declaration already meets the one-per-line
        // rule.
        if (useList.isTraitImport() && useList.getDeclarations().length > 1) {
          holder.registerProblem(useList, PhpBundle.message("inspection.message.psr.traits.must.be.included.one.per.line"), QUICK_FIX);
        }
      }
    };
  }

  /**
   * The fix holds no state, so a single instance can serve many problems.
   */
  private static final class SplitTraitUseList extends PsiUpdateModCommandQuickFix {
    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("psr.12.split.to.several.use.statements");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the use list the problem was registered on, so the cast matches what the
      // visitor reported.
      PhpSplitSelectedGroupUseStatementIntention.splitUseList(project, (PhpUseList)element);
    }

    private static SplitTraitUseList createInstance() {
      return new SplitTraitUseList();
    }
  }
}
