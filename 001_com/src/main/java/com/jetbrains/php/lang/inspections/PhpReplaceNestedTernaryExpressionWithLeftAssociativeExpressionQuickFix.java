package com.jetbrains.php.lang.inspections;

import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rewrites a ternary nested in the false branch of another with explicit parentheses, in the left-associative reading: the outer ternary with the nested one's condition becomes the nested one's condition.
 */
public final class PhpReplaceNestedTernaryExpressionWithLeftAssociativeExpressionQuickFix extends PhpReplaceNestedTernaryExpressionQuickFixBase {
  public PhpReplaceNestedTernaryExpressionWithLeftAssociativeExpressionQuickFix(@NotNull TernaryExpression element) {
    super(element);
  }

  @Override
  protected @Nullable String getAssociativeTernaryExpressionText(TernaryExpression expression) {
    // Returns null, meaning no text, unless the false branch is itself a ternary and both
    // ternaries pass isComplete. The parentheses hold the outer condition, its true branch and the
    // nested condition; the nested branches follow outside them.
    if (!(expression.getFalseVariant() instanceof TernaryExpression nested) || !isComplete(expression) || !isComplete(nested)) return null;
    // (a ? b : c) ? d : e, the grouping PHP before 8 gave the unparenthesized chain
    return "(" + firstPart(expression) + nested.getCondition().getText() + ")" + secondPart(nested) + nested.getFalseVariant().getText();
  }

  @Override
  protected @NotNull String getAssociativity() {
    return "left";
  }
}
