/*
 * Flags PHP modulo expressions whose result is fixed by a literal operand and offers to replace
 * the whole expression with that number. The visitor checks each binary expression with the %
 * operator: a right operand of 1 or a left operand of 0 gives 0, and a left operand of 1 with a
 * literal right operand of magnitude two or more gives 1. The quick fix receives the chosen value
 * as text and parses it back into a PHP expression.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpStrFunctionsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpModuloByOneInspection extends PhpInspection {

  @Override
  public @NotNull
  PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(final BinaryExpression expression) {
        // Every other binary operator is ignored.
        if (expression.getOperationType() == PhpTokenTypes.opREM) {
          PsiElement leftOperand = expression.getLeftOperand();
          PsiElement rightOperand = expression.getRightOperand();

          // The 0 cases are tested first, so 1 % 1 is reported as 0 and never reaches the 1
          // branch; for example $a % 1 and 0 % $a both give 0.
          if (isNumber(rightOperand, "1") || isNumber(leftOperand, "0")) {
            registerProblem(expression, "0");
          }
          else if (isNumber(leftOperand, "1") && isAtLeastTwoInMagnitude(rightOperand)) {
            registerProblem(expression, "1");
          }
        }
      }

      // The same value string feeds both the message text and the replacement literal.
      private void registerProblem(BinaryExpression expression, String value) {
        holder.problem(expression, PhpBundle.message("inspection.message.expression.always.choice", value))
          .fix(new PhpReplaceWithNumberQuickFix(expression, value))
          .register();
      }
    };
  }

  private static boolean isNumber(PsiElement element, String number) {
    element = PhpPsiUtil.unparenthesize(element);
    // Parentheses are stripped first, so (1) and 1.0 count as 1, and 0.0 counts as 0.
    return PhpStrFunctionsInspection.isNumber(element, number) || PhpStrFunctionsInspection.isNumber(element, number + ".0");
  }

  /**
   * True only for a plain numeric literal whose magnitude is at least 2, so that 1 % x is known to be 1.
   */
  private static boolean isAtLeastTwoInMagnitude(PsiElement element) {
    // unparenthesize may yield null, which is rejected before getText is called.
    element = PhpPsiUtil.unparenthesize(element);
    if (element == null) return false;
    String text = element.getText();
    // The pattern accepts an optional minus sign, digits and an optional fraction, so "2.5" passes
    // with magnitude 2.5 and "1.5" fails; parseDouble only runs on text that matched.
    return text.matches("-?\\d+(\\.\\d*)?") && Math.abs(Double.parseDouble(text)) >= 2;
  }

  /**
   * Stores the replacement value as text and targets the BinaryExpression given at registration.
   */
  private static class PhpReplaceWithNumberQuickFix extends PsiUpdateModCommandAction<BinaryExpression> {
    private final String myValue;

    private PhpReplaceWithNumberQuickFix(BinaryExpression expression, String value) {
      super(expression);
      myValue = value;
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull final ActionContext context, @NotNull final BinaryExpression element) {
      // The shown name carries the actual value, 0 or 1, rather than a fixed word.
      return Presentation.of(PhpBundle.message("intention.family.name.replace.with.zero", myValue));
    }

    @Override
    protected void invoke(@NotNull ActionContext context,
                          @NotNull BinaryExpression expression,
                          @NotNull ModPsiUpdater updater) {
      // The whole binary expression, operands included, is swapped for a literal built from
      // myValue.
      expression.replace(PhpPsiElementFactory.createPhpPsiFromText(context.project(), PhpExpression.class, myValue));
    }

    @Override
    public @NotNull
    String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.compile.time.result");
    }
  }
}
