/*
 * Flags if, elseif and ternary conditions that compare an expression with a boolean literal
 * through == or !=, and offers to replace the comparison with the expression itself or its
 * negation. The visitor hands each condition to checkCondition. That method strips parentheses,
 * examines one binary comparison, and recurses through logical operators, so comparisons nested
 * inside larger logical conditions are found too. The quick fix receives only the replacement
 * text, worked out when the problem is found, so it does not look at the operands again when
 * applied.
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
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks for redundant BOOLEAN constants inside conditional expressions:
 * <code>
 * <p>
 * if (true == $expression)...
 * if ($expression == false)...
 * <p>
 * ...
 * <p>
 * $result = $expression == false ? true : false;
 * </code>
 */
public final class PhpPointlessBooleanExpressionInConditionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {
        checkCondition(holder, ifStatement.getArgument());
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfStatement) {
        checkCondition(holder, elseIfStatement.getArgument());
      }

      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        checkCondition(holder, expression.getCondition());
      }
    };
  }

  /**
   * Returns without reporting for a missing condition or for anything that is not a binary
   * expression after unparenthesizing, so bare literals and calls are never reported.
   */
  private static void checkCondition(@NotNull ProblemsHolder holder, @Nullable PsiElement condition) {
    if (condition == null) return;

    PsiElement unparenthesized = PhpPsiUtil.unparenthesize(condition);
    BinaryExpression expression = ObjectUtils.tryCast(unparenthesized, BinaryExpression.class);
    if (expression == null) return;

    IElementType opType = expression.getOperationType();
    PsiElement leftOperand = expression.getLeftOperand();
    PsiElement rightOperand = expression.getRightOperand();
    if (opType == PhpTokenTypes.opEQUAL || opType == PhpTokenTypes.opNOT_EQUAL) {
      // A comparison with a missing operand is skipped before any literal test.
      if (leftOperand == null || rightOperand == null) return;
      // When the left operand is the literal, the expression to keep is on the right; otherwise
      // the right operand must be the literal, which the next line enforces.
      boolean subjectIsRightOperand = PhpLangUtil.isTrue(leftOperand) || PhpLangUtil.isFalse(leftOperand);
      if (!subjectIsRightOperand && (!PhpLangUtil.isTrue(rightOperand) && !PhpLangUtil.isFalse(rightOperand))) return;
      // Equivalent operands such as true == true are left alone. For two different literals, e.g.
      // true == false, the left one is treated as the literal: negate is false ^ isFalse(true) =
      // false and the fix offers false.
      if (PhpPsiUtil.areElementsEquivalent(leftOperand, rightOperand)) return;
      // negate if you have x == false or x != true
      final boolean negate = (opType == PhpTokenTypes.opNOT_EQUAL) ^ PhpLangUtil.isFalse(subjectIsRightOperand ? leftOperand : rightOperand);
      // The problem is registered on the condition as passed in, parentheses included, so the fix
      // replaces it whole. Example: for true != $x the literal is on the left, negate is true ^
      // isFalse(true) = true, and the fix text is !$x.
      holder.registerProblem(condition, PhpBundle.message("inspection.message.pointless.boolean.expression"),
                             new LocalQuickFix[]{new PhpSimplifyPointlessBooleanExpression(subjectIsRightOperand ? rightOperand : leftOperand, negate)});
    }
    else if (PhpTokenTypes.tsLOGICAL_OPS.contains(opType)) {
      // Each side of a logical operator is checked on its own, so in $a && $b == false only the
      // right side is reported.
      checkCondition(holder, leftOperand);
      checkCondition(holder, rightOperand);
    }
  }

  /**
   * Holds replacement text worked out once at construction; applying the fix parses that text as a
   * PHP expression and swaps it in for the reported condition.
   */
  private static class PhpSimplifyPointlessBooleanExpression extends PsiUpdateModCommandQuickFix {
    private final String myText;

    private PhpSimplifyPointlessBooleanExpression(PsiElement subject, boolean negate) {
      // A compound subject such as "$a + $b" is wrapped in parentheses before negation, so it
      // becomes "!($a + $b)".
      boolean compound = subject instanceof BinaryExpression || subject instanceof TernaryExpression;
      // Without negation the subject's text is used unchanged, so $x != false becomes just $x,
      // since true ^ isFalse(false) = false.
      this.myText = negate ? (compound ? "!(" + subject.getText() + ")" : "!" + subject.getText()) : subject.getText();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.simplify.expression");
    }

    @Override
    public @NotNull String getName() {
      // The fix title shows the exact replacement text, for example !$x.
      return PhpBundle.message("php.replace.with", myText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement condition, @NotNull ModPsiUpdater updater) {
      // The element here is the one the problem was registered on, so a parenthesized operand like
      // ($x == false) is replaced by !$x, parentheses and all.
      condition.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, myText));
    }
  }
}
