/*
 * Quick fix that rewrites an assignment whose value is a binary expression, such as $a = $a . $b,
 * into the operator assignment $a .= $b. applyFix builds the new text through
 * getReplacementExpressionString, which subclasses may override. It then parses that text as a
 * SelfAssignmentExpression and replaces the original element.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpReplaceAssignmentWithOperatorAssignmentQuickFix extends PsiUpdateModCommandQuickFix {

  /**
   * Display name from the constructor, returned by getName; the family name is a fixed bundle
   * message.
   */
  private final @Nls String myName;

  public PhpReplaceAssignmentWithOperatorAssignmentQuickFix(@Nls String name) {
    myName = name;
  }

  public @NotNull String getReplacementExpressionString(final @NotNull AssignmentExpression assignment) {
    StringBuilder newExpression = new StringBuilder();
    final PhpPsiElement variable = assignment.getVariable();
    assert variable != null;
    newExpression.append(variable.getText());
    // The cast throws if the value is not a binary expression, so callers must offer this fix only
    // for such values.
    final BinaryExpression expression = (BinaryExpression)(assignment.getValue());
    assert expression != null;
    newExpression.append(" ").append(getOperatorText(expression)).append("= ");
    final PsiElement leftOperand = expression.getLeftOperand();
    final PsiElement rightOperand = expression.getRightOperand();
    assert leftOperand != null && rightOperand != null;
    // Whichever operand is not equivalent to the variable becomes the right side: for $a = $b * $a
    // the result is "$a *= $b"; if neither matches, the left operand is used.
    final PsiElement operand = PsiEquivalenceUtil.areElementsEquivalent(variable, leftOperand) ? rightOperand : leftOperand;
    newExpression.append(operand.getText());
    return newExpression.toString();
  }

  public static String getOperatorText(final @NotNull BinaryExpression expression) {
    final PsiElement operation = expression.getOperation();
    assert operation != null;
    return operation.getText();
  }

  @Override
  public @Nls @NotNull String getName() {
    return myName;
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return getFamilyNameText();
  }

  @Override
  protected void applyFix(final @NotNull Project project, final @NotNull PsiElement element, final @NotNull ModPsiUpdater updater) {

    // The element must be the assignment itself, and the built text must parse as a
    // SelfAssignmentExpression or the assertion fails.
    final AssignmentExpression assignment = (AssignmentExpression) element;

    final String replacementExpression = getReplacementExpressionString(assignment);
    final SelfAssignmentExpression newExpressionElement =
      PhpPsiElementFactory.createFromText(project, SelfAssignmentExpression.class, replacementExpression);
    assert newExpressionElement != null;
    assignment.replace(newExpressionElement);
  }

  private static @Nls String getFamilyNameText() {
    return PhpBundle.message("quickfix.replace.assignment.with.operator.assignment.family.name");
  }
}
