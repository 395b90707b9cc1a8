/*
 * Rewrites an assignment whose right side is a chain of binary operations starting with the
 * assigned variable, such as $a = $a - 1 + 2, into an operator assignment.
 * getReplaceableOperatorWithMinorPrecedence walks down to the leftmost operator and returns it
 * only if precedence and associativity let it be lifted out. That operator is then passed to the
 * constructor. getReplacementExpressionString turns it into text that the inherited applyFix
 * parses and swaps in.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpParenthesesPrecedenceAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPhpReplaceComplexAssignmentWithOperatorAssignmentQuickFix extends PhpReplaceAssignmentWithOperatorAssignmentQuickFix {

  /**
   * Smart pointer to the leftmost operator, so it can be found again later; getElement may return
   * null once the element is gone, which fails the assertion in getReplacementExpressionString.
   */
  private final SmartPsiElementPointer<PsiElement> myOperator;

  public PhpPhpReplaceComplexAssignmentWithOperatorAssignmentQuickFix(@IntentionFamilyName String familyName, @NotNull PsiElement operator) {
    super(familyName);
    myOperator = SmartPointerManager.getInstance(operator.getProject()).createSmartPsiElementPointer(operator);
  }

  @Override
  public @NotNull String getReplacementExpressionString(final @NotNull AssignmentExpression expression) {
    StringBuilder newExpression = new StringBuilder();
    final BinaryExpression binaryExpression = (BinaryExpression) ObjectUtils.tryCast(expression.getValue(), BinaryExpression.class);
    assert binaryExpression != null;
    final PhpPsiElement variable = expression.getVariable();
    assert variable != null;
    final PsiElement operator = myOperator.getElement();
    assert operator != null;

    // The offset is relative to the operator's parent, the innermost left binary expression, which
    // starts where the whole right side starts, so it also indexes binaryExpression's text. Minus
    // keeps its sign: for $a = $a - 1 + 2 the offset is 3, giving "$a += - 1 + 2"; other operators
    // are cut after their end.
    final int operandStartOffset = PhpPsiUtil.isOfType(operator, PhpTokenTypes.opMINUS) ? operator.getTextRangeInParent().getStartOffset() : operator.getTextRangeInParent().getEndOffset();
    newExpression.append(variable.getText()).append(" ").append(getOperatorText(operator)).append("= ");
    newExpression.append(binaryExpression.getText().substring(operandStartOffset));
    return newExpression.toString();
  }


  /**
   * Minus maps to plus because the minus itself stays in the operand text.
   */
  public static String getOperatorText(@NotNull PsiElement operator) {
    return PhpPsiUtil.isOfType(operator, PhpTokenTypes.opMINUS) ? "+" : operator.getText();
  }

  public static @Nullable PsiElement getReplaceableOperatorWithMinorPrecedence(final @NotNull AssignmentExpression expression,
                                                                               final @NotNull TokenSet replaceableOperatorTypes) {
    final BinaryExpression binaryExpression = (BinaryExpression) ObjectUtils.tryCast(expression.getValue(), BinaryExpression.class);
    final PhpPsiElement variable = expression.getVariable();
    if (binaryExpression == null || variable == null) return null;
    PsiElement leftOperand = binaryExpression.getLeftOperand();
    PsiElement operator = binaryExpression.getOperation();
    // The top-level operation, applied last; it stays fixed while the loop below descends.
    PsiElement operatorWithMinorPrecedence = operator;
    // Most left binary expression.
    while (leftOperand instanceof BinaryExpression) {
      operator = ((BinaryExpression) leftOperand).getOperation();
      leftOperand = ((BinaryExpression) leftOperand).getLeftOperand();
    }
    // If the right side is a single binary expression the loop does not run, so the operator is
    // compared with itself below.
    if (leftOperand == null || operator == null) return null;
    return PhpPsiUtil.areElementsEquivalent(leftOperand, variable)
           && replaceableOperatorTypes.contains(PsiUtilCore.getElementType(operator))
           && canBeReplacedWithSelfOperator(operator, operatorWithMinorPrecedence) ? operator : null;
  }

  /**
   * Checks whether the leftmost operator of the right hand side can become the operator of the operator assignment
   * without changing the result, judged by its precedence and associativity compared to the top-level operator.
   */
  private static boolean canBeReplacedWithSelfOperator(@NotNull PsiElement leftmostOperator, PsiElement operatorWithMinorPrecedence) {
    final IElementType firstElementType = PsiUtilCore.getElementType(leftmostOperator);
    final Pair<Integer, PhpParenthesesPrecedenceAnalyzer.Associativity> leftOperatorPrecedence = PhpParenthesesPrecedenceAnalyzer
      .getBinaryPrecedence(leftmostOperator.getProject(), firstElementType);
    final Pair<Integer, PhpParenthesesPrecedenceAnalyzer.Associativity> operatorWithMinorPrecedencePrecedence = PhpParenthesesPrecedenceAnalyzer
      .getBinaryPrecedence(leftmostOperator.getProject(), PsiUtilCore.getElementType(operatorWithMinorPrecedence));
    // Operators with no known binary precedence are never lifted.
    if (leftOperatorPrecedence == null || operatorWithMinorPrecedencePrecedence == null) {
      return false;
    }
    // A leftmost operator whose precedence value is larger than the top operator's is rejected.
    if (leftOperatorPrecedence.first > operatorWithMinorPrecedencePrecedence.first) {
      return false;
    }
    // With equal values, right-associative operators pass, and left-associative ones pass only if
    // commutative or minus, whose sign is kept; so $a = $a - 1 yields "$a += - 1". Anything else
    // returns false.
    if (leftOperatorPrecedence.first.equals(operatorWithMinorPrecedencePrecedence.first)) {
      if (leftOperatorPrecedence.second == PhpParenthesesPrecedenceAnalyzer.Associativity.RIGHT) {
        return true;
      }
      else if (leftOperatorPrecedence.second == PhpParenthesesPrecedenceAnalyzer.Associativity.LEFT) {
        return PhpLangUtil.isCommutativeOperator(firstElementType) || PhpTokenTypes.opMINUS == firstElementType;
      }
    }
    return false;
  }
}
