/*
 * Flags double-quoted, non-heredoc string literals outside PHPDoc comments whose double quotes are
 * not needed. Whether they are needed is decided by the shared check in
 * PhpReplaceUnnecessaryDoubleQuotesPasteProcessor. The quick fix swaps the literal for one built
 * by PhpReplaceQuotesIntention with the quotes changed. The class implements
 * CleanupLocalInspectionTool, which makes it available to code cleanup.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.copyPaste.PhpReplaceUnnecessaryDoubleQuotesPasteProcessor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryDoubleQuotesInspection extends PhpInspection implements CleanupLocalInspectionTool {
  /**
   * The fix holds no state, so one instance is shared by every report.
   */
  private static final LocalQuickFix FIX = new PhpReplaceUnnecessaryDoubleQuotesQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStringLiteralExpression(final StringLiteralExpression expression) {
        // Single-quoted literals and heredocs are skipped outright, as is any literal nested in a
        // PHPDoc comment. Only then is the costlier necessity check run.
        if (!expression.isSingleQuote() && !expression.isHeredoc() &&
            PhpPsiUtil.getParentOfClass(expression, PhpDocComment.class) == null &&
            !PhpReplaceUnnecessaryDoubleQuotesPasteProcessor.areDoubleQuotesNecessary(expression)) {
          holder.registerProblem(expression, PhpBundle.message("inspection.message.double.quotes.are.unnecessary"),
                                 FIX);
        }
      }
    };
  }

  private static class PhpReplaceUnnecessaryDoubleQuotesQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("replace.unnecessary.double.quotes");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The cast holds because problems are registered only on StringLiteralExpression elements.
      final StringLiteralExpression expression = (StringLiteralExpression)element;
      expression.replace(PhpReplaceQuotesIntention.createLiteralWithChangedQuotes(expression));
    }
  }
}
