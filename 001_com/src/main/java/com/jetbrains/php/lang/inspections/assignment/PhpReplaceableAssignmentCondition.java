package com.jetbrains.php.lang.inspections.assignment;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;

/**
 * This condition checks that given assignment can be simplified to a self assignment expression like:{@code a = a + b} => {@code a += b}
 */
public class PhpReplaceableAssignmentCondition implements Condition<AssignmentExpression> {
  private final TokenSet myReplaceableOperatorTypes;
  private final TokenSet myCommutativeOperatorTypes;
  private final Condition<? super PsiElement> myRightOperandCondition;

  public PhpReplaceableAssignmentCondition(TokenSet replaceableOperatorTypes, TokenSet commutativeOperatorTypes) {
    // With no operand condition, any right operand passes, including ones with side effects such
    // as a = a + ++b.
    this(replaceableOperatorTypes, commutativeOperatorTypes, Conditions.alwaysTrue());
  }

  /**
   * @param replaceableOperatorTypes  used to check Binary operator of right operand operation.
   * @param commutativeOperatorTypes  apart from checking left=left operands, we also check commutativeOperatorTypes to check left=right case
   * @param rightOperandCondition  used to check right operation operand.
   * You can use {@code !PhpSideEffectDetector.canContainSideEffect} to prohibit operations like: {@code a=a+ ++b}(Inc)
   */
  public PhpReplaceableAssignmentCondition(TokenSet replaceableOperatorTypes, TokenSet commutativeOperatorTypes,
                                           Condition<? super PsiElement> rightOperandCondition) {
    myReplaceableOperatorTypes = replaceableOperatorTypes;
    myCommutativeOperatorTypes = commutativeOperatorTypes;
    myRightOperandCondition = rightOperandCondition;
  }

  @Override
  public boolean value(AssignmentExpression assignmentExpression) {
    if (assignmentExpression instanceof SelfAssignmentExpression) {
      // a = a + b could be simplified to a += b
      // self assignment is already simplified, so we don't need to check it
      return false;
    }

    PhpPsiElement assignmentValue = assignmentExpression.getValue();
    if (assignmentValue instanceof BinaryExpression binaryExpression) {
      IElementType operatorType = binaryExpression.getOperationType();
      if (!myReplaceableOperatorTypes.contains(operatorType)) return false;//operation is not supported

      PhpPsiElement assignmentVariable = assignmentExpression.getVariable();
      PsiElement leftOperand = binaryExpression.getLeftOperand();
      PsiElement rightOperand = binaryExpression.getRightOperand();

      // Incomplete code such as a = a + with no right operand is rejected instead of reported.
      if (assignmentVariable == null || leftOperand == null || rightOperand == null) return false;// operand is missing

      // Left-operand match needs no commutativity, so a = a - b and a = a / b pass here, while a =
      // b - a never does.
      if (PsiEquivalenceUtil.areElementsEquivalent(assignmentVariable, leftOperand)) {
        // $dividend = ($dividend/3) can be replaced by $dividend /= 3
        //$a = $a + b;
        return myRightOperandCondition.value(rightOperand);
      }

      // Reached only when the variable is not the left operand; then the right-hand side is only
      // tried for operators in the commutative set, since a = x - a cannot become a -= x.
      return myCommutativeOperatorTypes.contains(operatorType) // operation like a = x + a supports commutative property, like sum and multiplication
             && PsiEquivalenceUtil.areElementsEquivalent(assignmentVariable, rightOperand)//a = x + a
             && myRightOperandCondition.value(leftOperand); //do not allow for example a = ++a + b (or even like a = something++ + a)
    }
    return false;
  }

  // Assignments whose variable may have side effects are only reported as information
  static ProblemHighlightType getHighlightType(AssignmentExpression assignmentExpression) {
    // The variable may itself have side effects, such as $arr[f()] = $arr[f()] + 1, where the
    // compound form evaluates f() once instead of twice, so it is only shown as information.
    return PhpSideEffectDetector.canContainSideEffect(assignmentExpression.getVariable())
           ? ProblemHighlightType.INFORMATION // with side effects we probably want just to info it
           : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }
}
