/*
 * Reports binary expressions where one operand is an identity literal for the operator, and offers
 * to replace the whole expression with the other operand. The identity literals are 0 for + (or -
 * on the right), 1 or 1.0 for * (or / on the right), and an empty string for concatenation. The
 * check is made only when the literal's type equals the other operand's globally resolved type. An
 * int literal is also accepted against a float or float|int operand.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpReplaceWithElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpStrFunctionsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIdempotentOperationInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression reference) {
        final PsiElement left = PhpPsiUtil.unparenthesize(reference.getLeftOperand());
        final PsiElement right = PhpPsiUtil.unparenthesize(reference.getRightOperand());

        final PsiElement operation = reference.getOperation();

        if (operation == null) {
          return;
        }

        final IElementType opType = PsiUtilCore.getElementType(operation);
        // The left operand is tested first, so when both sides qualify, as in 0 + 0, the left one
        // is reported.
        @Nullable PsiElement idempotentOperand = isIdempotentOperand(left, opType, false)
                                                 ? left
                                                 : isIdempotentOperand(right, opType, true) ? right : null;
        if (idempotentOperand == null) {
          return;
        }
        // The type is resolved globally for the operand that stays. A missing operand gives
        // PhpType.EMPTY, which never equals a literal's type, so nothing is reported.
        final PhpType oppositeOperandNativeType = idempotentOperand == left ? getType(right) : getType(left);
        PhpType idempotentOperandType = new PhpType().add(idempotentOperand);
        // For example, $f * 1 with $f a float passes, because the literal is int. $f * 1.0 passes
        // because float equals float. Against float|int, 1.0 is neither int nor float|int, so it
        // returns.
        if (PhpType.FLOAT.equals(oppositeOperandNativeType) || PhpType.FLOAT_INT.equals(oppositeOperandNativeType)) {
          //a float operand is also left unchanged by an int identity element
          if (!idempotentOperandType.equals(PhpType.INT) && !idempotentOperandType.equals(oppositeOperandNativeType)) {
            return;
          }
        }
        else {
          //incomparable types, int + 0 and array + 0
          if (!idempotentOperandType.equals(oppositeOperandNativeType)) {
            return;
          }
        }
        // For $x + 0 this builds "+ 0" for the message.
        String operatorText = operation.getText() + ' ' + idempotentOperand.getText();
        // The fix replaces the whole binary expression with the operand that is not the identity
        // literal.
        PhpReplaceWithElementQuickFix fix = new PhpReplaceWithElementQuickFix(                      
                reference, idempotentOperand == left ? right : left,
                PhpBundle.message("annotator.fix.remove", idempotentOperand.getText()));

        // The highlight sits on the identity literal, not the whole expression.
        holder.problem(idempotentOperand, PhpBundle.message("inspection.message.expression.not.changed.after.applying", operatorText))
              .fix(fix).register();
      }
    };

  }

  /**
   * The right flag matters for - and / because only the right side is neutral there: $x - 0 and $x
   * / 1 keep $x, but 0 - $x and 1 / $x do not.
   */
  private static boolean isIdempotentOperand(PsiElement element, IElementType type, boolean right) {
    if (type == PhpTokenTypes.opPLUS || (right && type == PhpTokenTypes.opMINUS)) {
      return PhpStrFunctionsInspection.isNumber(element, "0");
    }

    if (type == PhpTokenTypes.opMUL || (type == PhpTokenTypes.opDIV && right)) {
      return PhpStrFunctionsInspection.isNumber(element, "1") || PhpStrFunctionsInspection.isNumber(element, "1.0");
    }

    if (type == PhpTokenTypes.opCONCAT) {
      return PhpConcatenationWithEmptyStringCanBeInlinedInspection.isEmptyStringLiteral(element);
    }

    return false;
  }

  /**
   * A null element maps to PhpType.EMPTY instead of failing.
   */
  private static PhpType getType(@Nullable PsiElement element) {
    return element == null ? PhpType.EMPTY : new PhpType().add(element).global(element.getProject());
  }
}
