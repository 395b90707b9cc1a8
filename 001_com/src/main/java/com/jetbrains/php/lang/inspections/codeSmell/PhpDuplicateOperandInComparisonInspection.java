/*
 * Reports comparisons where both sides share an operand that cancels out, such as `$x + $a < $x +
 * $b`, and `==` or `===` comparisons where one side is the other plus, minus or concatenated with
 * a literal. When both sides are binary expressions with the same supported operator,
 * getDuplicateOperandDescriptor finds the shared operand and the two operands that remain. Side
 * effects, types and, for multiplication, a non-zero literal must then all check out. The quick
 * fix text is built from the descriptor at report time and later parsed back into a
 * BinaryExpression that replaces the comparison. The one-sided case reuses a fix given the
 * constant FALSE.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDuplicateOperandInComparisonInspection extends PhpInspection {
  /**
   * Maps each operator the check understands to the type the operands must have; typeMatches uses
   * the value, so `$a . $x` only counts when the operands resolve to string.
   */
  private static final Map<IElementType, PhpType> SUPPORTED_TOKENS = Map.of(
    PhpTokenTypes.opPLUS, PhpType.FLOAT_INT,
    PhpTokenTypes.opMINUS, PhpType.FLOAT_INT,
    PhpTokenTypes.opMUL, PhpType.FLOAT_INT,
    PhpTokenTypes.opAND, PhpType.BOOLEAN,
    PhpTokenTypes.opOR, PhpType.BOOLEAN,
    PhpTokenTypes.opCONCAT, PhpType.STRING
  );

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        PsiElement operation = expression.getOperation();
        // Only comparison operators start the check; other binary expressions are skipped here.
        if (!PhpPsiUtil.isOfType(operation, PhpTokenTypes.tsCOMPARE_OPS)) {
          return;
        }

        // Parentheses are stripped so `($x + $a) < ($x + $b)` matches like the bare form; a
        // missing operand, as while typing, ends the check.
        PsiElement left = PhpPsiUtil.unparenthesize(expression.getLeftOperand());
        PsiElement right = PhpPsiUtil.unparenthesize(expression.getRightOperand());
        if (left == null || right == null) {
          return;
        }

        if (left instanceof BinaryExpression && right instanceof BinaryExpression) {
          IElementType operationType = ((BinaryExpression)left).getOperationType();
          // Both sides must use the same operator, so `$x + $a < $x - $b` is skipped, and that
          // operator must be a key of SUPPORTED_TOKENS.
          if (operationType != ((BinaryExpression)right).getOperationType() || !SUPPORTED_TOKENS.containsKey(operationType)) return;
          PhpDuplicateOperandDescriptor descriptor =
            getDuplicateOperandDescriptor((BinaryExpression)left, (BinaryExpression)right);
          // The shared operand must be free of side effects such as `$i++`, since the fix drops
          // both copies, and each remaining operand must resolve to the same single type as the
          // duplicate, a subtype of the type mapped for the operator.
          if (descriptor != null &&
              !PhpSideEffectDetector.canContainSideEffect(descriptor.myDuplicateOperand) &&
              typeMatches(descriptor.myLeftOperandToRemain, descriptor.myDuplicateOperand, SUPPORTED_TOKENS.get(operationType)) &&
              typeMatches(descriptor.myRightOperandToRemain, descriptor.myDuplicateOperand, SUPPORTED_TOKENS.get(operationType))) {
            // Multiplication is only reported when the shared factor is a number literal other
            // than zero, so `$a * 0 < $b * 0` and `$a * $n < $b * $n` are left alone.
            if (operationType == PhpTokenTypes.opMUL && !isNonZeroNumber(descriptor.myDuplicateOperand)) return;
            // The replacement text is built now and stored in the quick fix, e.g. `$x - $a < $x -
            // $b` offers `$b < $a`.
            holder.registerProblem(expression,
                                   PhpBundle.message("inspection.message.expression.have.duplicate.operand",
                                                     descriptor.myDuplicateOperand.getText()),
                                   new PhpRemoveDuplicateOperandQuickFix(getNewBinaryExpressionText(operation, descriptor)));
          }
        }
        else {
          // At most one side is a binary expression here; the helper returns when neither side is
          // one.
          checkOperandsWithOneBinaryExpression(expression, left, right);
        }
      }

      // Handles comparisons like `$a + 1 == $a`: the plain side must equal one operand of the
      // binary side, whose other operand is a scalar literal that isn't weakly null. The
      // comparison must be `==` or `===` and the inner operator `+`, `-` or `.`.
      private void checkOperandsWithOneBinaryExpression(BinaryExpression expression,
                                                        PsiElement left, PsiElement right) {
        BinaryExpression binaryExpressionOperand;
        PsiElement oppositeOperand;
        if (left instanceof BinaryExpression) {
          binaryExpressionOperand = (BinaryExpression)left;
          oppositeOperand = right;
        }
        else if (right instanceof BinaryExpression) {
          binaryExpressionOperand = (BinaryExpression)right;
          oppositeOperand = left;
        }
        else {
          return;
        }
        if (oppositeOperand == null) return;
        PsiElement binaryLeft = binaryExpressionOperand.getLeftOperand();
        PsiElement binaryRight = binaryExpressionOperand.getRightOperand();
        // SUPPORTED_TOKENS is only checked for membership; unlike the two-sided case, no type
        // check follows.
        if (SUPPORTED_TOKENS.containsKey(binaryExpressionOperand.getOperationType())) {
          if ((PhpPsiUtil.areElementsEquivalent(oppositeOperand, binaryLeft) && isLiteralWithNonWeakNullValue(binaryRight) ||
               PhpPsiUtil.areElementsEquivalent(oppositeOperand, binaryRight) && isLiteralWithNonWeakNullValue(binaryLeft)) &&
              PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opEQUAL, PhpTokenTypes.opIDENTICAL) &&
              PhpPsiUtil.isOfType(binaryExpressionOperand.getOperation(), PhpTokenTypes.opPLUS, PhpTokenTypes.opMINUS, PhpTokenTypes.opCONCAT) &&
              !PhpSideEffectDetector.canContainSideEffect(oppositeOperand)) {
            // The message names the repeated operand, and the fix from
            // PhpInstanceofIsAlwaysTrueInspection gets the constant FALSE and the whole
            // comparison.
            holder.registerProblem(expression, PhpBundle.message("inspection.message.expression.have.duplicate.operand",
                                                                 oppositeOperand.getText()),
                                   PhpInstanceofIsAlwaysTrueInspection.getFix(
                                     PhpExpressionAlwaysConstantEvaluator.ConstantValue.FALSE,
                                     expression));
          }
        }
      }
    };
  }

  /**
   * True only for a number literal that the analyzer does not treat as zero; variables and other
   * expressions give false.
   */
  private static boolean isNonZeroNumber(PsiElement operand) {
    return PhpPsiUtil.isOfType(operand, PhpElementTypes.NUMBER) && !PhpDfaBaseStateConditionDFAnalyzer.isZero(operand);
  }

  /**
   * Accepts scalar literals except those for which nonStrictNullValue returns true.
   */
  private static boolean isLiteralWithNonWeakNullValue(PsiElement element) {
    return PhpPsiUtil.isOfType(element, PhpElementTypes.SCALARS) &&
           !PhpDfaBaseStateConditionDFAnalyzer.nonStrictNullValue(element);
  }

  /**
   * Joins the remaining operands around the comparison operator's own text with single spaces; the
   * descriptor's order decides which operand goes left.
   */
  private static String getNewBinaryExpressionText(PsiElement operation, PhpDuplicateOperandDescriptor descriptor) {
    PsiElement leftOperandToRemain = descriptor.myLeftOperandToRemain;
    PsiElement rightOperandToRemain = descriptor.myRightOperandToRemain;
    return String.format("%s %s %s", leftOperandToRemain.getText(), operation.getText(), rightOperandToRemain.getText());
  }

  /**
   * Tries four positions of the shared operand in order and returns the first match, or null when
   * none matches or a remaining operand is missing.
   */
  private static @Nullable PhpDuplicateOperandDescriptor getDuplicateOperandDescriptor(BinaryExpression left, BinaryExpression right) {
    PsiElement leftLeft = left.getLeftOperand();
    PsiElement leftRight = left.getRightOperand();
    PsiElement rightLeft = right.getLeftOperand();
    PsiElement rightRight = right.getRightOperand();

    // Shared leading operand: for minus the remaining operands swap sides, because `$x - $a < $x -
    // $b` holds exactly when `$b < $a`; otherwise `$x + $a < $x + $b` becomes `$a < $b`.
    if (PhpPsiUtil.areElementsEquivalent(leftLeft, rightLeft)) {
      return left.getOperationType() == PhpTokenTypes.opMINUS
             ? PhpDuplicateOperandDescriptor.create(leftLeft, rightRight, leftRight)
             : PhpDuplicateOperandDescriptor.create(leftLeft, leftRight, rightRight);
    }
    else if (PhpLangUtil.isCommutativeOperator(right.getOperationType()) &&
             PhpPsiUtil.areElementsEquivalent(leftLeft, rightRight)) {
      // The left's first operand equals the right's last, accepted only for a commutative
      // operator: `$x + $a < $b + $x` becomes `$a < $b`.
      return PhpDuplicateOperandDescriptor.create(leftLeft, leftRight, rightLeft);
    }
    else if (PhpPsiUtil.areElementsEquivalent(leftRight, rightRight)) {
      // Shared trailing operand, with no commutativity test, so minus works too: `$a - $x < $b -
      // $x` becomes `$a < $b`.
      return PhpDuplicateOperandDescriptor.create(leftRight, leftLeft, rightLeft);
    }
    else if (PhpLangUtil.isCommutativeOperator(right.getOperationType()) &&
             PhpPsiUtil.areElementsEquivalent(leftRight, rightLeft)) {
      // The left's last operand equals the right's first, again only for a commutative operator:
      // `$a + $x < $x + $b` becomes `$a < $b`; the right side's copy is kept as the duplicate.
      return PhpDuplicateOperandDescriptor.create(rightLeft, leftLeft, rightRight);
    }
    else {
      return null;
    }
  }

  /**
   * Holds the shared operand and the two operands that stay in the rewritten comparison, in
   * left-to-right order; all three are non-null once built through create.
   */
  private static class PhpDuplicateOperandDescriptor {
    private final @NotNull PsiElement myDuplicateOperand;
    private final @NotNull PsiElement myLeftOperandToRemain;
    private final @NotNull PsiElement myRightOperandToRemain;

    private PhpDuplicateOperandDescriptor(@NotNull PsiElement duplicateOperand,
                                          @NotNull PsiElement leftOperandToRemain,
                                          @NotNull PsiElement rightOperandToRemain) {
      myDuplicateOperand = duplicateOperand;
      myLeftOperandToRemain = leftOperandToRemain;
      myRightOperandToRemain = rightOperandToRemain;
    }

    private static @Nullable PhpDuplicateOperandDescriptor create(@NotNull PsiElement duplicateOperand,
                                                                  @Nullable PsiElement leftOperandToRemain,
                                                                  @Nullable PsiElement rightOperandToRemain) {
      // An incomplete inner expression can lack an operand; then no descriptor is made and nothing
      // is reported.
      if (leftOperandToRemain == null || rightOperandToRemain == null) {
        return null;
      }
      else {
        return new PhpDuplicateOperandDescriptor(duplicateOperand, leftOperandToRemain, rightOperandToRemain);
      }
    }
  }

  /**
   * Resolves both types globally and requires each to be a single type, the two to be equal, and
   * the right one to be a subtype of the operator's type; a union such as int|string fails the
   * size check.
   */
  private static boolean typeMatches(PsiElement left, PsiElement right, PhpType operationType) {
    PhpType leftType = new PhpType().add(left).global(left.getProject());
    PhpType rightType = new PhpType().add(right).global(right.getProject());
    return leftType.size() == 1 && rightType.size() == 1 &&
           leftType.equals(rightType) && PhpType.isSubType(rightType, operationType);
  }

  /**
   * Carries the precomputed replacement text, so the name can show it and applying needs no
   * further analysis.
   */
  private static class PhpRemoveDuplicateOperandQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myNewText;

    private PhpRemoveDuplicateOperandQuickFix(String newBinaryExpressionText) {
      myNewText = newBinaryExpressionText;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.duplicate.operand");
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("intention.family.name.replace.with", myNewText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the reported comparison; it is replaced by a BinaryExpression parsed from
      // the stored text.
      element.replace(PhpPsiElementFactory.createPhpPsiFromText(project, BinaryExpression.class, myNewText));
    }
  }
}
