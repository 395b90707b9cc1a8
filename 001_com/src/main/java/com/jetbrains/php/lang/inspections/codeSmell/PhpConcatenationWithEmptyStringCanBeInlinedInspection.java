/*
 * Flags a `.=` concatenation that directly follows an assignment of an empty string literal to the
 * same variable, as in `$s = ''; $s .= $x;`, and offers a fix that turns the pair into `$s = $x;`.
 * The visitor goes from the self-assignment to its enclosing statement and then to the statement
 * before it, and each must hold a single assignment. Only then does it compare the two variables,
 * check the literal and check the type of the appended value.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpConcatenationWithEmptyStringCanBeInlinedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSelfAssignmentExpression(final SelfAssignmentExpression expression) {
        // Only the `.=` operator is of interest; other compound assignments such as `+=` are
        // ignored.
        if (expression.getOperationType() != PhpTokenTypes.opCONCAT_ASGN) {
          return;
        }
        PsiElement parent = expression.getParent();
        // The self-assignment must be the single self-assignment among its statement's children,
        // found with the shared getOnlyItem helper, so that the preceding sibling statement is the
        // one to merge with.
        if (!(parent instanceof Statement) ||
            PhpLoopCanBeReplacedWithStrRepeatInspection.getOnlyItem(parent.getChildren(), SelfAssignmentExpression.class) != expression) {
          return;
        }
        // Whitespace is skipped when looking back. If the preceding sibling is not a statement,
        // the cast yields null and nothing is reported.
        Statement prevStatement = ObjectUtils.tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent, true), Statement.class);
        AssignmentExpression prevAssignment =
          prevStatement != null
          ? PhpLoopCanBeReplacedWithStrRepeatInspection.getOnlyItem(prevStatement.getChildren(), AssignmentExpression.class)
          : null;
        // The earlier assignment must be a plain `=`, not a compound one, and its value must be
        // the empty literal.
        if (prevAssignment == null ||
            prevAssignment instanceof SelfAssignmentExpression ||
            !isEmptyStringLiteral(prevAssignment.getValue())) {
          return;
        }
        // A true result means a variable is missing or the two are not equivalent, and it ends the
        // check: the pair is merged only when both statements target the same variable.
        if (variablesAreTheSame(expression, prevAssignment)) {
          return;
        }
        // The fix is offered only when the appended value resolves globally to exactly string, so
        // the merged assignment stores a string just as the concatenation did.
        if (!new PhpType().add(expression.getValue()).global(holder.getProject()).equals(PhpType.STRING)) {
          return;
        }
        PsiElement operation = expression.getOperation();
        if (operation == null) {
          return;
        }
        // The problem is anchored on the operator token, and the quick fix reaches the
        // self-assignment from it through getParent.
        holder.registerProblem(operation,
                               PhpBundle.message("inspection.message.concatenation.can.be.merged.with.assignment.empty.string.literal"),
                               PhpMergeWithAssignmentQuickFix.INSTANCE);
      }
    };
  }

  // Returns true when either variable is missing or the two differ
  private static boolean variablesAreTheSame(SelfAssignmentExpression expression, AssignmentExpression assignment) {
    PsiElement variable = expression.getVariable();
    if (variable == null) {
      return true;
    }
    PsiElement assignedVariable = assignment.getVariable();
    return assignedVariable == null || !PhpPsiUtil.areElementsEquivalent(assignedVariable, variable);
  }

  /**
   * An empty value range means nothing between the quotes, so both `''` and `""` match, while a
   * literal with any content, or a non-literal, does not.
   */
  public static boolean isEmptyStringLiteral(PsiElement element) {
    return element instanceof StringLiteralExpression && ((StringLiteralExpression)element).getValueRange().isEmpty();
  }

  private static class PhpMergeWithAssignmentQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix holds no state, so one shared instance serves every reported problem.
     */
    static final LocalQuickFix INSTANCE = new PhpMergeWithAssignmentQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.merge.with.assignment");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      // The highlighted element is the `.=` operator, so its parent is the self-assignment the
      // visitor reported.
      SelfAssignmentExpression element = (SelfAssignmentExpression)startElement.getParent();
      PsiElement prevStatement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element.getParent(), true);
      if (prevStatement == null) {
        return;
      }
      // The preceding empty-string assignment statement is removed first. The `.=` expression is
      // then rebuilt as a plain assignment from the variable and value texts, so `$s .= $x`
      // becomes `$s = $x`.
      prevStatement.delete();
      String assignmentText = element.getVariable().getText() + " = " + element.getValue().getText();
      element.replace(PhpPsiElementFactory.createPhpPsiFromText(project, AssignmentExpression.class, assignmentText));
    }
  }
}
