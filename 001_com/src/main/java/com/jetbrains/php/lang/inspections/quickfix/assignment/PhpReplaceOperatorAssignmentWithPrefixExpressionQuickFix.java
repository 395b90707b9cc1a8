/*
 * Supplies the operator-assignment hooks for the generic prefix-expression quick fix: the operator
 * type is read from the assignment itself, plus is the += token, and the text to be replaced is
 * the assignment's own operator text, such as "+=" or "-=".
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix extends PhpReplaceWithPrefixExpressionQuickFix<SelfAssignmentExpression> {

  public PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix(final SelfAssignmentExpression assignment) {
    super (assignment);
  }


  @Override
  protected @NotNull IElementType getOperatorType(@NotNull SelfAssignmentExpression assignment) {
    IElementType operationType = assignment.getOperationType();
    assert operationType != null;
    return operationType;
  }

  @Override
  protected @NotNull IElementType getPlusOperatorType() {
    // The compound token is used because getOperatorType here returns the assignment operator,
    // such as +=, not a plain plus.
    return PhpTokenTypes.opPLUS_ASGN;
  }

  @Override
  protected @NotNull String getToBeReplacedOperatorText(@NotNull SelfAssignmentExpression assignment) {
    PsiElement operation = assignment.getOperation();
    assert operation != null;
    return operation.getText();
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.replace.assignment.operator.with.prefix.expression.family.name");
  }
}
