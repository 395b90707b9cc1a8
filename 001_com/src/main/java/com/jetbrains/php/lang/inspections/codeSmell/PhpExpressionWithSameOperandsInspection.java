/*
 * Reports code whose two operands or branches are equivalent PSI trees: binary expressions using
 * an operator from EXPRESSION_SUPPOSED_FOR_DIFFERENT_OPERANDS, and ternary expressions whose true
 * and false variants match. Both visit methods feed checkSameOperands, which strips parentheses
 * and asks PsiEquivalenceUtil whether the two sides are equivalent. Binary operands are compared
 * with a reference comparator that keeps side-effecting function calls apart, while ternary
 * branches are compared structurally with no comparator.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExpressionWithSameOperandsInspection extends PhpInspection {
  /**
   * Reference comparator for PsiEquivalenceUtil: yields true only when neither reference is a
   * function reference that PhpSideEffectDetector says can have side effects, so `f() === f()`
   * with such an f counts as different operands, while `$a === $a` still matches.
   */
  private static final BiPredicate<PsiReference, PsiReference> CONSIDER_FUNCTION_REFERENCES_DIFFERENT_COMPARATOR =
    (l, r) -> (!(l instanceof FunctionReference f1) || !PhpSideEffectDetector.canContainSideEffect(f1)) &&
              (!(r instanceof FunctionReference f2) || !PhpSideEffectDetector.canContainSideEffect(f2));

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        IElementType type = expression.getOperationType();
        // Only the listed operators are checked; `$a + $a` or `$a * $a` are never reported.
        if (EXPRESSION_SUPPOSED_FOR_DIFFERENT_OPERANDS.contains(type)) {
          checkSameOperands(expression, expression.getLeftOperand(), expression.getRightOperand(),
                            CONSIDER_FUNCTION_REFERENCES_DIFFERENT_COMPARATOR);
        }
      }

      // Parentheses are removed first so `($a) - $a` is compared as `$a - $a`; a null side, such
      // as a missing operand in incomplete code, skips the check.
      private void checkSameOperands(PsiElement expression, PsiElement l, PsiElement r, @Nullable BiPredicate<PsiReference, PsiReference> referenceComparator) {
        l = PhpPsiUtil.unparenthesize(l);
        r = PhpPsiUtil.unparenthesize(r);
        // The comparator's presence picks the PsiEquivalenceUtil overload: the comparator-taking
        // variant for binary expressions, the plain one for ternaries.
        if (l != null && r != null && (referenceComparator != null && PsiEquivalenceUtil.areEquivalent(l, r, referenceComparator, null, null, false) ||
                                       (referenceComparator == null && PsiEquivalenceUtil.areEquivalent(l, r, null, false)))) {
          holder.registerProblem(expression, getMessage());
        }
      }

      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        // Null comparator means branches are compared purely by structure, so `$c ? f() : f()`
        // counts as equivalent even if f has side effects.
        checkSameOperands(expression, expression.getTrueVariant(), expression.getFalseVariant(), null);
      }
    };
  }

  @InspectionMessage
  private static String getMessage() {
    return PhpBundle.message("inspection.expression.have.same.operands");
  }

  /**
   * Union of all comparison and logical operators plus minus, division and null coalescing, for
   * example `$x - $x`, `$x / $x` or `$a ?? $a`.
   */
  public final static TokenSet EXPRESSION_SUPPOSED_FOR_DIFFERENT_OPERANDS = TokenSet.orSet(
    PhpTokenTypes.tsCOMPARE_OPS,
    PhpTokenTypes.tsLOGICAL_OPS,
    TokenSet.create(PhpTokenTypes.opMINUS,
                    PhpTokenTypes.opDIV,
                    PhpTokenTypes.opCOALESCE));
}
