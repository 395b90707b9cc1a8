/*
 * Flags assignments whose left and right sides are the same, after any parentheses are stripped,
 * and offers a quick fix that deletes them. The visitor checks each assignment expression and
 * reports a problem on the whole assignment.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpSillyAssignmentInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(final AssignmentExpression assignmentExpression) {
        // Both sides are unwrapped, so `($a) = (($a))` is caught the same way as `$a = $a`.
        PsiElement variable = PhpPsiUtil.unparenthesize(assignmentExpression.getVariable());
        PsiElement value = PhpPsiUtil.unparenthesize(assignmentExpression.getValue());

        // The first test compares two plain variables by name under PHP's variable-name rules. The
        // second test compares PSI structure, so self-assignments of other expressions such as
        // `$o->p = $o->p` are also reported; that test needs both sides to be non-null.
        if ((variable instanceof Variable && value instanceof Variable &&
             PhpLangUtil.equalsVariableNames(((Variable)variable).getNameCS(), ((Variable)value).getNameCS())) ||
            (variable != null && value != null && PsiEquivalenceUtil.areElementsEquivalent(variable, value))) {
          holder.problem(assignmentExpression, getErrorOnTheFly())
            .fix(new PhpDeleteElementQuickFix(assignmentExpression.getParent(), PhpBundle.message("delete.assignment")))
            .register();
        }
      }
    };
  }

  @InspectionMessage
  public static String getErrorOnTheFly() {
    return PhpBundle.message("inspection.silly.assignment.problem");
  }

}
