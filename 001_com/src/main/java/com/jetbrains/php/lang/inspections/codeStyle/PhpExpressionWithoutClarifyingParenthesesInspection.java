/*
 * Reports PHP expressions that nest different operators without parentheses, and offers a fix that
 * adds them. One private visitor serves both jobs, chosen by its Mode: FIND only raises a flag,
 * and WRAP_IN_PARENTHESES replaces each offending operand with a parenthesized copy through
 * wrapInParens. The inspection runs a fresh FIND visitor on every PHP expression element and
 * reports the element when the flag is set. The fix runs a shared WRAP visitor on the reported
 * element. The visit methods examine only the direct operands of the element they are given and do
 * not descend further.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExpressionWithoutClarifyingParenthesesInspection extends PhpInspection {
  private static final LocalQuickFix FIX = new PhpAddClarifyingParenthesesQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(@NotNull PhpPsiElement element) {
        if (element instanceof PhpExpression) {
          // A new visitor is created for each element because the flag is mutable and never reset;
          // a reused instance would carry a true flag over to later expressions.
          final PhpExpressionWithoutClarifyingParenthesesVisitor elementVisitor =
            new PhpExpressionWithoutClarifyingParenthesesVisitor(PhpExpressionWithoutClarifyingParenthesesVisitor.Mode.FIND);
          element.accept(elementVisitor);
          if (elementVisitor.myUnclearExpressionWithoutClerifyingParentheses) {
            holder.registerProblem(
              element,
              PhpBundle.message("inspection.message.expression.without.parentheses"),
              FIX
            );
          }
        }
      }
    };
  }

  /**
   * Rebuilds the operand from its own text inside "(" and ")" as a ParenthesizedExpression and
   * puts it in the operand's place, returning what replace returns. Null input yields null and
   * changes nothing.
   */
  public static @Nullable PsiElement wrapInParens(@Nullable PsiElement operand) {
    if (operand != null) {
      ParenthesizedExpression parenthesized = PhpPsiElementFactory.
        createPhpPsiFromText(operand.getProject(), ParenthesizedExpression.class, "(" + operand.getText() + ")");
      return operand.replace(parenthesized);
    }
    return null;
  }

  private static final class PhpExpressionWithoutClarifyingParenthesesVisitor extends PhpElementVisitor {
    enum Mode {FIND, WRAP_IN_PARENTHESES}

    private final Mode myMode;

    private PhpExpressionWithoutClarifyingParenthesesVisitor(Mode mode) {
      myMode = mode;
    }

    /**
     * Written only in FIND mode, and only ever from false to true.
     */
    private boolean myUnclearExpressionWithoutClerifyingParentheses = false;

    @Override
    public void visitPhpBinaryExpression(BinaryExpression expression) {
      PsiElement left = expression.getLeftOperand();
      PsiElement right = expression.getRightOperand();

      IElementType operationType = expression.getOperationType();
      // Non-associative operators are skipped entirely. Otherwise an operand counts only when it
      // is itself a binary expression with a different operator: in "$a + $b + $c" both operators
      // match, so nothing is reported, while in "$a + $b * $c" the "*" operand under "+" is
      // processed.
      if (PhpParenthesesPrecedenceAnalyzer.getAssociativity(expression) != PhpParenthesesPrecedenceAnalyzer.Associativity.NON_ASSOCIATIVE) {
        if (binaryExpressionWithDifferentOperation(left, operationType)) {
          process(left);
        }
        if (binaryExpressionWithDifferentOperation(right, operationType)) {
          process(right);
        }
      }
    }

    private static boolean binaryExpressionWithDifferentOperation(PsiElement left, IElementType operationType) {
      // Operators are compared by element type identity; the parameter named left is used for the
      // right operand as well.
      return left instanceof BinaryExpression && ((BinaryExpression)left).getOperationType() != operationType;
    }

    @Override
    public void visitPhpUnaryExpression(UnaryExpression expression) {
      // The unary operand is passed through process, so it is flagged only if
      // isNonTrivialExpression accepts it.
      if (PhpParenthesesPrecedenceAnalyzer.getAssociativity(expression) != PhpParenthesesPrecedenceAnalyzer.Associativity.NON_ASSOCIATIVE) {
        process(expression.getValue());
      }
    }

    @Override
    public void visitPhpTernaryExpression(TernaryExpression expression) {
      // All three parts are checked whatever their operators are, so "$a && $b ? $c : $d" is
      // reported because of its condition.
      process(expression.getCondition());
      process(expression.getTrueVariant());
      process(expression.getFalseVariant());
    }

    private void process(PsiElement operand) {
      if (isNonTrivialExpression(operand)) {
        if (myMode == Mode.WRAP_IN_PARENTHESES) {
          wrapInParens(operand);
        }
        else {
          myUnclearExpressionWithoutClerifyingParentheses = true;
        }
      }
    }

    /**
     * A unary operand counts only if its own operand is non-trivial, so "-$x" and "!-$x" are
     * trivial. ParenthesizedExpression is not listed, so operands that are already wrapped are
     * treated as trivial and are not wrapped again.
     */
    private static boolean isNonTrivialExpression(@Nullable PsiElement operand) {
      return operand instanceof BinaryExpression
             || operand instanceof UnaryExpression && isNonTrivialExpression(((UnaryExpression)operand).getValue())
             || operand instanceof AssignmentExpression
             || operand instanceof TernaryExpression;
    }
  }

  private static class PhpAddClarifyingParenthesesQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * A single static instance serves every application of the fix; in WRAP mode it never touches
     * the flag, so no state passes between calls.
     */
    private static final PhpExpressionWithoutClarifyingParenthesesVisitor ADD_CLARIFYING_PARENTHESES_VISITOR =
      new PhpExpressionWithoutClarifyingParenthesesVisitor(PhpExpressionWithoutClarifyingParenthesesVisitor.Mode.WRAP_IN_PARENTHESES);

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getFamilyName() {
      return PhpBundle.message("add.clarifying.parentheses");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      element.accept(ADD_CLARIFYING_PARENTHESES_VISITOR);
    }
  }
}
