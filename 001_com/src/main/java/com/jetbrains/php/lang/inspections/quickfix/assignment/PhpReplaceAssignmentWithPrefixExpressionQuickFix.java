/*
 * Supplies the plain-assignment hooks for the generic prefix-expression quick fix: the operator
 * comes from the value's binary expression, plus is the ordinary plus token, and the text to be
 * replaced is the "=" sign.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpReplaceAssignmentWithPrefixExpressionQuickFix extends PhpReplaceWithPrefixExpressionQuickFix<AssignmentExpression> {

  public PhpReplaceAssignmentWithPrefixExpressionQuickFix(final AssignmentExpression assignment) {
    super(assignment);
  }


  @Override
  protected @NotNull IElementType getOperatorType(@NotNull AssignmentExpression assignment) {
    // The value must be a binary expression with an operation; otherwise the cast or the
    // assertions fail.
    BinaryExpression expression = ((BinaryExpression)assignment.getValue());
    assert expression != null;

    PsiElement operation = expression.getOperation();
    assert operation != null;
    return PsiUtilCore.getElementType(operation);
  }

  @Override
  protected @NotNull IElementType getPlusOperatorType() {
    return PhpTokenTypes.opPLUS;
  }

  @Override
  protected @NotNull String getToBeReplacedOperatorText(@NotNull AssignmentExpression assignment) {
    // A plain assignment always uses "=", so no lookup is needed.
    return "=";
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.replace.assignment.with.prefix.expression.family.name");
  }
}
