/*
 * Reports an else branch for which getInnerOnlyIf finds an If in its statement, so that "else { if
 * … }" is flagged as needing the elseif construct. Only a warning is produced; no fix is attached.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpMergeNestedConditionIntention;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpSeparateElseIfInspection extends PhpInspection implements CleanupLocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElse(Else elseStatement) {
        If ifStatement = PhpMergeNestedConditionIntention.getInnerOnlyIf(elseStatement.getStatement());
        if (ifStatement != null) {
          // The range is relative to the start of the else and runs to the end of the if's first
          // child. Example: else at offset 100 and that child ending at 108 give the range 0 to 8.
          holder.registerProblem(elseStatement,
                                 TextRange.create(0, ifStatement.getFirstChild().getTextRange().getEndOffset() -
                                                     elseStatement.getTextRange().getStartOffset()),
                                 PhpBundle.message("inspection.message.psr.usage.else.if.construct"));
        }
      }
    };
  }
}
