/*
 * Reports === and !== comparisons whose operand types, once resolved globally, share no type and
 * cannot be converted in either direction; the problem is marked on the operator token. The
 * visitor stops early on empty or ambiguous types and on parameters without a real type, so only
 * definite mismatches are reported. Each report carries two fixes chosen by the operator: a
 * PhpInstanceofIsAlwaysTrueInspection fix given the constant FALSE for === or TRUE for !==, and a
 * fix that loosens the operator to == or !=. The public static mayBeConvertableType is
 * directional, so the visitor calls it both ways.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpInstanceofIsAlwaysTrueInspection;
import com.jetbrains.php.lang.inspections.type.PhpCastIsUnnecessaryInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * More specific inspection for comparison with strict operators:
 * - only for identical (===) and non-identical (!==) operators, but not for comparison (<,<=,>,>=) and relative to (<=>) operators.
 * - expressions with different types, that can actually intersect are not reported.
 * <p>
 * Example:
 * <p>
 * $currentItem = 3; // int
 * $itemId = "foo"; // string
 * if ($currentItem === $itemId) {} -- opIDENTICAL, it's inverse condition return always false.
 */
public final class PhpStrictComparisonWithOperandsOfDifferentTypesInspection extends PhpInspection {


  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        IElementType operationType = expression.getOperationType();
        // Any other binary operator, including the ordering and spaceship operators, returns at
        // once.
        if (operationType != PhpTokenTypes.opIDENTICAL && operationType != PhpTokenTypes.opNOT_IDENTICAL) return;

        PsiElement left = expression.getLeftOperand();
        PhpType leftType = new PhpType().add(left);
        // An operand with no inferred type gives nothing to compare, so no report is made for it.
        if (leftType.isEmpty()) return;

        PsiElement right = expression.getRightOperand();
        PhpType rightType = new PhpType().add(right);
        if (rightType.isEmpty()) return;

        // global resolves the locally inferred type in project context, and an ambiguous result on
        // either side ends the check without a report.
        leftType = leftType.global(holder.getProject());
        if (leftType.isAmbiguous()) return;
        rightType = rightType.global(holder.getProject());
        if (rightType.isAmbiguous()) return;

        // A report needs all three tests to fail: the unions share no member, and neither side is
        // convertible from the other.
        if (!PhpType.intersects(leftType, rightType)
            && !mayBeConvertableType(leftType, rightType, holder.getProject()) && !mayBeConvertableType(rightType, leftType, holder.getProject())) {
          // Even when the types clash, a comparison that involves a parameter without a real type
          // is left alone.
          if (PhpCastIsUnnecessaryInspection.parameterWithoutRealType(left) || PhpCastIsUnnecessaryInspection.parameterWithoutRealType(right)) {
            return;
          }

          @Nullable PsiElement operation = expression.getOperation();
          // The problem is anchored on the operator token, so if the expression has no operation
          // element nothing is reported.
          if (operation != null) {
            holder.registerProblem(operation, PhpBundle.message("inspection.message.operands.have.incompatible.types"),
                                   getFixes(expression, operationType == PhpTokenTypes.opIDENTICAL));
          }
        }
      }
    };
  }

  //checks whether some type of the first argument may be converted from some type of the second one
  public static boolean mayBeConvertableType(PhpType rightType, PhpType leftType, Project project) {
    // For each pair (f from the first union, s from the second), a non-null primitive f needs only
    // an intersection with s, while any other f must be convertible from s via the index. It
    // returns true on the first matching pair, and false when either union is empty.
    final PhpIndex phpIndex = PhpIndex.getInstance(project);
    for (String fType : rightType.getTypes()) {
      for (String sType : leftType.getTypes()) {
        if (isPrimitiveType(fType)) {
          if (PhpType.intersects(new PhpType().add(fType), new PhpType().add(sType))) return true;
        }
        else {
          if (new PhpType().add(fType).isConvertibleFrom(new PhpType().add(sType), phpIndex)) return true;
        }
      }
    }
    return false;
  }

  private static boolean isPrimitiveType(final String fType) {
    // Null is excluded here, so a null type goes through the convertibility branch rather than the
    // plain intersection test.
    return !PhpType.isNull(fType) && PhpType.isNotExtendablePrimitiveType(fType);
  }

  /**
   * The strict operator decides both fixes: === is constant FALSE or ==, and !== is constant TRUE
   * or !=.
   */
  private static LocalQuickFix @NotNull [] getFixes(BinaryExpression expression, boolean identical) {
    return identical ? new LocalQuickFix[]{
      PhpInstanceofIsAlwaysTrueInspection.getFixInternal(PhpExpressionAlwaysConstantEvaluator.ConstantValue.FALSE,
                                                              expression),
      PhpReplaceWithOperationQuickFix.REPLACE_WITH_EQUALS}
                            : new LocalQuickFix[]{
                              PhpInstanceofIsAlwaysTrueInspection.getFixInternal(PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE,
                                                                                      expression),
                              PhpReplaceWithOperationQuickFix.REPLACE_WITH_NOT_EQUALS};
  }

  /**
   * Replaces only the operator token that the problem was registered on, so both operands stay
   * unchanged.
   */
  private static class PhpReplaceWithOperationQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The two instances are shared, stateless singletons that differ only in the operator text.
     */
    private static final LocalQuickFix REPLACE_WITH_EQUALS = new PhpReplaceWithOperationQuickFix("==");
    private static final LocalQuickFix REPLACE_WITH_NOT_EQUALS = new PhpReplaceWithOperationQuickFix("!=");

    private final String myOperationText;

    private PhpReplaceWithOperationQuickFix(String operationText) {
      myOperationText = operationText;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myOperationText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Parses the throwaway expression "1 == 2" (or "1 != 2") just to get an operator token of
      // the right type; the literal operands are discarded.
      PsiElement operation = PhpPsiElementFactory.createPhpPsiFromText(project, BinaryExpression.class, "1 " + myOperationText + " 2").getOperation();
      // If parsing yields no operator token, the element is left as it is.
      if (operation == null) return;
      element.replace(operation);
    }
  }
}
